/*
 * Stands in for the site's JSON API, which can't be had here: a small server on 127.0.0.1 that
 * answers the app's calls (/api/<call name>) from an in-memory store seeded from stubs/server/data,
 * and serves uploaded files and placeholder images and audio under /files/.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One call: its parameters from the query string and the form or multipart body. */
    public static class Req {
        public String name;
        public String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String k) {
            return params.get(k);
        }

        public String get(String k, String def) {
            String v = params.get(k);
            return v == null ? def : v;
        }

        public int getInt(String k, int def) {
            try {
                return Integer.parseInt(params.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        public JsonObject args() {
            String a = params.get("args");
            return a == null || a.isEmpty() ? new JsonObject() : JsonParser.parseString(a).getAsJsonObject();
        }

        /** The first field of tkn: token|apiVersion|2|device[|siteId]. */
        public String token() {
            String t = params.get("tkn");
            return t == null ? "" : t.split("\\|", -1)[0];
        }

        /** The member whose login token this call carries, or null. */
        public JsonObject member() {
            String t = token();
            if (t.isEmpty() || t.equals("0"))
                return null;
            for (JsonElement m : members())
                if (m.getAsJsonObject().has("token") && t.equals(m.getAsJsonObject().get("token").getAsString()))
                    return m.getAsJsonObject();
            return null;
        }
    }

    public static final int DEFAULT_PORT = 8765;
    private static final Gson gson = new Gson();
    private static final Map<String, JsonObject> data = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private static ApiServer running;

    private final Map<String, Handler> handlers = new HashMap<>();
    private HttpServer http;

    public void on(String name, Handler h) {
        handlers.put(name, h);
    }

    /** Starts the server once per JVM on the port of the app's settings. */
    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            running = new ApiServer();
            CoreApi.register(running);
            ForumsApi.register(running);
            MessagesApi.register(running);
            CeApi.register(running);
            ClassifiedsApi.register(running);
            BlogsApi.register(running);
            running.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 50);
            running.http.setExecutor(Executors.newFixedThreadPool(8));
            running.http.createContext("/", running::serve);
            running.http.start();
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API server on http://127.0.0.1:" + port() + "/api/");
    }

    /** The port that the app's SiteUrl names. */
    static int port() {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("src/main/assets/app.properties"), StandardCharsets.UTF_8)) {
            p.load(in);
            return java.net.URI.create(p.getProperty("SiteUrl")).getPort();
        } catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    public static synchronized JsonObject data(String area) {
        return data.computeIfAbsent(area, a -> {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dataDir(), a + ".json")), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("no data file for " + a, e);
            }
        });
    }

    private static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/server/data"));
    }

    public static JsonArray members() {
        return data("members").getAsJsonArray("members");
    }

    public static JsonObject member(int id) {
        for (JsonElement m : members())
            if (m.getAsJsonObject().get("id").getAsInt() == id)
                return m.getAsJsonObject();
        return null;
    }

    public static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    /** A field as text: "" when it is missing or null. */
    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    /** A field as a boolean: false when it is missing or null. */
    static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    public static String now() {
        return date(System.currentTimeMillis());
    }

    public static void putFile(String path, byte[] bytes) {
        stored.put(path, bytes);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                byte[] b = stored.get(name);
                send(ex, 200, b != null ? b : placeholder(name), contentType(name));
            } else if (path.startsWith("/api/")) {
                Req r = new Req();
                r.name = path.substring(5);
                r.method = ex.getRequestMethod();
                readParams(r, ex);
                Handler h = handlers.get(r.name);
                if (h == null) {
                    send(ex, 404, ("{\"error\":\"no call " + r.name + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
                Object out;
                synchronized (ApiServer.class) {
                    out = h.handle(r);
                }
                String body = out instanceof String ? (String) out : gson.toJson(out);
                send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } else {
                send(ex, path.startsWith("/parse/") ? 200 : 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, ("{\"error\":" + gson.toJson(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static void readParams(Req r, HttpExchange ex) throws IOException {
        parseForm(r.params, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/"))
            parseMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        else
            parseForm(r.params, new String(body, StandardCharsets.UTF_8));
    }

    private static void parseForm(Map<String, String> into, String s) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find())
                continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename="))
                r.files.put(m.group(1), bytes);
            else
                r.params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3") || n.endsWith(".m4a"))
            return "audio/wav";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        if (n.endsWith(".pdf") || n.endsWith(".doc") || n.endsWith(".docx"))
            return "application/pdf";
        return "image/png";
    }

    /** A small file of the kind the name asks for: a solid square image, silent audio or a one-page PDF. */
    private static byte[] placeholder(String name) throws IOException {
        String type = contentType(name);
        if (type.startsWith("audio") || type.startsWith("video")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int samples = 8000;
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            le(out, 36 + samples);
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le(out, 16);
            out.write(new byte[]{1, 0, 1, 0});
            le(out, 8000);
            le(out, 8000);
            out.write(new byte[]{1, 0, 8, 0});
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            le(out, samples);
            out.write(new byte[samples]);
            return out.toByteArray();
        }
        if (type.equals("application/pdf"))
            return ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 | (name.hashCode() & 0x3f3f3f);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
