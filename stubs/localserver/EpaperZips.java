/*
 * Part of the local stand-in for the app maker's servers (which can't be had): builds the e-paper
 * downloads of user-download-info from the data set. A text zip holds <date>_<set>_text/ with
 * list/<listId>.json.txt per section, article/<articleId>.json.txt per article, and for the
 * newspaper paper-overview.json.txt and overview23.json.txt; an images zip holds
 * <date>_<set>_images/ with each article picture and list/<name>_135.<ext> thumbnails. A zip whose
 * password in paper.json is not empty is written with standard zip encryption (zip4j).
 */
package localserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

final class EpaperZips {

    private final NewsApi api;
    private final Map<String, byte[]> built = new HashMap<>();

    EpaperZips(NewsApi api) {
        this.api = api;
    }

    /** The zip of one set (hket, mt, pt), issue date and type (text, images), built once. */
    synchronized byte[] zip(String set, String date, String type) {
        String key = date + "_" + set + "_" + type;
        byte[] z = built.get(key);
        if (z == null) {
            Map<String, byte[]> entries = "text".equals(type) ? textEntries(set, date, key) : imageEntries(set, key);
            String password = api.password(set, type);
            z = password.isEmpty() ? plainZip(entries) : encryptedZip(entries, password);
            built.put(key, z);
        }
        return z;
    }

    @SuppressWarnings("unchecked")
    private Map<String, byte[]> textEntries(String set, String date, String folder) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        for (Map<String, Object> section : api.sections(set)) {
            e.put(folder + "/list/" + section.get("listId") + ".json.txt", json(api.sectionRows(section, date)));
        }
        for (Map<String, Object> a : api.articlesOfSet(set)) {
            e.put(folder + "/article/" + a.get("articleId") + ".json.txt", json(api.articleJson(a, date)));
        }
        if ("hket".equals(set)) {
            byte[] overview = json(api.overview(date));
            e.put(folder + "/paper-overview.json.txt", overview);
            e.put(folder + "/overview23.json.txt", overview);
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    private Map<String, byte[]> imageEntries(String set, String folder) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        for (Map<String, Object> a : api.articlesOfSet(set)) {
            boolean first = true;
            for (Map<String, Object> img : (List<Map<String, Object>>) a.get("images")) {
                String name = img.get("name").toString();
                String base = name.substring(0, name.lastIndexOf('.'));
                e.put(folder + "/" + name, Png.solid(400, 225, Png.colourOf(base)));
                if (first && !"inlineimages".equals(img.get("type"))) {
                    e.put(folder + "/list/" + NewsApi.sized(name, "_135"), Png.solid(135, 90, Png.colourOf(base)));
                    first = false;
                }
            }
        }
        return e;
    }

    private static byte[] json(Object value) {
        return Json.write(value).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] plainZip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    z.putNextEntry(new ZipEntry(e.getKey()));
                    z.write(e.getValue());
                    z.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encryptedZip(Map<String, byte[]> entries, String password) {
        File tmp = null;
        try {
            tmp = File.createTempFile("localserver-epaper", ".zip");
            tmp.delete();
            ZipFile zip = new ZipFile(tmp);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipParameters p = new ZipParameters();
                p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                p.setEncryptFiles(true);
                p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                p.setPassword(password);
                p.setFileNameInZip(e.getKey());
                p.setSourceExternalStream(true);
                zip.addStream(new ByteArrayInputStream(e.getValue()), p);
            }
            return Files.readAllBytes(tmp.toPath());
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the encrypted zip", e);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
