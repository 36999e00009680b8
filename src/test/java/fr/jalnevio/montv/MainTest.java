/*
 * Robolectric tests of Main's pages: live channels, films, series, favourites, replay and search.
 * Each test loads the demo catalogue, starts Main with a "page" extra, and reads the private list
 * views through ReflectionHelpers. Host.shown shows a cursor row by its column 2 and a String[]
 * row by element 1. Filters are driven through typed text, chips and dialog choices. Taps are
 * checked through the intent Main started and the static Player.queue or Detail.item.
 */
package fr.jalnevio.montv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 to 10: Main's pages. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Runs after each test, whatever its outcome, and stops the app's receiver.
     */
    @After public void tv() { Host.app().stopReceiver(); }

    /**
     * Host.start follows any activity that Main starts in turn; settle then waits until the page's
     * lists have loaded.
     */
    private static Activity page(int page) throws Exception {
        Activity main = Host.start(Main.class, new Intent().putExtra("page", page));
        Host.settle();
        return main;
    }

    /**
     * The return type is inferred from the caller, so a field that is not an AdapterView fails
     * only at the assignment.
     */
    private static AdapterView<?> view(Activity main, String name) {
        return ReflectionHelpers.getField(main, name);
    }

    private static String text(Activity main, String name) {
        return ((TextView) ReflectionHelpers.getField(main, name)).getText().toString();
    }

    @Test @Config(application = Host.Tv.class, qualifiers = "w960dp-h540dp-land-television")
    public void liveChannelsPreviewThenPlayWithTheirNeighbours() throws Exception {
        Host.loaded();
        Activity main = page(Main.LIVE);
        AdapterView<?> cats = view(main, "catView"), channels = view(main, "channelView");
        // Three fixed entries come before the catalogue's categories.
        assertEquals(Arrays.asList("Favoris", "Vus récemment", "Tout", "FR | Généralistes", "FR | Sport"),
            Host.shown(cats));
        assertEquals(Arrays.asList("Canal Lumière", "Canal Lumière HD", "Canal Lumière FHD", "Canal Lumière 4K",
            "Télé Horizon", "Région Ouest"), Host.shown(channels));
        // Host.type moves the looper clock on 400 ms for the debounced filter; "spor" matching "FR
        // | Sport" shows the match ignores case.
        Host.type(main.getWindow().getDecorView(), "Catégories", "spor");
        assertEquals(Arrays.asList("FR | Sport"), Host.shown(cats));
        // Clearing the field restores every category before the language test.
        Host.type(main.getWindow().getDecorView(), "Catégories", "");

        // The language chip: English only.
        Host.click(main.getWindow().getDecorView(), "FR");
        // The language list toggles each choice: "FR" is unselected and "EN" selected, then OK
        // applies both.
        Host.choose("FR");
        Host.choose("EN");
        ((android.app.AlertDialog) Host.dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Only English categories remain after the three fixed entries.
        assertEquals(Arrays.asList("Favoris", "Vus récemment", "Tout", "EN | News"), Host.shown(cats));
        Host.type(main.getWindow().getDecorView(), "Rechercher", "harb");
        assertEquals(Arrays.asList("Harbour News"), Host.shown(channels));
        Host.type(main.getWindow().getDecorView(), "Rechercher", "");

        // First tap: the preview and its short guide; the second: full screen with the neighbours.
        Host.tap(channels, 0);
        // The first tap only previews; settle lets the short guide load before previewText is
        // read.
        Host.settle();
        assertEquals("World Wire", text(main, "previewName"));
        // The guide's first line is a time range such as 20:00 – 21:00, followed by at least one
        // programme line.
        assertTrue(text(main, "previewText"), text(main, "previewText").matches("(?s)\\d\\d:\\d\\d – \\d\\d:\\d\\d\n.+"));
        // A second tap on the same row goes full screen, and the queue holds the channels now
        // listed, in list order.
        Host.tap(channels, 0);
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("index", -1));
        assertEquals(Arrays.asList("World Wire", "Harbour News"), Host.names(Player.queue));

        // Long press: favourite, then the Favoris category lists it.
        Host.hold(channels, 1);
        Host.choose("Ajouter aux favoris");
        assertTrue(Host.app().store.isFav(Player.queue.get(1).url));
        // Category 0 is Favoris, which then lists only the new favourite.
        Host.tap(cats, 0);
        assertEquals(Arrays.asList("Harbour News"), Host.shown(channels));
    }

    @Test public void filmsSortFilterAndOpenTheirSheet() throws Exception {
        Host.loaded();
        Activity main = page(Main.FILMS);
        AdapterView<?> grid = view(main, "grid");
        assertEquals(Arrays.asList("Le Dernier Voyage (2021) VF", "Le Dernier Voyage (2021) VOSTFR"), Host.shown(grid));
        // The grid starts with two films, and the "Tout" chip widens it to all five.
        Host.click(main.getWindow().getDecorView(), "Tout");
        assertEquals(5, Host.shown(grid).size());
        Host.click(main.getWindow().getDecorView(), "Tri");
        Host.choose("Mieux notés");
        assertEquals("La Rivière d'Hiver", Host.shown(grid).get(0));
        // The year filter stacks on the rating sort, leaving one 2019 film.
        Host.click(main.getWindow().getDecorView(), "Année");
        Host.choose("2019");
        assertEquals(Arrays.asList("Les Jours Clairs"), Host.shown(grid));
        Host.tap(grid, 0);
        assertEquals(Detail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Les Jours Clairs", Detail.item.name);

        // A fresh Main on the series page; Host.start clears its activity stack first.
        Activity series = page(Main.SERIES);
        assertEquals(Arrays.asList("Les Gardiens (2019)"), Host.shown(view(series, "grid")));
    }

    @Test public void favouritesAreListedByKind() throws Exception {
        App app = Host.loaded();
        List<Item> films = Host.items(app.store.items(1, null, "", new java.util.HashSet<String>(), 0, 0));
        List<Item> live = Host.items(app.store.items(0, null, "", new java.util.HashSet<String>(), 0, 0));
        // Row 2 of the films and row 4 of the live channels are marked; the page lists the channel
        // before the film.
        app.store.setFav(films.get(2), true);
        app.store.setFav(live.get(4), true);
        Activity main = page(Main.FAVS);
        AdapterView<?> grid = view(main, "grid");
        assertEquals(Arrays.asList("Télé Horizon", "Les Jours Clairs"), Host.shown(grid));
        Host.click(main.getWindow().getDecorView(), "Films");
        assertEquals(Arrays.asList("Les Jours Clairs"), Host.shown(grid));
        Host.hold(grid, 0);
        Host.choose("Retirer des favoris");
        // Removing the favourite reloads the grid, so settle waits before it is read as empty.
        Host.settle();
        assertEquals(Arrays.asList(), Host.shown(grid));
    }

    @Test public void replayListsPastProgrammesAndPlaysOne() throws Exception {
        Host.loaded();
        Activity main = page(Main.REPLAY);
        AdapterView<?> channels = view(main, "channelView"), programmes = view(main, "programView");
        // Only Télé Horizon appears among the channels.
        assertEquals(Arrays.asList("Télé Horizon"), Host.shown(channels));
        Host.tap(channels, 0);
        Host.settle();
        // Three days of past hours, newest first.
        assertTrue(Host.shown(programmes).size() >= 70);
        Host.tap(programmes, 0);
        Item played = Player.queue.get(0);
        // The programme's URL carries the account's user and password and a start time on the
        // hour.
        assertTrue(played.url, played.url.matches(".*/timeshift/demo/secret/60/\\d{4}-\\d\\d-\\d\\d:\\d\\d-00/104\\.m3u8"));
        assertTrue(played.name.endsWith(" · Télé Horizon"));
    }

    @Test public void searchFindsEveryKindButHiddenCategories() throws Exception {
        App app = Host.loaded();
        Activity main = page(Main.SEARCH);
        AdapterView<?> grid = view(main, "grid");
        Host.type(main.getWindow().getDecorView(), "Chaîne, film ou série…", "r");
        assertEquals(Arrays.asList(), Host.shown(grid));
        // One letter lists nothing and shows the two-letter hint.
        assertTrue(text(main, "empty").equals("Tape au moins deux lettres."));
        String search = "Chaîne, film ou série…";
        // "ar" matches across kinds: a live channel, films and a series.
        Host.type(main.getWindow().getDecorView(), search, "ar");
        assertEquals(Arrays.asList("Harbour News", "Silver Harbour", "Silver Harbour (2022) VF", "Les Gardiens (2019)"),
            Host.shown(grid));
        Host.type(main.getWindow().getDecorView(), search, "nuit");
        assertEquals(Arrays.asList(), Host.shown(grid));
        // With hidden1 replaced by "EN | Movies", unlocked set to true and filters() rerun, Silver
        // Harbour drops out and Nuit Rouge, absent before, is found.
        app.prefs.edit().putStringSet("hidden1", new java.util.HashSet<>(Arrays.asList("EN | Movies"))).apply();
        app.unlocked = true;
        app.filters();
        Host.type(main.getWindow().getDecorView(), search, "ar");
        assertEquals(Arrays.asList("Harbour News", "Silver Harbour (2022) VF", "Les Gardiens (2019)"), Host.shown(grid));
        Host.type(main.getWindow().getDecorView(), search, "nuit");
        assertEquals(Arrays.asList("Nuit Rouge"), Host.shown(grid));
    }
}
