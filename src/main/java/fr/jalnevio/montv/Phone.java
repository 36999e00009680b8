/*
 * Builds the phone home screen in code and fills it from the local store. show() runs every query
 * on a background thread, then posts the results to the UI thread, where a generation counter
 * drops any batch overtaken by a newer call; chip taps, onData and onResume all go through show().
 * The hero banner changes film through slide(), driven by flicks and by the turn runnable that
 * restart() reschedules, while details() fills in the synopsis lazily through the infos cache.
 * Taps on cards and on the hero all go through open().
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The phone home: a hero banner of the newest films, then rows. */
public class Phone extends Activity implements App.Listener {
    private App app;
    private ScrollView scroll;
    private FrameLayout hero;
    private ImageView heroImage;
    private TextView heroTitle, heroStars, heroMeta, heroPlot, status;
    private LinearLayout dots;
    /**
     * Index of the hero on show; callers check it against heroes.size() before use, since it stays
     * 0 when heroes is empty.
     */
    private int at;
    private LinearLayout langs, rows;
    private final ArrayList<Item> heroes = new ArrayList<>();
    /**
     * Details per item URL. An entry is added before its fetch starts, so the map also marks
     * pending items; it is read and written only on the UI thread.
     */
    private final HashMap<String, Info> infos = new HashMap<>();
    /**
     * Incremented by each show() call; a background batch applies its results only if its captured
     * value still matches.
     */
    private int generation;

    /**
     * Upper limits on the number of hero films and on the items read for each row.
     */
    private static final int HERO = 8, ROW = 20;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (App) getApplication();
        app.orient(this);
        // build() must run before anything touches the view fields, because they are all created
        // there.
        build();
        app.startup(this);
    }

    private int dp(int v) { return Ui.dp(this, v); }

    private void build() {
        // The root stacks three layers in order: the scrolling page, then the top bar over it,
        // then the nav bar.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF07051A);

        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = Ui.column(this);
        // The hero starts at full height; show() later shrinks it to 80dp when there are no
        // heroes.
        page.addView(hero(), new LinearLayout.LayoutParams(-1, heroHeight()));

        // Hero pager dots.
        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        page.addView(dots, new LinearLayout.LayoutParams(-1, dp(22)));

        // Holds loading messages from onData and the no-playlist hint that show() sets.
        status = Ui.text(this, 12, 0xFFB14DFF);
        status.setSingleLine(false);
        status.setPadding(dp(16), 0, dp(16), 0);
        page.addView(status);

        HorizontalScrollView lr = new HorizontalScrollView(this);
        lr.setHorizontalScrollBarEnabled(false);
        langs = new LinearLayout(this);
        langs.setPadding(dp(16), dp(4), dp(8), dp(4));
        lr.addView(langs);
        page.addView(lr);

        rows = Ui.column(this);
        rows.setPadding(0, 0, 0, dp(96));
        page.addView(rows);
        scroll.addView(page);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // Fixed top bar floating over the hero.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(10), dp(12), dp(16));
        // Fades from nearly opaque at the top to fully transparent, so the hero shows through
        // beneath the logo and buttons.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xE607051A, 0x0007051A }));
        ImageView l = Ui.logo(this);
        l.setScaleType(ImageView.ScaleType.FIT_START);
        top.addView(l, new LinearLayout.LayoutParams(dp(150), dp(42)));
        View s = new View(this);
        // A zero-width spacer with weight 1 takes the free width and pushes the two buttons to the
        // right edge.
        top.addView(s, new LinearLayout.LayoutParams(0, 1, 1));
        Ui.add(top, round("search", "Rechercher", new Runnable() { public void run() {
            startActivity(new Intent(Phone.this, Main.class).putExtra("page", Main.SEARCH));
        }}));
        top.addView(round("settings", "Menu", new Runnable() { public void run() {
            Menu.show(Phone.this);
        }}));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        root.addView(Nav.bar(this, Nav.HOME), Nav.place(this));
        setContentView(root);
    }

    private View round(String icon, String label, Runnable run) {
        ImageView b = Ui.icon(this, icon, label, run);
        GradientDrawable r = Ui.box(this, 0xB318122F, 0);
        r.setCornerRadius(dp(24));
        b.setBackground(r);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return b;
    }

    /** The hero nearly fills a portrait screen. */
    private int heroHeight() {
        // Scales the shorter screen side by 1.36, so a 1080×2400 phone gets a 1468px hero in
        // either orientation.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (Math.min(dm.widthPixels, dm.heightPixels) * 1.36f);
    }

    private View hero() {
        hero = new FrameLayout(this);
        heroImage = new ImageView(this);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        // Darkens the lower part of the image into the page colour, so the text anchored at the
        // bottom stays readable.
        View fade = new View(this);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x0007051A, 0x0007051A, 0x3307051A, 0xCC07051A, 0xFF07051A }));
        hero.addView(fade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout block = Ui.column(this);
        block.setPadding(dp(24), 0, dp(24), dp(4));
        heroTitle = centered(block, 26, 0xFFF5F3FF, 2);
        heroTitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroStars = centered(block, 15, 0xFFFFC857, 1);
        heroMeta = centered(block, 13, 0xFFF5F3FF, 1);
        heroPlot = centered(block, 13, 0xFF9C95BC, 3);
        hero.addView(block, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Flick the hero to change film; a tap where the finger has barely
        // moved opens it.
        hero.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, android.view.MotionEvent e) {
                // Measured from the last ACTION_DOWN; on the DOWN event itself they use the
                // previous gesture's origin but are not read.
                float dx = e.getX() - downX, dy = e.getY() - downY;
                if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    downX = e.getX(); downY = e.getY();
                } else if (e.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                    // Once the drag passes 12dp and is more sideways than vertical, the parent
                    // ScrollView is told not to intercept, so a horizontal flick is not taken over
                    // as a vertical scroll.
                    if (Math.abs(dx) > dp(12) && Math.abs(dx) > Math.abs(dy))
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                    // Past 40dp sideways on release, a leftward flick (negative dx) shows the next
                    // film and a rightward one the previous; restart() then gives the new film a
                    // full seven seconds.
                    if (Math.abs(dx) > dp(40)) {
                        slide(at + (dx < 0 ? 1 : -1));
                        restart();
                    } else if (Math.abs(dx) < dp(10) && Math.abs(dy) < dp(10)
                            && at < heroes.size()) {
                        open(heroes.get(at), heroes);
                    }
                }
                // Consuming every event, including DOWN, keeps the later MOVE and UP events of the
                // gesture coming to this listener.
                return true;
            }
        });
        return hero;
    }
    private float downX, downY;

    private TextView centered(LinearLayout block, int sp, int color, int lines) {
        TextView t = Ui.text(this, sp, color);
        t.setSingleLine(false);
        t.setMaxLines(lines);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(3), 0, dp(3));
        block.addView(t);
        return t;
    }

    /** Shows one hero and lights its dot. */
    private void slide(int index) {
        if (heroes.isEmpty()) {
            // With no film, the collapsed banner keeps nothing of the last one.
            app.images.load("", heroImage);
            heroTitle.setText(""); heroStars.setVisibility(View.GONE);
            heroMeta.setText(""); heroPlot.setVisibility(View.GONE);
            dots.removeAllViews();
            return;
        }
        // Adding the size before the modulo wraps both ways: with 8 heroes, index -1 gives 7 and
        // index 8 gives 0.
        at = (heroes.size() + index) % heroes.size();
        Item it = heroes.get(at);
        app.images.load(it.logo, heroImage, 1400);
        heroTitle.setText(it.name);
        if (it.rating > 0) {
            // Five stars from a rating out of ten.
            StringBuilder s = new StringBuilder();
            // With a rating of 7.4: halving gives 3.7, which rounds to 4 full stars, shown as
            // ★★★★☆ followed by 7,4 in the French number format.
            long full = Math.round(it.rating / 2);
            for (int i = 0; i < 5; i++) s.append(i < full ? '★' : '☆');
            heroStars.setText(s + "  " + String.format(java.util.Locale.FRANCE, "%.1f", it.rating));
        }
        // With no positive rating the line is hidden, so the previous film's stars are never seen
        // even though its text is kept.
        heroStars.setVisibility(it.rating > 0 ? View.VISIBLE : View.GONE);
        details(it);
        // Rebuilt on each slide: the current dot is a wider 20dp pill in the accent colour, the
        // others 7dp dots.
        dots.removeAllViews();
        for (int i = 0; i < heroes.size(); i++) {
            View dot = new View(this);
            GradientDrawable d =
                    Ui.box(this, i == at ? 0xFFB14DFF : 0x44FFFFFF, 0);
            d.setCornerRadius(dp(4));
            dot.setBackground(d);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    dp(i == at ? 20 : 7), dp(7));
            p.leftMargin = p.rightMargin = dp(3);
            dots.addView(dot, p);
        }
    }

    /** Genre, year and duration above a three-line synopsis, fetched once
     *  per item in the background. */
    private void details(Item it) {
        Info info = infos.get(it.url);
        ArrayList<String> meta = new ArrayList<>();
        // Parts absent from info are skipped, so before the fetch returns only the year shows; the
        // parts are joined with a middle dot.
        if (info != null && info.genre.length() > 0) meta.add(info.genre);
        if (it.year > 0) meta.add(String.valueOf(it.year));
        if (info != null && info.duration.length() > 0) meta.add(info.duration);
        heroMeta.setText(android.text.TextUtils.join("  ·  ", meta));
        heroPlot.setText(info == null ? "" : info.plot);
        heroPlot.setVisibility(info != null && info.plot.length() > 0
                ? View.VISIBLE : View.GONE);
        if (info == null) {
            // Mark the item as pending, so each slide does not start
            // another fetch.
            infos.put(it.url, new Info());
            // The fetch runs off the UI thread. The Xtream lookup needs a parsed link and a
            // non-empty xid; any failure there or in complete() leaves a less complete Info
            // instead of stopping.
            new Thread(new Runnable() { public void run() {
                Info fetched = new Info();
                try {
                    Xtream x = Xtream.fromLink(app.prefs.getString("url", ""));
                    if (x != null && it.xid.length() > 0) fetched = x.info(it);
                } catch (Exception ignored) { }
                try { fetched.complete(app.prefs.getString("tmdb", ""), it); }
                catch (Exception ignored) { }
                final Info result = fetched;
                // Stored on the UI thread, and redrawn only if the activity is alive and this same
                // Item object is still the current hero, so a late answer cannot overwrite another
                // film's text.
                app.ui.post(new Runnable() { public void run() {
                    infos.put(it.url, result);
                    if (!isDestroyed() && at < heroes.size() && heroes.get(at) == it)
                        details(it);
                }});
            }}).start();
        }
    }

    /** The language set the home follows; empty means everything. */
    private java.util.Set<String> picked() {
        // A dedicated preference, so the chip can choose everything by
        // storing the empty string.
        String sel = app.prefs.getString("homeLang",
                app.prefs.getString("country", "FR"));
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<>();
        if (sel.length() == 0) return set;
        // Keeps only codes in app.store.countries(1), so a choice absent there also yields the
        // empty set; for example FR with the list holding FR and EN gives {FR}.
        ArrayList<String> have = app.store.countries(Item.FILM);
        // France covers its dubbed films too.
        String[] want = sel.equals("FR") ? new String[]{ "FR", "VF" }
                : new String[]{ sel };
        for (String code : want) if (have.contains(code)) set.add(code);
        return set;
    }

    /** French label for a language code; other codes are shown as they are. */
    private static String language(String c) {
        if (c.equals("FR")) return "France";
        if (c.equals("EN")) return "Anglais";
        if (c.equals("AR")) return "Arabe";
        return c;
    }

    private void chips() {
        langs.removeAllViews();
        ArrayList<String> have = new ArrayList<>(app.store.countries(Item.FILM));
        // Moves FR to the front if present, and removes VF because picking FR already covers it.
        if (have.remove("FR")) have.add(0, "FR");
        have.remove("VF");
        if (have.isEmpty()) return;
        have.add("");  // the "all" position
        String sel = app.prefs.getString("homeLang",
                app.prefs.getString("country", "FR"));
        // Shows at most 12 language chips, then the all chip: with 15 codes the list has 16
        // entries, the first 12 codes become chips and the all chip follows them.
        for (String c : have.size() > 12 ? have.subList(0, 12) : have)
            chip(c, sel);
        if (have.size() > 12) chip("", sel);
    }

    private void chip(final String code, final String sel) {
        TextView c = Ui.chip(this, code.length() == 0 ? "Toutes" : language(code),
                new Runnable() { public void run() {
                    // Stores the code, empty for all, then show() rebuilds the chips and rows for
                    // the new choice.
                    app.prefs.edit().putString("homeLang", code).apply();
                    show();
                }});
        // The all chip is highlighted when the stored selection is the empty string.
        Ui.active(this, c, code.equals(sel));
        Ui.add(langs, c);
    }

    /** Reads up to limit items from a cursor, then closes it. */
    private static ArrayList<Item> read(android.database.Cursor c, int limit) {
        ArrayList<Item> out = new ArrayList<>();
        try {
            while (c.moveToNext() && out.size() < limit) out.add(Store.item(c));
        } finally { c.close(); }
        return out;
    }

    private void show() {
        // Filters and chips are refreshed on the UI thread before the background queries start.
        app.filters();
        chips();
        // A later call increments generation, so this batch's mine goes stale and its results are
        // dropped.
        final int mine = ++generation;
        // Read once on the UI thread and captured, so every query in the batch uses the same
        // choice.
        final java.util.Set<String> chosen = picked();
        new Thread(new Runnable() { public void run() {
            // Heroes: the newest films.
            final ArrayList<Item> latest = read(app.store.items(Item.FILM, null, "", chosen, 2, 0, HERO), HERO);
            final ArrayList<Item> films = read(app.store.items(Item.FILM, null, "", chosen, 4, 0, ROW), ROW);
            final ArrayList<Item> series = read(app.store.items(Item.SERIES, null, "", chosen, 4, 0, ROW), ROW);
            // Reprendre: only what is unfinished and past thirty seconds.
            final ArrayList<Item> resume = read(app.store.recents("", Item.FILM), ROW);
            java.util.Set<String> viewed = app.store.seenUrls();
            for (java.util.Iterator<Item> it = resume.iterator(); it.hasNext();) {
                Item item = it.next();
                if (viewed.contains(item.url) || app.store.position(item.url) <= 30000)
                    it.remove();
            }
            // Live: recent channels, else favourite channels, else the
            // channels in the chosen languages.
            ArrayList<Item> recent = read(app.store.recents("", Item.LIVE), ROW);
            if (recent.isEmpty()) recent = read(app.store.favorites("", Item.LIVE), ROW);
            // The last fallback narrows the chosen codes to those that have live channels, through
            // liveLanguages().
            if (recent.isEmpty()) recent = read(app.store.items(Item.LIVE, null, "", liveLanguages(chosen), 0, 0, ROW), ROW);
            final ArrayList<Item> tonight = recent;
            final ArrayList<Item> favs = read(app.store.favorites("", -1), ROW);
            // New content: films, plus a few episodes.
            final ArrayList<Item> justIn = read(app.store.items(Item.FILM, null, "", chosen, 2, 0, ROW), ROW);
            // Up to 20 films, then up to 10 episodes appended, so this row can hold 30 cards.
            justIn.addAll(read(app.store.items(Item.SERIES, null, "", chosen, 2, 0, 10), 10));
            app.ui.post(new Runnable() { public void run() {
                if (mine != generation || isDestroyed()) return;
                // An unchanged set keeps the current slide.
                boolean same = latest.size() == heroes.size();
                for (int i = 0; same && i < latest.size(); i++)
                    same = latest.get(i).url.equals(heroes.get(i).url);
                if (!same) { heroes.clear(); heroes.addAll(latest); at = 0; }
                // Collapses the banner to 80dp when there are no heroes, instead of leaving a
                // full-height blank.
                hero.getLayoutParams().height = heroes.isEmpty()
                        ? dp(80) : heroHeight();
                hero.requestLayout();
                // Redraws the current film even when the set is unchanged, which picks up any
                // details cached since.
                slide(at);
                // Rows are rebuilt from scratch; row() skips any empty list.
                rows.removeAllViews();
                // Rows with a page open the full grid from their title.
                row("Reprendre", -1, resume, false);
                row("Nouveaux films", PAGE_MOVIES, films, false);
                row("Nouvelles séries", PAGE_SERIES, series, false);
                row("En direct", PAGE_LIVE, tonight, true);
                row("Mes favoris", PAGE_LIVE_FAV, favs, false);
                row("Ajouts récents", -1, justIn, false);
                // The hint replaces the status only when the store is empty and nothing is
                // loading; during a load the current text is kept.
                if (app.store.isEmpty())
                    status.setText(app.loading ? status.getText() : "Aucune playlist chargée : touche la roue crantée, puis « Ma playlist ».");
                else if (status.getText().toString().startsWith("Aucune playlist")) status.setText("");
            }});
        }}).start();
    }

    /**
     * Page numbers passed to Main as the page extra; row() treats -1 as a title that opens
     * nothing.
     */
    private static final int PAGE_MOVIES = 1, PAGE_SERIES = 2, PAGE_LIVE = 0,
            PAGE_LIVE_FAV = 3;

    /** Keeps only the chosen languages that have live channels. */
    private java.util.Set<String> liveLanguages(java.util.Set<String> wanted) {
        // Intersects the chosen codes with app.store.countries(0), in the chosen order: {FR, VF}
        // against FR and EN gives {FR}; an empty choice stays empty.
        java.util.LinkedHashSet<String> good = new java.util.LinkedHashSet<>(wanted);
        ArrayList<String> have = app.store.countries(Item.LIVE);
        good.retainAll(have);
        return good;
    }

    private void row(String title, final int page, List<Item> items, boolean live) {
        if (items.isEmpty()) return;
        TextView t = Ui.text(this, 18, 0xFFF5F3FF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // The arrow marks a title that opens the full grid.
        t.setText(page >= 0 ? title + "  ›" : title);
        t.setPadding(dp(16), dp(16), dp(16), dp(8));
        if (page >= 0) t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Phone.this, Main.class).putExtra("page", page));
            }});
        rows.addView(t);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout line = new LinearLayout(this);
        line.setPadding(dp(16), 0, dp(6), 0);
        for (Item it : items)
            line.addView(card(it, items, live), new LinearLayout.LayoutParams(dp(live ? 134 : 118) + dp(10), -2));
        hs.addView(line);
        rows.addView(hs);
    }

    private View card(final Item it, final List<Item> list, boolean live) {
        LinearLayout card = Ui.column(this);
        card.setPadding(0, 0, dp(10), 0);
        FrameLayout art = new FrameLayout(this);
        art.setBackground(Ui.box(this, 0xFF18122F, 0));
        // Clipping to the background's outline keeps the image and the rating badge within the
        // box's shape.
        art.setClipToOutline(true);
        ImageView iv = new ImageView(this);
        boolean logo = it.kind == Item.LIVE;
        // Channel logos are fitted whole; posters are cropped.
        iv.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        // Inner padding keeps logos clear of the tile edges.
        if (logo) iv.setPadding(dp(12), dp(10), dp(12), dp(10));
        app.images.load(it.logo, iv);
        art.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // The rating badge appears only on posters with a positive rating, in the top right
        // corner.
        if (it.rating > 0 && !logo) {
            TextView r = Ui.text(this, 11, 0xFFF5F3FF);
            r.setText(String.format(java.util.Locale.FRANCE, "★ %.1f", it.rating));
            r.setBackground(Ui.box(this, 0xCC07051A, 0));
            r.setPadding(dp(6), dp(2), dp(6), dp(2));
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
            rp.topMargin = rp.rightMargin = dp(6);
            art.addView(r, rp);
        }
        // The art is 76dp tall for live tiles and 170dp for posters.
        card.addView(art, new LinearLayout.LayoutParams(-1, dp(live ? 76 : 170)));
        TextView name = Ui.text(this, 12, 0xFFF5F3FF);
        name.setText(it.name);
        name.setPadding(dp(2), dp(4), 0, 0);
        card.addView(name);
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(it, list); }
        });
        return card;
    }

    /** Same routing for every row: series and films outside "/series/"
     *  open their detail page, the rest plays, on the TV when casting. */
    private void open(Item it, List<Item> list) {
        // Kind 2 items, and kind 1 items without /series/ in the URL, go to Detail; the item is
        // handed over through the static Detail.item, set before the activity starts.
        if (it.kind == Item.SERIES || (it.kind == Item.FILM && it.url.indexOf("/series/") < 0)) {
            Detail.item = it;
            startActivity(new Intent(this, Detail.class));
        } else if (app.prefs.getBoolean("cast", false) && app.paired()) {
            app.playOnTv(it);
        } else {
            ArrayList<Item> queue = new ArrayList<>();
            // A live channel queues the whole row so the player can move between channels; other
            // items play alone. indexOf returns -1 when the item is absent, which maps to index 0.
            if (it.kind == Item.LIVE) queue.addAll(list); else queue.add(it);
            Player.queue = queue;
            startActivity(new Intent(this, Player.class).putExtra("index", Math.max(0, queue.indexOf(it))));
        }
    }

    /** Moves the hero on every seven seconds. */
    private final Runnable turn = new Runnable() { public void run() {
        // Reposts itself on every run, so one post keeps the hero turning until it is removed; it
        // changes film only with two or more heroes.
        if (heroes.size() > 1) slide(at + 1);
        app.ui.postDelayed(this, 7000);
    }};

    private void restart() {
        // Removing first leaves a single pending turn, whether this is called from onResume or
        // after a flick.
        app.ui.removeCallbacks(turn);
        app.ui.postDelayed(turn, 7000);
    }

    @Override public void onData(String message) {
        status.setText(message);
        // Status messages always show; the home reloads only once loading has finished.
        if (!app.loading) show();
    }

    @Override protected void onResume() {
        super.onResume();
        // TVs use the leanback home instead.
        if (app.isTv()) {
            startActivity(new Intent(this, Home.class));
            finish();
            return;
        }
        // Data messages reach this screen while it is registered here; onDestroy undoes it.
        app.listener = this;
        app.unlockedCheck();
        show();
        restart();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the hero turning while hidden; onResume starts it again.
        app.ui.removeCallbacks(turn);
    }

    @Override protected void onDestroy() {
        // Clears the listener only if another screen has not replaced it since.
        if (app.listener == this) app.listener = null;
        super.onDestroy();
    }
}
