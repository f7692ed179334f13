/*
 * Part of the local stand-in for the app maker's servers (which can't be had): the endpoints. Every
 * answer is computed from the request and the data set in stubs/localserver/data: menu.json,
 * custom-tab.json, ads.json, config.json, articles.json, videos.json, stocks.json, indices.json,
 * paper.json, notifications.json and pages.json. Paths are matched whatever the host, since the app
 * calls the same endpoint under several of its hosts.
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

@SuppressWarnings("unchecked")
final class NewsApi {

    static final String API = "/epcapp-app/text-api-epc/";

    private final LocalServer server;
    private final Object menu;
    private final Object customTabs;
    private final Object ads;
    private final Map<String, Object> config;
    private final List<Map<String, Object>> articles;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> stocks;
    private final List<Map<String, Object>> indices;
    private final Map<String, Object> paper;
    private final List<Map<String, Object>> notifications;
    private final List<Map<String, Object>> pages;
    private final Set<String> extraHosts = new LinkedHashSet<>();
    private final Set<String> readIds = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final EpaperZips zips;

    NewsApi(File dataDir, LocalServer server) throws IOException {
        this.server = server;
        menu = load(dataDir, "menu.json");
        customTabs = load(dataDir, "custom-tab.json");
        ads = load(dataDir, "ads.json");
        config = (Map<String, Object>) load(dataDir, "config.json");
        articles = (List<Map<String, Object>>) load(dataDir, "articles.json");
        videos = (List<Map<String, Object>>) load(dataDir, "videos.json");
        stocks = (List<Map<String, Object>>) load(dataDir, "stocks.json");
        indices = (List<Map<String, Object>>) load(dataDir, "indices.json");
        paper = (Map<String, Object>) load(dataDir, "paper.json");
        notifications = (List<Map<String, Object>>) load(dataDir, "notifications.json");
        pages = (List<Map<String, Object>>) load(dataDir, "pages.json");
        for (Map<String, Object> page : pages) {
            extraHosts.add(hostOf(str(page, "url")));
        }
        zips = new EpaperZips(this);
    }

    private static Object load(File dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    Set<String> extraHosts() {
        return extraHosts;
    }

    Set<String> readIds() {
        synchronized (readIds) {
            return new LinkedHashSet<>(readIds);
        }
    }

    void clearReadIds() {
        readIds.clear();
    }

    // ------------------------------------------------------------------ dispatch

    Response handle(Request req) {
        String p = req.path;
        if (p.startsWith(API)) {
            return handleApi(req, p.substring(API.length()));
        }
        if (p.startsWith("/epcapp-app/css/") && p.endsWith(".css")) {
            return css(p.substring("/epcapp-app/css/".length()));
        }
        if (p.startsWith("/epcapp-app/inapp/") && p.endsWith(".html")) {
            return inAppPage(p.substring("/epcapp-app/inapp/".length(), p.length() - 5));
        }
        if (p.equals("/mobileVID/VIDControl")) {
            return refuse(req);
        }
        if (p.startsWith("/i/p/")) {
            return hls(p);
        }
        if (req.host.equals(hostOf(str(config, "imagePrefix")))
                && (p.startsWith("/images/") || p.startsWith("/chart/") || p.startsWith("/icons/"))) {
            return image(p);
        }
        if (p.startsWith("/article/") && (str(config, "shareDesktopUrl")).contains("://" + req.host + "/article/")) {
            return articlePage(p.substring("/article/".length()));
        }
        return page(req);
    }

    private Response handleApi(Request req, String ep) {
        String[] seg = ep.split("/");
        switch (seg[0]) {
            case "menu2":
                return Response.json(menu);
            case "custom-tab":
                return Response.json(customTabs);
            case "ads":
                return Response.json(ads);
            case "paper":
                return seg.length == 2 && seg[1].equals("paper-info") ? Response.json(paperInfo()) : null;
            case "user-download-info":
                return Response.json(userDownloadInfo());
            case "download":
                return seg.length == 2 ? download(seg[1]) : null;
            case "home-list":
                return Response.json(homeList());
            case "realtime-list":
                return seg.length == 2 ? Response.json(realtimeList(seg[1], req.param("page"))) : null;
            case "section-list":
                return seg.length == 2 ? Response.json(items(byCode(seg[1]), null)) : null;
            case "expert-list":
                return seg.length == 2 ? Response.json(items(expertArticles(), null)) : null;
            case "paper-list":
                return seg.length == 3 ? Response.json(paperList(seg[1], seg[2])) : null;
            case "video-list":
                return seg.length == 2 ? Response.json(videoList(seg[1])) : null;
            case "top20":
                return Response.json(top20());
            case "service":
                return seg.length == 2 && seg[1].equals("search") ? Response.json(search(req)) : null;
            case "stock":
                return Response.json(stock(req.param("code"), "true".equalsIgnoreCase(req.param("includeChart"))));
            case "local-index":
                return Response.json(localIndex("true".equalsIgnoreCase(req.param("includeChart"))));
            case "check-version":
                return Response.json(checkVersion(req.param("version")));
            case "get-version":
                return versionXml(req);
            case "online-article": {
                Map<String, Object> a = seg.length == 2 ? article(seg[1]) : null;
                return a == null ? Response.json(404, new LinkedHashMap<>()) : Response.json(articleJson(a, null));
            }
            case "online-video": {
                Map<String, Object> v = seg.length == 2 ? video(seg[1]) : null;
                return v == null ? Response.json(404, new LinkedHashMap<>()) : Response.json(videoJson(v));
            }
            case "record-video-action":
                server.videoActions.add(new LinkedHashMap<>(req.params));
                return Response.json(result("success"));
            case "push":
                return seg.length == 2 ? push(req, seg[1]) : null;
            case "feedback":
                return seg.length == 2 && seg[1].equals("APP") ? feedback(req) : null;
            case "login2":
            case "logout":
                return refuse(req);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ dates

    private static String fmt(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d);
    }

    private static Date parseDay(String yyyyMMdd) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            f.setLenient(false);
            return f.parse(yyyyMMdd);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date minutesAgo(Object minutes) {
        return new Date(new Date().getTime() - num(minutes).longValue() * 60000L);
    }

    /** Issue dates of one set (hket, mt, pt), oldest first, counted back from today. */
    List<String> issueDates(String set) {
        Map<String, Object> s = (Map<String, Object>) ((Map<String, Object>) paper.get("sets")).get(set);
        String days = str(s, "issueDays");
        int back = num(paper.get("daysBack")).intValue();
        List<String> dates = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -back);
        for (int i = 0; i <= back; i++) {
            String dayName = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toUpperCase(Locale.ROOT);
            if (days.equals("daily") || days.equals(dayName)) {
                dates.add(fmt(c.getTime(), "yyyyMMdd"));
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    String latestIssue(String set) {
        List<String> d = issueDates(set);
        return d.get(d.size() - 1);
    }

    private static boolean isSaturday(String yyyyMMdd) {
        Date d = parseDay(yyyyMMdd);
        if (d == null) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
    }

    // ------------------------------------------------------------------ articles and list items

    private boolean isPaper(Map<String, Object> a) {
        return a.get("paperSet") != null;
    }

    /** The publish time of an article: its age for online ones, the issue date for paper ones. */
    private Date published(Map<String, Object> a, String issueDate) {
        if (!isPaper(a)) {
            return minutesAgo(a.get("ageMinutes"));
        }
        String day = issueDate != null ? issueDate : latestIssue(str(a, "paperSet"));
        try {
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH).parse(day + str(paper, "publishTime"));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    Map<String, Object> article(String id) {
        for (Map<String, Object> a : articles) {
            if (str(a, "articleId").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> video(String id) {
        for (Map<String, Object> v : videos) {
            if (str(v, "videoId").equals(id)) {
                return v;
            }
        }
        return null;
    }

    List<Map<String, Object>> articlesOfSet(String set) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            if (set.equals(a.get("paperSet"))) {
                out.add(a);
            }
        }
        return out;
    }

    private List<Map<String, Object>> newestFirst(List<Map<String, Object>> list) {
        List<Map<String, Object>> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((Map<String, Object> a) -> published(a, null)).reversed());
        return sorted;
    }

    /** Articles whose channel (3 digits) or section (6 digits) is the code, newest first. */
    private List<Map<String, Object>> byCode(String code) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            if (code.equals(a.get("channelCode")) || code.equals(a.get("sectionId"))) {
                out.add(a);
            }
        }
        return newestFirst(out);
    }

    private List<Map<String, Object>> expertArticles() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            if (a.get("columnName") != null) {
                out.add(a);
            }
        }
        return newestFirst(out);
    }

    String imagePrefix() {
        return str(config, "imagePrefix");
    }

    private static Object firstImageName(Map<String, Object> a) {
        for (Map<String, Object> img : (List<Map<String, Object>>) a.get("images")) {
            if (!"inlineimages".equals(img.get("type"))) {
                return img.get("name");
            }
        }
        return null;
    }

    private static Object authorNames(Map<String, Object> a, boolean withTitle) {
        List<Map<String, Object>> authors = (List<Map<String, Object>>) a.get("authors");
        if (authors.isEmpty()) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> au : authors) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("authorName", au.get("authorName"));
            if (withTitle) {
                m.put("authorTitle", au.get("authorTitle"));
            }
            out.add(m);
        }
        return out;
    }

    /** One list row for an article, dated by issueDate for paper articles (null: latest issue). */
    Map<String, Object> item(Map<String, Object> a, String issueDate) {
        Date when = published(a, issueDate);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.valueOf(str(a, "articleId")));
        m.put("articleId", a.get("articleId"));
        m.put("headline", a.get("headline"));
        m.put("channelCode", a.get("channelCode"));
        m.put("sectionId", a.get("sectionId"));
        m.put("contentimport", a.get("contentimport"));
        m.put("label", a.get("label"));
        m.put("articleAuthors", authorNames(a, false));
        m.put("publishTimeStr", fmt(when, "HHmm"));
        m.put("publishDateStr", fmt(when, "yyyyMMdd"));
        m.put("imageName", firstImageName(a));
        m.put("prefix", imagePrefix());
        return m;
    }

    List<Object> items(List<Map<String, Object>> list, String issueDate) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : list) {
            out.add(item(a, issueDate));
        }
        return out;
    }

    private Map<String, Object> videoItem(Map<String, Object> v) {
        Date when = minutesAgo(v.get("ageMinutes"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.valueOf(str(v, "videoId")));
        m.put("videoId", v.get("videoId"));
        m.put("headline", v.get("headline"));
        m.put("channelCode", "028");
        m.put("channelChiName", "短片區");
        m.put("sectionId", v.get("category"));
        m.put("contentimport", "短片");
        m.put("label", null);
        m.put("articleAuthors", null);
        m.put("publishTimeStr", fmt(when, "HHmm"));
        m.put("publishDateStr", fmt(when, "yyyyMMdd"));
        m.put("imageName", v.get("imageName"));
        m.put("prefix", imagePrefix());
        m.put("videoUrl", null);
        return m;
    }

    private List<Map<String, Object>> videosNewestFirst() {
        List<Map<String, Object>> sorted = new ArrayList<>(videos);
        sorted.sort(Comparator.comparing((Map<String, Object> v) -> num(v.get("ageMinutes")).longValue()));
        return sorted;
    }

    /** The full article object of online-article, and of the e-paper's article files. */
    Map<String, Object> articleJson(Map<String, Object> a, String issueDate) {
        String id = str(a, "articleId");
        Date when = published(a, issueDate);
        List<Map<String, Object>> images = (List<Map<String, Object>>) a.get("images");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("articleId", id);
        m.put("contentImport", a.get("contentImport"));
        m.put("isPaid", a.get("isPaid"));
        List<Object> articleImages = new ArrayList<>();
        for (Map<String, Object> img : images) {
            Map<String, Object> im = new LinkedHashMap<>();
            im.put("imageType", img.get("type"));
            im.put("imageName", img.get("name"));
            im.put("articleId", id);
            im.put("caption", img.get("caption"));
            articleImages.add(im);
        }
        m.put("articleImages", articleImages.isEmpty() ? null : articleImages);
        m.put("prefix", imagePrefix());
        m.put("mainHeadline", a.get("mainHeadline"));
        m.put("upperHeadline", a.get("upperHeadline"));
        m.put("lowerHeadline", a.get("lowerHeadline"));
        m.put("sourceSectionName", a.get("sourceSectionName"));
        m.put("publishDate", when.getTime());
        m.put("publishDateStr", fmt(when, "yyyyMMdd"));
        m.put("publishTimeStr", fmt(when, "HHmm"));
        m.put("channelCode", a.get("channelCode"));
        m.put("articleAuthors", authorNames(a, true));
        m.put("columnName", a.get("columnName"));
        m.put("series", a.get("series"));
        m.put("specialThanks", a.get("specialThanks"));
        m.put("informationProvider", a.get("informationProvider"));
        List<String> lines = (List<String>) a.get("content");
        m.put("content", String.join("\n", lines));
        List<Object> vids = new ArrayList<>();
        for (Object vid : (List<Object>) a.get("videos")) {
            Map<String, Object> v = video(vid.toString());
            Map<String, Object> vm = new LinkedHashMap<>();
            vm.put("id", Long.valueOf(str(v, "videoId")));
            vm.put("name", v.get("name"));
            vm.put("coverImageUrl", coverOf(v));
            vids.add(vm);
        }
        m.put("videos", vids.isEmpty() ? null : vids);
        m.put("relatedStocks", relatedStocks(a));
        m.put("articleRelateds", relatedArticles(a));
        m.put("ogDescription", plain(lines.get(0)));
        m.put("shareDesktopUrl", str(config, "shareDesktopUrl") + id);
        List<Object> og = new ArrayList<>();
        Object first = firstImageName(a);
        if (first != null) {
            og.add(Collections.singletonMap("imageUrl", imagePrefix() + sized(first.toString(), "_600")));
        }
        m.put("ogImages", og);
        m.put("seoTitle", a.get("headline"));
        return m;
    }

    private Object relatedStocks(Map<String, Object> a) {
        List<Object> codes = (List<Object>) a.get("relatedStocks");
        if (codes.isEmpty()) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Object c : codes) {
            out.add(Collections.singletonMap("relatedStockId", c));
        }
        return out;
    }

    private Object relatedArticles(Map<String, Object> a) {
        List<Object> ids = (List<Object>) a.get("related");
        if (ids.isEmpty()) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Object rid : ids) {
            Map<String, Object> r = article(rid.toString());
            Map<String, Object> it = item(r, null);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("articleRelatedId", it.get("id"));
            m.putAll(it);
            m.remove("id");
            m.remove("sectionId");
            out.add(m);
        }
        return out;
    }

    private String coverOf(Map<String, Object> v) {
        return imagePrefix() + sized(str(v, "imageName"), "_600");
    }

    private Map<String, Object> videoJson(Map<String, Object> v) {
        Date when = minutesAgo(v.get("ageMinutes"));
        String id = str(v, "videoId");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("videoId", id);
        m.put("headline", v.get("headline"));
        m.put("length", v.get("length"));
        m.put("description", v.get("description"));
        m.put("name", v.get("name"));
        m.put("adURL", config.get("videoAdUrl"));
        m.put("coverImageUrl", coverOf(v));
        m.put("seoTitle", v.get("headline"));
        m.put("relatedStocks", relatedStocks(v));
        m.put("articleRelateds", relatedArticles(v));
        m.put("channelCode", "028");
        m.put("publishTimeStr", fmt(when, "HHmm"));
        m.put("publishDateStr", fmt(when, "yyyyMMdd"));
        m.put("shareDesktopUrl", str(config, "shareDesktopUrl") + id);
        return m;
    }

    /** "pic.png" with "_600" gives "pic_600.png". */
    static String sized(String name, String suffix) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replaceAll("\\{\\{[^}]*\\}\\}", "").trim();
    }

    // ------------------------------------------------------------------ lists

    private Map<String, Object> homeList() {
        int size = num(config.get("homeSegmentSize")).intValue();
        List<Object> typeList = new ArrayList<>();
        List<Object> nameList = new ArrayList<>();
        Map<String, Object> segments = new LinkedHashMap<>();
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> seg : (List<Map<String, Object>>) config.get("homeSegments")) {
            String from = str(seg, "from");
            List<Object> rows = new ArrayList<>();
            if (from.equals("video")) {
                for (Map<String, Object> v : videosNewestFirst()) {
                    rows.add(videoItem(v));
                }
            } else {
                List<Map<String, Object>> source = new ArrayList<>();
                for (Map<String, Object> a : from.equals("latest") ? newestFirst(articles) : byCode(from)) {
                    // the latest news are the online ones; paper articles come under their own channel
                    if (!(from.equals("latest") && isPaper(a)) && !(from.equals("001") && !"hket".equals(a.get("paperSet")))) {
                        source.add(a);
                    }
                }
                rows.addAll(items(source, null));
            }
            if (rows.size() > size) {
                rows = new ArrayList<>(rows.subList(0, size));
            }
            typeList.add(seg.get("key"));
            nameList.add(seg.get("name"));
            segments.put(str(seg, "key"), rows);
            all.addAll(rows);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("typeList", typeList);
        m.put("nameList", nameList);
        m.put("segments", segments);
        m.put("allSegments", all);
        return m;
    }

    private Map<String, Object> realtimeList(String code, String pageParam) {
        int pageSize = num(config.get("realtimePageSize")).intValue();
        int page;
        try {
            page = Math.max(1, Integer.parseInt(pageParam));
        } catch (NumberFormatException e) {
            page = 1;
        }
        List<Object> rows = items(byCode(code), null);
        int from = Math.min(rows.size(), (page - 1) * pageSize);
        int to = Math.min(rows.size(), from + pageSize);
        return Collections.singletonMap("articleSegments", new ArrayList<>(rows.subList(from, to)));
    }

    private List<Object> videoList(String category) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> v : videosNewestFirst()) {
            if (category.equals("highlight30") || category.equals(v.get("category"))) {
                rows.add(videoItem(v));
            }
        }
        return rows;
    }

    /** The paper's sections of one set, in menu order. */
    List<Map<String, Object>> sections(String set) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) paper.get("sections")) {
            if (set == null || set.equals(s.get("set"))) {
                out.add(s);
            }
        }
        return out;
    }

    private Map<String, Object> section(String listId) {
        for (Map<String, Object> s : sections(null)) {
            if (listId.equals(s.get("listId"))) {
                return s;
            }
        }
        return null;
    }

    /** One section's rows for one issue date; empty when the section is not in that issue. */
    List<Object> sectionRows(Map<String, Object> section, String date) {
        String set = str(section, "set");
        if (!issueDates(set).contains(date) || (isSaturday(date) && Boolean.TRUE.equals(section.get("notOnSaturday")))) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : articlesOfSet(set)) {
            if (section.get("listId").equals(a.get("sectionId"))) {
                list.add(a);
            }
        }
        return items(list, date);
    }

    /** The overview: the lead article of each of the day's newspaper sections, named by section. */
    List<Object> overview(String date) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : sections("hket")) {
            List<Object> r = sectionRows(s, date);
            if (!r.isEmpty()) {
                Map<String, Object> row = (Map<String, Object>) r.get(0);
                row.put("typeCategoryName", s.get("name"));
                rows.add(row);
            }
        }
        return rows;
    }

    private List<Object> paperList(String date, String listId) {
        if (listId.startsWith("overview")) {
            return overview(date);
        }
        Map<String, Object> s = section(listId);
        return s == null ? new ArrayList<>() : sectionRows(s, date);
    }

    private Map<String, Object> paperInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> sets = (Map<String, Object>) paper.get("sets");
        for (String set : sets.keySet()) {
            List<Object> dates = new ArrayList<>();
            for (String d : issueDates(set)) {
                dates.add(Collections.singletonMap("date", d));
            }
            m.put(str((Map<String, Object>) sets.get(set), "infoKey"), dates);
        }
        return m;
    }

    // ------------------------------------------------------------------ e-paper download

    String password(String set, String type) {
        Map<String, Object> d = (Map<String, Object>) ((Map<String, Object>) paper.get("downloads")).get(set);
        return str(d, type);
    }

    private Map<String, Object> userDownloadInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String set : ((Map<String, Object>) paper.get("sets")).keySet()) {
            String date = latestIssue(set);
            Map<String, Object> entry = new LinkedHashMap<>();
            for (String type : new String[] {"text", "images"}) {
                String name = date + "_" + set + "_" + type + ".zip";
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("downloadPath", "http://textapp.example" + API + "download/" + name);
                t.put("password", password(set, type));
                BigDecimal mb = new BigDecimal(zips.zip(set, date, type).length)
                        .divide(new BigDecimal(1024 * 1024), 2, RoundingMode.UP);
                t.put("size", mb.toPlainString() + "MB");
                entry.put(type, t);
            }
            m.put(set, entry);
        }
        return m;
    }

    private Response download(String name) {
        // <date>_<set>_<text|images>.zip
        String[] parts = name.replace(".zip", "").split("_");
        if (!name.endsWith(".zip") || parts.length != 3 || !(parts[2].equals("text") || parts[2].equals("images"))
                || !((Map<String, Object>) paper.get("sets")).containsKey(parts[1])
                || !issueDates(parts[1]).contains(parts[0])) {
            return null;
        }
        return new Response(200, "application/zip", zips.zip(parts[1], parts[0], parts[2]));
    }

    // ------------------------------------------------------------------ search

    private List<Object> search(Request req) {
        String keyword = unBase64(req.param("keyword")).trim().toLowerCase(Locale.ROOT);
        String column = unBase64(req.param("col"));
        String author = unBase64(req.param("aut"));
        Integer stock = stockCode(req.param("stockid"));
        boolean stockAsked = !req.param("stockid").isEmpty();
        Date since = since(req.param("dr"));
        List<String> codes = new ArrayList<>();
        for (String c : req.param("sec").split(",")) {
            if (c.matches("\\d{3}|\\d{6}")) {
                codes.add(c);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            String text = (str(a, "headline") + " " + str(a, "mainHeadline") + " "
                    + plain(String.join("\n", (List<String>) a.get("content")))).toLowerCase(Locale.ROOT);
            if (matches(a, text, keyword, column, author, stock, stockAsked, since, codes, published(a, null))) {
                Map<String, Object> row = item(a, null);
                row.put("_when", published(a, null));
                rows.add(row);
            }
        }
        for (Map<String, Object> v : videos) {
            Map<String, Object> asArticle = new HashMap<>(v);
            asArticle.put("channelCode", "028");
            asArticle.put("sectionId", v.get("category"));
            asArticle.put("authors", new ArrayList<>());
            String text = (str(v, "headline") + " " + plain(str(v, "description"))).toLowerCase(Locale.ROOT);
            Date when = minutesAgo(v.get("ageMinutes"));
            if (matches(asArticle, text, keyword, column, author, stock, stockAsked, since, codes, when)) {
                Map<String, Object> row = videoItem(v);
                row.put("_when", when);
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> (Date) r.get("_when")).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            r.remove("_when");
            out.add(r);
        }
        return out;
    }

    private static boolean matches(Map<String, Object> a, String text, String keyword, String column, String author,
                                   Integer stock, boolean stockAsked, Date since, List<String> codes, Date when) {
        if (!keyword.isEmpty() && !text.contains(keyword)) {
            return false;
        }
        if (!column.isEmpty() && !column.equals(a.get("columnName"))) {
            return false;
        }
        if (!author.isEmpty()) {
            boolean found = false;
            for (Map<String, Object> au : (List<Map<String, Object>>) a.get("authors")) {
                found |= author.equals(au.get("authorName"));
            }
            if (!found) {
                return false;
            }
        }
        if (stockAsked) {
            boolean found = false;
            for (Object c : (List<Object>) a.get("relatedStocks")) {
                found |= stock != null && num(c).intValue() == stock;
            }
            if (!found) {
                return false;
            }
        }
        if (since != null && when.before(since)) {
            return false;
        }
        if (!codes.isEmpty() && !codes.contains(str(a, "channelCode")) && !codes.contains(str(a, "sectionId"))) {
            return false;
        }
        return true;
    }

    /** The start of a "dr" time range: today, 7d, 1m, 3m, 6m, 1y; null for no range. */
    private static Date since(String range) {
        Calendar c = Calendar.getInstance();
        switch (range) {
            case "today":
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTime();
            case "7d": c.add(Calendar.DAY_OF_MONTH, -7); return c.getTime();
            case "1m": c.add(Calendar.MONTH, -1); return c.getTime();
            case "3m": c.add(Calendar.MONTH, -3); return c.getTime();
            case "6m": c.add(Calendar.MONTH, -6); return c.getTime();
            case "1y": c.add(Calendar.YEAR, -1); return c.getTime();
            default: return null;
        }
    }

    /** URL-safe Base64 as the app sends it; a value that is not Base64 is taken as it is. */
    private static String unBase64(String value) {
        if (value.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(value.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** The stock code of a search: Base64 of the code, or (as the app also sends it) the code itself. */
    private static Integer stockCode(String value) {
        if (value.isEmpty()) {
            return null;
        }
        String decoded = unBase64(value).trim();
        if (decoded.matches("\\d{1,6}")) {
            return Integer.valueOf(decoded);
        }
        return value.trim().matches("\\d{1,6}") ? Integer.valueOf(value.trim()) : null;
    }

    // ------------------------------------------------------------------ quotes

    private Map<String, Object> stockByCode(String code) {
        String c = code.trim();
        if (!c.matches("\\d{1,6}")) {
            return null;
        }
        int n = Integer.parseInt(c);
        for (Map<String, Object> s : stocks) {
            if (num(s.get("code")).intValue() == n) {
                return s;
            }
        }
        return null;
    }

    private static String signed(double v, int decimals) {
        String f = String.format(Locale.ENGLISH, "%." + decimals + "f", v);
        return v > 0 ? "+" + f : f;
    }

    private static double change(Map<String, Object> s) {
        return num(s.get("nominal")).doubleValue() - num(s.get("prevClose")).doubleValue();
    }

    private static double percent(Map<String, Object> s) {
        return change(s) * 100 / num(s.get("prevClose")).doubleValue();
    }

    private static String code5(Object code) {
        return String.format(Locale.ENGLISH, "%05d", num(code).intValue());
    }

    private Map<String, Object> stock(String code, boolean chart) {
        Map<String, Object> s = stockByCode(code);
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> info = new ArrayList<>();
        if (s != null) {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("code", code5(s.get("code")));
            for (String k : new String[] {"name", "nameChi", "nameEng", "nominal", "prevClose", "openPrice", "dayHigh",
                    "dayLow", "turnover", "volume", "transactions", "currency", "peRatio", "percentYield", "wkHigh_52", "wkLow_52"}) {
                q.put(k, s.get(k));
            }
            q.put("change", signed(change(s), 3));
            q.put("percentChange", signed(percent(s), 3));
            info.add(q);
        }
        // an unknown code gives an empty stockInfo, which the app reports as a failed search
        m.put("stockInfo", info);
        String base = "http://" + hostOf(imagePrefix()) + "/chart/stock/" + code5(s == null ? 0 : s.get("code"));
        m.put("imageInfo", chart && s != null ? Collections.singletonMap("imageURL", base + "_1min.png") : null);
        m.put("imageDaily", chart && s != null ? Collections.singletonMap("imageURL", base + "_daily.png") : null);
        m.put("nsstime", fmt(new Date(), "yyyy/MM/dd HH:mm"));
        return m;
    }

    private Map<String, Object> localIndex(boolean chart) {
        List<Object> info = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        for (Map<String, Object> ix : indices) {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("code", ix.get("code"));
            q.put("name", ix.get("name"));
            q.put("nominal", String.format(Locale.ENGLISH, "%.2f", num(ix.get("nominal")).doubleValue()));
            q.put("change", signed(change(ix), 2));
            q.put("percentChange", signed(percent(ix), 2) + "%");
            info.add(q);
            Map<String, Object> im = new LinkedHashMap<>();
            im.put("imageURL", "http://" + hostOf(imagePrefix()) + "/chart/index/" + ix.get("chart") + ".png");
            im.put("width", "120");
            im.put("height", "80");
            images.add(im);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("indexInfo", info);
        m.put("imageInfo", chart ? images : null);
        Date now = new Date();
        m.put("nsstime", fmt(now, "yyyy/MM/dd HH:mm"));
        m.put("sehktime", fmt(now, "dd/MM/yyyy HH:mm"));
        return m;
    }

    private Map<String, Object> top20() {
        Map<String, Object> m = new LinkedHashMap<>();
        String sehktime = fmt(new Date(), "dd/MM/yyyy HH:mm");
        for (String type : new String[] {"stocks", "war", "cbbc"}) {
            List<Map<String, Object>> of = new ArrayList<>();
            for (Map<String, Object> s : stocks) {
                if (type.equals(s.get("type")) || (type.equals("stocks") && "stock".equals(s.get("type")))) {
                    of.add(s);
                }
            }
            List<Map<String, Object>> byTurnover = new ArrayList<>(of);
            byTurnover.sort(Comparator.comparing((Map<String, Object> s) -> num(s.get("turnover")).doubleValue()).reversed());
            List<Map<String, Object>> gainers = new ArrayList<>();
            List<Map<String, Object>> losers = new ArrayList<>();
            for (Map<String, Object> s : of) {
                if (change(s) > 0) {
                    gainers.add(s);
                } else if (change(s) < 0) {
                    losers.add(s);
                }
            }
            gainers.sort(Comparator.comparing((Map<String, Object> s) -> percent(s)).reversed());
            losers.sort(Comparator.comparing((Map<String, Object> s) -> percent(s)));
            List<Object> blocks = new ArrayList<>();
            Map<String, Object> turnover = new LinkedHashMap<>();
            turnover.put("sehktime", sehktime);
            turnover.put("top20s", top20Rows(byTurnover));
            blocks.add(turnover);
            blocks.add(Collections.singletonMap("top20s", top20Rows(gainers)));
            blocks.add(Collections.singletonMap("top20s", top20Rows(losers)));
            m.put("top20-" + type, blocks);
        }
        return m;
    }

    private static List<Object> top20Rows(List<Map<String, Object>> list) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : list.subList(0, Math.min(20, list.size()))) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("code", code5(s.get("code")));
            r.put("name", s.get("name"));
            r.put("nominal", String.format(Locale.ENGLISH, "%.3f", num(s.get("nominal")).doubleValue()));
            r.put("change", signed(change(s), 3));
            r.put("percentChange", signed(percent(s), 2) + "%");
            r.put("high", String.format(Locale.ENGLISH, "%.3f", num(s.get("dayHigh")).doubleValue()));
            r.put("low", String.format(Locale.ENGLISH, "%.3f", num(s.get("dayLow")).doubleValue()));
            r.put("turnover", String.format(Locale.ENGLISH, "%.2fM", num(s.get("turnover")).doubleValue() / 1e6));
            rows.add(r);
        }
        return rows;
    }

    // ------------------------------------------------------------------ version, push, feedback, sign-in

    private Map<String, Object> checkVersion(String version) {
        String current = str(config, "currentVersion");
        if (compareVersions(version, current) < 0) {
            return (Map<String, Object>) config.get("forceUpdate");
        }
        return new LinkedHashMap<>();
    }

    /**
     * The XML version check of GetVersionDao (a form post of appId and version), in the element
     * names of the app's VersionContent: an older version gets error, description and updateUrl.
     */
    private Response versionXml(Request req) {
        String version = req.form.containsKey("version") ? req.form.get("version") : req.param("version");
        String current = str(config, "currentVersion");
        StringBuilder sb = new StringBuilder("<versionContent><version>").append(escape(current)).append("</version>");
        if (compareVersions(version, current) < 0) {
            Map<String, Object> f = (Map<String, Object>) config.get("forceUpdate");
            sb.append("<error>").append(escape(str(f, "error"))).append("</error>");
            sb.append("<description><![CDATA[").append(str(f, "description")).append("]]></description>");
            sb.append("<updateUrl>").append(escape(str(f, "updateUrl"))).append("</updateUrl>");
        }
        return xml(sb.append("</versionContent>").toString());
    }

    private static Response xml(String body) {
        return Response.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    /** Compares dotted versions number by number ("1.2" < "1.10"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private Response push(Request req, String what) {
        switch (what) {
            case "register":
                server.pushRegistrations.add(new LinkedHashMap<>(req.params));
                return Response.json(result("success"));
            case "push-device": {
                // the XML-era registration (GetVersionDao.pushDevice): a form post of userId, deviceId, appId
                Map<String, String> fields = new LinkedHashMap<>(req.params);
                fields.putAll(req.form);
                server.pushRegistrations.add(fields);
                return xml("<result>success</result>");
            }
            case "getInAppNotificationByRange":
                return Response.json(inAppRange(req));
            case "setInAppNotificationStatus": {
                String id = req.param("id");
                server.readMarks.add(id);
                boolean known = notification(id) != null;
                if (known && "true".equalsIgnoreCase(req.param("read"))) {
                    readIds.add(id);
                }
                return Response.json(result(known ? "success" : "fail"));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> notification(String id) {
        for (Map<String, Object> n : notifications) {
            if (String.valueOf(n.get("id")).equals(id)) {
                return n;
            }
        }
        return null;
    }

    /** Notifications newest first, positions start..end (1-based, inclusive), unread only unless showReadData. */
    private List<Object> inAppRange(Request req) {
        boolean showRead = "true".equalsIgnoreCase(req.param("showReadData"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            if (showRead || !readIds.contains(String.valueOf(n.get("id")))) {
                list.add(n);
            }
        }
        list.sort(Comparator.comparing((Map<String, Object> n) -> num(n.get("ageMinutes")).longValue()));
        int start;
        int end;
        try {
            start = Math.max(1, Integer.parseInt(req.param("start")));
            end = Integer.parseInt(req.param("end"));
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
        List<Object> out = new ArrayList<>();
        for (int i = start - 1; i < Math.min(end, list.size()); i++) {
            Map<String, Object> n = list.get(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.get("id"));
            m.put("url", "http://textapp.example/epcapp-app/inapp/" + n.get("id") + ".html");
            m.put("title", n.get("title"));
            m.put("description", n.get("description"));
            m.put("startTimes", minutesAgo(n.get("ageMinutes")).getTime());
            out.add(m);
        }
        return out;
    }

    private Response feedback(Request req) {
        if (!"POST".equals(req.method)) {
            return Response.text(405, "text/plain", "POST only");
        }
        Map<String, String> fields = new LinkedHashMap<>(req.form);
        for (String f : req.files.keySet()) {
            fields.put(f, "(file, " + req.files.get(f).length + " bytes)");
        }
        server.feedbackPosts.add(fields);
        return Response.json(result("success"));
    }

    /** Sign-in (login2, logout, VIDControl) is a service that is not rebuilt: always refused. */
    private Response refuse(Request req) {
        server.refusedSignIns.add(req.path);
        Map<String, Object> m = result("refused");
        m.put("message", "sign-in is not available on the local stand-in");
        return Response.json(403, m);
    }

    private static Map<String, Object> result(String r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", r);
        return m;
    }

    // ------------------------------------------------------------------ static content

    private static final List<String> CSS = java.util.Arrays.asList("jquery.mmenu.all.css",
            "jquery.mobile-1.4.5.min.css", "owl.carousel.css", "webapp_topick_mmenu.css", "webapp_topick.css");

    private static Response css(String name) {
        if (!CSS.contains(name)) {
            return null;
        }
        // Every accepted stylesheet name gets the same two placeholder rules here, not the
        // published stylesheet of that name. jquery.mobile-1.4.5.min.css, for one, is the jQuery
        // Mobile stylesheet, which styles far more than the body and image captions, so pages here
        // will not look as they do with the real files.
        return Response.text(200, "text/css", "/* " + name + " (local stand-in) */\n"
                + "body{font-family:sans-serif;margin:8px;}\n.inline_image_caption,.slideshow_image_caption{color:#666;font-size:80%;}\n");
    }

    /** Solid-colour PNGs; the size follows the name's suffix, the colour the picture's base name. */
    private static Response image(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = name.replaceAll("\\.[A-Za-z]+$", "").replaceAll("_(600|135)$", "");
        int w = 400;
        int h = 225;
        if (name.matches(".*_600\\.[A-Za-z]+")) {
            w = 600;
            h = 338;
        } else if (name.matches(".*_135\\.[A-Za-z]+")) {
            w = 135;
            h = 90;
        } else if (path.startsWith("/chart/index/")) {
            w = 120;
            h = 80;
        } else if (path.startsWith("/chart/")) {
            w = 300;
            h = 200;
        } else if (path.startsWith("/icons/")) {
            w = 48;
            h = 48;
        }
        // Every photo, chart and icon comes back as one flat colour, taken from the base name
        // alone. A real image host serves the stored picture or the drawn chart. Here the size is
        // set only by the name's suffix or its folder, and no file is ever read, so charts and
        // thumbnails show no content.
        return new Response(200, "image/png", Png.solid(w, h, Png.colourOf(base)));
    }

    /** HLS playlists of the videos: /i/p/<segment>/<videoId>/<name>_,<size>,.<ext>.csmil/<playlist>. */
    private Response hls(String path) {
        String[] s = path.split("/");
        if (s.length < 7 || video(s[4]) == null) {
            return null;
        }
        Map<String, Object> v = video(s[4]);
        long id = Long.parseLong(s[4]);
        String name = str(v, "name");
        String stem = name.substring(0, name.lastIndexOf('.'));
        if (!s[3].equals(String.valueOf(id / 5000 * 5000)) || !s[5].startsWith(stem + "_,") || !s[5].endsWith(".csmil")) {
            return null;
        }
        String playlist;
        if (s[6].equals("master.m3u8")) {
            String size = s[5].substring(stem.length() + 2, s[5].indexOf(',', stem.length() + 2));
            playlist = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=" + size + "\nindex_0_av.m3u8\n";
        } else if (s[6].equals("index_0_av.m3u8")) {
            // This media playlist lists no segments, only its headers and #EXT-X-ENDLIST, so a
            // player that follows master.m3u8 to it finds nothing to play. An HLS media playlist
            // for real video lists its media segments between those headers and the end marker.
            playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-ENDLIST\n";
        } else {
            return null;
        }
        return Response.text(200, "application/vnd.apple.mpegurl", playlist);
    }

    private Response inAppPage(String id) {
        Map<String, Object> n = notification(id);
        return n == null ? null : html(str(n, "title"), "<p>" + escape(str(n, "description")) + "</p>");
    }

    private Response articlePage(String id) {
        Map<String, Object> a = article(id);
        Map<String, Object> v = a == null ? video(id) : null;
        if (a != null) {
            return html(str(a, "headline"), String.join("\n", (List<String>) a.get("content")).replaceAll("\\{\\{[^}]*\\}\\}", ""));
        }
        return v == null ? null : html(str(v, "headline"), str(v, "description"));
    }

    /** The pages of pages.json, by host and path (the scheme and a trailing space do not matter). */
    private Response page(Request req) {
        for (Map<String, Object> pg : pages) {
            String url = str(pg, "url").trim();
            String rest = url.substring(url.indexOf("://") + 3);
            String path = rest.contains("/") ? rest.substring(rest.indexOf('/')) : "/";
            if (hostOf(url).equals(req.host) && path.equals(req.path.replace("%20", "").trim())) {
                return html(str(pg, "title"), "<p>" + escape(str(pg, "body")) + "</p>");
            }
        }
        return null;
    }

    private static Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new Response(200, "text/html; charset=utf-8", ascii(page).getBytes(StandardCharsets.US_ASCII));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Non-ASCII characters as numeric character references, so the page reads the same in any charset. */
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (c < 0x80) {
                sb.append((char) c);
            } else {
                sb.append("&#").append(c).append(';');
            }
        });
        return sb.toString();
    }

    // ------------------------------------------------------------------ small helpers

    static String hostOf(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        int end = rest.length();
        for (char c : new char[] {'/', ':', '?'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return rest.substring(0, end).toLowerCase(Locale.ROOT);
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    static Number num(Object o) {
        return o instanceof Number ? (Number) o : Double.valueOf(o.toString());
    }
}
