/*
 * Stand-in for the app maker's servers, which can't be had. One small HTTP server on 127.0.0.1,
 * used by the launcher and the tests as the JVM's HTTP and HTTPS proxy, so the app's own URLs
 * (textapp.example, app.example, api.example, ...) reach it unchanged. It answers every endpoint the
 * app calls from the small data set in stubs/localserver/data (see NewsApi), and keeps what the app
 * sends (feedback, push registrations, read-marks, video actions) in memory for the tests to read.
 *
 * Transport: absolute-form requests ("GET http://host/path?query HTTP/1.1") as a plain proxy,
 * origin-form requests with a Host header, and "CONNECT host:443", after which the server speaks
 * TLS itself with the certificate in localserver.p12 and reads the inner request. One request per
 * connection; every answer carries Content-Length and "Connection: close".
 *
 * The key store stubs/localserver/localserver.p12 (password "changeit") holds a self-signed RSA
 * certificate (valid 2000-2130) whose SubjectAlternativeName lists every host name the app uses,
 * both as a key entry (alias "localserver", for the server) and as a trusted certificate entry
 * (alias "localserver-trust"), so the same file serves as the client's trust store
 * (javax.net.ssl.trustStore=<file>, trustStoreType=PKCS12, trustStorePassword=changeit). Made with:
 *   keytool -genkeypair -alias localserver -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 47482 \
 *     -storetype PKCS12 -keystore localserver.p12 -storepass changeit -keypass changeit \
 *     -dname "CN=localserver" -ext EKU=serverAuth \
 *     -ext "SAN=dns:<each of HOSTS>,...,dns:*.<each of WILDCARD_DOMAINS>,..."
 *   keytool -exportcert -alias localserver -keystore localserver.p12 -storepass changeit -file localserver.crt
 *   keytool -importcert -noprompt -alias localserver-trust -file localserver.crt \
 *     -storetype PKCS12 -keystore localserver.p12 -storepass changeit
 *
 * Time is read with new Date() only: inside a Robolectric sandbox System.currentTimeMillis() of
 * instrumented classes is the paused clock, while the app reads the real date through Date.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class LocalServer {

    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String KEYSTORE_FILE = "localserver.p12";

    /** The host names the app's code and data use; the certificate names each of them. */
    static final List<String> HOSTS = Arrays.asList(
            "textapp.example", "textapp.news.example", "textapp.dorvarix.com", "app.newsreader.example",
            "app.example", "textapp.newsapp.example", "vis01.newsapp.example", "api.example",
            "textapp.api.example", "textapp.news-app.example", "video.cdn.example", "video.newsreader.example",
            "video-cdn-host-000001.example", "static01.news.example", "web.newsreader.example",
            "content.finance.example", "content.example", "content.disclaimer-host.example",
            "www.newsportal.example", "www.publisher.example", "www.news-app.example");

    /** Domains whose every sub-domain also belongs to the stand-in (the certificate has "*." of each). */
    static final List<String> WILDCARD_DOMAINS = Arrays.asList(
            "example", "news.example", "newsapp.example", "newsreader.example", "api.example",
            "news-app.example", "cdn.example", "finance.example", "disclaimer-host.example",
            "newsportal.example", "publisher.example", "dorvarix.com");

    private final ServerSocket serverSocket;
    /** Port 80 of 127.0.0.1, for clients that ignore the proxy settings and resolve the hosts through
     * the hosts file given as jdk.net.hosts.file (null when the port can't be had). */
    private final ServerSocket directSocket;
    private final ExecutorService workers;
    private final SSLContext sslContext;
    private final NewsApi api;
    private final File keystore;
    private volatile boolean running = true;

    final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    final List<Map<String, String>> feedbackPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    final List<Map<String, String>> pushRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    final List<String> readMarks = Collections.synchronizedList(new ArrayList<String>());
    final List<Map<String, String>> videoActions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    final List<String> refusedSignIns = Collections.synchronizedList(new ArrayList<String>());

    private LocalServer(File dataDir, File keystore) throws IOException {
        this.keystore = keystore;
        this.api = new NewsApi(dataDir, this);
        this.sslContext = loadTls(keystore);
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver-worker");
            t.setDaemon(true);
            return t;
        });
        this.directSocket = openDirect();
        for (final ServerSocket socket : Arrays.asList(serverSocket, directSocket)) {
            if (socket != null) {
                Thread acceptor = new Thread(() -> acceptLoop(socket), "localserver-accept");
                acceptor.setDaemon(true);
                acceptor.start();
            }
        }
    }

    private static ServerSocket openDirect() {
        try {
            return new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts the server on a free port with the data in dataDir and the key store beside that folder. */
    public static LocalServer start(File dataDir) throws IOException {
        return start(dataDir, new File(dataDir.getAbsoluteFile().getParentFile(), KEYSTORE_FILE));
    }

    public static LocalServer start(File dataDir, File keystore) throws IOException {
        return new LocalServer(dataDir, keystore);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public File keystore() {
        return keystore;
    }

    /**
     * Points this JVM's HTTP and HTTPS proxy at the server and makes the key store its trust store.
     * The trust store settings take effect only if no TLS connection was made before in this JVM.
     */
    public void installAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
            if (directSocket != null) {
                directSocket.close();
            }
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    /** Every request, as "METHOD http(s)://host/path?query -> status". */
    public List<String> requestLog() {
        return copy(requestLog);
    }

    /** The fields of each feedback form posted to feedback/APP. */
    public List<Map<String, String>> feedbackPosts() {
        return copy(feedbackPosts);
    }

    public int feedbackCount() {
        return feedbackPosts.size();
    }

    /** The query of each push/register call (deviceId, notificationId, ...), and each push_device post. */
    public List<Map<String, String>> pushRegistrations() {
        return copy(pushRegistrations);
    }

    public int pushRegistrationCount() {
        return pushRegistrations.size();
    }

    /** The id of each setInAppNotificationStatus call, in order. */
    public List<String> readMarks() {
        return copy(readMarks);
    }

    public int readMarkCount() {
        return readMarks.size();
    }

    /** The ids of the in-app notifications now marked read. */
    public Set<String> readNotificationIds() {
        return api.readIds();
    }

    /** Makes every in-app notification unread again, as for a device that has seen none. */
    public void clearReadNotifications() {
        api.clearReadIds();
    }

    /** The query of each record-video-action call. */
    public List<Map<String, String>> videoActions() {
        return copy(videoActions);
    }

    /** The path of each refused sign-in call (login2, logout, VIDControl). */
    public List<String> refusedSignIns() {
        return copy(refusedSignIns);
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    boolean isKnownHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (HOSTS.contains(h) || api.extraHosts().contains(h)) {
            return true;
        }
        for (String d : WILDCARD_DOMAINS) {
            if (h.endsWith("." + d)) {
                return true;
            }
        }
        return false;
    }

    private static SSLContext loadTls(File keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + keystore, e);
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (running) {
            try {
                final Socket s = socket.accept();
                workers.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                return;
            }
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equalsIgnoreCase(parts[0])) {
                tunnel(s, parts[1], out);
                return;
            }
            handle(parts[0], parts[1], headers, in, out, false, null);
        } catch (IOException ignored) {
            // the client went away or the tunnel's handshake failed; nothing to answer
        }
    }

    private void tunnel(Socket s, String authority, OutputStream out) throws IOException {
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
        if (!isKnownHost(host)) {
            log("CONNECT " + authority + " -> 404");
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, true);
        tls.setUseClientMode(false);
        tls.startHandshake();
        try (SSLSocket t = tls) {
            InputStream tin = t.getInputStream();
            OutputStream tout = t.getOutputStream();
            String line = readLine(tin);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                return;
            }
            Map<String, String> headers = readHeaders(tin);
            handle(parts[0], parts[1], headers, tin, tout, true, host);
        }
    }

    private void handle(String method, String target, Map<String, String> headers, InputStream in,
                        OutputStream out, boolean secure, String tunnelHost) throws IOException {
        Request req = new Request();
        req.method = method.toUpperCase(Locale.ROOT);
        req.secure = secure;
        req.headers = headers;
        String hostPart;
        String pathAndQuery;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            String rest = target.substring(target.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            hostPart = slash < 0 ? rest : rest.substring(0, slash);
            pathAndQuery = slash < 0 ? "/" : rest.substring(slash);
            req.secure = target.startsWith("https://");
        } else {
            hostPart = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "");
            pathAndQuery = target;
        }
        int colon = hostPart.lastIndexOf(':');
        req.host = (colon < 0 ? hostPart : hostPart.substring(0, colon)).toLowerCase(Locale.ROOT);
        int q = pathAndQuery.indexOf('?');
        req.path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        req.query = q < 0 ? "" : pathAndQuery.substring(q + 1);
        req.params = parseForm(req.query);

        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        req.body = readBody(in, headers);
        readFormBody(req);

        Response res;
        if (!isKnownHost(req.host)) {
            res = Response.notFound();
        } else {
            try {
                res = api.handle(req);
            } catch (RuntimeException e) {
                res = Response.text(500, "text/plain", "stand-in error: " + e);
            }
            if (res == null) {
                res = Response.notFound();
            }
        }
        log(req.method + " " + (req.secure ? "https://" : "http://") + req.host + req.path
                + (req.query.isEmpty() ? "" : "?" + req.query) + " -> " + res.status);
        write(out, res, "HEAD".equals(req.method));
    }

    private void log(String entry) {
        requestLog.add(entry);
    }

    private static void write(OutputStream out, Response res, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        sb.append("Content-Type: ").append(res.contentType).append("\r\n");
        sb.append("Content-Length: ").append(res.body.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(res.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            // Any other status gets the reason "Error", so a 500 goes out as "500 Error"; clients
            // read only the number, which is always sent.
            default: return "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            // A line ends at a bare LF too, and every CR is dropped, not only one just before the
            // LF, so this reads more than HTTP's strict CRLF lines.
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // A header sent twice keeps only its last value, where HTTP lets repeated fields
                // be joined into one comma-separated list.
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    // Trailer fields after the last chunk are read off the stream and dropped; no
                    // endpoint sees them.
                    readHeaders(in);
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length").trim()));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** Fills req.form (and req.files) from a url-encoded or multipart body. */
    private static void readFormBody(Request req) {
        req.form = new LinkedHashMap<>();
        req.files = new LinkedHashMap<>();
        if (req.body.length == 0) {
            return;
        }
        String type = req.headers.getOrDefault("content-type", "application/x-www-form-urlencoded");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return;
            }
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            parseMultipart(req, boundary);
        } else {
            // HttpURLConnection posts without a Content-Type header send this same encoding
            req.form.putAll(parseForm(new String(req.body, StandardCharsets.ISO_8859_1)));
        }
    }

    private static void parseMultipart(Request req, String boundary) {
        String all = new String(req.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : all.split(java.util.regex.Pattern.quote(delimiter))) {
            if (part.startsWith("--") || part.trim().isEmpty()) {
                continue;
            }
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(head, "filename") != null) {
                req.files.put(name, bytes);
            } else {
                // A field's bytes are always read as UTF-8, whatever charset the part's own
                // Content-Type names.
                req.form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        String lower = head.toLowerCase(Locale.ROOT);
        // Needs exactly "; " before the attribute, so a part head with ';name="x"' (no space)
        // gives null and that part is skipped, though the multipart grammar allows the space to be
        // left out; the "; " prefix also keeps "name" from matching inside "filename".
        int at = lower.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 4;
        int end = head.indexOf('"', start);
        return end < 0 ? null : head.substring(start, end);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** One request as the endpoint handlers see it. */
    static final class Request {
        String method;
        String host;
        String path;
        String query;
        boolean secure;
        Map<String, String> headers;
        Map<String, String> params;
        byte[] body;
        Map<String, String> form;
        Map<String, byte[]> files;

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** One answer: status, content type and body bytes. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.US_ASCII));
        }

        static Response text(int status, String type, String text) {
            return new Response(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Response notFound() {
            return text(404, "text/plain", "not found");
        }
    }

    /** A manual try: prints the port and serves until killed. Args: [dataDir]. */
    public static void main(String[] args) throws Exception {
        LocalServer server = start(new File(args.length > 0 ? args[0] : "stubs/localserver/data"));
        System.out.println("localserver on 127.0.0.1:" + server.port() + ", key store " + server.keystore());
        Thread.currentThread().join();
    }
}
