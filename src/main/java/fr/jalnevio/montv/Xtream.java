/*
 * Talks to an IPTV panel's player_api.php endpoint and turns its JSON into playlist entries,
 * programme guides, episode lists and detail sheets. Every request goes through api(), which
 * appends the stored user and password to base and opens the response with open(); value() then
 * turns the lenient JSON into nested maps, lists and strings, which str(), first() and number()
 * read without failing on missing keys. download() must call login() first, because login() sets
 * account and picks the live stream extension. After that it loads live channels, which are
 * required, and then films and series, whose failures are only recorded in problems.
 */
package fr.jalnevio.montv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Client Xtream Codes (panel IPTV « Xtream ») **/
public class Xtream {

    /**
     * base is the panel root without a trailing path segment; user and pass are inserted,
     * URL-encoded, into every API query and every stream URL built here.
     */
    final String base, user, pass;

    Xtream(String base, String user, String pass) {
        this.base = base;
        this.user = user;
        this.pass = pass;
    }

    /** Extrait les identifiants d'un lien get.php ou player_api.**/
    public static Xtream fromLink(String link) {
        // Without a query string there are no credentials to read, so the link is rejected.
        int q = link.indexOf('?');
        if (q < 0)
            return null;
        String path = link.substring(0, q);
        if (!path.endsWith("/get.php") && !path.endsWith("/player_api.php"))
            return null;
        String u = null, p = null;
        try {
            // Each pair is matched by prefix; 9 is the length of both "username=" and "password=",
            // so the substring is the raw value. If a key appears more than once, the last one
            // wins.
            for (String kv : link.substring(q + 1).split("&")) {
                if (kv.startsWith("username="))
                    u = URLDecoder.decode(kv.substring(9), "UTF-8");
                if (kv.startsWith("password="))
                    p = URLDecoder.decode(kv.substring(9), "UTF-8");
            }
        } catch (Exception e) {
            // A malformed percent escape in a value makes decode throw, and the link is then
            // treated as unusable.
            return null;
        }
        if (u == null || p == null)
            return null;
        // The last path segment (get.php or player_api.php) is dropped, so base ends at the
        // directory that player_api.php and the stream paths are appended to.
        return new Xtream(path.substring(0, path.lastIndexOf('/')), u, p);
    }

    /**
     * Ouvre une connexion, jusqu'à 5 redirections **/
    static HttpURLConnection open(String url) throws IOException {
        // Each pass opens one hop. After five consecutive redirects the loop ends and the
        // exception below is thrown.
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(90000);
            c.setRequestProperty("User-Agent", "VLC/3.0");
            int rc = c.getResponseCode();
            if (rc >= 300 && rc < 400 && c.getHeaderField("Location") != null) {
                // Location is resolved against the current URL, so relative redirects such as "/x"
                // keep the scheme and host.
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            // Any final status other than 200, including a 3xx without Location, ends the call
            // with the status in the message.
            if (rc != 200) {
                c.disconnect();
                throw new IOException("le serveur répond " + rc);
            }
            return c;
        }
        throw new IOException("trop de redirections");
    }

    private static String enc(String s) throws IOException {
        // URLEncoder produces form encoding, where a space becomes "+". Replacing it with %20
        // keeps the value valid inside URL paths such as the stream and timeshift URLs.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Appel player_api.php **/
    private JsonReader api(String action) throws IOException {
        // An empty action gives the bare account request that login() and fetchAccount() rely on.
        // Other actions may carry extra "&key=value" parameters already encoded by the caller.
        String url = base + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass)
                + (action.length() > 0 ? "&action=" + action : "");
        JsonReader r = new JsonReader(new InputStreamReader(open(url).getInputStream(), "UTF-8"));
        r.setLenient(true);
        return r;
    }

    /** Lit une valeur JSON : objets en Map, tableaux en List, scalaires en chaînes **/
    private static Object value(JsonReader r) throws IOException {
        // Numbers come back as their text, so a rating stays "7.5" until number() parses it; JSON
        // null and other tokens are skipped and give null.
        switch (r.peek()) {
        case BEGIN_OBJECT: {
            Map<String, Object> m = new LinkedHashMap<>();
            r.beginObject();
            while (r.hasNext())
                m.put(r.nextName(), value(r));
            r.endObject();
            return m;
        }
        case BEGIN_ARRAY: {
            List<Object> l = new ArrayList<>();
            r.beginArray();
            while (r.hasNext())
                l.add(value(r));
            r.endArray();
            return l;
        }
        case STRING:
        case NUMBER:
            return r.nextString();
        case BOOLEAN:
            return String.valueOf(r.nextBoolean());
        default:
            r.skipValue();
            return null;
        }
    }

    /**
     * Returns "" when o is not a map, the key is absent, or the value is null, a map or a list, so
     * callers can test length() instead of checking for null.
     */
    private static String str(Object o, String k) {
        Object v = o instanceof Map ? ((Map<?, ?>) o).get(k) : null;
        return v instanceof String ? (String) v : "";
    }

    /** Nombre lu depuis une chaîne, 0 si illisible **/
    static double number(String s) {
        // An empty or non-numeric string, which str() returns for missing keys, becomes 0 rather
        // than an exception.
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "user_info" du compte, renseigné par login() **/
    Map<?, ?> account;

    /**
     * Reads the same user_info object as login(), but returns it without storing it in account and
     * without checking auth or status.
     */
    @SuppressWarnings("unchecked")
    Map<?, ?> fetchAccount() throws IOException {
        JsonReader r = api("");
        try {
            Object root = value(r);
            Object ui = root instanceof Map ? ((Map<?, ?>) root).get("user_info") : null;
            return ui instanceof Map ? (Map<?, ?>) ui : null;
        } finally {
            r.close();
        }
    }

    /** Replay live : les émissions passées encore archivées, avec leur URL **/
    @SuppressWarnings("unchecked")
    public ArrayList<Programme> replay(Item ch) throws IOException {
        JsonReader r = api("get_simple_data_table&stream_id=" + enc(ch.xid));
        Object listings;
        try {
            Object root = value(r);
            listings = root instanceof Map ? ((Map<?, ?>) root).get("epg_listings") : null;
        } finally {
            r.close();
        }
        ArrayList<Programme> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        // The archive window is at least one day; with arch = 3 it reaches back 3 × 86400 = 259200
        // seconds from now.
        long oldest = now - Math.max(1, ch.arch) * 86400L;
        // The timeshift extension follows the channel's live URL, which login() set to m3u8 or ts.
        String ext = ch.url.endsWith(".m3u8") ? "m3u8" : "ts";
        if (listings instanceof List) {
            for (Object o : (List<?>) listings) {
                Programme pg = new Programme();
                pg.title = str(o, "title");
                pg.start = (long) number(str(o, "start_timestamp"));
                pg.stop = (long) number(str(o, "stop_timestamp"));
                String when = str(o, "start"); // aaaa-MM-dd HH:mm:ss
                // Only shows that have ended, started inside the window and have a "start" text of
                // at least "YYYY-MM-DD HH:MM" are kept. A missing has_archive reads as "" and is
                // not excluded.
                if (pg.stop < now && pg.start > oldest && !"0".equals(str(o, "has_archive"))
                        && when.length() >= 16) {
                    // "YYYY-MM-DD HH:MM:SS" is rewritten as "YYYY-MM-DD:HH-MM", the date form used
                    // in the timeshift path.
                    String date = when.substring(0, 10) + ":" + when.substring(11, 13) + "-"
                            + when.substring(14, 16);
                    // The duration is in whole minutes, rounded up. For example, start 1000 and
                    // stop 4630 give (3630 + 59) / 60 = 61.
                    pg.url = base + "/timeshift/" + enc(user) + "/" + enc(pass) + "/"
                            + ((pg.stop - pg.start + 59) / 60) + "/" + date + "/" + ch.xid + "." + ext;
                    out.add(pg);
                }
            }
        }
        Collections.sort(out, new Comparator<Programme>() {
            public int compare(Programme a, Programme b) {
                // signum is taken of the long difference, so a gap too large for an int cannot
                // flip the sign the comparator returns.
                return Long.signum(b.start - a.start); // récents d'abord
            }
        });
        return out;
    }

    public static class Programme {
        public String title, url;
        public long start, stop;
    }

    /** Authentifie et récupère le format de sortie préféré. **/
    @SuppressWarnings("unchecked")
    private String login() throws IOException {
        JsonReader r = api("");
        Object ui;
        try {
            Object root = value(r);
            ui = root instanceof Map ? ((Map<?, ?>) root).get("user_info") : null;
        } finally {
            r.close();
        }
        if (ui instanceof Map)
            account = (Map<?, ?>) ui;
        // Any auth value other than the string "1", including a missing user_info, rejects the
        // credentials. account is still stored first when user_info is a map.
        if (!"1".equals(str(ui, "auth")))
            throw new IOException("identifiants refusés");
        String status = str(ui, "status");
        // A missing status passes; any other value than Active (case ignored) is reported in the
        // exception.
        if (status.length() > 0 && !status.equalsIgnoreCase("Active"))
            throw new IOException("compte " + status);
        Object fmts = ui instanceof Map ? ((Map<?, ?>) ui).get("allowed_output_formats") : null;
        // m3u8 is chosen only when the allowed format list contains that exact string; otherwise
        // live URLs use ts.
        return fmts instanceof List && ((List<?>) fmts).contains("m3u8") ? "m3u8" : "ts";
    }

    @SuppressWarnings("unchecked")
    private void section(Playlist.Out out, int kind, String streams, String cats, String ext) throws IOException {
        // Categories are read first, so that each stream in the second request can be given its
        // group name as it is streamed.
        Map<String, String> cat = new HashMap<>();
        JsonReader r = api(cats);
        try {
            // Both responses must have a JSON array at the top level; entries are decoded one at a
            // time instead of loading the whole list.
            r.beginArray();
            while (r.hasNext()) {
                Object o = value(r);
                cat.put(str(o, "category_id"), str(o, "category_name"));
            }
        } finally {
            r.close();
        }
        r = api(streams);
        try {
            r.beginArray();
            while (r.hasNext()) {
                Object o = value(r);
                String id = str(o, kind == Item.SERIES ? "series_id" : "stream_id");
                // Entries without an id cannot be played or looked up, so they are skipped.
                if (id.length() == 0)
                    continue;
                Item it = new Item(kind, str(o, "name"), "", str(o, kind == Item.SERIES ? "cover" : "stream_icon"), id);
                if (kind == Item.SERIES)
                    it.url = "series:" + id;
                else {
                    String e = ext != null ? ext : str(o, "container_extension");
                    // Example: kind 1 with id 42 and no container_extension gives base + "/movie/"
                    // + user + "/" + pass + "/42.mp4".
                    it.url = base + (kind == Item.LIVE ? "/live/" : "/movie/") + enc(user) + "/" + enc(pass) + "/" + id
                            + "." + (e.length() == 0 ? "mp4" : e);
                }
                it.rating = number(str(o, "rating"));
                if (kind == Item.LIVE && "1".equals(str(o, "tv_archive")))
                    it.arch = Math.max(1, (int) number(str(o, "tv_archive_duration")));
                it.added = (long) number(str(o, kind == Item.SERIES ? "last_modified" : "added"));
                if (kind != Item.LIVE) {
                    String y = str(o, "year");
                    // Panels name the release field differently, so three keys are tried in order
                    // before the text is passed to Names.year with the item name.
                    if (y.length() == 0)
                        y = str(o, "releaseDate");
                    if (y.length() == 0)
                        y = str(o, "release_date");
                    it.year = Names.year(y, it.name);
                }
                String g = cat.get(str(o, "category_id"));
                // Streams whose category id is unknown or has an empty name are grouped under
                // "Sans catégorie".
                out.item(g != null && g.length() != 0 ? g : "Sans catégorie", it);
            }
        } finally {
            r.close();
        }
    }

    /** Films et séries sont optionnels **/
    private void optional(final Playlist.Out out, int kind, String label, String streams, String cats) {
        // The loop runs at most twice: every path through the body reaches the return unless the
        // retry branch continues.
        for (int attempt = 0;; attempt++) {
            // The count sits in an array because the anonymous class can only capture effectively
            // final locals. It shows whether any item reached out before a failure.
            final int[] n = { 0 };
            try {
                section(new Playlist.Out() {
                    public void item(String group, Item it) {
                        n[0]++;
                        out.item(group, it);
                    }
                }, kind, streams, cats, null);
                if (n[0] == 0)
                    problems.add(label + " : le serveur n'en renvoie aucun");
            } catch (Exception e) {
                // A retry happens only when nothing was delivered yet, so it cannot add the same
                // items to out twice.
                if (attempt == 0 && n[0] == 0)
                    continue; // une seule nouvelle tentative si rien n'a été reçu
                String m = e.getMessage();
                if (m == null || m.contains("://")) // les messages bruts montrent l'URL, mot de passe compris
                    m = e.getClass().getSimpleName();
                // Errors are recorded, not thrown, so a missing film or series section does not
                // cancel the live channels already loaded.
                problems.add(label + " : " + m + (n[0] > 0 ? " (liste incomplète)" : ""));
            }
            return;
        }
    }

    /**
     * Messages from optional() are appended to this list, and nothing in this class clears it.
     */
    final ArrayList<String> problems = new ArrayList<>();

    public void download(Playlist.Out out) throws IOException {
        // login() runs before the live request as an argument, so bad credentials fail before any
        // channel is fetched, and a live failure propagates to the caller.
        section(out, Item.LIVE, "get_live_streams", "get_live_categories", login());
        optional(out, Item.FILM, "Films", "get_vod_streams", "get_vod_categories");
        optional(out, Item.SERIES, "Séries", "get_series", "get_series_categories");
    }

    /** Un GET qui renvoie du JSON brut, non limité aux panels. **/
    static Object json(String url) throws IOException {
        JsonReader r = new JsonReader(new InputStreamReader(open(url).getInputStream(), "UTF-8"));
        r.setLenient(true);
        try {
            return value(r);
        } finally {
            r.close();
        }
    }

    /** Synopsis et casting d'un film ou d'une série **/
    @SuppressWarnings("unchecked")
    public Info info(Item it) throws IOException {
        // kind 2 asks for series details; every other kind is treated as a VOD item.
        JsonReader r = api(it.kind == Item.SERIES ? "get_series_info&series_id=" + enc(it.xid)
                : "get_vod_info&vod_id=" + enc(it.xid));
        Object o;
        try {
            Object root = value(r);
            o = root instanceof Map ? ((Map<?, ?>) root).get("info") : null;
        } finally {
            r.close();
        }
        Info f = new Info();
        // first() returns the first non-blank trimmed value among the alternate keys, or "" when
        // none is set.
        f.plot = first(o, "plot", "description");
        f.genre = str(o, "genre");
        f.cast = first(o, "cast", "actors");
        f.director = str(o, "director");
        f.duration = str(o, "duration");
        f.year = Names.year(first(o, "releasedate", "releaseDate", "release_date"), it.name);
        Object bk = o instanceof Map ? ((Map<?, ?>) o).get("backdrop_path") : null;
        // Only the first backdrop is used, and only when the list is non-empty and starts with a
        // string.
        if (bk instanceof List && !((List<?>) bk).isEmpty() && ((List<?>) bk).get(0) instanceof String)
            f.backdrop = (String) ((List<?>) bk).get(0);
        return f;
    }

    /**
     * Trimming means a value made only of spaces counts as missing and the next key is tried.
     */
    private static String first(Object o, String... keys) {
        for (String k : keys)
            if (str(o, k).trim().length() > 0)
                return str(o, k).trim();
        return "";
    }

    public static class Episode {
        public int season, num;
        public String title, url;
    }

    /** saisons et épisodes d'une série, avec l'URL de lecture de chacun **/
    @SuppressWarnings("unchecked")
    public ArrayList<Episode> episodes(String seriesId) throws IOException {
        JsonReader r = api("get_series_info&series_id=" + enc(seriesId));
        Object eps;
        try {
            Object root = value(r);
            eps = root instanceof Map ? ((Map<?, ?>) root).get("episodes") : null;
        } finally {
            r.close();
        }
        ArrayList<Episode> out = new ArrayList<>();
        // episodes can be an object keyed by season, or an array of seasons; any other shape gives
        // an empty result.
        Iterable<?> seasons = eps instanceof Map ? ((Map<?, ?>) eps).values()
                : eps instanceof List ? (List<?>) eps : Collections.emptyList();
        for (Object season : seasons) {
            if (!(season instanceof List))
                continue;
            for (Object e : (List<?>) season) {
                String id = str(e, "id");
                if (id.length() == 0)
                    continue;
                Episode ep = new Episode();
                // Unreadable season or episode numbers become 0, so those episodes sort first.
                ep.season = (int) number(str(e, "season"));
                ep.num = (int) number(str(e, "episode_num"));
                ep.title = str(e, "title");
                String ext = str(e, "container_extension");
                ep.url = base + "/series/" + enc(user) + "/" + enc(pass) + "/" + id + "."
                        + (ext.length() == 0 ? "mp4" : ext);
                out.add(ep);
            }
        }
        Collections.sort(out, new Comparator<Episode>() {
            public int compare(Episode a, Episode b) {
                // Sorts by season and then by episode number; plain subtraction works because both
                // values come from int casts of parsed numbers.
                return a.season != b.season ? a.season - b.season : a.num - b.num;
            }
        });
        return out;
    }

    /** les émissions du direct, affichées sous les chaînes **/
    @SuppressWarnings("unchecked")
    public ArrayList<Programme> shortEpg(String streamId) throws IOException {
        // The server is asked for at most three entries; they are kept in the order received, with
        // no date filter.
        JsonReader r = api("get_short_epg&stream_id=" + enc(streamId) + "&limit=3");
        Object listings;
        try {
            Object root = value(r);
            listings = root instanceof Map ? ((Map<?, ?>) root).get("epg_listings") : null;
        } finally {
            r.close();
        }
        ArrayList<Programme> out = new ArrayList<>();
        if (listings instanceof List)
            for (Object o : (List<?>) listings) {
                Programme pg = new Programme();
                pg.title = str(o, "title");
                pg.start = (long) number(str(o, "start_timestamp"));
                pg.stop = (long) number(str(o, "stop_timestamp"));
                out.add(pg);
            }
        return out;
    }
}
