package fr.jalnevio.montv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store extends SQLiteOpenHelper {
    public interface Progress { void at(int count); }

    public interface Source { void read(Playlist.Out out) throws Exception; }

    static final String COLS = "_id,kind,name,url,logo,xid,cat,rating,year,arch";

    static final int MAX = 5000;

    private static final String SEP = "\u0001"; // séparateur de champs
    private static final Pattern ADULT = Pattern.compile("(?i)(\\bxxx\\b|adult|porn|\\+\\s?18|18\\s?\\+)");

    final Set<String>[] blocked = new Set[]{new HashSet<String>(), new HashSet<String>(), new HashSet<String>()};
    private final SQLiteOpenHelper user;

    public Store(Context ctx) {
        super(ctx, "montv.db", null, 3);
        setWriteAheadLoggingEnabled(true);
        user = new SQLiteOpenHelper(ctx, "perso.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE fav(url TEXT PRIMARY KEY, name TEXT, logo TEXT, kind INT, xid TEXT, active INT, at INT)");
                db.execSQL("CREATE TABLE recent(url TEXT PRIMARY KEY, name TEXT, logo TEXT, kind INT, xid TEXT, pos INT, dur INT, at INT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int o, int n) { }

            @Override
            public void onOpen(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS seen(url TEXT PRIMARY KEY, active INT, at INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS pref(key TEXT PRIMARY KEY, audio TEXT, sub TEXT, ver TEXT, at INT)");
            }
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY, kind INT, cat TEXT, country TEXT, "
                + "name TEXT, norm TEXT, url TEXT, logo TEXT, xid TEXT, rating REAL, added INT, year INT, arch INT)");
        db.execSQL("CREATE INDEX items_cat ON items(kind,cat)");
        db.execSQL("CREATE INDEX items_url ON items(url)");
        db.execSQL("CREATE TABLE cats(kind INT, cat TEXT, country TEXT, ord INT, n INT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        db.execSQL("DROP TABLE IF EXISTS items");
        db.execSQL("DROP TABLE IF EXISTS cats");
        onCreate(db);
    }

    // --- Catalogue ---------------------------------------------------------

    public int replace(final Source source, final Progress progress) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        final int[] count = {0};
        db.beginTransactionNonExclusive();
        try {
            db.delete("items", null, null);
            db.delete("cats", null, null);
            final SQLiteStatement insert = db.compileStatement(
                    "INSERT INTO items(kind,cat,country,name,norm,url,logo,xid,rating,added,year,arch)"
                            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
            try { source.read(new Playlist.Out() {
                @Override
                public void item(String cat, Item i) {
                    if (Names.separator(i.name)) return; // les libellés séparateurs ne sont pas des chaînes
                    String country = Names.country(cat);
                    String name = Names.strip(i.name);
                    int z = 1;
                    insert.bindLong(z++, i.kind);
                    insert.bindString(z++, cat);
                    insert.bindString(z++, country);
                    insert.bindString(z++, name);
                    insert.bindString(z++, Names.norm(name));
                    insert.bindString(z++, i.url);
                    insert.bindString(z++, i.logo);
                    insert.bindString(z++, i.xid);
                    insert.bindDouble(z++, i.rating);
                    insert.bindLong(z++, i.added);
                    insert.bindLong(z++, i.year);
                    insert.bindLong(z, i.arch);
                    insert.executeInsert();
                    if (++count[0] % 5000 == 0) progress.at(count[0]);
                }
            }); } finally { insert.close(); }
            if (count[0] == 0) throw new IOException("aucune chaîne trouvée");
            db.execSQL("INSERT INTO cats"
                    + " SELECT kind,cat,country,MIN(_id),COUNT(*) FROM items GROUP BY kind,cat");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count[0];
    }

    public int count(int kind) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT TOTAL(n) FROM cats WHERE kind=?", new String[]{String.valueOf(kind)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public boolean isEmpty() {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM cats LIMIT 1", null);
        try {
            return !c.moveToFirst();
        } finally {
            c.close();
        }
    }

    // --- Pays et catégories : filtres SQL -------------------------------------

    // "AND country IN(?,…)" + arguments, ou rien si aucune sélection
    private static String in(Set<String> countries, List<String> args) {
        if (countries.isEmpty()) return "";
        StringBuilder s = new StringBuilder(" AND country IN (");
        for (String c : countries) {
            s.append("?,");
            args.add(c);
        }
        s.setLength(s.length() - 1);
        return s.append(')').toString();
    }

    // Recharge la liste de blocage ; sans xxx, les catégories adultes s'y ajoutent
    public void block(Set<String>[] countries, boolean xxx) {
        for (int k = 0; k < 3; ++k) {
            Set<String> b = new HashSet<>(countries[k]);
            if (!xxx) for (String[] cat : all(k)) if (ADULT.matcher(cat[0]).find()) b.add(cat[0]);
            blocked[k] = b;
        }
    }

    private ArrayList<String[]> all(int kind) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT cat,n FROM cats WHERE kind=? ORDER BY ord", new String[]{String.valueOf(kind)});
        ArrayList<String[]> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        } finally {
            c.close();
        }
        return out;
    }

    // Noms de catégories, sans comptage
    public ArrayList<String> categoryNames(int kind, Set<String> countries) {
        ArrayList<String> a = new ArrayList<>();
        a.add(String.valueOf(kind));
        String where = "kind=?" + in(countries, a);
        Cursor c = getReadableDatabase().rawQuery("SELECT cat FROM cats WHERE " + where + " ORDER BY ord",
                a.toArray(new String[0]));
        ArrayList<String> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    // NOT IN pour les catégories bloquées, appliqué au niveau des items
    private String unblocked(int kind, List<String> args) {
        Set<String> b = blocked[kind];
        if (b.isEmpty()) return "";
        StringBuilder s = new StringBuilder(" AND cat NOT IN (");
        int n = 0;
        for (String cat : b) {
            if (n++ == 900) break; // sous la barre de 999 placeholders de SQLite
            s.append("?,");
            args.add(cat);
        }
        s.setLength(s.length() - 1);
        return s.append(')').toString();
    }

    // Compte les catégories non bloquées
    public int categoryCount(int kind) {
        int n = 0;
        for (String[] cat : all(kind)) if (!blocked[kind].contains(cat[0])) ++n;
        return n;
    }

    public ArrayList<String[]> categories(int kind, Set<String> countries) {
        ArrayList<String> a = new ArrayList<>();
        a.add(String.valueOf(kind));
        String where = "kind=?" + in(countries, a);
        Cursor c = getReadableDatabase().rawQuery("SELECT cat,n FROM cats WHERE " + where + " ORDER BY ord",
                a.toArray(new String[0]));
        ArrayList<String[]> out = new ArrayList<>();
        try {
            while (c.moveToNext())
                if (!blocked[kind].contains(c.getString(0))) out.add(new String[]{c.getString(0), c.getString(1)});
        } finally {
            c.close();
        }
        return out;
    }

    // Pays disponibles, triés par nombre d'éléments
    public ArrayList<String> countries(int kind) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT country FROM cats WHERE kind=? AND country<>'' GROUP BY country ORDER BY SUM(n) DESC",
                new String[]{String.valueOf(kind)});
        ArrayList<String> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    // Années présentes, de la plus récente à la plus ancienne
    public ArrayList<Integer> years(int kind, Set<String> countries) {
        ArrayList<String> a = new ArrayList<>();
        a.add(String.valueOf(kind));
        String where = "kind=? AND year>0" + in(countries, a) + unblocked(kind, a);
        Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT year FROM items WHERE " + where
                        + " ORDER BY year DESC", a.toArray(new String[0]));
        ArrayList<Integer> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(c.getInt(0));
        } finally {
            c.close();
        }
        return out;
    }

    public Cursor items(int kind, String cat, String query, Set<String> countries, int sort, int year) {
        return items(kind, cat, query, countries, sort, year, MAX);
    }

    public Cursor items(int kind, String cat, String query, Set<String> countries, int sort, int year, int limit) {
        ArrayList<String> a = new ArrayList<>();
        a.add(String.valueOf(kind));
        String where = "kind=?";
        if (query.length() > 0) {
            for (String word : Names.norm(query).split("\\s+")) {
                where += " AND norm LIKE ?";
                a.add("%" + word + "%");
            }
            // La recherche reste confinée aux pays sélectionnés
            where += in(countries, a);
        } else if (cat != null) {
            where += " AND cat=?";
            a.add(cat);
        } else {
            where += in(countries, a);
        }
        if (year > 0) where += " AND year=" + year;
        where += unblocked(kind, a);
        // 1 : alphabétique, 2 : ajouts récents, 3 : note, 4 : année
        String order = sort == 4 ? "year DESC,added DESC,_id"
                : sort == 1 ? "norm" : sort == 2 ? "added DESC,_id"
                : sort == 3 ? "rating DESC,_id" : "_id";
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE " + where + " ORDER BY " + order + " LIMIT " + limit,
                a.toArray(new String[0]));
        c.getCount();
        return c;
    }

    // --- Favoris / Continuer / commun ------------------------------------------------

    public Cursor favorites(String query, int kind) {
        Cursor c = user.getReadableDatabase().rawQuery(
                "SELECT rowid AS _id,kind,name,url,logo,xid,'' AS cat,0 AS rating,0 AS year,0 AS arch"
                        + " FROM fav WHERE active=1 AND name LIKE ?" + (kind < 0 ? "" : " AND kind=" + kind)
                        + " ORDER BY kind,name COLLATE NOCASE",
                new String[]{"%" + query + "%"});
        c.getCount();
        return c;
    }

    public int[] favoriteCounts() {
        int[] n = new int[3];
        Cursor c = user.getReadableDatabase().rawQuery(
                "SELECT kind,COUNT(*) FROM fav WHERE active=1 GROUP BY kind", null);
        try {
            while (c.moveToNext()) if (c.getInt(0) >= 0 && c.getInt(0) < 3) n[c.getInt(0)] = c.getInt(1);
        } finally {
            c.close();
        }
        return n;
    }

    // 0 : récents tels quels ; 1 : films vus ; sinon : un seul élément par série,
    // retrouvé dans le catalogue d'après le titre de base de l'épisode vu
    public Cursor watched(int what) {
        if (what == Item.LIVE) return recents("", Item.LIVE);
        MatrixCursor m = new MatrixCursor(COLS.split(","));
        HashSet<String> seen = new HashSet<>();
        Cursor c = user.getReadableDatabase().rawQuery("SELECT url,name,logo,kind,xid FROM recent ORDER BY at DESC LIMIT 400", null);
        try {
            while (c.moveToNext() && m.getCount() < 100) {
                String name = c.getString(1);
                Matcher ep = Versions.EPISODE.matcher(name);
                if (what == Item.FILM) {
                    // Films : genre 1, sans numéro d'épisode
                    if (!ep.find() && c.getInt(3) == Item.FILM) addRow(m, "url=?", new String[]{c.getString(0)}, null);
                    continue;
                }
                if (!ep.find()) continue;
                String title = Versions.base(name.substring(0, ep.start()));
                if (!seen.add(title)) continue;
                ArrayList<String> latest = new ArrayList<>();
                String w = "kind=2";
                for (String tok : Names.norm(title).split("\\s+")) if (tok.length() > 0) {
                    w += " AND norm LIKE ?";
                    latest.add("%" + tok + "%");
                }
                addRow(m, w, latest.toArray(new String[0]), title);
            }
        } finally {
            c.close();
        }
        return m;
    }

    // Ajoute la première ligne du catalogue qui répond à la condition, hors catégories
    // bloquées et, si un titre est donné, de même titre de base
    private void addRow(MatrixCursor m, String where, String[] args, String forTitle) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE " + where + " ORDER BY _id LIMIT 200", args);
        try {
            while (c.moveToNext()) {
                Item i = item(c);
                if (blocked[i.kind].contains(i.cat) || forTitle != null && !Versions.base(i.name).equals(forTitle))
                    continue;
                m.addRow(new Object[]{c.getLong(0), i.kind, i.name, i.url, i.logo, i.xid, i.cat, i.rating, i.year, i.arch});
                return;
            }
        } finally {
            c.close();
        }
    }

    public Cursor recents(String query, int kind) {
        Cursor c = user.getReadableDatabase().rawQuery(
                "SELECT rowid AS _id,kind,name,url,logo,xid"
                        + ",CASE WHEN dur>0 AND pos>0 THEN (pos*100/dur)||' % vu' ELSE '' END AS cat,0 AS rating,0 AS year,0 AS arch"
                        + " FROM recent WHERE name LIKE ?" + (kind < 0 ? "" : " AND kind=" + kind)
                        + " ORDER BY at DESC LIMIT 100",
                new String[]{"%" + query + "%"});
        c.getCount();
        return c;
    }

    static Item item(Cursor c) {
        Item i = new Item(c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
        i.cat = c.getString(6);
        i.rating = c.getDouble(7);
        i.year = c.getInt(8);
        i.arch = c.getInt(9);
        return i;
    }

    public HashSet<String> favoriteUrls() {
        HashSet<String> set = new HashSet<>();
        Cursor c = user.getReadableDatabase().rawQuery("SELECT url FROM fav WHERE active=1", null);
        try {
            while (c.moveToNext()) set.add(c.getString(0));
        } finally {
            c.close();
        }
        return set;
    }

    public boolean isFav(String url) {
        return favoriteUrls().contains(url);
    }

    public void setFav(Item i, boolean favorite) {
        putFav(i, favorite, System.currentTimeMillis());
    }

    // Écriture à date explicite, aussi utilisée pour rejouer une sauvegarde
    private void putFav(Item i, boolean favorite, long at) {
        ContentValues v = values(i, at);
        v.put("active", favorite ? 1 : 0);
        user.getWritableDatabase().insertWithOnConflict("fav", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues values(Item i, long at) {
        ContentValues v = new ContentValues();
        v.put("url", i.url);
        v.put("name", i.name);
        v.put("logo", i.logo);
        v.put("kind", i.kind);
        v.put("xid", i.xid);
        v.put("at", at);
        return v;
    }

    public void addFavoriteFromUrl(String url) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE url=? LIMIT 1", new String[]{url});
        try {
            if (c.moveToFirst()) setFav(item(c), true);
        } finally {
            c.close();
        }
    }

    // --- Continuer --------------------------------------------------------------------

    public void saveRecent(Item item, int pos, int dur) {
        putRecent(item, pos, dur, System.currentTimeMillis());
    }

    private void putRecent(Item item, int pos, int dur, long at) {
        ContentValues v = values(item, at);
        v.put("pos", pos);
        v.put("dur", dur);
        user.getWritableDatabase().insertWithOnConflict("recent", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int position(String url) {
        Cursor c = user.getReadableDatabase().rawQuery("SELECT pos FROM recent WHERE url=?", new String[]{url});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // --- Préférences de lecture -------------------------------------------------------
    // Une clé par titre et trois réglages : audio, sous-titres, version.

    public static class Pref {
        public String audio = "", sub = "", ver = "";

        public boolean custom() { return audio.length() > 0 || sub.length() > 0 || ver.length() > 0; }
    }

    public Pref pref(Item item) {
        Pref p = new Pref();
        Cursor c = user.getReadableDatabase().rawQuery("SELECT audio,sub,ver FROM pref WHERE key=?",
                new String[]{Versions.prefKey(item.kind, item.name)});
        try {
            if (c.moveToFirst()) {
                p.audio = c.getString(0);
                p.sub = c.getString(1);
                p.ver = c.getString(2);
            }
        } finally {
            c.close();
        }
        return p;
    }

    public void savePref(Item item, Pref p) {
        putPref(Versions.prefKey(item.kind, item.name), p, System.currentTimeMillis());
    }

    // Écriture à date explicite, comme les favoris
    private void putPref(String key, Pref p, long at) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("audio", p.audio);
        v.put("sub", p.sub);
        v.put("ver", p.ver);
        v.put("at", at);
        user.getWritableDatabase().insertWithOnConflict("pref", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearPrefs() {
        ContentValues v = new ContentValues();
        v.put("audio", "");
        v.put("sub", "");
        v.put("ver", "");
        v.put("at", System.currentTimeMillis());
        user.getWritableDatabase().update("pref", v, null, null);
    }

    // Versions du même titre (même genre, même pays, même titre de base et année
    // compatible), la version préférée en tête ; l'élément seul s'il n'y en a pas
    public ArrayList<Item> versions(Item item, int mode) {
        ArrayList<Item> out = new ArrayList<>();
        if (!Versions.EPISODE.matcher(item.name).find()) {
            SQLiteDatabase db = getReadableDatabase();
            String country = null, name = null;
            int year = 0, kind = 0;
            Cursor c = db.rawQuery("SELECT country,name,year,kind FROM items WHERE url=? LIMIT 1",
                    new String[]{item.url});
            try {
                if (c.moveToFirst()) {
                    country = c.getString(0);
                    name = c.getString(1);
                    year = c.getInt(2);
                    kind = c.getInt(3);
                }
            } finally {
                c.close();
            }
            if (name != null) {
                String base = Versions.base(name);
                ArrayList<String> a = new ArrayList<>();
                a.add(String.valueOf(kind));
                a.add(country);
                String where = "kind=? AND country=?";
                for (String word : Names.norm(base).split("\\s+")) if (word.length() > 0) {
                    where += " AND norm LIKE ?";
                    a.add("%" + word + "%");
                }
                c = db.rawQuery("SELECT " + COLS + " FROM items WHERE " + where + " ORDER BY _id LIMIT 500",
                        a.toArray(new String[0]));
                try {
                    while (c.moveToNext()) {
                        Item i = item(c);
                        if (i.url.equals(item.url) || Versions.base(i.name).equals(base)
                                && (year == 0 || i.year == 0 || i.year == year) && !blocked[kind].contains(i.cat))
                            out.add(i);
                    }
                } finally {
                    c.close();
                }
            }
        }
        if (out.isEmpty()) {
            out.add(item);
            return out;
        }
        out = Versions.ordered(out, mode);
        String ver = pref(item).ver;
        for (int k = 1; k < out.size(); ++k) if (out.get(k).url.equals(ver)) {
            out.add(0, out.remove(k));
            break;
        }
        return out;
    }

    public void clearFavorites() {
        ContentValues v = new ContentValues();
        v.put("active", 0);
        v.put("at", System.currentTimeMillis());
        user.getWritableDatabase().update("fav", v, "active=1", null);
    }

    // --- Sauvegarde : export et fusion -------------------------------------

    public void export(Map<String, String> out) {
        Cursor c = user.getReadableDatabase().rawQuery(
                "SELECT url,name,logo,kind,xid,active,at FROM fav ORDER BY at DESC LIMIT 3000", null);
        try {
            for (int i = 0; c.moveToNext(); ++i) out.put("fav." + i, row(c));
        } finally {
            c.close();
        }
        c = user.getReadableDatabase().rawQuery(
                "SELECT url,name,logo,kind,xid,pos,dur,at FROM recent ORDER BY at DESC LIMIT 100", null);
        try {
            for (int i = 0; c.moveToNext(); ++i) out.put("rec." + i, row(c));
        } finally {
            c.close();
        }
        c = user.getReadableDatabase().rawQuery(
                "SELECT url,active,at FROM seen ORDER BY at DESC LIMIT 2000", null);
        try {
            for (int i = 0; c.moveToNext(); ++i) out.put("seen." + i, row(c));
        } finally {
            c.close();
        }
        c = user.getReadableDatabase().rawQuery(
                "SELECT key,audio,sub,ver,at FROM pref ORDER BY at DESC LIMIT 1000", null);
        try {
            for (int i = 0; c.moveToNext(); ++i) out.put("pref." + i, row(c));
        } finally {
            c.close();
        }
    }

    private static String row(Cursor c) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); ++i)
            s.append(i > 0 ? SEP : "").append(c.getString(i) == null ? "" : c.getString(i));
        return s.toString();
    }

    // Date locale d'un enregistrement (-1 s'il est inconnu ici)
    private long at(String table, String url) {
        Cursor c = user.getReadableDatabase().rawQuery("SELECT at FROM " + table + " WHERE url=?",
                new String[]{url});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    public void merge(Map<String, String> rows) {
        for (Map.Entry<String, String> row : rows.entrySet()) {
            boolean seen = row.getKey().startsWith("seen."), pref = row.getKey().startsWith("pref.");
            if (seen || pref) {
                String[] f = row.getValue().split(SEP, -1);
                try {
                    long at = Long.parseLong(f[f.length - 1]);
                    if (seen && at > number("SELECT at FROM seen WHERE url=?", f[0]))
                        putSeen(f[0], "1".equals(f[1]), at);
                    if (pref && at > number("SELECT at FROM pref WHERE key=?", f[0])) {
                        Pref p = new Pref();
                        p.audio = f[1];
                        p.sub = f[2];
                        p.ver = f[3];
                        putPref(f[0], p, at);
                    }
                } catch (RuntimeException e) {
                    // Ligne abîmée : elle est jetée
                }
                continue;
            }
            boolean fav = row.getKey().startsWith("fav.");
            boolean rec = row.getKey().startsWith("rec.");
            if (!fav && !rec) continue;
            String[] f = row.getValue().split(SEP, -1);
            try {
                Item i = new Item(Integer.parseInt(f[3]), f[1], f[0], f[2], f[4]);
                long at = Long.parseLong(f[f.length - 1]);
                if (at > at(fav ? "fav" : "recent", i.url)) { // le plus récent des deux gagne
                    if (fav) putFav(i, "1".equals(f[5]), at);
                    else putRecent(i, Integer.parseInt(f[5]), Integer.parseInt(f[6]), at);
                }
            } catch (RuntimeException e) {
                // Ligne abîmée (chiffres illisibles, enregistrement tronqué) : elle est
                // jetée sans arrêter toute la fusion
            }
        }
    }

    // --- Voisins : les éléments de la même catégorie ----------------------------------

    public ArrayList<Item> neighbours(String url) {
        ArrayList<Item> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE kind=(SELECT kind FROM items WHERE url=?1 LIMIT 1)"
                        + " AND cat=(SELECT cat FROM items WHERE url=?1 LIMIT 1)"
                        + " ORDER BY _id LIMIT 2000", new String[]{url});
        try {
            while (c.moveToNext()) out.add(item(c));
        } finally {
            c.close();
        }
        return out;
    }

    // --- Archives (kind 0 seulement) ---------------------------------------------------

    public Cursor archive(String category, String query, Set<String> countries) {
        ArrayList<String> a = new ArrayList<>();
        String where = "kind=0 AND arch>0";
        for (String word : Names.norm(query).split("\\s+")) if (word.length() > 0) {
            where += " AND norm LIKE ?";
            a.add("%" + word + "%");
        }
        if (category == null || query.length() > 0) where += in(countries, a);
        else {
            where += " AND cat=?";
            a.add(category);
        }
        where += unblocked(Item.LIVE, a);
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE " + where + " ORDER BY _id LIMIT " + MAX,
                a.toArray(new String[0]));
        c.getCount();
        return c;
    }

    public ArrayList<String[]> archiveCategories(Set<String> countries) {
        ArrayList<String> a = new ArrayList<>();
        String where = "kind=0 AND arch>0" + in(countries, a) + unblocked(Item.LIVE, a);
        Cursor c = getReadableDatabase().rawQuery("SELECT cat,COUNT(*) FROM items WHERE " + where
                        + " GROUP BY cat ORDER BY MIN(_id)", a.toArray(new String[0]));
        ArrayList<String[]> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        } finally {
            c.close();
        }
        return out;
    }

    public int archiveCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE kind=0 AND arch>0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // --- Recherche globale --------------------------------------------------------------

    public Cursor search(String query) {
        ArrayList<String> a = new ArrayList<>();
        String where = "1";
        // Un LIKE par mot de la requête normalisée
        for (String word : Names.norm(query).split("\\s+")) if (word.length() > 0) {
            where += " AND norm LIKE ?";
            a.add("%" + word + "%");
        }
        // Les catégories bloquées restent introuvables ici comme dans leur onglet :
        // on reprend la condition que unblocked() donne pour chaque genre
        for (int k = 0; k < 3; ++k) if (!blocked[k].isEmpty()) {
            ArrayList<String> args = new ArrayList<>();
            where += " AND NOT (kind=" + k + " AND NOT (1" + unblocked(k, args) + "))";
            a.addAll(args);
        }
        // Une requête vide ou trop courte ne rend aucune ligne
        if (a.isEmpty() || query.length() < 2) where = "0 AND " + where;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM items WHERE " + where + " ORDER BY kind,_id LIMIT 300",
                a.toArray(new String[0]));
        c.getCount();
        return c;
    }

    public void clearRecents() {
        user.getWritableDatabase().delete("recent", null, null);
        // Les titres vus sont aussi désactivés
        ContentValues v = new ContentValues();
        v.put("active", 0);
        v.put("at", System.currentTimeMillis());
        user.getWritableDatabase().update("seen", v, "active=1", null);
    }

    public HashSet<String> seenUrls() {
        HashSet<String> set = new HashSet<>();
        Cursor c = user.getReadableDatabase().rawQuery("SELECT url FROM seen WHERE active=1", null);
        try {
            while (c.moveToNext()) set.add(c.getString(0));
        } finally {
            c.close();
        }
        return set;
    }

    public boolean isSeen(String url) {
        return number("SELECT active FROM seen WHERE url=?", url) == 1;
    }

    public void setSeen(String url, boolean seen) {
        putSeen(url, seen, System.currentTimeMillis());
    }

    private void putSeen(String url, boolean active, long at) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("active", active ? 1 : 0);
        v.put("at", at);
        user.getWritableDatabase().insertWithOnConflict("seen", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Dernier contact avec un titre (lecture ou marque "vu"), en ms
    public long touched(String url) {
        return Math.max(number("SELECT at FROM recent WHERE url=?", url),
                number("SELECT at FROM seen WHERE url=? AND active=1", url));
    }

    public int duration(String url) {
        return (int) number("SELECT dur FROM recent WHERE url=?", url);
    }

    private long number(String sql, String url) {
        Cursor c = user.getReadableDatabase().rawQuery(sql, new String[]{url});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
