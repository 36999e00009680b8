/*
 * Robolectric tests for the phone home (Phone), the TV home (Home), the weather fetch and the
 * image loader. Each test first loads the demo Xtream catalogue through Host or points the app at
 * the server from Host.stubs(). It then starts the screen, waits in Host.settle for the app's
 * threads and the main looper, and checks the visible text or the intents the activity started.
 * Host.Tv switches the UI mode to television before App.onCreate, so the TV test gets the TV home.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4, 5, 17 and 19: the phone home, the TV home, the weather, the images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so the app's receiver is
     * stopped before the next test.
     */
    @After public void tv() { Host.app().stopReceiver(); }

    /**
     * Sends DOWN at fromX, then MOVE and UP at toX, each 50 ms apart at y=100, straight to the
     * view without running the looper; touch(v, 300, 100) is a 200 px leftward swipe, and equal
     * values make a tap.
     */
    private static void touch(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * A null drawable also gives null, because instanceof is false for null, so tests can wait
     * until this turns non-null.
     */
    private static Bitmap bitmap(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * Each call takes the next intent from the shadow's queue, so the checks after each click read
     * that click's intent.
     */
    private static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    @Test public void thePhoneHomeShowsTheNewestFilmsAndRows() throws Exception {
        App app = Host.loaded();
        Item film = Host.first(1, "FR | Drame");
        // A saved position of 600000 out of 6240000 gives the film a partial watch, which the
        // "Reprendre" row is checked for below.
        app.store.saveRecent(film, 600000, 6240000);
        Activity phone = Host.start(Phone.class, new Intent());
        Host.settle();
        String shown = Host.texts(phone);
        // The newest film of the chosen languages (FR covers VF), with the panel's details.
        assertTrue(shown, shown.startsWith("Silver Harbour (2022) VF\n★★★★☆  7,0\nThriller  ·  2022  ·  01:50:00\n"
            + "Un pilote du port découvre un navire qui ne devrait pas exister."));
        // Host.texts ends every text with a newline, so the trailing "\n" requires the whole line
        // to be the label, not just a prefix.
        for (String row : new String[] {"Reprendre", "Nouveaux films  ›", "Nouvelles séries  ›", "En direct  ›", "Ajouts récents"})
            assertTrue(row, shown.contains(row + "\n"));
        // The dot strip is read through the private field "dots" and must hold five children.
        assertEquals(5, ((android.widget.LinearLayout) ReflectionHelpers.getField(phone, "dots")).getChildCount());

        View hero = ReflectionHelpers.getField(phone, "hero");
        // The swipe moves the hero to its next film; the same TextView reference is read again
        // after each change.
        touch(hero, 300, 100);
        TextView title = ReflectionHelpers.getField(phone, "heroTitle");
        assertEquals("La Rivière d'Hiver", title.getText().toString());
        // No movement counts as a tap: it opens Detail with the hero's current film, which Detail
        // exposes through its static item.
        touch(hero, 100, 100);
        assertEquals(Detail.class.getName(), started(phone).getComponent().getClassName());
        assertEquals("La Rivière d'Hiver", Detail.item.name);

        Host.click(phone.getWindow().getDecorView(), "Nouvelles séries  ›");
        assertEquals(2, started(phone).getIntExtra("page", -1));
        // The live channel is played at its place in the list: index 5 in the intent, and
        // Player.queue holds the same row at 5.
        Host.click(phone.getWindow().getDecorView(), "Région Ouest");
        assertEquals(5, started(phone).getIntExtra("index", -1));
        assertEquals("Région Ouest", Player.queue.get(5).name);
        // Icon buttons have no text, so the search button is found by content description; a null
        // description is compared as "".
        for (ImageView b : Host.views(phone.getWindow().getDecorView(), ImageView.class, new java.util.ArrayList<ImageView>()))
            if ("Rechercher".contentEquals(b.getContentDescription() == null ? "" : b.getContentDescription())) b.performClick();
        assertEquals(Main.SEARCH, started(phone).getIntExtra("page", -1));

        // Language chips: English films only.
        Host.click(phone.getWindow().getDecorView(), "Anglais");
        // The chip reloads the home off the main thread; without settle, heroTitle would still
        // show the French film.
        Host.settle();
        assertEquals("The Long Field", title.getText().toString());
    }

    /**
     * The qualifiers give a 960×540 dp landscape television screen.
     */
    @Test @Config(application = Host.Tv.class, qualifiers = "w960dp-h540dp-land-television")
    public void theTvHomeCountsAndPlaysTheRecents() throws Exception {
        App app = Host.loaded();
        Item channel = Host.first(0, "EN | News");
        // A position and duration of 0 are saved for the channel, and the recents card then reads
        // "World Wire" over "Direct".
        app.store.saveRecent(channel, 0, 0);
        Activity home = Host.start(Home.class, new Intent());
        Host.settle();
        String shown = Host.texts(home);
        for (String line : new String[] {"Les chaînes en direct\n3 catégories", "La vidéothèque\n4 catégories",
                "Saisons complètes\n2 catégories", "Vos favoris\n0 enregistré(s)", "Replay\n3 chaînes",
                "World Wire\nDirect"})
            assertTrue(line + " dans\n" + shown, shown.contains(line));
        // Weather, date, clock, and the expiry footer.
        assertTrue(shown, shown.matches("(?s)-?\\d+°\n[A-Z][a-zé]+ \\d+ [a-zéû]+\nLyon · \\d\\d:\\d\\d\n.*"
            + "\n\\d\\d:\\d\\d\nExpire le .* · plus que 20 j\n"));

        // Tapping a recent plays it alone: index 0 in a queue of size 1.
        Host.click(home.getWindow().getDecorView(), "World Wire");
        assertEquals(0, started(home).getIntExtra("index", -1));
        assertEquals(1, Player.queue.size());
        Host.click(home.getWindow().getDecorView(), "Films");
        assertEquals(Main.FILMS, started(home).getIntExtra("page", -1));
        for (ImageView b : Host.views(home.getWindow().getDecorView(), ImageView.class, new java.util.ArrayList<ImageView>()))
            if ("Réglages".contentEquals(b.getContentDescription() == null ? "" : b.getContentDescription())) b.performClick();
        assertEquals(Settings.class.getName(), started(home).getComponent().getClassName());
    }

    /**
     * Weather.WHERE is static, so each assignment redirects the next app.weather() call.
     */
    @Test public void theWeatherIsFetchedAtMostEveryHalfHourAndRetriedAfterAFailure() throws Exception {
        App app = Host.app();
        String stubs = Host.stubs();
        Weather.WHERE = stubs + "/absent/";
        app.weather();
        Host.settle();
        // After the failed fetch the field stays null, and the next call fetches again at once
        // instead of waiting.
        assertNull(app.weather);
        Weather.WHERE = stubs + "/ipwho/";
        app.weather();
        Host.settle();
        assertEquals("Lyon", app.weather.name);
        assertTrue(app.weather.icon, java.util.Arrays.asList("sun", "clouds", "fog", "rain").contains(app.weather.icon));
        // Ui.res must find a drawable resource named after the icon, or it returns 0.
        assertTrue(Ui.res(app, app.weather.icon) != 0);
        // Right after a success, a new call does not fetch again, so clearing the field leaves it
        // null.
        app.weather = null;
        app.weather();
        Host.settle();
        assertNull(app.weather);
    }

    @Test public void imagesAreFetchedOnceCachedAndDownsampled() throws Exception {
        App app = Host.app();
        String poster = Host.stubs() + "/img/film-201.png";
        ImageView big = new ImageView(app), small = new ImageView(app), missing = new ImageView(app);
        app.images.load(poster, big);
        Host.until(() -> bitmap(big) != null, 5000);
        // Loaded with no size, the poster keeps a height of 90 px.
        assertEquals(90, bitmap(big).getHeight());
        assertEquals(1, new File(app.getCacheDir(), "img").list().length);
        // Memory: shown at once, without the main looper.
        ImageView again = new ImageView(app);
        app.images.load(poster, again);
        // The second load is checked without Host.until, so the bitmap must come from the memory
        // cache on the calling thread.
        assertNotNull(bitmap(again));
        app.images.load(poster, small, 20);
        Host.until(() -> bitmap(small) != null, 5000);
        // Loaded with a limit of 20, the bitmap is downsampled to at most 20 px high.
        assertTrue(bitmap(small).getHeight() <= 20);
        app.images.load(Host.stubs() + "/img/inconnue.png", missing);
        Host.settle();
        assertNull(bitmap(missing));
        // The disk cache under cacheDir/img still holds one file: the sized load reused the
        // poster's file, and the failed load wrote nothing.
        assertEquals(1, new File(app.getCacheDir(), "img").list().length);
    }
}
