/*
 * Stand-in server, not the real services: the book site, the update endpoint and the MiMo TTS
 * endpoint that the app talks to, on a free local port of this machine. It does the work from its
 * own small data (stubs/server/data): two categories, five books (one VIP-only), one user who is
 * not VIP. start() points the app's address settings (ebook.site, ebook.update, ebook.mimo) at it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public static final String USER = "reader";
    public static final String PASSWORD = "reader-pass";
    /** The one key that the MiMo stand-in accepts. */
    public static final String MIMO_KEY = "sk-local-mimo-key";
    static final int PAGE_SIZE = 3;
    static final int DOWNLOAD_LIMIT = 5;
    static final int SAMPLE_RATE = 24000;

    private record Book(int id, String title, String author, int category, String visibility,
                        Map<String, String> files, String description) {}

    private static final String[] CATEGORIES = {null, "小说", "散文"};
    private static final List<Book> BOOKS = List.of(
        new Book(1, "雾港来信", "林舟", 1, "public", Map.of("epub", "fog-harbour.epub"), "一封没有署名的信，一次雾中的渡海。"),
        new Book(2, "山居笔记", "周遥", 2, "login", Map.of("txt", "mountain-notes.txt"), "山中四季的短章。"),
        new Book(3, "旧城志", "陈默", 2, "public", Map.of("txt", "old-town.txt"), "一座老城的门洞与渡口。"),
        new Book(4, "星海航线", "白帆", 1, "vip", Map.of("epub", "fog-harbour.epub"), "VIP 专享的远航故事。"),
        new Book(5, "灯下集", "林舟", 1, "login", Map.of("epub", "fog-harbour.epub", "txt", "mountain-notes.txt"), ""));

    private final HttpServer http;
    private final Path data;
    private final Path apk;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();   // csrftoken → text
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // sessionid → user
    private final Set<Integer> favorites = ConcurrentHashMap.newKeySet();
    private final Map<String, String> progress = new ConcurrentHashMap<>();   // "id/fmt" → locator
    private final AtomicInteger downloadsLeft = new AtomicInteger(DOWNLOAD_LIMIT);
    private volatile String lastCaptcha;

    private StubServer(Path data, Path apk) throws IOException {
        this.data = data;
        this.apk = apk;
        // A later start in the same JVM takes the same port: the app reads some addresses only once.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 0)), 0);
        System.setProperty("stub.port", String.valueOf(http.getAddress().getPort()));
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                sendQuietly(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts (with fresh data) on a free port and points the app's site, update and MiMo addresses at it. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(Path.of(System.getProperty("stub.data", "stubs/server/data")),
            Path.of(System.getProperty("stub.apk", "target/stub-update.apk")));
        s.http.start();
        System.setProperty("ebook.site", s.base());
        System.setProperty("ebook.update", s.base() + "/api/app/version/");
        System.setProperty("ebook.mimo", s.base() + "/v1/chat/completions");
        return s;
    }

    public String base() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    /** The text of the captcha last drawn: what the user reads off the picture. */
    public String lastCaptcha() { return lastCaptcha; }

    public void stop() { http.stop(0); }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher m;
        if (path.equals("/accounts/login/")) login(ex, method);
        else if (path.equals("/accounts/logout/")) logout(ex);
        else if (path.equals("/captcha/")) captcha(ex);
        else if (path.equals("/api/categories/")) categories(ex);
        else if (path.equals("/api/books/")) {
            Map<String, String> q = query(ex);
            String cat = q.get("category"), kw = q.getOrDefault("q", "");
            List<Book> found = new ArrayList<>();
            for (Book b : BOOKS) {
                if (cat != null && b.category() != Integer.parseInt(cat)) continue;
                if (!kw.isEmpty() && !b.title().contains(kw) && !b.author().contains(kw)) continue;
                found.add(b);
            }
            json(ex, 200, page(found, q));
        } else if (path.equals("/api/favorites/")) {
            if (user(ex) == null) { json(ex, 401, new JSONObject().put("detail", "login required")); return; }
            List<Book> found = new ArrayList<>();
            for (Book b : BOOKS) if (favorites.contains(b.id())) found.add(b);
            json(ex, 200, page(found, query(ex)));
        } else if (path.equals("/api/quota/")) {
            if (user(ex) == null) { json(ex, 401, new JSONObject().put("detail", "login required")); return; }
            json(ex, 200, new JSONObject().put("is_vip", false).put("vip_expiry", JSONObject.NULL)
                .put("read_remaining", JSONObject.NULL).put("download_remaining", downloadsLeft.get())
                .put("tts_remaining_seconds", 1800));
        } else if ((m = Pattern.compile("/api/book/(\\d+)/(.*)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            Book b = BOOKS.stream().filter(x -> x.id() == id).findFirst().orElse(null);
            if (b == null) { json(ex, 404, new JSONObject().put("detail", "not found")); return; }
            book(ex, method, b, m.group(2));
        } else if (path.equals("/api/app/version/")) {
            json(ex, 200, new JSONObject().put("enabled", true).put("version_code", 47).put("version_name", "4.7")
                .put("apk_url", base() + "/static/ebook-4.7.apk").put("changelog", "阅读器改进。").put("force", false));
        } else if (path.equals("/static/ebook-4.7.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else if (path.equals("/v1/chat/completions") && method.equals("POST")) mimo(ex);
        else if ((m = Pattern.compile("/media/covers/(\\d+)\\.png").matcher(path)).matches()) {
            BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(Integer.parseInt(m.group(1)) * 0.21f, 0.5f, 0.7f));
            g.fillRect(0, 0, 60, 80);
            g.dispose();
            send(ex, 200, "image/png", png(img));
        } else if (path.equals("/")) send(ex, 200, "text/html; charset=utf-8", "<html><body>书站</body></html>".getBytes(StandardCharsets.UTF_8));
        else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void book(HttpExchange ex, String method, Book b, String rest) throws Exception {
        String user = user(ex);
        boolean canAccess = b.visibility().equals("public") || (user != null && !b.visibility().equals("vip"));
        if (rest.isEmpty()) {
            JSONObject sizes = new JSONObject();
            for (Map.Entry<String, String> f : b.files().entrySet()) sizes.put(f.getKey(), Files.size(data.resolve(f.getValue())));
            json(ex, 200, item(b).put("category", CATEGORIES[b.category()])
                .put("formats", new JSONArray(b.files().keySet().stream().sorted().toList()))
                .put("file_sizes", sizes).put("description", b.description())
                .put("is_favorited", user != null && favorites.contains(b.id())).put("can_access", canAccess));
            return;
        }
        if (user == null) { json(ex, 401, new JSONObject().put("detail", "login required")); return; }
        if (!method.equals("GET") && !csrfOk(ex)) { json(ex, 403, new JSONObject().put("detail", "CSRF failed")); return; }
        Matcher dl = Pattern.compile("download/(\\w+)/").matcher(rest);
        if (rest.equals("favorite/") && method.equals("POST")) {
            boolean now = favorites.add(b.id()) || !favorites.remove(b.id());
            json(ex, 200, new JSONObject().put("favorited", now));
        } else if (rest.equals("progress/")) {
            switch (method) {
                case "GET" -> {
                    String locator = progress.get(b.id() + "/" + query(ex).get("fmt"));
                    json(ex, 200, new JSONObject().put("locator", locator == null ? JSONObject.NULL : locator));
                }
                case "POST" -> {
                    JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    progress.put(b.id() + "/" + body.getString("fmt"), body.getString("locator"));
                    json(ex, 200, new JSONObject().put("ok", true));
                }
                case "DELETE" -> {
                    progress.keySet().removeIf(k -> k.startsWith(b.id() + "/"));
                    json(ex, 200, new JSONObject().put("ok", true));
                }
                default -> json(ex, 405, new JSONObject().put("detail", "method not allowed"));
            }
        } else if (dl.matches() && b.files().containsKey(dl.group(1))) {
            if (!canAccess) { json(ex, 403, new JSONObject().put("detail", "VIP only")); return; }
            byte[] file = Files.readAllBytes(data.resolve(b.files().get(dl.group(1))));
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the first byte position of a Range header is read, and the rest of the file is
            // always sent. A request for bytes=0-99 therefore gets a 206 with the whole file,
            // where a server that honours HTTP ranges would send only those 100 bytes.
            long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (start >= file.length && range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            // A new download (not a resumed one) counts against the day's quota.
            if (start == 0 && downloadsLeft.getAndUpdate(n -> Math.max(0, n - 1)) == 0) {
                json(ex, 429, new JSONObject().put("is_vip", false).put("limit", DOWNLOAD_LIMIT).put("action", "download"));
                return;
            }
            if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
            send(ex, range != null ? 206 : 200, "application/octet-stream",
                java.util.Arrays.copyOfRange(file, (int) start, file.length));
        } else json(ex, 404, new JSONObject().put("detail", "not found"));
    }

    private void login(HttpExchange ex, String method) throws Exception {
        String csrf = cookies(ex).get("csrftoken");
        if (method.equals("GET")) {
            if (csrf == null) ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/; Max-Age=31449600");
            send(ex, 200, "text/html; charset=utf-8", form("").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String error;
        String expected = csrf == null ? null : captchas.remove(csrf);
        if (csrf == null || !csrf.equals(f.get("csrfmiddlewaretoken"))) error = "CSRF 校验失败，请刷新页面";
        else if (expected == null || !expected.equalsIgnoreCase(f.getOrDefault("captcha", "").trim())) error = "验证码错误";
        else if (!USER.equals(f.get("username")) || !PASSWORD.equals(f.get("password"))) error = "用户名或密码错误";
        else {
            String sid = token();
            sessions.put(sid, USER);
            ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sid + "; Path=/; HttpOnly; Max-Age=1209600");
            ex.getResponseHeaders().set("Location", "/");
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", form(error).getBytes(StandardCharsets.UTF_8));
    }

    private static String form(String error) {
        return "<html><body><form method=\"post\">"
            + (error.isEmpty() ? "" : "<ul class=\"errorlist nonfield\"><li>" + error + "</li></ul>")
            + "<input name=\"username\"><input name=\"password\" type=\"password\"><input name=\"captcha\">"
            + "</form></body></html>";
    }

    private void logout(HttpExchange ex) throws Exception {
        String sid = cookies(ex).get("sessionid");
        if (sid != null) sessions.remove(sid);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
        ex.getResponseHeaders().set("Location", "/");
        send(ex, 302, "text/html", new byte[0]);
    }

    private void captcha(HttpExchange ex) throws Exception {
        String csrf = cookies(ex).get("csrftoken");
        if (csrf == null) {
            csrf = token();
            ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/; Max-Age=31449600");
        }
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        captchas.put(csrf, text.toString());
        lastCaptcha = text.toString();
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(text.toString(), 14, 30);
        g.dispose();
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, 200, "image/png", png(img));
    }

    private void categories(HttpExchange ex) throws Exception {
        JSONArray arr = new JSONArray();
        for (int c = 1; c < CATEGORIES.length; c++) {
            final int id = c;
            arr.put(new JSONObject().put("id", c).put("name", CATEGORIES[c])
                .put("count", BOOKS.stream().filter(b -> b.category() == id).count()));
        }
        json(ex, 200, new JSONObject().put("categories", arr));
    }

    /** MiMo's chat completion with audio: an SSE stream of pcm16 chunks, a plain tone as long as the text. */
    private void mimo(HttpExchange ex) throws Exception {
        if (!("Bearer " + MIMO_KEY).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, new JSONObject().put("error", new JSONObject().put("message", "invalid api key")));
            return;
        }
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray messages = body.getJSONArray("messages");
        String text = messages.getJSONObject(messages.length() - 1).getString("content");
        int samples = SAMPLE_RATE * Math.max(1, text.length()) * 12 / 100;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < pcm.length; off += 9600) {
                String chunk = Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 9600)));
                JSONObject delta = new JSONObject().put("audio", new JSONObject().put("data", chunk));
                out.write(("data: " + new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", delta)))
                    + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject item(Book b) throws Exception {
        return new JSONObject().put("id", b.id()).put("title", b.title()).put("author", b.author())
            .put("cover", "/media/covers/" + b.id() + ".png").put("visibility", b.visibility());
    }

    private static JSONObject page(List<Book> books, Map<String, String> q) throws Exception {
        int pages = Math.max(1, (books.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(pages, Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))));
        JSONArray arr = new JSONArray();
        for (Book b : books.subList((page - 1) * PAGE_SIZE, Math.min(books.size(), page * PAGE_SIZE))) arr.put(item(b));
        return new JSONObject().put("page", page).put("pages", pages).put("books", arr);
    }

    private String user(HttpExchange ex) {
        String sid = cookies(ex).get("sessionid");
        return sid == null ? null : sessions.get(sid);
    }

    private boolean csrfOk(HttpExchange ex) {
        String csrf = cookies(ex).get("csrftoken");
        return csrf != null && csrf.equals(ex.getRequestHeaders().getFirst("X-CSRFToken"));
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? Map.of() : parse(q);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : form.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws Exception {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendQuietly(HttpExchange ex, int code, String type, byte[] body) {
        try { send(ex, code, type, body); } catch (IOException ignored) { }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
