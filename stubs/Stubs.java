/*
 * Stand-in for the outside servers that the app talks to and that can't be had here: the user's
 * IPTV panel (Xtream's player_api.php, its stream paths, and an M3U playlist of the same
 * catalogue), TMDB's search and detail API, the IP look-up (ipwho.is), the Open-Meteo forecast,
 * the app's update file and the logo and poster images. One HTTP server on 127.0.0.1; every
 * answer is computed from stubs/catalogue.txt and from the request.
 *
 * Start, from the project's root: java stubs/Stubs.java [port]
 * Then point the app at it: Xtream address http://127.0.0.1:PORT (identifiant demo, mot de passe
 * secret), or the M3U link http://127.0.0.1:PORT/playlist.m3u; Info.TMDB = ADDRESS/3,
 * Weather.WHERE = ADDRESS/ipwho/, Weather.FORECAST = ADDRESS/v1/forecast,
 * Update.URL = ADDRESS/version.json (Launch does this with -Dlaunch.stubs=ADDRESS).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Stubs {
    private final Map<String, List<String[]>> records = new LinkedHashMap<>();
    /** The day the catalogue's items were "added": one day apart, newest last. */
    private final long born = System.currentTimeMillis() / 1000;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        Stubs s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/catalogue.txt");
        System.out.println("Stand-ins on " + s.address());
    }

    /** Port 0 takes a free one. */
    public static Stubs start(int port, String catalogue) throws IOException {
        Stubs s = new Stubs();
        for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(" ; ", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            s.records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubs");
            t.setDaemon(true);
            return t;
        }));
        s.server.createContext("/", s::serve);
        s.server.start();
        return s;
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private List<String[]> all(String kind) {
        return records.getOrDefault(kind, new ArrayList<>());
    }

    // --- Dispatch ------------------------------------------------------------------------

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.equals("/player_api.php")) send(x, 200, "application/json", json(panel(q)));
            else if (path.equals("/playlist.m3u")) send(x, 200, "audio/x-mpegurl", m3u());
            else if (path.matches("/(live|movie|series|timeshift)/.*")) stream(x, path);
            else if (path.startsWith("/3/")) tmdb(x, path, q);
            else if (path.equals("/ipwho/")) send(x, 200, "application/json", json(place(x)));
            else if (path.equals("/v1/forecast")) forecast(x, q);
            else if (path.equals("/version.json")) send(x, 200, "application/json", json(map(
                "version", all("update").get(0)[1],
                "url", address() + "/montv-" + all("update").get(0)[1] + ".apk")));
            else if (path.startsWith("/img/")) image(x, path.substring(5));
            else send(x, 404, "text/plain", "introuvable");
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    // --- The panel ------------------------------------------------------------------------

    private String[] account(String user, String pass) {
        for (String[] a : all("account")) if (a[1].equals(user) && a[2].equals(pass)) return a;
        return null;
    }

    private Object panel(Map<String, String> q) {
        String[] acc = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        String action = q.getOrDefault("action", "");
        if (acc == null) return map("user_info", map("auth", 0));
        List<String> sections = Arrays.asList(acc[6].split(","));
        switch (action) {
            case "": return map("user_info", userInfo(acc), "server_info", map("timestamp_now", now()));
            case "get_live_categories": return categories("live", sections.contains("live"));
            case "get_vod_categories": return categories("film", sections.contains("films"));
            case "get_series_categories": return categories("series", sections.contains("series"));
            case "get_live_streams": return streams("live", sections.contains("live"));
            case "get_vod_streams": return streams("film", sections.contains("films"));
            case "get_series": return streams("series", sections.contains("series"));
            case "get_vod_info": return vodInfo(Integer.parseInt(q.get("vod_id")));
            case "get_series_info": return seriesInfo(Integer.parseInt(q.get("series_id")));
            case "get_short_epg": return map("epg_listings", guide(Integer.parseInt(q.get("stream_id")),
                    now(), Integer.parseInt(q.getOrDefault("limit", "4")), false));
            case "get_simple_data_table": {
                String[] ch = byId("live", Integer.parseInt(q.get("stream_id")));
                int days = Math.max(1, Integer.parseInt(ch[3]));
                return map("epg_listings", guide(Integer.parseInt(q.get("stream_id")),
                        now() - days * 86400L, days * 24 + 6, true));
            }
            default: return new ArrayList<>();
        }
    }

    private Map<String, Object> userInfo(String[] acc) {
        long now = now();
        return map("username", acc[1], "password", acc[2], "message", "", "auth", 1, "status", acc[3],
                "exp_date", acc[4].equals("-") ? null : String.valueOf(now + Long.parseLong(acc[4]) * 86400L),
                "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(now - 200 * 86400L),
                "max_connections", acc[5], "allowed_output_formats", Arrays.asList("m3u8", "ts", "rtmp"));
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** Ids: 100 + position for channels, 200 + for films, 300 + for series, 400 + for episodes. */
    private static int base(String kind) {
        return kind.equals("live") ? 100 : kind.equals("film") ? 200 : kind.equals("series") ? 300 : 400;
    }

    private String[] byId(String kind, int id) {
        List<String[]> list = all(kind);
        int i = id - base(kind);
        if (i < 0 || i >= list.size()) throw new IllegalArgumentException("id inconnu " + id);
        return list.get(i);
    }

    private List<String> categoryNames(String kind) {
        List<String> names = new ArrayList<>();
        for (String[] r : all(kind)) if (!names.contains(r[1])) names.add(r[1]);
        return names;
    }

    private List<Object> categories(String kind, boolean served) {
        List<Object> out = new ArrayList<>();
        if (!served) return out;
        List<String> names = categoryNames(kind);
        for (int i = 0; i < names.size(); i++)
            out.add(map("category_id", String.valueOf(base(kind) + i), "category_name", names.get(i), "parent_id", 0));
        return out;
    }

    private List<Object> streams(String kind, boolean served) {
        List<Object> out = new ArrayList<>();
        if (!served) return out;
        List<String> cats = categoryNames(kind);
        List<String[]> list = all(kind);
        for (int i = 0; i < list.size(); i++) {
            String[] r = list.get(i);
            int id = base(kind) + i;
            String cat = String.valueOf(base(kind) + cats.indexOf(r[1]));
            String added = String.valueOf(born - (list.size() - i) * 86400L);
            if (kind.equals("live"))
                out.add(map("num", i + 1, "name", r[2], "stream_type", "live", "stream_id", id,
                        "stream_icon", address() + "/img/" + r[4] + ".png", "epg_channel_id", r[4],
                        "added", added, "category_id", cat, "tv_archive", r[3].equals("0") ? 0 : 1,
                        "tv_archive_duration", r[3]));
            else if (kind.equals("film"))
                out.add(map("num", i + 1, "name", r[2], "stream_type", "movie", "stream_id", id,
                        "stream_icon", address() + "/img/film-" + id + ".png", "rating", r[4],
                        "added", added, "category_id", cat, "container_extension", "mp4", "year", r[3]));
            else
                out.add(map("num", i + 1, "name", r[2], "series_id", id,
                        "cover", address() + "/img/series-" + id + ".png", "plot", r[8], "cast", r[7],
                        "director", r[6], "genre", r[5], "releaseDate", r[3] + "-09-01",
                        "last_modified", added, "rating", r[4], "category_id", cat));
        }
        return out;
    }

    private Object vodInfo(int id) {
        String[] f = byId("film", id);
        int minutes = Integer.parseInt(f[5]);
        return map("info", map("name", f[2], "plot", f[9], "genre", f[6], "director", f[7], "cast", f[8],
                        "duration_secs", minutes * 60,
                        "duration", String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60),
                        "releasedate", f[3] + "-03-15", "rating", f[4],
                        "movie_image", address() + "/img/film-" + id + ".png",
                        "backdrop_path", Arrays.asList(address() + "/img/backdrop-" + id + ".png")),
                "movie_data", map("stream_id", id, "name", f[2], "container_extension", "mp4"));
    }

    private Object seriesInfo(int id) {
        String[] s = byId("series", id);
        Map<String, Object> seasons = new LinkedHashMap<>();
        List<String[]> eps = all("episode");
        for (int i = 0; i < eps.size(); i++) {
            String[] e = eps.get(i);
            if (!e[1].equals(s[2])) continue;
            @SuppressWarnings("unchecked")
            List<Object> season = (List<Object>) seasons.computeIfAbsent(e[2], k -> new ArrayList<>());
            season.add(map("id", String.valueOf(base("episode") + i), "episode_num", Integer.parseInt(e[3]),
                    "title", String.format(Locale.ROOT, "%s - S%02dE%02d - %s", s[2],
                            Integer.parseInt(e[2]), Integer.parseInt(e[3]), e[4]),
                    "container_extension", "mp4", "season", Integer.parseInt(e[2]),
                    "info", map("duration_secs", Integer.parseInt(e[5]) * 60)));
        }
        return map("info", map("name", s[2], "plot", s[8], "cast", s[7], "director", s[6], "genre", s[5],
                        "releaseDate", s[3] + "-09-01", "rating", s[4],
                        "backdrop_path", Arrays.asList(address() + "/img/backdrop-" + id + ".png")),
                "episodes", seasons);
    }

    /**
     * Hour-long programmes from the catalogue's shows, each channel a step further through them,
     * from the hour that holds "from" on.
     */
    private List<Object> guide(int channel, long from, int count, boolean table) {
        String[] ch = byId("live", channel);
        List<String[]> shows = all("show");
        SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        text.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> out = new ArrayList<>();
        long start = from / 3600 * 3600, now = now();
        for (int k = 0; k < count; k++, start += 3600) {
            String title = shows.get((int) ((start / 3600 + channel) % shows.size()))[1];
            Map<String, Object> p = map("id", String.valueOf(start / 3600), "epg_id", ch[4],
                    "title", Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)),
                    "lang", "fr", "start", text.format(new Date(start * 1000)),
                    "end", text.format(new Date((start + 3600) * 1000)),
                    "description", Base64.getEncoder().encodeToString(("Programme de " + ch[2]).getBytes(StandardCharsets.UTF_8)),
                    "channel_id", ch[4], "start_timestamp", String.valueOf(start),
                    "stop_timestamp", String.valueOf(start + 3600));
            if (table) {
                p.put("now_playing", start <= now && now < start + 3600 ? 1 : 0);
                p.put("has_archive", !ch[3].equals("0") && start + 3600 < now ? 1 : 0);
            }
            out.add(p);
        }
        return out;
    }

    /** /live|movie|series/USER/PASS/ID.EXT and /timeshift/USER/PASS/MINUTES/DATE/ID.EXT */
    private void stream(HttpExchange x, String path) throws IOException {
        String[] p = path.split("/");
        String file = p[p.length - 1];
        if (p.length < 5 || account(p[2], p[3]) == null) { send(x, 403, "text/plain", "refusé"); return; }
        String id = file.replaceAll("\\..*$", "");
        // Every stream path answers with one line of text under a video or HLS content type,
        // unlike a real IPTV panel, which sends media, so a player gets nothing it can play from
        // here.
        send(x, 200, file.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t",
                "stand-in stream " + p[1] + " " + id + "\n");
    }

    /** The M3U playlist of the same catalogue, with the first account's stream addresses. */
    private String m3u() {
        String[] acc = all("account").get(0);
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        String root = address() + "/%s/" + acc[1] + "/" + acc[2] + "/%d.%s";
        List<String[]> live = all("live"), films = all("film");
        for (int i = 0; i < live.size(); i++)
            s.append("#EXTINF:-1 tvg-id=\"").append(live.get(i)[4]).append("\" tvg-logo=\"").append(address())
                    .append("/img/").append(live.get(i)[4]).append(".png\" group-title=\"").append(live.get(i)[1])
                    .append("\",").append(live.get(i)[2]).append('\n')
                    .append(String.format(Locale.ROOT, root, "live", base("live") + i, "ts")).append('\n');
        for (int i = 0; i < films.size(); i++)
            s.append("#EXTINF:-1 tvg-logo=\"").append(address()).append("/img/film-").append(base("film") + i)
                    .append(".png\" group-title=\"").append(films.get(i)[1]).append("\",").append(films.get(i)[2])
                    .append('\n').append(String.format(Locale.ROOT, root, "movie", base("film") + i, "mp4")).append('\n');
        return s.toString();
    }

    // --- TMDB -------------------------------------------------------------------------------

    private static String plain(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.replaceAll("[\\[(].*?[\\])]", " ").replaceAll("(?i)\\b(VF|VOSTFR|HD|FHD|4K)\\b", " ")
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    private void tmdb(HttpExchange x, String path, Map<String, String> q) throws IOException {
        // Any non-empty api_key passes, unlike TMDB, which answers 401 with status_code 7 to a key
        // it does not know; the Authorization header is never read, so a request that signs in
        // only with a Bearer token is refused here though TMDB accepts one.
        if (q.getOrDefault("api_key", "").isEmpty()) {
            send(x, 401, "application/json", json(map("status_code", 7, "status_message", "Invalid API key")));
            return;
        }
        String[] p = path.split("/");
        boolean tv = path.contains("/tv");
        String kind = tv ? "series" : "film";
        if (p.length == 4 && p[2].equals("search")) {
            // The language parameter is ignored and titles come back as the catalogue spells them,
            // whereas TMDB localises titles and overviews by language.
            String wanted = plain(q.getOrDefault("query", ""));
            String year = q.getOrDefault(tv ? "first_air_date_year" : "year", "");
            List<Object> results = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<String[]> list = all(kind);
            for (int i = 0; i < list.size(); i++) {
                String[] r = list.get(i);
                String title = plain(r[2]);
                // A result whose plain title equals one already listed is dropped, which TMDB does
                // not do: it lists every matching entry even when two share a title.
                if (wanted.isEmpty() || !title.contains(wanted) || titles.contains(title)) continue;
                if (!year.isEmpty() && !r[3].equals(year)) continue;
                titles.add(title);
                results.add(map("id", base(kind) + i, tv ? "name" : "title", r[2],
                        tv ? "first_air_date" : "release_date", r[3] + "-01-01"));
            }
            // Only page 1 is ever given and total_pages is left out, though TMDB's search answers
            // carry it and follow a page parameter.
            send(x, 200, "application/json", json(map("page", 1, "results", results, "total_results", results.size())));
            return;
        }
        String[] r;
        try { r = byId(kind, Integer.parseInt(p[3])); }
        catch (RuntimeException e) { send(x, 404, "application/json", json(map("status_code", 34))); return; }
        List<Object> genres = new ArrayList<>(), cast = new ArrayList<>();
        for (String g : r[tv ? 5 : 6].split(",\\s*")) genres.add(map("name", g));
        for (String c : r[tv ? 7 : 8].split(",\\s*")) cast.add(map("name", c));
        Map<String, Object> m = map("id", Integer.parseInt(p[3]), tv ? "name" : "title", r[2],
                "overview", r[tv ? 8 : 9], tv ? "first_air_date" : "release_date", r[3] + "-01-01",
                "genres", genres);
        if (!tv) m.put("runtime", Integer.parseInt(r[5]));
        // Credits hold only the cast names and one Director, with no character, id or profile
        // fields that TMDB's credits carry.
        if ("credits".equals(q.get("append_to_response")))
            m.put("credits", map("cast", cast, "crew", Arrays.asList(map("job", "Director", "name", r[tv ? 6 : 7]))));
        send(x, 200, "application/json", json(m));
    }

    // --- Weather, images ---------------------------------------------------------------------

    private Object place(HttpExchange x) {
        // Always the first place in the catalogue whatever the caller's address, with only city
        // and coordinates, unlike ipwho.is, which locates the IP and adds country, region and
        // more.
        String[] p = all("place").get(0);
        return map("ip", x.getRemoteAddress().getAddress().getHostAddress(), "success", true,
                "city", p[1], "latitude", Double.parseDouble(p[2]), "longitude", Double.parseDouble(p[3]));
    }

    /** Cooler further from the equator and at night; the sky takes turns by the hour. */
    private void forecast(HttpExchange x, Map<String, String> q) throws IOException {
        double lat;
        try { lat = Double.parseDouble(q.get("latitude")); Double.parseDouble(q.get("longitude")); }
        catch (RuntimeException e) {
            send(x, 400, "application/json", json(map("error", true, "reason", "latitude et longitude requises")));
            return;
        }
        long hour = now() / 3600;
        double temp = 24 - 0.3 * Math.abs(lat) + 5 * Math.sin(2 * Math.PI * ((hour % 24) - 9) / 24.0);
        List<String[]> sky = all("sky");
        // The reading time is in Unix seconds, which Open-Meteo gives only with
        // timeformat=unixtime, its default being ISO 8601 text. The current parameter is ignored,
        // so both variables always come back and current_units is never sent.
        Map<String, Object> current = map("time", hour * 3600, "interval", 900,
                "temperature_2m", Math.round(temp * 10) / 10.0,
                "weather_code", Integer.parseInt(sky.get((int) (hour % sky.size()))[1]));
        // longitude is echoed as the request's text, so it comes out as a JSON string while
        // latitude is a number; Open-Meteo gives both as numbers, snapped to its grid.
        send(x, 200, "application/json", json(map("latitude", lat, "longitude", q.get("longitude"),
                "current", current)));
    }

    /** A solid placeholder for each image that the catalogue names. */
    private void image(HttpExchange x, String file) throws IOException {
        String name = file.replaceAll("\\.png$", "");
        boolean known = false;
        int w = 60, h = 90;
        for (String[] r : all("live")) if (r[4].equals(name)) { known = true; w = 80; h = 48; }
        try {
            if (name.startsWith("film-")) { byId("film", Integer.parseInt(name.substring(5))); known = true; }
            if (name.startsWith("series-")) { byId("series", Integer.parseInt(name.substring(7))); known = true; }
            if (name.startsWith("backdrop-")) {
                int id = Integer.parseInt(name.substring(9));
                byId(id >= base("series") ? "series" : "film", id);
                known = true; w = 160; h = 90;
            }
        } catch (RuntimeException e) { known = false; }
        if (!known) { send(x, 404, "text/plain", "introuvable"); return; }
        send(x, 200, "image/png", png(w, h, 0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x303030));
    }

    private static byte[] png(int w, int h, int argb) throws IOException {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int c = 0; c < w; c++) {
                raw[i++] = (byte) (argb >> 16); raw[i++] = (byte) (argb >> 8); raw[i++] = (byte) argb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // --- JSON -------------------------------------------------------------------------------

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                s.append(s.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return s.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object v : (List<?>) o) s.append(s.length() > 1 ? "," : "").append(json(v));
            return s.append(']').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}
