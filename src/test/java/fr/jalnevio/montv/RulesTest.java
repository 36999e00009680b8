package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void playlistsAreReadEntryByEntry() throws Exception {
        final List<String> out = new ArrayList<>();
        int n = Playlist.parse(new BufferedReader(new StringReader("\uFEFF#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"http://l/a,b.png\" group-title=\"FR | Info\",Canal, Un\n"
            + "http://h/live/1.ts\n"
            + "#EXTINF:-1,Sans groupe\n#EXTGRP:Divers\nhttp://h/live/2.ts\n"
            + "#EXTINF:-1 group-title=\"Films\",Dune (2021)\nhttp://h/movie/3.mp4\n"
            + "#EXTINF:-1,Perdu\npas une adresse\nhttp://h/live/4.ts\n")), new Playlist.Out() {
                public void item(String group, Item it) {
                    out.add(group + "/" + it.name + "/" + it.kind + "/" + it.year + "/" + it.logo);
                }
            });
        assertEquals(4, n);
        assertEquals(Arrays.asList("FR | Info/Canal, Un/0/0/http://l/a,b.png", "Divers/Sans groupe/0/0/",
            "Films/Dune (2021)/1/2021/", "Sans catégorie/http://h/live/4.ts/0/0/"), out);
    }

    @Test public void namesTellCountryYearAndSeparators() {
        assertEquals("FR", Names.country("FR | TF1"));
        assertEquals("EN", Names.country("[EN] News"));
        assertEquals("", Names.country("FRANCE TF1"));
        assertEquals("TF1", Names.strip("FR: TF1"));
        assertEquals("FR |", Names.strip(" FR | "));
        assertTrue(Names.separator("####- FRANCE -####"));
        assertFalse(Names.separator("France 2"));
        assertEquals(2005, Names.year("2005-06-01", "Film (1999)"));
        assertEquals(1999, Names.year("", "Film [1998] (1999)"));
        assertEquals(2019, Names.year(null, "Le Film | 2019"));
        assertEquals(0, Names.year("120055", "Film 2019 suite"));
        assertEquals("tele eclair", Names.norm(" Télé Éclair "));
        assertEquals("Dune", Info.title("Dune (2021) [4K] MULTI"));
        assertEquals("Le Film", Info.title("Le Film - 2019"));
    }

    @Test public void xtreamLinksGiveTheirAccount() {
        Xtream x = Xtream.fromLink("http://h:8080/p/get.php?username=a%20b&password=c%26d&type=m3u_plus");
        assertEquals("http://h:8080/p", x.base);
        assertEquals("a b", x.user);
        assertEquals("c&d", x.pass);
        assertEquals("z", Xtream.fromLink("http://h/player_api.php?username=u&password=p&password=z").pass);
        assertNull(Xtream.fromLink("http://h/get.php"));
        assertNull(Xtream.fromLink("http://h/get.php?username=u"));
        assertNull(Xtream.fromLink("http://h/liste.m3u?username=u&password=p"));
        assertNull(Xtream.fromLink("http://h/get.php?username=%zz&password=p"));
    }

    private static Item item(String name, String cat) {
        Item i = new Item(0, name, name, "", "");
        i.cat = cat;
        return i;
    }

    @Test public void versionsShareOneBaseAndPlayInQualityOrder() {
        assertEquals("canal lumiere", Versions.base("Canal Lumière FHD"));
        assertEquals("canal lumiere", Versions.base("CANAL LUMIÈRE | HD 1080p"));
        assertEquals("canal lumiere", Versions.base("Canal Lumière (2020) [4K] 2020"));
        String once = Versions.base("Dune - Part Two 2024 HEVC");
        assertEquals(once, Versions.base(once));
        assertEquals(5, Versions.rank("Film", "FR | 4K UHD"));
        assertEquals(4, Versions.rank("Film 1080p", ""));
        assertEquals(1, Versions.rank("Film SD", ""));
        assertEquals(2, Versions.rank("Film", "Films"));
        ArrayList<Item> all = new ArrayList<>(Arrays.asList(item("A 4K", ""), item("A", ""), item("A HD", ""),
            item("A SD", ""), item("A FHD", ""), item("A bis", "HD")));
        List<String> order = new ArrayList<>();
        for (Item i : Versions.ordered(all, 3)) order.add(i.name);
        assertEquals(Arrays.asList("A HD", "A bis", "A", "A SD", "A FHD", "A 4K"), order);
        assertEquals(Versions.prefKey(2, "Les Gardiens (2019)"), Versions.prefKey(1, "Les Gardiens S01E03 Le Phare"));
        assertEquals(Versions.prefKey(0, "Canal Lumière"), Versions.prefKey(0, "Canal Lumière 4K"));
        assertFalse(Versions.prefKey(0, "Canal Lumière").equals(Versions.prefKey(1, "Canal Lumière")));
    }

    @Test public void theStoreBlocksMergesAndFindsVersions() throws Exception {
        App app = Host.loaded();
        Store store = app.store;
        // Adult categories are blocked while locked, hidden ones always.
        Set<String>[] hidden = new Set[] {new HashSet<>(Arrays.asList("EN | News")), new HashSet<String>(), new HashSet<String>()};
        store.block(hidden, false);
        assertEquals(Arrays.asList("FR | Généralistes", "FR | Sport"), Host.cats(store.categories(0, new HashSet<String>())));
        store.block(hidden, true);
        assertEquals(Arrays.asList("FR | Généralistes", "FR | Sport", "FR | Adultes XXX"), Host.cats(store.categories(0, new HashSet<String>())));

        // Versions: same country and base, the chosen one first; an episode stands alone.
        Item hd = Host.items(store.items(0, "FR | Sport", "", new HashSet<String>(), 0, 0)).get(1);
        assertEquals(Arrays.asList("Stade Plus HD", "Stade Plus"), Host.names(store.versions(hd, 5)));
        Store.Pref p = new Store.Pref();
        p.ver = Host.items(store.items(0, "FR | Sport", "", new HashSet<String>(), 0, 0)).get(0).url;
        store.savePref(hd, p);
        assertEquals(Arrays.asList("Stade Plus", "Stade Plus HD"), Host.names(store.versions(hd, 5)));
        Item film = Host.items(store.items(1, "FR | Action", "", new HashSet<String>(), 0, 0)).get(0);
        assertEquals(2, store.versions(film, 5).size());
        Item episode = new Item(1, "Les Gardiens (2019) S01E01", "http://h/series/1.mp4", "", "");
        assertEquals(Arrays.asList(episode), store.versions(episode, 5));

        // Merge: the newer record wins, an older one and a damaged one change nothing.
        store.setFav(film, true);
        long now = System.currentTimeMillis();
        Map<String, String> rows = new LinkedHashMap<>();
        String sep = "\u0001";
        rows.put("fav.0", film.url + sep + film.name + sep + "" + sep + "1" + sep + "" + sep + "0" + sep + (now - 60000));
        rows.put("fav.1", "http://h/x" + sep + "X" + sep + "" + sep + "un" + sep + "" + sep + "1" + sep + now);
        rows.put("rec.0", "http://h/y" + sep + "Y");
        rows.put("seen.0", film.url + sep + "1" + sep + (now + 60000));
        store.merge(rows);
        assertTrue(store.isFav(film.url));
        assertFalse(store.isFav("http://h/x"));
        assertTrue(store.isSeen(film.url));
        rows.put("fav.0", film.url + sep + film.name + sep + "" + sep + "1" + sep + "" + sep + "0" + sep + (now + 60000));
        store.merge(rows);
        assertFalse(store.isFav(film.url));
    }

    @Test public void linkMessagesHaveLimits() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(20001);
        try {
            Link.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
            fail();
        } catch (IOException e) {
            assertEquals("message invalide", e.getMessage());
        }
        b.reset();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(1);
        out.writeInt(5 * 1024 * 1024);
        try {
            Link.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
            fail();
        } catch (IOException e) {
            assertEquals("message trop long", e.getMessage());
        }
        b.reset();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("clé", "valeur é");
        Link.write(new DataOutputStream(b), m);
        assertEquals(m, Link.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray()))));
    }

    @Test public void expiryAndAFailedLoadKeepWhatWasThere() throws Exception {
        App app = Host.loaded();
        app.prefs.edit().putString("acc_exp_date", String.valueOf(System.currentTimeMillis() / 1000 - 3 * 86400)).apply();
        assertTrue(app.expiryLine(), app.expiryLine().endsWith(" · plus que 0 j"));
        assertEquals(-3, app.daysLeft());
        app.prefs.edit().putString("acc_exp_date", String.valueOf(System.currentTimeMillis() / 1000 + 90 * 86400)).apply();
        assertTrue(app.expiryLine().startsWith("Expire le ") && !app.expiryLine().contains("plus que"));
        app.prefs.edit().remove("acc_exp_date").remove("acc_status").apply();
        assertEquals("", app.expiryLine());

        // A playlist with no entry fails, and the catalogue before it stays.
        final List<String> said = new ArrayList<>();
        app.listener = new App.Listener() { public void onData(String s) { said.add(s); } };
        Host.loaded(Host.stubs() + "/live/demo/secret/100.ts");
        assertEquals("Échec : aucune chaîne trouvée", said.get(said.size() - 1));
        assertEquals(11, app.store.count(0));
        Host.loaded("http://127.0.0.1:1/liste.m3u");
        assertTrue(said.get(said.size() - 1), said.get(said.size() - 1).startsWith("Échec : "));
        assertEquals("Direct 11 · Films 7 · Séries 2", ShadowToast.getTextOfLatestToast());
    }
}
