package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the TV link, from the TV's side, then from the phone's. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private ServerSocket tv;

    @After public void close() throws IOException {
        Host.app().stopReceiver();
        if (tv != null) tv.close();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static final String SEP = "\u0001";

    @Test @Config(application = Host.Tv.class)
    public void theTvMergesWhatThePhoneSendsAndPlaysAndObeysIt() throws Exception {
        App app = Host.loaded();
        Item tvFav = Host.first(1, null);
        app.store.setFav(tvFav, true);
        long at = System.currentTimeMillis() + 1000;
        String film = Host.stubs() + "/movie/demo/secret/203.mp4";
        Map<String, String> reply = Link.send("127.0.0.1", Link.PORT, app.pin(), "SYNC", map(
            "url", Host.xtream("direct", "seul"), "input", "x", "user", "direct", "pass", "seul", "tmdb", "",
            "fav.0", film + SEP + "La Rivière d'Hiver" + SEP + "" + SEP + "1" + SEP + "" + SEP + "1" + SEP + at,
            "rec.0", film + SEP + "La Rivière d'Hiver" + SEP + "" + SEP + "1" + SEP + "" + SEP + "700000" + SEP + "5760000" + SEP + at,
            "seen.0", film.replace("203", "202") + SEP + "1" + SEP + at,
            "pref.0", "1:la riviere d hiver" + SEP + "en" + SEP + "" + SEP + "" + SEP + at));
        // Both ways: the reply holds the TV's own favourite and what the phone just sent.
        assertTrue(reply.toString(), reply.values().toString().contains(tvFav.url));
        assertTrue(app.store.isFav(film));
        assertEquals(700000, app.store.position(film));
        assertTrue(app.store.isSeen(film.replace("203", "202")));
        assertEquals("en", app.store.pref(new Item(1, "La Rivière d'Hiver", film, "", "")).audio);
        // The account came along: the TV loads it.
        Host.settle();
        assertEquals(Host.xtream("direct", "seul"), app.prefs.getString("loaded4", ""));

        // PLAY opens the player at the phone's place; KEY drives it.
        Host.start(Home.class, new Intent());
        Link.send("127.0.0.1", Link.PORT, app.pin(), "PLAY", map("kind", "1", "name", "La Rivière d'Hiver",
            "url", film, "logo", "", "xid", "203", "pos", "900000", "dur", "0"));
        Host.settle();
        Activity player = Host.follow();
        assertEquals(Player.class, player.getClass());
        assertEquals(900000, app.store.position(film));
        Link.send("127.0.0.1", Link.PORT, app.pin(), "KEY", map("key", "stop"));
        Host.settle();
        assertTrue(player.isFinishing());
    }

    @Test @Config(application = Host.Tv.class)
    public void wrongCodesAreRefusedAndFiveRenewTheCode() throws Exception {
        App app = Host.app();
        String pin = app.pin();
        for (int i = 0; i < 5; i++) {
            try {
                Link.send("127.0.0.1", Link.PORT, "000000".equals(pin) ? "111111" : "000000", "SYNC", map());
                fail();
            } catch (IOException e) {
                assertEquals("code TV incorrect", e.getMessage());
            }
        }
        assertNotEquals(pin, app.pin());
        assertEquals(6, app.pin().length());
    }

    @Test public void thePhoneSyncsWithItsTvAndSaysWhenItCannot() throws Exception {
        App app = Host.loaded();
        Item fav = Host.items(app.store.items(0, null, "", new java.util.HashSet<String>(), 0, 0)).get(4);
        app.store.setFav(fav, true);
        final Map<String, String> got = new LinkedHashMap<>();
        final String tvRow = Host.stubs() + "/movie/demo/secret/201.mp4" + SEP + "Le Dernier Voyage (2021) VOSTFR"
            + SEP + "" + SEP + "1" + SEP + "201" + SEP + "1" + SEP + (System.currentTimeMillis() + 1000);
        // The TV: the app's own link, answering with its favourite.
        tv = Link.serve(Link.PORT, new Link.Pin() {
            public String get() { return "482913"; }
            public void failedTooOften() { }
        }, new Link.Handler() {
            public Map<String, String> handle(String action, Map<String, String> fields) {
                got.putAll(fields);
                got.put("action", action);
                return map("fav.0", tvRow);
            }
        });
        app.prefs.edit().putString("peerPin", "482913").putString("peerHost", "127.0.0.1").putString("tmdb", "cle").apply();
        app.sync("TV synchronisée");
        Host.until(() -> "TV synchronisée".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("SYNC", got.get("action"));
        assertEquals(Host.xtream("demo", "secret"), got.get("url"));
        assertEquals("cle", got.get("tmdb"));
        assertTrue(got.get("fav.0").startsWith(fav.url + SEP + fav.name));
        assertTrue(app.store.isFav(Host.stubs() + "/movie/demo/secret/201.mp4"));

        app.prefs.edit().putString("peerPin", "111111").apply();
        app.sync("TV synchronisée");
        Host.until(() -> "Code TV incorrect".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Code TV incorrect", ShadowToast.getTextOfLatestToast());

        tv.close();
        app.playOnTv(fav);
        Host.until(() -> ShadowToast.getTextOfLatestToast().startsWith("TV injoignable"), 20000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("TV injoignable"));
    }
}
