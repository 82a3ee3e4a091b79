// Stand-in for the four sites' servers (4chan, 8chan, 420chan, lainchan), used by tests and the start command.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server answering every host of the four sites, routed on the Host header. It holds
 * boards, threads, posts and files in memory (seeded from a JSON file), serves them in each site's
 * JSON and file layout, and takes posts in each site's form, with plain captcha stand-ins.
 */
public class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long CHALLENGE_MS = 10 * 60 * 1000L; // captcha, token and banana lifetime
    private static final long TOR_MS = 24 * 3600 * 1000L;     // 8chan 24-hour captcha cookie
    private static final int PER_PAGE = 15;
    private static final Pattern LINK = Pattern.compile("&gt;&gt;&gt;/(\\w+)/|&gt;&gt;(\\d+)");
    private static final Pattern LINK_START = Pattern.compile(">>(\\d|>/)");
    private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]{11})");

    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();          // 4chan captcha token -> issued ms
    private final Map<String, Challenge> challenges = new HashMap<>(); // 8chan captcha cookie -> challenge
    private final Map<String, Long> torCookies = new HashMap<>();      // 8chan tor cookie -> issued ms
    private final Map<String, Long> bananas = new HashMap<>();         // 420chan banana -> issued ms
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpsServer server;
    private ExecutorService pool;

    // ---- model ----

    static class Site {
        final String name;
        final Map<String, Board> boards = new LinkedHashMap<>();
        final Map<String, Media> files = new HashMap<>(); // by tim
        long lastTim;
        Site(String name) { this.name = name; }
    }

    static class Board {
        final String code;
        final JsonObject info; // the board's own fields, as boards.json / settings.php give them
        final Map<Long, Topic> threads = new LinkedHashMap<>();
        final Map<Long, Post> posts = new HashMap<>();
        long lastNo;
        Board(String code, JsonObject info) { this.code = code; this.info = info; }
    }

    static class Topic {
        final Board board;
        final List<Post> posts = new ArrayList<>();
        long bumped;
        Topic(Board board) { this.board = board; }
        Post op() { return posts.get(0); }
        long no() { return op().no; }
        long modified() { return posts.get(posts.size() - 1).time; }
        int images() {
            int n = 0;
            for (Post p : posts.subList(1, posts.size())) n += p.files.size();
            return n;
        }
    }

    static class Post {
        long no, time;
        Topic topic;
        String name = "Anonymous", email = "", sub = "", raw = "", html = "";
        String country, countryName, embed;
        boolean sage;
        final List<Media> files = new ArrayList<>();
    }

    static class Media {
        String board, tim, ext, filename, md5;
        byte[] data;
        int w, h, tnW, tnH;
        final Map<String, byte[]> thumbs = new HashMap<>();
    }

    static class Challenge {
        final String text;
        final boolean bypass; // from dnsbls_bypass.php (24-hour) rather than entrypoint.php
        final long at = System.currentTimeMillis();
        Challenge(String text, boolean bypass) { this.text = text; this.bypass = bypass; }
    }

    static class Part {
        String name, filename;
        byte[] data;
        String value() { return new String(data, StandardCharsets.UTF_8); }
    }

    static class Req {
        String host, method, path, query, contentType, cookie;
        byte[] body;
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;
        String setCookie;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    // ---- start / stop ----

    public static StubServer start(Path seedJson, Path keystoreP12, int port) throws IOException, GeneralSecurityException {
        StubServer s = new StubServer();
        s.load(seedJson);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystoreP12)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // Inside the Robolectric JVM Conscrypt must serve TLS too (SunJSSE there resets connections).
        SSLContext ctx = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 50);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.server.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StubServer <seed.json> <server.p12> [port]");
            System.exit(2);
        }
        StubServer s = start(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("StubServer listening on https://127.0.0.1:" + s.port());
        // The server's dispatcher thread keeps the JVM alive until it is killed.
    }

    // ---- seed ----

    /** Seed: {"4chan"|"8chan"|"420chan"|"lainchan": {"boards": [{board fields..., "threads": [{"posts": [...]}]}]}}. */
    private void load(Path seed) throws IOException {
        JsonObject root;
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(r).getAsJsonObject();
        }
        Path dir = seed.toAbsolutePath().getParent();
        for (String name : new String[]{"4chan", "8chan", "420chan", "lainchan"}) {
            Site site = new Site(name);
            sites.put(name, site);
            if (!root.has(name)) continue;
            for (JsonElement be : root.getAsJsonObject(name).getAsJsonArray("boards")) {
                JsonObject info = be.getAsJsonObject().deepCopy();
                JsonElement threads = info.remove("threads");
                Board board = new Board(info.get("board").getAsString(), info);
                site.boards.put(board.code, board);
                if (threads == null) continue;
                for (JsonElement te : threads.getAsJsonArray()) {
                    Topic topic = null;
                    for (JsonElement pe : te.getAsJsonObject().getAsJsonArray("posts")) {
                        JsonObject o = pe.getAsJsonObject();
                        Post p = new Post();
                        p.no = o.get("no").getAsLong();
                        p.time = o.get("time").getAsLong();
                        p.name = str(o, "name", p.name);
                        p.email = str(o, "email", "");
                        p.sage = p.email.equalsIgnoreCase("sage");
                        p.sub = str(o, "sub", "");
                        p.raw = str(o, "com", "");
                        p.country = str(o, "country", null);
                        p.countryName = str(o, "country_name", null);
                        if (o.has("files")) {
                            for (JsonElement fe : o.getAsJsonArray("files")) {
                                JsonObject f = fe.getAsJsonObject();
                                Path file = dir.resolve(f.get("path").getAsString());
                                p.files.add(store(site, board.code, Files.readAllBytes(file),
                                        str(f, "name", file.getFileName().toString()), str(f, "tim", null),
                                        p.time * 1000, topic == null));
                            }
                        }
                        topic = add(board, topic, p);
                    }
                }
            }
        }
        // Comments are marked up once every seeded post exists, so quotes between threads resolve.
        for (Site site : sites.values()) {
            for (Board b : site.boards.values()) {
                for (Post p : b.posts.values()) p.html = render(site.name, p);
            }
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** Adds a post to its thread (a new thread when topic is null), numbering it if needed. */
    private static Topic add(Board board, Topic topic, Post p) {
        if (p.no == 0) p.no = board.lastNo + 1;
        board.lastNo = Math.max(board.lastNo, p.no);
        if (topic == null) {
            topic = new Topic(board);
            board.threads.put(p.no, topic);
        }
        p.topic = topic;
        topic.posts.add(p);
        board.posts.put(p.no, p);
        if (!p.sage || topic.posts.size() == 1) topic.bumped = Math.max(topic.bumped, p.time);
        return topic;
    }

    /** Stores an uploaded file under a tim (time in ms, kept unique per site) and sizes its thumbnail. */
    private Media store(Site site, String board, byte[] data, String upload, String tim, long ms, boolean op) {
        Media m = new Media();
        m.board = board;
        m.data = data;
        int dot = upload.lastIndexOf('.');
        m.filename = dot > 0 ? upload.substring(0, dot) : upload;
        m.ext = dot > 0 ? upload.substring(dot).toLowerCase(Locale.ROOT) : sniff(data);
        if (m.ext.equals(".jpeg")) m.ext = ".jpg";
        if (tim == null) {
            site.lastTim = Math.max(ms, site.lastTim + 1);
            tim = String.valueOf(site.lastTim);
        }
        m.tim = tim;
        try {
            m.md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = decode(data);
        int max = op ? 250 : 125;
        if (img != null) {
            m.w = img.getWidth();
            m.h = img.getHeight();
            double scale = Math.min(1.0, (double) max / Math.max(m.w, m.h));
            m.tnW = Math.max(1, (int) Math.round(m.w * scale));
            m.tnH = Math.max(1, (int) Math.round(m.h * scale));
        } else {
            m.tnW = m.tnH = max; // not an image we can decode (e.g. video): a grey placeholder thumbnail
        }
        site.files.put(tim, m);
        return m;
    }

    private static String sniff(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return ".png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return ".jpg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return ".gif";
        if (d.length > 3 && (d[0] & 0xff) == 0x1a && (d[1] & 0xff) == 0x45) return ".webm";
        return ".bin";
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            q.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            q.query = ex.getRequestURI().getRawQuery();
            q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            q.cookie = ex.getRequestHeaders().getFirst("Cookie");
            q.body = readAll(ex.getRequestBody());
            synchronized (this) {
                r = route(q);
            }
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        boolean empty = r.body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
        if (!empty) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(Req q) throws IOException {
        boolean post = q.method.equals("POST");
        String p = q.path;
        String[] g;
        switch (q.host) {
            case "a.4cdn.org":
                if (!post && p.equals("/boards.json")) return boardsJson("4chan");
                if (!post) return api("4chan", p, "thread");
                break;
            case "i.4cdn.org":
                if (!post && (g = match("/([^/]+)/(\\d+)(\\.\\w+)", p)) != null) return file("4chan", g[1], g[2], g[3]);
                break;
            case "t.4cdn.org":
                if (!post && (g = match("/([^/]+)/(\\d+)s\\.jpg", p)) != null) return thumb("4chan", g[1], g[2], "jpg");
                break;
            case "s.4cdn.org":
                if (!post && (g = match("/image/country/([a-z]{2})\\.gif", p)) != null) return flag(g[1], "gif");
                break;
            case "boards.4chan.org":
                if (!post && (g = match("/([^/]+)/", p)) != null) return page("4chan", g[1], null);
                if (!post && (g = match("/([^/]+)/thread/(\\d+)(/[^/]*)?", p)) != null) return page("4chan", g[1], g[2]);
                break;
            case "sys.4chan.org":
                // The token from this route is all fourChanPost accepts as g-recaptcha-response,
                // once and within ten minutes. The reCAPTCHA field of that name normally carries
                // an answer that Google verifies.
                if (!post && p.equals("/captcha")) return json(obj("token", issue(tokens)));
                if (post && (g = match("/([^/]+)/post", p)) != null) return fourChanPost(g[1], form(q));
                break;
            case "8ch.net":
                if (post) return p.equals("/dnsbls_bypass.php") ? bypass(form(q)) : notFound();
                if (p.equals("/settings.php")) return settings(query(q, "board"));
                if (p.equals("/8chan-captcha/entrypoint.php")) return challenge(query(q, "mode"), false);
                if (p.equals("/dnsbls_bypass.php")) return challenge(query(q, "mode"), true);
                if ((g = match("/static/flags/([a-z]{2})\\.png", p)) != null) return flag(g[1], "png");
                if ((g = match("/([^/]+)/index\\.html", p)) != null) return page("8chan", g[1], null);
                if ((g = match("/([^/]+)/res/(\\d+)\\.html", p)) != null) return page("8chan", g[1], g[2]);
                return api("8chan", p, "res");
            case "media.8ch.net":
                if (post) break;
                // 64-character tims live in the shared file_store; the others under their board.
                if ((g = match("/file_store/thumb/([0-9a-f]{64})\\.(\\w+)", p)) != null) return thumb("8chan", null, g[1], g[2]);
                if ((g = match("/file_store/([0-9a-f]{64})(\\.\\w+)", p)) != null) return file("8chan", null, g[1], g[2]);
                if ((g = match("/([^/]+)/thumb/([^/.]{1,63})\\.jpg", p)) != null) return thumb("8chan", g[1], g[2], "jpg");
                if ((g = match("/([^/]+)/src/([^/.]{1,63})(\\.\\w+)", p)) != null) return file("8chan", g[1], g[2], g[3]);
                break;
            case "sys.8ch.net":
                if (post && p.equals("/post.php")) return eightChanPost(q);
                break;
            case "api.420chan.org":
                if (!post && p.equals("/boards.json")) return boardsJson("420chan");
                if (!post) return api("420chan", p, "res");
                break;
            case "boards.420chan.org":
                if (post && (p.equals("/bunker/") || p.equals("/bunker"))) return bunker(form(q));
                if (post && (g = match("/([^/]+)/taimaba\\.pl", p)) != null) return fourTwentyPost(g[1], form(q));
                if (post) break;
                if ((g = match("/([^/]+)/src/([^/.]+)(\\.\\w+)", p)) != null) return file("420chan", g[1], g[2], g[3]);
                if ((g = match("/([^/]+)/thumb/([^/.]+)s\\.jpg", p)) != null) return thumb("420chan", g[1], g[2], "jpg");
                if ((g = match("/([^/]+)/", p)) != null) return page("420chan", g[1], null);
                if ((g = match("/([^/]+)/res/(\\d+)\\.php", p)) != null) return page("420chan", g[1], g[2]);
                break;
            case "lainchan.org":
                if (post) break;
                if ((g = match("/([^/]+)/thumb/([^/.]+)\\.png", p)) != null) return thumb("lainchan", g[1], g[2], "png");
                if ((g = match("/([^/]+)/src/([^/.]+)(\\.\\w+)", p)) != null) return file("lainchan", g[1], g[2], g[3]);
                if ((g = match("/([^/]+)/index\\.html", p)) != null) return page("lainchan", g[1], null);
                if ((g = match("/([^/]+)/res/(\\d+)\\.html", p)) != null) return page("lainchan", g[1], g[2]);
                return api("lainchan", p, "res");
            default:
                break;
        }
        return notFound();
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return g;
    }

    private static Reply notFound() {
        return new Reply(404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>");
    }

    private Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(e));
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html; charset=utf-8", body);
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    // ---- read side ----

    private Reply boardsJson(String site) {
        JsonArray boards = new JsonArray();
        for (Board b : sites.get(site).boards.values()) boards.add(b.info);
        JsonObject o = new JsonObject();
        o.add("boards", boards);
        return json(o);
    }

    /** /{board}/catalog.json and /{board}/{dir}/{no}.json of one site. */
    private Reply api(String site, String path, String dir) {
        String[] g;
        if ((g = match("/([^/]+)/catalog\\.json", path)) != null) {
            Board b = sites.get(site).boards.get(g[1]);
            if (b == null) return notFound();
            List<Topic> order = bumpOrder(b);
            JsonArray pages = new JsonArray();
            for (int i = 0; i == 0 || i < order.size(); i += PER_PAGE) {
                JsonArray threads = new JsonArray();
                for (Topic t : order.subList(i, Math.min(order.size(), i + PER_PAGE))) threads.add(catalogJson(site, t));
                JsonObject page = new JsonObject();
                page.addProperty("page", i / PER_PAGE + 1);
                page.add("threads", threads);
                pages.add(page);
            }
            return json(pages);
        }
        if ((g = match("/([^/]+)/" + dir + "/(\\d+)\\.json", path)) != null) {
            Topic t = topic(site, g[1], g[2]);
            if (t == null) return notFound();
            JsonArray posts = new JsonArray();
            for (Post p : t.posts) posts.add(postJson(site, p, false));
            JsonObject o = new JsonObject();
            o.add("posts", posts);
            return json(o);
        }
        return notFound();
    }

    private Topic topic(String site, String board, String no) {
        Board b = sites.get(site).boards.get(board);
        return b == null ? null : b.threads.get(Long.parseLong(no));
    }

    private static List<Topic> bumpOrder(Board b) {
        List<Topic> order = new ArrayList<>(b.threads.values());
        Collections.sort(order, (x, y) -> Long.compare(y.bumped, x.bumped));
        return order;
    }

    /** A post in the site's JSON shape (field names as the app's pojos read them). */
    private JsonObject postJson(String site, Post p, boolean catalog) {
        boolean vichan = site.equals("8chan") || site.equals("lainchan");
        boolean camel = catalog && site.equals("8chan"); // the 8chan catalog pojo reads extraFiles/lastModified
        Topic t = p.topic;
        boolean op = p == t.op();
        JsonObject o = new JsonObject();
        o.addProperty("no", p.no);
        o.addProperty("resto", op ? 0 : t.no());
        if (!vichan) o.addProperty("now", now(p.time));
        o.addProperty("time", p.time);
        o.addProperty("name", p.name);
        if (!p.sub.isEmpty()) o.addProperty("sub", p.sub);
        if (!p.html.isEmpty()) o.addProperty("com", p.html);
        if (p.country != null) {
            o.addProperty("country", p.country);
            o.addProperty("country_name", p.countryName);
        }
        JsonArray extra = new JsonArray();
        for (int i = 0; i < p.files.size(); i++) {
            Media m = p.files.get(i);
            JsonObject f = i == 0 ? o : new JsonObject();
            if (site.equals("4chan")) f.addProperty("tim", Long.parseLong(m.tim));
            else if (vichan) f.addProperty("tim", m.tim);
            // 420chan names the stored file in "filename"; the others give the uploader's name there.
            f.addProperty("filename", site.equals("420chan") ? m.tim : m.filename);
            f.addProperty("ext", m.ext);
            f.addProperty("fsize", m.data.length);
            f.addProperty("md5", m.md5);
            f.addProperty("w", m.w);
            f.addProperty("h", m.h);
            f.addProperty("tn_w", m.tnW);
            f.addProperty("tn_h", m.tnH);
            if (i > 0) extra.add(f);
        }
        if (vichan) o.add(camel ? "extraFiles" : "extra_files", extra);
        if (p.embed != null) o.addProperty("embed", p.embed);
        if (op) {
            o.addProperty("replies", t.posts.size() - 1);
            o.addProperty("images", t.images());
            o.addProperty(camel ? "lastModified" : "last_modified", t.modified());
            if (vichan) {
                o.addProperty("sticky", 0);
                o.addProperty("locked", 0);
                o.addProperty("cyclical", 0);
            }
        }
        return o;
    }

    private JsonObject catalogJson(String site, Topic t) {
        JsonObject o = postJson(site, t.op(), true);
        if (site.equals("4chan")) {
            List<Post> replies = t.posts.subList(1, t.posts.size());
            List<Post> last = replies.subList(Math.max(0, replies.size() - 5), replies.size());
            JsonArray lr = new JsonArray();
            int shownImages = 0;
            for (Post p : last) {
                lr.add(postJson(site, p, true));
                shownImages += p.files.size();
            }
            o.add("last_replies", lr);
            o.addProperty("omitted_posts", replies.size() - last.size());
            o.addProperty("omitted_images", t.images() - shownImages);
        }
        return o;
    }

    private static String now(long time) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy(EEE)HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time * 1000));
    }

    private Reply settings(String board) {
        Board b = board == null ? null : sites.get("8chan").boards.get(board);
        return b == null ? notFound() : json(b.info);
    }

    private Reply file(String site, String board, String tim, String ext) {
        Media m = sites.get(site).files.get(tim);
        if (m == null || (board != null && !board.equals(m.board)) || !m.ext.equals(ext)) return notFound();
        return new Reply(200, mime(m.ext), m.data);
    }

    /** A thumbnail made from the stored file in the format the URL names (jpg, png or gif). */
    private Reply thumb(String site, String board, String tim, String format) throws IOException {
        Media m = sites.get(site).files.get(tim);
        if (m == null || (board != null && !board.equals(m.board))) return notFound();
        if (!format.equals("png") && !format.equals("gif")) format = "jpg";
        byte[] bytes = m.thumbs.get(format);
        if (bytes == null) {
            BufferedImage src = decode(m.data);
            BufferedImage out = new BufferedImage(m.tnW, m.tnH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            if (src != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, m.tnW, m.tnH, null);
            } else {
                // Files ImageIO cannot decode, such as webm video, get a plain grey thumbnail
                // here, whereas the sites' thumbnails for videos show a picture taken from the
                // video.
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, m.tnW, m.tnH);
            }
            g.dispose();
            bytes = encode(out, format);
            m.thumbs.put(format, bytes);
        }
        return new Reply(200, mime("." + format), bytes);
    }

    /** A small flag image, its colour taken from the country code. */
    private Reply flag(String cc, String format) throws IOException {
        BufferedImage img = new BufferedImage(16, 11, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A solid rectangle, coloured from the code's hash, stands in for the country's real flag
        // picture.
        g.setColor(new Color((cc.hashCode() * 0x9E3779B1) & 0xffffff));
        g.fillRect(0, 0, 16, 11);
        g.dispose();
        return new Reply(200, mime("." + format), encode(img, format));
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static String mime(String ext) {
        switch (ext) {
            case ".jpg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".webm": return "video/webm";
            case ".mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    /** A plain HTML board index or thread page (only browser links lead here). */
    private Reply page(String site, String board, String no) {
        Board b = sites.get(site).boards.get(board);
        Topic one = no == null ? null : topic(site, board, no);
        if (b == null || (no != null && one == null)) return notFound();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>/")
                .append(escape(b.code)).append("/ - ").append(escape(str(b.info, "title", ""))).append("</title></head><body>");
        for (Topic t : one != null ? Collections.singletonList(one) : bumpOrder(b)) {
            h.append("<div class=\"thread\" id=\"t").append(t.no()).append("\">");
            for (Post p : one != null ? t.posts : t.posts.subList(0, 1)) {
                h.append("<div class=\"post\" id=\"p").append(p.no).append("\"><span class=\"subject\">").append(escape(p.sub))
                        .append("</span> <span class=\"name\">").append(escape(p.name)).append("</span> No.").append(p.no)
                        .append("<blockquote>").append(site.equals("420chan") ? escape(p.raw).replace("\n", "<br>") : p.html)
                        .append("</blockquote></div>");
            }
            h.append("</div><hr>");
        }
        return html(h.append("</body></html>").toString());
    }

    // ---- comment markup ----

    /** Marks up a raw comment the way the site stores it: HTML for 4chan, 8chan, lainchan; plain text for 420chan. */
    private String render(String site, Post p) {
        if (site.equals("420chan") || p.raw.isEmpty()) return p.raw;
        String[] lines = p.raw.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean green = line.startsWith(">") && !LINK_START.matcher(line).lookingAt();
            String h = links(site, p, escape(line));
            if (site.equals("4chan")) {
                h = h.replace("[spoiler]", "<s>").replace("[/spoiler]", "</s>");
                out.append(i > 0 ? "<br>" : "").append(green ? "<span class=\"quote\">" + h + "</span>" : h);
            } else {
                h = h.replaceAll("\\*\\*(.+?)\\*\\*", "<span class=\"spoiler\">$1</span>");
                if (site.equals("8chan")) { // infinity: one paragraph per line
                    out.append(line.isEmpty() ? "<p class=\"body-line empty \"></p>"
                            : "<p class=\"body-line ltr " + (green ? "quote" : "") + "\">" + h + "</p>");
                } else { // vichan: lines joined by <br/>
                    out.append(i > 0 ? "<br/>" : "").append(green ? "<span class=\"quote\">" + h + "</span>" : h);
                }
            }
        }
        return out.toString();
    }

    /** Turns escaped >>N and >>>/board/ into the site's links; unknown posts stay dead. */
    private String links(String site, Post p, String line) {
        Board board = p.topic.board;
        Site s = sites.get(site);
        Matcher m = LINK.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String text = m.group(), rep;
            if (m.group(1) != null) {
                String b = m.group(1);
                if (!s.boards.containsKey(b)) rep = text;
                else if (site.equals("4chan")) rep = "<a href=\"//boards.4chan.org/" + b + "/\" class=\"quotelink\">" + text
                        + "</a>";
                else rep = "<a href=\"/" + b + "/index.html\">" + text + "</a>";
            } else {
                long no = Long.parseLong(m.group(2));
                Post q = board.posts.get(no);
                if (q == null) {
                    rep = site.equals("4chan") ? "<span class=\"deadlink\">" + text + "</span>" : text;
                } else if (site.equals("4chan")) {
                    String href = q.topic == p.topic ? "#p" + no : "/" + board.code + "/thread/" + q.topic.no() + "#p" + no;
                    rep = "<a href=\"" + href + "\" class=\"quotelink\">" + text + "</a>";
                } else {
                    rep = "<a onclick=\"highlightReply('" + no + "', event);\" href=\"/" + board.code + "/res/"
                            + q.topic.no() + ".html#" + no + "\">" + text + "</a>";
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
    }

    // ---- post side ----

    /** Makes a post from a form and adds it (a new thread when topic is null). */
    private Post newPost(Site site, Board b, Topic topic, String name, String email, String sub, String com,
                         List<Part> files, boolean sage) {
        Post p = new Post();
        long ms = System.currentTimeMillis();
        p.time = ms / 1000;
        if (!name.trim().isEmpty()) p.name = name.trim();
        p.email = email;
        p.sub = topic == null ? sub.trim() : "";
        p.raw = com;
        p.sage = sage;
        for (Part f : files) p.files.add(store(site, b.code, f.data, f.filename, null, ms, topic == null));
        add(b, topic, p);
        p.html = render(site.name, p);
        return p;
    }

    private static String comment(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\\s+$", "");
    }

    private static long number(String s) {
        try {
            return s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 4chan: POST sys.4chan.org/{board}/post, multipart (mode=regist). */
    private Reply fourChanPost(String boardCode, Map<String, Part> f) {
        Site site = sites.get("4chan");
        Board b = site.boards.get(boardCode);
        if (b == null) return notFound();
        if (!field(f, "mode").equals("regist")) return fourChanError("Invalid mode.");
        if (!take(tokens, field(f, "g-recaptcha-response"))) return fourChanError("You seem to have mistyped the CAPTCHA.");
        long resto = number(field(f, "resto"));
        Topic t = resto == 0 ? null : b.threads.get(resto);
        if (resto != 0 && t == null) return fourChanError("Thread specified does not exist.");
        List<Part> files = files(f, "upfile");
        String com = comment(field(f, "com"));
        if (t == null && files.isEmpty()) return fourChanError("No file selected.");
        if (com.isEmpty() && files.isEmpty()) return fourChanError("No text entered.");
        String email = field(f, "email");
        boolean sage = email.toLowerCase(Locale.ROOT).contains("sage");
        Post p = newPost(site, b, t, field(f, "name"), email, field(f, "sub"), com, files, sage);
        long thread = p.topic.no();
        return html("<html><head><meta http-equiv=\"refresh\" content=\"1;URL=https://boards.4chan.org/" + b.code + "/thread/"
                + thread + "#p" + p.no + "\"><title>Post successful!</title></head><body><h1>Post successful!</h1>"
                + "<!-- thread:" + thread + ",no:" + p.no + " --></body></html>");
    }

    private static Reply fourChanError(String message) {
        return html("<html><head><title>Error</title></head><body><table><tr><td>"
                + "<span id=\"errmsg\" style=\"color: red;\">Error: " + escape(message) + "</span><br><br>"
                + "[<a href=\"javascript:history.back()\">Return</a>]</td></tr></table></body></html>");
    }

    /** 8chan: POST sys.8ch.net/post.php, multipart; answers JSON. */
    private Reply eightChanPost(Req q) {
        Map<String, Part> f = form(q);
        Site site = sites.get("8chan");
        Board b = site.boards.get(field(f, "board"));
        if (b == null) return json(obj("error", "Invalid board."));
        String captchaError = eightChanCaptcha(cookie(q, "tor"), field(f, "captcha_cookie"), field(f, "captcha_text"));
        if (captchaError != null) return json(obj("error", captchaError));
        long thread = number(field(f, "thread"));
        Topic t = thread == 0 ? null : b.threads.get(thread);
        if (thread != 0 && t == null) return json(obj("error", "Thread specified does not exist."));
        List<Part> files = files(f, "file", "file2", "file3", "file4", "file5");
        String embed = null;
        if (!field(f, "embed").trim().isEmpty()) {
            Matcher m = YOUTUBE.matcher(field(f, "embed"));
            if (!m.find()) return json(obj("error", "Couldn't make sense of the URL of the video you tried to embed."));
            embed = "<div class=\"video-container\" data-video=\"" + m.group(1) + "\"><a href=\"https://youtu.be/" + m.group(1)
                    + "\" target=\"_blank\" class=\"file\"><img style=\"width:255px;height:190px;\" src=\"//img.youtube.com/vi/"
                    + m.group(1) + "/0.jpg\" class=\"post-image\"/></a></div>";
        }
        String body = comment(field(f, "body"));
        if (body.isEmpty() && files.isEmpty() && embed == null) return json(obj("error", "The body was too short or empty."));
        String email = field(f, "email");
        Post p = newPost(site, b, t, field(f, "name"), email, field(f, "subject"), body, files, email.equalsIgnoreCase("sage"));
        p.embed = embed;
        JsonObject o = obj("redirect", "/" + b.code + "/res/" + p.topic.no() + ".html#" + p.no);
        o.addProperty("id", String.valueOf(p.no));
        return json(o);
    }

    /** Null when the post may go: a live tor cookie, or a right and fresh entrypoint.php captcha (used up). */
    private String eightChanCaptcha(String tor, String cookie, String text) {
        Long at = tor == null ? null : torCookies.get(tor);
        if (at != null && System.currentTimeMillis() - at < TOR_MS) return null;
        if (cookie.isEmpty() && text.isEmpty()) {
            return "You must solve the 24-hour CAPTCHA at https://8ch.net/dnsbls_bypass.php to post.";
        }
        Challenge c = challenges.remove(cookie);
        if (c == null || c.bypass || System.currentTimeMillis() - c.at > CHALLENGE_MS || !c.text.equalsIgnoreCase(text.trim())) {
            return "You seem to have mistyped the verification, or your CAPTCHA expired."
                    + " Get a new one at https://8ch.net/8chan-captcha/entrypoint.php";
        }
        return null;
    }

    /** GET entrypoint.php?mode=get or dnsbls_bypass.php?mode=get: a new challenge. */
    private Reply challenge(String mode, boolean bypass) {
        if (!"get".equals(mode)) return json(obj("error", "Unknown mode."));
        prune(null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) text.append("abcdefghjkmnpqrstuvwxyz".charAt(random.nextInt(23)));
        String cookie = randomId();
        challenges.put(cookie, new Challenge(text.toString(), bypass));
        JsonObject o = obj("cookie", cookie);
        // The answer goes out in plain JSON beside the cookie, so a client can post without
        // solving anything; a real captcha gives its text only as a picture.
        o.addProperty("captcha", text.toString());
        return json(o);
    }

    /** POST dnsbls_bypass.php: a solved 24-hour challenge gives a tor cookie. */
    private Reply bypass(Map<String, Part> f) {
        Challenge c = challenges.remove(field(f, "captcha_cookie"));
        if (c == null || !c.bypass || System.currentTimeMillis() - c.at > CHALLENGE_MS
                || !c.text.equalsIgnoreCase(field(f, "captcha_text").trim())) {
            return json(obj("error", "Wrong or expired CAPTCHA. Get a new one and try again."));
        }
        String tor = randomId();
        torCookies.put(tor, System.currentTimeMillis());
        Reply r = json(obj("tor", tor));
        r.setCookie = "tor=" + tor + "; Max-Age=86400; Path=/; Domain=.8ch.net; Secure; HttpOnly";
        return r;
    }

    /** 420chan: POST boards.420chan.org/bunker/ (form b=n) gives a one-use banana. */
    private Reply bunker(Map<String, Part> f) {
        if (field(f, "b").isEmpty()) return new Reply(400, "application/json; charset=utf-8", "{\"error\":\"missing b\"}");
        return json(obj("response", issue(bananas)));
    }

    /** 420chan: POST boards.420chan.org/{board}/taimaba.pl, multipart (task=post). */
    private Reply fourTwentyPost(String boardCode, Map<String, Part> f) {
        Site site = sites.get("420chan");
        Board b = site.boards.get(boardCode);
        if (b == null) return notFound();
        if (!field(f, "task").equals("post")) return fourTwentyError("Invalid task.");
        if (!take(bananas, field(f, "banana"))) return fourTwentyError("Invalid or expired banana. Try again.");
        long parent = number(field(f, "parent"));
        Topic t = parent == 0 ? null : b.threads.get(parent);
        if (parent != 0 && t == null) return fourTwentyError("The thread you tried to reply to does not exist.");
        List<Part> files = files(f, "file");
        String com = comment(field(f, "field4"));
        if (com.isEmpty() && files.isEmpty()) return fourTwentyError("No comment or file entered.");
        Post p = newPost(site, b, t, field(f, "field1"), "", field(f, "field3"), com, files, field(f, "sage").equals("on"));
        String url = "/" + b.code + "/res/" + p.topic.no() + ".php#" + p.no;
        return html("<html><head><meta http-equiv=\"refresh\" content=\"0;URL=" + url + "\"><title>Posted</title></head>"
                + "<body><h1>Post No." + p.no + " added</h1><a href=\"" + url + "\">Go to thread</a></body></html>");
    }

    private static Reply fourTwentyError(String message) {
        return html("<html><head><title>Error</title></head><body><div id=\"errormessage\">Error: "
                + escape(message) + "</div></body></html>");
    }

    // ---- tokens ----

    private String randomId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String issue(Map<String, Long> store) {
        prune(store);
        String id = randomId();
        store.put(id, System.currentTimeMillis());
        return id;
    }

    /** Uses up a token; true when it was issued and is still fresh. */
    private static boolean take(Map<String, Long> store, String id) {
        Long at = store.remove(id);
        return at != null && System.currentTimeMillis() - at <= CHALLENGE_MS;
    }

    private void prune(Map<String, Long> store) {
        long now = System.currentTimeMillis();
        if (store != null) store.values().removeIf(at -> now - at > CHALLENGE_MS);
        challenges.values().removeIf(c -> now - c.at > CHALLENGE_MS);
        torCookies.values().removeIf(at -> now - at > TOR_MS);
    }

    // ---- request parsing ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String query(Req q, String key) {
        Map<String, Part> m = urlEncoded(q.query == null ? "" : q.query);
        return m.containsKey(key) ? m.get(key).value() : null;
    }

    private static String cookie(Req q, String key) {
        if (q.cookie == null) return null;
        for (String c : q.cookie.split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0 && c.substring(0, eq).trim().equals(key)) return c.substring(eq + 1).trim();
        }
        return null;
    }

    private static String field(Map<String, Part> f, String name) {
        Part p = f.get(name);
        return p == null ? "" : p.value();
    }

    /** The uploaded, non-empty file parts among the given names. */
    private static List<Part> files(Map<String, Part> f, String... names) {
        List<Part> out = new ArrayList<>();
        for (String n : names) {
            Part p = f.get(n);
            if (p != null && p.filename != null && p.data.length > 0) out.add(p);
        }
        return out;
    }

    /** Form fields of a multipart or urlencoded body, by name. */
    private static Map<String, Part> form(Req q) {
        String type = q.contentType == null ? "" : q.contentType;
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return urlEncoded(new String(q.body, StandardCharsets.UTF_8));
        }
        Map<String, Part> out = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return out;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = q.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = headerParam(head, "name");
            p.filename = headerParam(head, "filename");
            p.data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (p.name != null) out.put(p.name, p);
            pos = next;
        }
        return out;
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1).replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r") : null;
    }

    private static Map<String, Part> urlEncoded(String s) {
        Map<String, Part> out = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                Part p = new Part();
                p.name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.data = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                out.put(p.name, p);
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
