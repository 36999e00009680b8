/*
 * Robolectric tests of the Player activity, which plays the static Player.queue from the "index"
 * extra. Each test loads the catalogue through Host, sets the queue and starts Player with play().
 * It then drives Player with key events, menu dialogs and the listeners Player put on the shadow
 * VideoView. It reads back, by reflection, the URI given to the view and Player's private index.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the player. Robolectric's video view plays nothing: the test is the media engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Section 0, category "FR | Généralistes", with an empty text and an empty set. The order of
     * this list fixes which entry each queue index below means.
     */
    private static List<Item> live(App app) {
        return Host.items(app.store.items(0, "FR | Généralistes", "", new java.util.HashSet<String>(), 0, 0));
    }

    /**
     * Player reads the static queue when it starts, so the queue is set first, as a new ArrayList
     * copy of the caller's list. Settle lets the start's work finish before any assertion.
     */
    private static Activity play(List<Item> queue, int index) throws Exception {
        Player.queue = new ArrayList<>(queue);
        Activity p = Host.start(Player.class, new Intent().putExtra("index", index));
        Host.settle();
        return p;
    }

    private static VideoView video(Activity p) { return ReflectionHelpers.getField(p, "video"); }

    /**
     * Returns the VideoView's private mUri, the last address Player gave it. With none it returns
     * an empty string, so endsWith checks fail with their message instead of a null pointer.
     */
    private static String playing(Activity p) {
        Uri u = ReflectionHelpers.getField(video(p), "mUri");
        return u == null ? "" : u.toString();
    }

    /** The stream is ready, with that length. */
    private static void prepared(Activity p, int duration) throws Exception {
        // ShadowMediaPlayer rejects a data source that has no registered media info, so the
        // duration is registered first. A MediaPlayer on the same address is then prepared and
        // handed to Player's own prepared listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playing(p)), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer m = new MediaPlayer();
        m.setDataSource(playing(p));
        m.prepare();
        ShadowVideoView v = Shadow.extract(video(p));
        // The shadow's duration is what the view reports to Player. Idle runs anything the
        // listener posted before the caller asserts.
        v.setDuration(duration);
        v.getOnPreparedListener().onPrepared(m);
        Host.idle();
    }

    /**
     * The private index follows zapping and next-episode moves, so this gives the entry Player is
     * on now.
     */
    private static String name(Activity p) { return Player.queue.get((int) ReflectionHelpers.getField(p, "index")).name; }

    /**
     * Quality "4" starts on the 102 stream, and choosing 4K from the version list makes 103 play.
     * Starting on entry 1, another version of the same channel, also plays 103, because the choice
     * is kept for the title.
     */
    @Test public void theQualitySettingPicksTheVersionAndAChosenOneComesFirstNextTime() throws Exception {
        App app = Host.loaded();
        app.prefs.edit().putString("quality", "4").apply();
        Activity p = play(live(app), 0);
        assertTrue(playing(p), playing(p).endsWith("/live/demo/secret/102.m3u8"));
        p.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        Host.choose("Version : Full HD");
        assertEquals(java.util.Arrays.asList("Full HD · Canal Lumière FHD", "HD · Canal Lumière HD",
            "Standard · Canal Lumière", "4K · Canal Lumière 4K"), Host.shown(((android.app.AlertDialog) Host.dialog()).getListView()));
        Host.choose("4K · Canal Lumière 4K");
        assertTrue(playing(p).endsWith("/103.m3u8"));
        // Every version of the title shares the choice.
        p = play(live(app), 1);
        assertTrue(playing(p), playing(p).endsWith("/103.m3u8"));
    }

    /**
     * Channel up leaves every version of the first channel behind and lands on the next title. The
     * panel then shows the name, the current programme with its time range, and the next one.
     */
    @Test public void zappingSkipsTheVersionsOfTheChannelLeft() throws Exception {
        App app = Host.loaded();
        List<Item> queue = live(app);
        Activity p = play(queue, 0);
        p.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, null);
        Host.settle();
        assertEquals("Télé Horizon", name(p));
        assertTrue(Host.texts(p), Host.texts(p).matches("(?s)Télé Horizon\n\\d\\d:\\d\\d – \\d\\d:\\d\\d  .+\n\\d\\d:\\d\\d – .*"));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        Host.settle();
        assertEquals("Canal Lumière 4K", name(p));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        Host.settle();
        assertEquals("Région Ouest", name(p));
        // The star, and the channel list.
        Host.click(p.getWindow().getDecorView(), "☆ Ajouter aux favoris");
        // The star is stored against the playing entry's address, here queue entry 5.
        assertTrue(app.store.isFav(queue.get(5).url));
        assertTrue(Host.texts(p).contains("★ Favori"));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        // Left opens the channel list kept in the private "list" field, and tapping its row 4
        // switches to Télé Horizon.
        android.widget.ListView list = ReflectionHelpers.getField(p, "list");
        Host.tap(list, 4);
        assertEquals("Télé Horizon", name(p));
    }

    /**
     * The first entry starts on 103.m3u8. The first error retries the same address and the second
     * asks for the .ts form of that stream. The third moves to the next version, 102.m3u8, and
     * says so in a toast.
     */
    @Test public void errorsRetryThenTryTsThenTheNextVersion() throws Exception {
        App app = Host.loaded();
        Activity p = play(live(app), 0);
        ShadowVideoView v = Shadow.extract(video(p));
        assertTrue(playing(p).endsWith("/103.m3u8"));
        v.getOnErrorListener().onError(null, 1, 0);
        assertTrue(playing(p).endsWith("/103.m3u8"));
        v.getOnErrorListener().onError(null, 1, 0);
        assertTrue(playing(p).endsWith("/103.ts"));
        v.getOnErrorListener().onError(null, 1, 0);
        // Runs posted work so the third switch and its toast are visible.
        Host.idle();
        assertTrue(playing(p).endsWith("/102.m3u8"));
        assertEquals("Version illisible, essai de « Canal Lumière FHD »", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A saved recent at 1,200,000 ms of 6,240,000 makes the prepared film seek there and toast
     * 0:20:00, since 1,200,000 ms is twenty minutes. Right then adds 30,000 ms, giving 1,230,000.
     */
    @Test public void aFilmResumesSavesItsPlaceAndTheNextEpisodeFollows() throws Exception {
        App app = Host.loaded();
        Item film = Host.first(1, "FR | Drame");
        app.store.saveRecent(film, 1200000, 6240000);
        Activity p = play(java.util.Collections.singletonList(film), 0);
        prepared(p, 6240000);
        assertEquals("Reprise à 0:20:00", ShadowToast.getTextOfLatestToast());
        assertEquals(1200000, video(p).getCurrentPosition());
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(1230000, video(p).getCurrentPosition());
        video(p).seekTo(6000000);
        // Pausing at 6,000,000 of 6,240,000 ms stores that position and already counts the film as
        // seen.
        Host.pause();
        assertEquals(6000000, app.store.position(film.url));
        assertTrue(app.store.isSeen(film.url));

        Item e1 = new Item(1, "Les Gardiens (2019) S01E01", Host.stubs() + "/series/demo/secret/400.mp4", "", "");
        Item e2 = new Item(1, "Les Gardiens (2019) S01E02", Host.stubs() + "/series/demo/secret/401.mp4", "", "");
        p = play(java.util.Arrays.asList(e1, e2), 0);
        prepared(p, 3120000);
        ((ShadowVideoView) Shadow.extract(video(p))).getOnCompletionListener().onCompletion(null);
        // Completion marks the first episode seen and moves Player to index 1 of the same queue,
        // which starts the second episode's .mp4.
        Host.settle();
        assertTrue(app.store.isSeen(e1.url));
        assertEquals("Les Gardiens (2019) S01E02", name(p));
        assertTrue(playing(p).endsWith("/401.mp4"));
    }
}
