/*
 * Robolectric tests that open Detail on demo catalogues and check its text, clicks and stored
 * marks. Each sheet hands over the item through the static field, starts the activity and settles
 * pending work, so the loading thread's posted answer is on screen before any assertion. The three
 * cases cover a panel film, an M3U film filled by TMDB, and a series with its seasons, queue and
 * progress marks.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the sheet of a film or a series. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private static Activity sheet(Item item) throws Exception {
        // Must be set before start, because onCreate reads it once.
        Detail.item = item;
        Activity a = Host.start(Detail.class, new Intent());
        // Needed because the details and episodes arrive from a thread and are posted to the UI.
        Host.settle();
        return a;
    }

    @Test public void aFilmShowsItsDetailsPlaysResumesAndMarks() throws Exception {
        App app = Host.loaded();
        Item film = Host.first(1, "FR | Action");
        Activity a = sheet(film);
        String shown = Host.texts(a);
        assertTrue(shown, shown.contains("Le Dernier Voyage (2021) VF\n2021  ·  ★ 7,4  ·  Action, Aventure  ·  01:58:00\n"
            + "▶ Lecture\n☆ Ajouter aux favoris\nUne pilote reprend du service pour un dernier convoi à travers le désert.\n"
            + "Réalisation : Claire Morel\nAvec : Léa Dumas, Hugo Bernier, Sami Kaci"));
        Host.click(a.getWindow().getDecorView(), "▶ Lecture");
        assertEquals(Player.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(film.url), urls(Player.queue));

        Host.click(a.getWindow().getDecorView(), "☆ Ajouter aux favoris");
        assertTrue(app.store.isFav(film.url));
        // 600 000 ms is past the 30 s threshold and the film is not seen, so the next sheet offers
        // "Reprendre à 0:10:00".
        app.store.saveRecent(film, 600000, 7080000);
        a = sheet(film);
        assertTrue(Host.texts(a).contains("▶ Reprendre à 0:10:00\nDepuis le début\n★ Favori"));
        Host.click(a.getWindow().getDecorView(), "Depuis le début");
        // The start-over chip stores position 0.
        assertEquals(0, app.store.position(film.url));
        app.store.setSeen(film.url, true);
        a = sheet(film);
        // A seen film loses its resume chip even though a position is stored.
        assertTrue(Host.texts(a).contains("▶ Lecture\n✓ Vu\n"));
    }

    @Test public void tmdbFillsWhatAnM3uLinkLacks() throws Exception {
        // An M3U link has no panel id, so without a TMDB key nothing answers and the unavailable
        // note shows.
        App app = Host.loaded(Host.stubs() + "/playlist.m3u");
        Item film = Host.first(1, "FR | Drame");
        assertTrue(Host.texts(sheet(film)).contains("Détails indisponibles pour ce titre."));
        // Once a key is stored, TMDB fills the year, genre, plot and cast for the next sheet.
        app.prefs.edit().putString("tmdb", "cle").apply();
        String shown = Host.texts(sheet(film));
        assertTrue(shown, shown.contains("Les Jours Clairs\n2019  ·  Drame\n"));
        assertTrue(shown.contains("Deux sœurs rouvrent la maison de leur enfance au bord de la Loire.\n"
            + "Avec : Anne Roux, Marc Tissier"));
    }

    @Test public void aSeriesListsItsSeasonsAndPlaysAnEpisodeWithTheRestQueued() throws Exception {
        App app = Host.loaded();
        Item series = Host.first(2, "FR | Séries");
        Activity a = sheet(series);
        String shown = Host.texts(a);
        assertTrue(shown, shown.contains("Saison 1\nSaison 2\nE01  Les Gardiens (2019) - S01E01 - La Relève\n"
            + "E02  Les Gardiens (2019) - S01E02 - Marée Basse\nE03  Les Gardiens (2019) - S01E03 - Le Phare\n"));
        Host.click(a.getWindow().getDecorView(), "Saison 2");
        assertTrue(Host.texts(a).contains("E02  Les Gardiens (2019) - S02E02 - Brouillard\n"));
        Host.click(a.getWindow().getDecorView(), "Saison 1");

        Host.click(a.getWindow().getDecorView(), "E02  Les Gardiens (2019) - S01E02 - Marée Basse");
        // Choosing E02 queues E02 and E03. Their names drop the titles because those already carry
        // an episode marker.
        assertEquals(Arrays.asList("Les Gardiens (2019) S01E02", "Les Gardiens (2019) S01E03"), Host.names(Player.queue));
        Item episode = Player.queue.get(0);
        assertTrue(episode.url.endsWith("/series/demo/secret/401.mp4"));
        assertEquals(Item.FILM, episode.kind);

        // Played halfway: it is the one to resume, with its progress; the first one is seen.
        app.store.setSeen(Player.queue.get(1).url.replace("402", "400"), true);
        // The pause makes the save below touch later than the seen mark, so E02 becomes the
        // episode to resume.
        Thread.sleep(5);
        // 1 500 000 of 3 000 000 shows as "50 % vu".
        app.store.saveRecent(episode, 1500000, 3000000);
        a = sheet(series);
        shown = Host.texts(a);
        assertTrue(shown, shown.contains("▶ Reprendre S01E02\n"));
        assertTrue(shown.contains("S01E01 - La Relève  ·  ✓ Vu\n"));
        assertTrue(shown.contains("S01E02 - Marée Basse  ·  50 % vu\n"));
        // The Séries page finds the series again from the episode.
        assertEquals(Arrays.asList("Les Gardiens (2019)"), Host.names(app.store.watched(2)));
    }

    /**
     * Collects the urls in queue order.
     */
    private static List<String> urls(List<Item> items) {
        List<String> out = new java.util.ArrayList<>();
        for (Item i : items) out.add(i.url);
        return out;
    }
}
