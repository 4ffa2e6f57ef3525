// Stand-in for the app's backend: a small loopback HTTP server that answers the app's requests
// (configuration, share links, song lookups, now-playing, ICY audio streams, feeds, pages, images)
// from the data files in radio.backend.data (default stubs/backend/data). JDK only, Java 8 level.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {
    static final int METAINT = 8192;
    static final int FRAME = 417;                 // silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz
    static final long STREAM_MILLIS = 10 * 60 * 1000L;

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final String base;
    private final boolean verbose = Boolean.getBoolean("radio.backend.verbose");
    private final Map<Integer, String[]> shares = new ConcurrentHashMap<>();
    private final AtomicInteger nextShare = new AtomicInteger(1);
    private volatile boolean running = true;

    private BackendServer(int port) throws IOException {
        dataDir = new File(System.getProperty("radio.backend.data", "stubs/backend/data"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        running = false;
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("radio.backend.port", 8449);
        BackendServer s = start(port);
        System.out.println(s.getBaseUrl());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            String p = ex.getRequestURI().getRawPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (p.startsWith("api/")) {
                api(ex, decode(p.substring(4)));
            } else if (p.startsWith("s/")) {
                String[] s = shares.get(parseInt(p.substring(2)));
                if (s == null) notFound(ex);
                else send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + html(s[0] + " - " + s[1]) + "</title></head><body><h1>" + html(s[1]) + "</h1><p>by "
                        + html(s[0]) + "</p></body></html>\n");
            } else if (p.equals("songinfo") || p.equals("song")) {
                String[] s = findSong(q.get("artist"), q.get("title"));
                sendJson(ex, "{\"result\":" + (s == null ? "null" : songJson(s)) + "}");
            } else if (p.equals("cover")) {
                String[] s = findSong(q.get("artist"), q.get("title"));
                sendJson(ex, s == null ? "{}" : songJson(s));
            } else if (p.startsWith("nowplaying/")) {
                String[] s = current(decode(p.substring(11)), q.get("at"));
                if (s == null) notFound(ex);
                else sendJson(ex, "{\"result\":{\"artist\":" + js(s[0]) + ",\"title\":" + js(s[1]) + "}}");
            } else if (p.startsWith("stream/")) {
                stream(ex, decode(p.substring(7)), q.get("at"));
            } else if (p.startsWith("media/") && safe(decode(p.substring(6)))) {
                byte[] b = new byte[20 * FRAME];
                for (int i = 0; i < b.length; i++) b[i] = audioByte(i);
                send(ex, 200, "audio/mpeg", b);
            } else if (p.equals("video/tv.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n" + base + "media/tv0.ts\n");
            } else if (p.startsWith("promo/")) {
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Promotion "
                        + html(decode(p.substring(6))) + "</h1><p>Demo promotion.</p></body></html>\n");
            } else if (p.startsWith("feeds/")) {
                file(ex, "feeds", decode(p.substring(6)), true);
            } else if (p.startsWith("page/")) {
                file(ex, "pages", decode(p.substring(5)) + ".html", true);
            } else if (p.startsWith("img/")) {
                file(ex, "img", decode(p.substring(4)), false);
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            if (verbose) System.out.println("  -> " + e);
            try {
                send(ex, 500, "text/plain; charset=utf-8", "Internal error\n");
            } catch (IOException ignored) {
                // response already started
            }
        } catch (IOException e) {
            if (verbose) System.out.println("  -> " + e);
        } finally {
            ex.close();
        }
    }

    /** api/449 = configuration; api/other-digits = 404; api/base64-json = new short link. */
    private void api(HttpExchange ex, String arg) throws IOException {
        if (arg.matches("\\d+")) {
            if (arg.equals("449")) file(ex, ".", "config-449.json", true);
            else notFound(ex);
            return;
        }
        String json;
        try {
            json = new String(Base64.getMimeDecoder().decode(arg), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            json = "";
        }
        if (!json.startsWith("{") || !json.endsWith("}")) {
            send(ex, 400, "text/plain; charset=utf-8", "Bad share payload\n");
            return;
        }
        int id = nextShare.getAndIncrement();
        shares.put(id, new String[]{field(json, "artist"), field(json, "title"), field(json, "cover")});
        sendJson(ex, "{\"shortUrl\":\"" + (base + "s/" + id).replace("/", "\\/") + "\"}");
    }

    /** Endless-ish silent MP3 body, throttled; ICY metadata every METAINT bytes when asked for. */
    private void stream(HttpExchange ex, String channel, String at) throws IOException {
        if (playlist(channel).isEmpty()) {
            notFound(ex);
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Radio Telvenia Demo " + channel);
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[16 * 1024];         // 16 KiB of audio per 200 ms tick
        long pos = 0, end = System.currentTimeMillis() + STREAM_MILLIS;
        int sinceMeta = 0;
        try {
            while (running && System.currentTimeMillis() < end) {
                for (int left = chunk.length; left > 0; ) {
                    int n = icy ? Math.min(left, METAINT - sinceMeta) : left;
                    for (int i = 0; i < n; i++) chunk[i] = audioByte(pos++);
                    out.write(chunk, 0, n);
                    left -= n;
                    sinceMeta += n;
                    if (icy && sinceMeta == METAINT) {
                        String[] s = current(channel, at);
                        out.write(icyBlock("StreamTitle='" + s[0] + " - " + s[1] + "';"));
                        sinceMeta = 0;
                    }
                }
                out.flush();
                Thread.sleep(200);
            }
        } catch (InterruptedException | IOException e) {
            return;                                   // client went away or server stopping
        }
        out.close();
    }

    static byte[] icyBlock(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(255, (t.length + 15) / 16);
        byte[] b = new byte[1 + len * 16];
        b[0] = (byte) len;
        System.arraycopy(t, 0, b, 1, Math.min(t.length, len * 16));
        return b;
    }

    static byte audioByte(long pos) {                // frame header FF FB 90 64, then zeros = silence
        switch ((int) (pos % FRAME)) {
            case 0: return (byte) 0xFF;
            case 1: return (byte) 0xFB;
            case 2: return (byte) 0x90;
            case 3: return (byte) 0x64;
            default: return 0;
        }
    }

    // ---------------------------------------------------------------- data

    /** Rows of a tab-separated data file; lines starting with '#' are comments. */
    private List<String[]> tsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }

    /** Catalogue row: artist, title, album, label, date, position, cover file ("" = none). */
    private String[] findSong(String artist, String title) throws IOException {
        if (artist == null || title == null) return null;
        for (String[] r : tsv("catalogue.tsv"))
            if (r.length >= 7 && r[0].trim().equalsIgnoreCase(artist.trim()) && r[1].trim().equalsIgnoreCase(title.trim()))
                return r;
        return null;
    }

    private String songJson(String[] r) {
        String img = r[6].trim().isEmpty() ? "null" : js(base + "img/" + r[6].trim());
        return "{\"artist\":" + js(r[0]) + ",\"title\":" + js(r[1]) + ",\"album\":" + js(r[2])
                + ",\"label\":" + js(r[3]) + ",\"date\":" + js(r[4]) + ",\"position\":" + parseInt(r[5])
                + ",\"coverUrl\":" + img + ",\"imageUrl\":" + img
                + ",\"shareable\":true,\"favoritable\":true,\"hasDetails\":true}";
    }

    /** Playlist of a channel as {artist, title} pairs. */
    private List<String[]> playlist(String channel) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] r : tsv("playlists.tsv"))
            if (r.length >= 3 && r[0].equals(channel)) list.add(new String[]{r[1], r[2]});
        return list;
    }

    /**
     * Current entry: ?at=index if given, else the index in the system property radio.backend.at
     * (tests pin it there), else from the clock, changing every 20 seconds.
     */
    private String[] current(String channel, String at) throws IOException {
        List<String[]> list = playlist(channel);
        if (list.isEmpty()) return null;
        long i = at != null ? parseInt(at) : Long.getLong("radio.backend.at", System.currentTimeMillis() / 20000);
        return list.get((int) Math.floorMod(i, (long) list.size()));
    }

    /** Serves a data file; text files get {base} replaced. */
    private void file(HttpExchange ex, String dir, String name, boolean template) throws IOException {
        File f = new File(new File(dataDir, dir), name);
        if (!safe(name) || !f.isFile()) {
            notFound(ex);
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".xml") ? "text/xml; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        if (template) b = new String(b, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, type, b);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found\n");
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Percent-decoding that keeps a literal '+' (Base64 text never holds spaces). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The string value of "key" in a flat JSON object, or "" if absent or not a string. */
    static String field(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return "";
        i = json.indexOf(':', i + key.length() + 2);
        if (i < 0) return "";
        do i++; while (i < json.length() && Character.isWhitespace(json.charAt(i)));
        if (i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder b = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                c = json.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c == 'r') c = '\r';
                else if (c == 'b') c = '\b';
                else if (c == 'f') c = '\f';
                else if (c == 'u' && i + 4 < json.length()) {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
