/*
 * The sheet of one film or series, handed over through the static item. The panel's details, then
 * TMDB's, arrive off the UI thread. A film plays, resumes or starts again; a series lists its
 * seasons and episodes from the panel, and an episode plays with the rest of its season queued.
 * Marks (favourite, seen, progress) are redrawn on every resume.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** Fiche d'un film ou d'une série. */
public class Detail extends Activity {
    /**
     * Set by the caller before starting this activity. onCreate copies it into it, so later
     * changes to the static leave an open sheet alone. A null value ends the sheet at once.
     */
    static Item item;

    private App app;
    /**
     * The item this sheet shows. load's posted answer is dropped unless it still equals the item
     * captured when the thread started.
     */
    private Item it;
    private ImageView art;
    private TextView meta, plot, credits, note;
    private LinearLayout actions, seasons, list;
    /**
     * Stays null until load's answer arrives, and only a series ever sets it. Episodes keep the
     * panel's order, and seasons() makes one chip per run of equal season numbers.
     */
    private ArrayList<Xtream.Episode> episodes;
    /** The episode touched last, found again whenever the marks are redrawn. */
    private Xtream.Episode last;
    /**
     * Starts at -1 and holds the season last drawn, so onResume can redraw the same season with
     * fresh marks.
     */
    private int season = -1;

    private int dp(int v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (App) getApplication();
        // The static is read once here. A missing item finishes the activity before any view or
        // thread exists.
        it = item;
        if (it == null) { finish(); return; }
        app.orient(this);

        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(0xFF07051A);
        page.setPadding(dp(14), dp(8), dp(14), dp(24));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Ui.add(bar, Ui.icon(this, "back", "Retour", new Runnable() {
            public void run() { finish(); }
        }));
        TextView kind = Ui.text(this, 18, 0xFFF5F3FF);
        kind.setText(it.kind == Item.SERIES ? "● SÉRIE" : "● FILM");
        bar.addView(kind);
        page.addView(Ui.header(this, bar, true));

        art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setBackground(Ui.box(this, 0xFF18122F, 0));
        art.setClipToOutline(true);
        // The item's own logo is shown first. show() replaces it with the backdrop only when the
        // details bring one.
        app.images.load(it.logo, art);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, dp(200));
        ap.topMargin = dp(8);
        page.addView(art, ap);

        TextView title = Ui.text(this, 22, 0xFFF5F3FF);
        title.setSingleLine(false);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(it.name);
        title.setPadding(0, dp(10), 0, dp(2));
        page.addView(title);
        meta = Ui.text(this, 13, 0xFFFFC857);
        page.addView(meta);
        actions = new LinearLayout(this);
        actions.setPadding(0, dp(10), 0, dp(6));
        // The action chips sit in a horizontal scroller, so a long row scrolls instead of being
        // cut off.
        page.addView(scroller(actions));
        plot = paragraph(page, 0xFFF5F3FF);
        credits = paragraph(page, 0xFF9C95BC);
        note = paragraph(page, 0xFFB14DFF);
        // This loading text stays until load's answer sets the note or hides it.
        note.setText(it.kind == Item.SERIES ? "Chargement des épisodes…" : "Chargement des détails…");
        // The season row and episode list exist only for a series. seasons() and season() touch
        // them only once episodes is set, which happens only for a series.
        if (it.kind == Item.SERIES) {
            seasons = new LinearLayout(this);
            seasons.setPadding(0, dp(8), 0, dp(6));
            page.addView(scroller(seasons));
            list = Ui.column(this);
            page.addView(list);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // Draws what the item itself knows, its year and rating, with empty details, so the sheet
        // is filled before the thread answers.
        show(new Info());
        load();
    }

    private TextView paragraph(LinearLayout page, int color) {
        TextView t = Ui.text(this, 14, color);
        t.setSingleLine(false);
        t.setPadding(0, dp(6), 0, 0);
        page.addView(t);
        return t;
    }

    private HorizontalScrollView scroller(View row) {
        HorizontalScrollView s = new HorizontalScrollView(this);
        s.setHorizontalScrollBarEnabled(false);
        s.addView(row);
        return s;
    }

    @Override protected void onResume() {
        super.onResume();
        app.unlockedCheck();
        // Recomputed on every resume, because playing or marking an episode changes the touch
        // times that latest() compares.
        last = latest();
        actions();
        // The season is redrawn only once episodes are loaded; before that the list is empty and
        // season would still be -1.
        if (episodes != null) season(season);
    }

    /** Details from the panel, then TMDB for what is missing; episodes for a series. */
    private void load() {
        // Captured so the posted answer can check that the sheet still shows this item.
        final Item wanted = it;
        new Thread(new Runnable() {
            public void run() {
                Info found = new Info();
                boolean panel = false;
                // When x is null, both the panel details and the episode list are skipped.
                Xtream x = Xtream.fromLink(app.prefs.getString("url", ""));
                try {
                    // The panel is asked only for items with a panel id. panel becomes true only
                    // when info returns without throwing.
                    if (x != null && wanted.xid.length() > 0) { found = x.info(wanted); panel = true; }
                } catch (Exception ignored) { }
                // TMDB completes the details using the stored key. A failure is ignored, and found
                // keeps whatever the panel gave.
                try { found.complete(app.prefs.getString("tmdb", ""), wanted); }
                catch (Exception ignored) { }
                ArrayList<Xtream.Episode> eps = null;
                // Episodes are fetched only for a series whose url starts with "series:", and only
                // when a panel is known.
                if (wanted.kind == Item.SERIES && x != null && wanted.url.startsWith("series:")) {
                    try { eps = x.episodes(wanted.xid); }
                    catch (Exception ignored) { }
                }
                final Info info = found;
                // Example: an M3U film with no TMDB key has no panel and an empty plot, so the
                // note reads "Détails indisponibles pour ce titre.".
                final boolean answered = panel || info.plot.length() > 0;
                final ArrayList<Xtream.Episode> got = eps;
                app.ui.post(new Runnable() {
                    public void run() {
                        // Drops the answer if the activity was destroyed while the thread ran, or
                        // if the item changed.
                        if (isDestroyed() || it != wanted) return;
                        show(info);
                        String missing = answered ? "" : "Détails indisponibles pour ce titre.";
                        if (wanted.kind == Item.SERIES) {
                            episodes = got;
                            if (got == null || got.isEmpty()) {
                                // When both messages apply, they are joined on two lines.
                                missing += (missing.length() > 0 ? "\n" : "") + "Épisodes indisponibles.";
                            } else {
                                last = latest();
                                // Opens on the season of the last touched episode, or otherwise on
                                // the season of the first listed episode.
                                seasons(last != null ? last.season : got.get(0).season);
                            }
                            // Redrawn so the series' resume chip appears now that last is known.
                            actions();
                        }
                        note.setText(missing);
                        // The note is hidden when nothing is missing.
                        note.setVisibility(missing.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    private void show(Info info) {
        if (info.backdrop.length() > 0) app.images.load(info.backdrop, art);
        ArrayList<String> parts = new ArrayList<>();
        // The item's own year wins; the details' year is used only when the item has none.
        int year = it.year > 0 ? it.year : info.year;
        if (year > 0) parts.add(String.valueOf(year));
        // French formatting gives a decimal comma: a rating of 7.4 reads "★ 7,4".
        if (it.rating > 0) parts.add(String.format(Locale.FRANCE, "★ %.1f", it.rating));
        if (info.genre.length() > 0) parts.add(info.genre);
        if (info.duration.length() > 0) parts.add(info.duration);
        meta.setText(TextUtils.join("  ·  ", parts));
        plot.setText(info.plot);
        // The director line and the cast line are separated by a newline only when both are
        // present. When neither is known, the credits are empty.
        String who = (info.director.length() > 0 ? "Réalisation : " + info.director : "")
            + (info.director.length() > 0 && info.cast.length() > 0 ? "\n" : "")
            + (info.cast.length() > 0 ? "Avec : " + info.cast : "");
        credits.setText(who);
    }

    /** Play, resume, start again, favourite, play on TV, seen mark. */
    private void actions() {
        // Cleared first, because this runs on every resume and again after load answers.
        actions.removeAllViews();
        if (it.kind != Item.SERIES) {
            final int at = app.store.position(it.url);
            final boolean seen = app.store.isSeen(it.url);
            // Resume is offered only past 30 000 ms and while the film is not marked seen. For
            // example, 600 000 ms reads "▶ Reprendre à 0:10:00".
            if (at > 30_000 && !seen) {
                Ui.add(actions, Ui.playing(Ui.chip(this, "▶ Reprendre à " + Player.clock(at), new Runnable() {
                    // The chip passes only the queue and index 0. The position appears in the
                    // label alone.
                    public void run() { play(one(it), 0); }
                })));
                Ui.add(actions, Ui.chip(this, "Depuis le début", new Runnable() {
                    public void run() {
                        // Clears the seen mark and saves the recent entry at 0 before playing, so
                        // the stored position reads 0 afterwards.
                        app.store.setSeen(it.url, false);
                        app.store.saveRecent(it, 0, 0);
                        play(one(it), 0);
                    }
                }));
            } else {
                Ui.add(actions, Ui.playing(Ui.chip(this, "▶ Lecture", new Runnable() {
                    public void run() { play(one(it), 0); }
                })));
            }
            // Offered only on a paired device that is not itself the TV.
            if (app.paired() && !app.isTv()) Ui.add(actions, Ui.chip(this, "Lire sur la TV", new Runnable() {
                public void run() { app.playOnTv(it); }
            }));
            if (seen) {
                TextView mark = Ui.text(this, 13, 0xFF9C95BC);
                mark.setText("✓ Vu");
                Ui.add(actions, mark);
            }
        } else {
            // Null until episodes are loaded and one has been touched, so a series shows no resume
            // chip until then.
            final Xtream.Episode resume = last;
            if (resume != null) Ui.add(actions, Ui.playing(Ui.chip(this,
                    "▶ Reprendre " + tag(resume), new Runnable() {
                public void run() { episode(resume); }
            })));
        }
        // A one-slot array lets the listener reach the chip that the same statement creates.
        final TextView[] fav = new TextView[1];
        fav[0] = Ui.chip(this, "", new Runnable() {
            public void run() {
                // The state is read from the store at each press rather than kept in the view, so
                // the toggle follows the stored mark.
                boolean now = !app.store.isFav(it.url);
                app.store.setFav(it, now);
                Ui.fav(fav[0], now);
                app.toast(now ? "Ajouté aux favoris" : "Retiré des favoris");
                // A paired phone syncs after the change.
                if (app.paired() && !app.isTv()) app.sync(null);
            }
        });
        Ui.fav(fav[0], app.store.isFav(it.url));
        Ui.add(actions, fav[0]);
    }

    /** The episode touched last, seen or played; null when none was. */
    private Xtream.Episode latest() {
        Xtream.Episode found = null;
        long when = 0;
        if (episodes != null) for (Xtream.Episode e : episodes) {
            long t = app.store.touched(e.url);
            // Only a strictly later time replaces the current pick. A time of 0 never counts, and
            // on a tie the episode earlier in the list wins.
            if (t > when) { when = t; found = e; }
        }
        return found;
    }

    private void seasons(int chosen) {
        seasons.removeAllViews();
        // MIN_VALUE is a sentinel that no season equals, so the first episode always opens a chip.
        // Only consecutive duplicates are skipped.
        int previous = Integer.MIN_VALUE;
        for (Xtream.Episode e : episodes) {
            if (e.season == previous) continue;
            previous = e.season;
            final int s = e.season;
            TextView chip = Ui.chip(this, "Saison " + s, new Runnable() {
                // A press rebuilds the whole row, so the highlight moves to the chosen season.
                public void run() { seasons(s); }
            });
            Ui.active(this, chip, s == chosen);
            Ui.add(seasons, chip);
        }
        season(chosen);
    }

    /** The episodes of one season, with their seen and progress marks. */
    private void season(int chosen) {
        season = chosen;
        list.removeAllViews();
        // Fetched once per redraw rather than once per episode.
        java.util.HashSet<String> seen = app.store.seenUrls();
        for (final Xtream.Episode e : episodes) {
            if (e.season != chosen) continue;
            String state = "";
            int at = app.store.position(e.url), all = app.store.duration(e.url);
            // A seen mark takes the place of progress. Progress shows only when both position and
            // duration are known, for example 1 500 000 of 3 000 000 gives "50 % vu". The long
            // multiplication keeps at*100 from overflowing an int.
            if (seen.contains(e.url)) state = "  ·  ✓ Vu";
            else if (at > 0 && all > 0) state = "  ·  " + (int) (at * 100L / all) + " % vu";
            TextView row = Ui.chip(this, "E" + String.format(Locale.ROOT, "%02d", e.num) + "  "
                    + (e.title.length() > 0 ? e.title : tag(e)) + state, new Runnable() {
                public void run() { episode(e); }
            });
            row.setSingleLine(false);
            // The last touched episode is highlighted like a chosen chip.
            if (e == last) Ui.active(this, row, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(4);
            list.addView(row, lp);
        }
    }

    private static String tag(Xtream.Episode e) {
        return String.format(Locale.ROOT, "S%02dE%02d", e.season, e.num);
    }

    /** An episode: kind 1, named after its series so that Versions.EPISODE finds it. */
    private Item episodeItem(Xtream.Episode e) {
        // The title is appended only when it does not already carry an episode marker. "Les
        // Gardiens (2019) - S01E02 - Marée Basse" therefore gives "Les Gardiens (2019) S01E02".
        String rest = e.title.length() > 0 && !Versions.EPISODE.matcher(e.title).find() ? " " + e.title : "";
        return new Item(Item.FILM, it.name + " " + tag(e) + rest, e.url, it.logo, "");
    }

    /** Plays the episode with the rest of its season queued. */
    private void episode(Xtream.Episode chosen) {
        ArrayList<Item> queue = new ArrayList<>();
        for (Xtream.Episode e : episodes)
            if (e.season == chosen.season && (e == chosen || !queue.isEmpty())) queue.add(episodeItem(e));
        play(queue, 0);
    }

    private static ArrayList<Item> one(Item i) {
        ArrayList<Item> q = new ArrayList<>();
        q.add(i);
        return q;
    }

    private void play(ArrayList<Item> queue, int index) {
        // With casting on and a paired TV, only the item at index goes to the TV; the rest of the
        // queue is not sent.
        if (app.prefs.getBoolean("cast", false) && app.paired()) { app.playOnTv(queue.get(index)); return; }
        // The queue is handed over through Player's static field, and the index travels as an
        // extra.
        Player.queue = queue;
        startActivity(new Intent(this, Player.class).putExtra("index", index));
    }
}
