/*
 * Robolectric tests of first launch and of loading a source. Each test starts the app through its
 * launcher intent, then loads an M3U address or an Xtream account from Host's stub server. It
 * checks the start screen, the counts toast, page messages, store contents and account prefs, and
 * tv() stops the receiver after each test.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: first start, an M3U link, an Xtream account. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After public void tv() { Host.app().stopReceiver(); }

    /**
     * Uses the package's launcher intent, so the checked activity is whatever entry point the
     * manifest declares.
     */
    private static Activity launch() throws Exception {
        App app = Host.app();
        return Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Page text followed by the open dialog's text, passed as the failure message.
     */
    private static String said(Activity a) {
        return Host.texts(a) + Host.texts(Host.dialog().getWindow().getDecorView());
    }

    /**
     * With no playlist yet, a phone opens on Settings with the "Ma playlist" dialog already
     * showing.
     */
    @Test public void aPhoneStartsOnThePlaylistDialog() throws Exception {
        Activity top = launch();
        assertEquals(Settings.class, top.getClass());
        assertTrue(said(top), Host.texts(Host.dialog().getWindow().getDecorView()).startsWith("Ma playlist"));
    }

    /**
     * Under the Host.Tv application, the leanback launcher intent opens TvSettings, which shows
     * the six-character pairing code.
     */
    @Test @Config(application = Host.Tv.class)
    public void aTvStartsOnItsPairingCode() throws Exception {
        App app = Host.app();
        Activity top = Host.start(app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName()));
        assertEquals(TvSettings.class, top.getClass());
        assertTrue(said(top).contains("Code : " + app.pin()));
        assertEquals(6, app.pin().length());
    }

    /**
     * A plain M3U gives live and film counts and no series. The film's year 2021 comes from its
     * name, and going back shows the home with new films instead of the empty message.
     */
    @Test public void anM3uLinkFillsTheCatalogue() throws Exception {
        Activity settings = launch();
        Host.load(Host.stubs() + "/playlist.m3u", "", "");
        assertEquals("Direct 11 · Films 7 · Séries 0", ShadowToast.getTextOfLatestToast());
        App app = Host.app();
        assertTrue(app.store.countries(0).containsAll(java.util.Arrays.asList("FR", "EN")));
        Item film = Host.items(app.store.items(1, "FR | Action", "", new java.util.HashSet<String>(), 1, 0)).get(0);
        assertEquals("Le Dernier Voyage (2021) VF", film.name);
        assertEquals(2021, film.year);
        // The home behind the settings shows the catalogue.
        Activity home = Host.back();
        Host.settle();
        assertTrue(Host.texts(home), Host.texts(home).contains("Nouveaux films  ›"));
        assertFalse(Host.texts(home).contains("Aucune playlist chargée"));
    }

    /**
     * A 404 is reported on the settings page and the store stays empty.
     */
    @Test public void aBadAddressSaysWhatFailed() throws Exception {
        Activity settings = launch();
        Host.load(Host.stubs() + "/absente.m3u", "", "");
        assertTrue(Host.texts(settings).contains("Échec : le serveur répond 404"));
        assertTrue(Host.app().store.isEmpty());
    }

    /**
     * An Xtream login shows status, connections used out of the limit and days left. Its live
     * addresses use .m3u8.
     */
    @Test public void anXtreamAccountLoadsWithItsAccount() throws Exception {
        Activity settings = launch();
        Host.load(Host.stubs(), "demo", "secret");
        assertEquals("Direct 11 · Films 7 · Séries 2", ShadowToast.getTextOfLatestToast());
        String page = Host.texts(settings);
        assertTrue(page, page.contains("État : Actif\nConnexions utilisées : 0 / 2"));
        assertTrue(page.contains("Fin dans 20 jour(s)"));
        assertTrue(Host.app().expiryLine(), Host.app().expiryLine().matches("Expire le .* · plus que 20 j"));
        // Live channels of a panel use the format it allows first.
        Item live = Host.first(0, "FR | Sport");
        assertTrue(live.url, live.url.endsWith("/live/demo/secret/106.m3u8"));
    }

    /**
     * A wrong password, an expired account and a live-only account each give their own message.
     * The live-only one lists both empty sections in the toast and reports an unlimited expiry.
     */
    @Test public void refusalsAndMissingSectionsAreTold() throws Exception {
        Activity settings = launch();
        Host.load(Host.stubs(), "demo", "faux");
        assertTrue(Host.texts(settings).contains("Échec : identifiants refusés"));
        // The saved url is swapped, then refresh() reloads from it and settle waits for the
        // result.
        Host.app().prefs.edit().putString("url", Host.xtream("ancien", "secret")).apply();
        Host.app().refresh();
        Host.settle();
        assertTrue(Host.texts(settings).contains("Échec : compte Expired"));
        Host.app().prefs.edit().putString("url", Host.xtream("direct", "seul")).apply();
        Host.app().refresh();
        Host.settle();
        assertEquals("Direct 11 · Films 0 · Séries 0\nFilms : le serveur n'en renvoie aucun"
            + "\nSéries : le serveur n'en renvoie aucun", ShadowToast.getTextOfLatestToast());
        assertEquals("Illimité", Host.app().expiry());
    }

    /**
     * startup() reloads only when loadedAt is older than the interval or the url changed.
     * Otherwise it only asks for the account again, so loading stays false while acc_status is
     * stored again.
     */
    @Test public void startReloadsOnlyWhenStaleOrMoved() throws Exception {
        App app = Host.loaded();
        Activity home = Host.start(Phone.class, new Intent());
        // Fresh and same address: only the account call, which stores the account again.
        app.prefs.edit().remove("acc_status").apply();
        app.startup(home);
        assertFalse(app.loading);
        Host.settle();
        assertEquals("Active", app.prefs.getString("acc_status", ""));
        // Older than the interval: a reload.
        app.prefs.edit().putLong("loadedAt", System.currentTimeMillis() - 25 * 3600000L).apply();
        app.startup(home);
        assertTrue(app.loading);
        Host.settle();
        // Another address: a reload from it.
        app.prefs.edit().putString("url", Host.xtream("direct", "seul")).apply();
        app.startup(home);
        assertTrue(app.loading);
        Host.settle();
        // The live-only account has no films, so section 1 is empty after its reload.
        assertEquals(0, app.store.count(1));
    }
}
