/*
 * Robolectric tests of the settings page, the parental code, the phone menu and the update check.
 * Each test opens Settings or Phone over a loaded catalogue and taps rows by their text through
 * Host. It answers the dialog a row opens with answer() or yes(), then checks app.prefs, app.store
 * and on-screen text. The TV role opens a local receiver, so receiver() stops it after each test.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13, 14, 15 and 18: settings, parental control, the phone menu, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After public void receiver() { Host.app().stopReceiver(); }

    private static View page(Activity a) { return a.getWindow().getDecorView(); }

    private static View dialog() { return Host.dialog().getWindow().getDecorView(); }

    /** Types into the dialog's field, then presses its positive button. */
    private static void answer(String text) throws InterruptedException {
        // Fills the first EditText in the current dialog; get(0) throws if the dialog has no
        // field. Settle lets the button's handler finish before any check.
        Host.views(dialog(), EditText.class, new ArrayList<EditText>()).get(0).setText(text);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /**
     * Confirms the current dialog without typing. It serves both the yes/no confirmations and the
     * category choice list.
     */
    private static void yes() throws InterruptedException {
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /**
     * Each row writes one preference key. "Full HD maximum" stores "4", one tap on preview turns
     * it off, "Chaque semaine" stores 168 and one tap on picture format stores 1. The row text
     * then shows the new value.
     */
    @Test public void eachRowStoresItsPreferenceAndTheDataRowsClear() throws Exception {
        App app = Host.loaded();
        Item film = Host.first(1, null);
        app.store.saveRecent(film, 60000, 600000);
        app.store.setFav(film, true);
        Activity s = Host.start(Settings.class, new Intent());
        Host.click(page(s), "Qualité préférée");
        Host.choose("Full HD maximum");
        assertEquals("4", app.prefs.getString("quality", ""));
        assertTrue(Host.texts(s).contains("Qualité préférée  :  Full HD maximum"));
        Host.click(page(s), "Aperçu des chaînes");
        assertFalse(app.prefs.getBoolean("preview", true));
        assertTrue(Host.texts(s).contains("Aperçu des chaînes  :  Désactivé"));
        Host.click(page(s), "Mise à jour automatique");
        Host.choose("Chaque semaine");
        assertEquals(168, app.prefs.getInt("auto", 0));
        Host.click(page(s), "Format d'image");
        assertEquals(1, app.prefs.getInt("aspect", 0));

        // Hiding "FR | Drame" among film categories leaves FR | Action as the only section 1
        // category for country FR.
        Host.click(page(s), "Masquer des catégories de films");
        Host.choose("FR | Drame");
        yes();
        assertEquals(Arrays.asList("FR | Action"), Host.cats(app.store.categories(1, new java.util.HashSet<>(Arrays.asList("FR")))));

        // Clearing history, favourites or per-title settings each waits for confirmation. After
        // the reset the film's saved English audio no longer counts as custom.
        Host.click(page(s), "Effacer l'historique de lecture");
        yes();
        assertEquals(0, Host.items(app.store.recents("", -1)).size());
        Host.click(page(s), "Effacer les favoris");
        yes();
        assertFalse(app.store.isFav(film.url));
        Store.Pref pref = new Store.Pref();
        pref.audio = "en";
        app.store.savePref(film, pref);
        Host.click(page(s), "Remettre tous les titres au réglage par défaut");
        yes();
        assertFalse(app.store.pref(film).custom());

        // The device's role starts and stops the TV receiver.
        Host.click(page(s), "Cet appareil est");
        assertTrue(app.isTv());
        new java.net.Socket("127.0.0.1", 47820).close();
        Host.click(page(s), "Cet appareil est");
        assertFalse(app.isTv());
        assertTrue(Host.texts(s).contains("version 1.4.0"));
    }

    /**
     * A code under four digits is refused with a message. With 2580 set, section 0 shows 3
     * categories while locked and 4 once unlocked. A wrong code leaves it locked, relocking asks
     * for the code, and deleting it empties "ppin".
     */
    @Test public void aParentalCodeUnlocksRelocksAndIsDeleted() throws Exception {
        App app = Host.loaded();
        Activity s = Host.start(Settings.class, new Intent());
        Host.click(page(s), "Créer un code");
        answer("12");
        assertTrue(Host.texts(s).contains("4 chiffres minimum"));
        Host.click(page(s), "Créer un code");
        answer("2580");
        assertEquals(3, app.store.categoryCount(0));
        Host.click(page(s), "Déverrouiller");
        answer("0000");
        assertTrue(Host.texts(s).contains("Code incorrect"));
        assertFalse(app.unlocked);
        Host.click(page(s), "Déverrouiller");
        answer("2580");
        assertTrue(app.unlocked);
        assertEquals(4, app.store.categoryCount(0));
        Host.click(page(s), "Masquer à nouveau");
        answer("2580");
        assertEquals(3, app.store.categoryCount(0));
        Host.click(page(s), "Supprimer le code parental");
        answer("2580");
        assertEquals("", app.prefs.getString("ppin", ""));
        assertTrue(Host.texts(s).contains("Code supprimé"));

        // Thirty minutes without activity lock again; less does not.
        app.unlocked = true;
        // lastSeen is moved back by hand. At 29 minutes the unlock stays, at 31 it ends, so the
        // limit lies between the two.
        ReflectionHelpers.setField(app, "lastSeen", System.currentTimeMillis() - 29 * 60000L);
        app.unlockedCheck();
        assertTrue(app.unlocked);
        ReflectionHelpers.setField(app, "lastSeen", System.currentTimeMillis() - 31 * 60000L);
        app.unlockedCheck();
        assertFalse(app.unlocked);
    }

    /**
     * The menu shows the pairing row and the account expiry, 20 days for the stub account. Each
     * row either starts an activity whose extra is checked, or changes prefs.
     */
    @Test public void theMenuRowsDoWhatTheySay() throws Exception {
        App app = Host.loaded();
        Activity phone = Host.start(Phone.class, new Intent());
        Menu.show(phone);
        assertTrue(Host.texts(dialog()).contains("Relier ma TV\n"));
        assertTrue(Host.texts(dialog()).matches("(?s).*\nExpire le .* · plus que 20 j\n"));
        Host.click(dialog(), "Replay");
        assertEquals(Main.REPLAY, shadowOf(phone).getNextStartedActivity().getIntExtra("page", -1));
        Menu.show(phone);
        Host.click(dialog(), "Relier ma TV");
        assertTrue(shadowOf(phone).getNextStartedActivity().getBooleanExtra("tv", false));
        Menu.show(phone);
        Host.click(dialog(), "Ma playlist");
        assertTrue(shadowOf(phone).getNextStartedActivity().getBooleanExtra("playlist", false));

        // Saving a peer pin and host makes app.paired() true, and only then are the cast and
        // remote rows tapped. Forgetting the TV removes the pairing and the "cast" key.
        app.prefs.edit().putString("peerPin", "123456").putString("peerHost", "127.0.0.1").apply();
        Menu.show(phone);
        Host.click(dialog(), "Lecture : sur ce téléphone");
        assertTrue(app.prefs.getBoolean("cast", false));
        Menu.show(phone);
        Host.click(dialog(), "Télécommande TV");
        assertTrue(shadowOf(phone).getNextStartedActivity().getBooleanExtra("remote", false));
        Menu.show(phone);
        Host.click(dialog(), "Oublier la TV");
        assertFalse(app.paired());
        assertFalse(app.prefs.contains("cast"));

        Menu.show(phone);
        // Refresh reports its counts in a toast. The update check answers in a dialog after
        // settle, naming version 1.5.0 and its download address.
        Host.click(dialog(), "Actualiser la playlist");
        assertEquals("Direct 11 · Films 7 · Séries 2", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Menu.show(phone);
        Host.click(dialog(), "Rechercher une mise à jour");
        Host.settle();
        assertTrue(Host.dialog().isShowing());
        assertTrue(Host.texts(dialog()), Host.texts(dialog()).contains(
            "Nouvelle version 1.5.0 disponible : " + Host.stubs() + "/montv-1.5.0.apk"));
    }

    /**
     * Update.URL is static. Pointing it at a file the stub server does not have makes the check
     * fail, and the page shows the failure text.
     */
    @Test public void anUpdateCheckThatFailsSaysSo() throws Exception {
        Host.stubs();
        Update.URL = Host.stubs() + "/introuvable.json";
        Activity s = Host.start(Settings.class, new Intent());
        Host.click(page(s), "Rechercher une mise à jour");
        assertTrue(Host.texts(s).contains("Impossible de vérifier les mises à jour pour le moment."));
    }
}
