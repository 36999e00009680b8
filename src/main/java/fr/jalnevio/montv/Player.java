/*
 * Full-screen playback activity that plays entries from the shared static queue and builds its
 * whole overlay in code. start() picks a queue index, play() resolves the item's alternative
 * versions on a background thread, and open() hands the chosen URL to the video view. Callbacks on
 * the video view then handle resume, track preferences, retries and completion. Zapping, the list,
 * the dialog menu, remote commands and hardware keys all go back through play() or open(). The
 * hide and tick runnables on app.ui share the overlay views and the ready/vod flags. save()
 * persists position and seen state before every item change and whenever the activity pauses.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Player extends Activity {
    /**
     * Static and shared with whatever fills it before launching; index always refers into it, and
     * start() finishes the activity if the requested index is past its end.
     */
    static ArrayList<Item> queue = new ArrayList<>();

    private App app;
    private Screen video;
    private LinearLayout info, controls;
    private TextView title, epg, time, star;
    private SeekBar bar;
    private TextView caption;
    private ImageView logo;
    private ListView list;
    private MediaPlayer media;

    private int index;
    private Item item;
    /**
     * ready is true only between onPrepared and the next open()/error/completion, and guards every
     * call that needs a prepared player; vod is recomputed on each prepare.
     */
    private boolean vod, ready;
    /**
     * Error-retry counter for the current version: 0 on open, 1 after a plain retry, 2 triggers
     * the .ts fallback in open(), beyond that the next version is tried.
     */
    private int attempt;
    private ArrayList<Item> streams = new ArrayList<>();
    private int stream;
    /**
     * Index into media.getTrackInfo() of the active subtitle track, or -1 when subtitles are off;
     * onTimedText blanks the caption while it is negative.
     */
    private int subtitle = -1;
    private float speed = 1f;
    /**
     * Counts tick runs so progress is persisted every tenth second rather than every second.
     */
    private int ticks;

    private final Runnable hide = new Runnable() {
        public void run() { info.setVisibility(View.GONE); controls.setVisibility(View.GONE); }
    };
    /**
     * Reposts itself every second from onCreate until onDestroy removes it; the seek bar and time
     * only update for a prepared, seekable item.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (ready && vod) {
                int now = video.getCurrentPosition(), all = video.getDuration();
                bar.setMax(all); bar.setProgress(now);
                time.setText(clock(now) + " / " + clock(all));
                // Every tenth counted tick, roughly every 10 s of VOD playback, save() stores the
                // position.
                if (++ticks % 10 == 0) save();
            }
            app.ui.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (App) getApplication();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = new Screen(this);
        video.mode = app.prefs.getInt("aspect", 0);
        video.setFocusable(false);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // Zone de toucher : un tap affiche ou masque les commandes.
        final View touch = new View(this);
        // Added after the video and before the overlays, so taps on empty areas land here while
        // the banner, controls and list, stacked above it, still get their own touches.
        root.addView(touch, new FrameLayout.LayoutParams(-1, -1));
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Bandeau du haut : pochette + titre + programme (ce qui passe / ce qui suit)
        info = new LinearLayout(this);
        info.setBackgroundColor(0xCC07051A);
        info.setPadding(dp(20), dp(12), dp(20), dp(12));
        info.setGravity(Gravity.CENTER_VERTICAL);
        logo = new ImageView(this);
        info.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(44)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), 0, 0, 0);
        title = Ui.text(this, 20, 0xFFF5F3FF);
        epg = Ui.text(this, 13, 0xFF9C95BC);
        epg.setSingleLine(false);
        col.addView(title); col.addView(epg);
        info.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Commandes du bas : curseur + boutons en rangée défilante
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0xCC07051A);
        controls.setPadding(dp(20), dp(8), dp(20), dp(12));
        bar = new SeekBar(this);
        bar.setFocusable(false);
        time = Ui.text(this, 12, 0xFF9C95BC);
        controls.addView(bar); controls.addView(time);

        LinearLayout btns = new LinearLayout(this);
        button(btns, "#prev", new Runnable() { public void run() { zap(-1); } });
        button(btns, "#rew 10", new Runnable() { public void run() { seek(-10_000); } });
        button(btns, "#pause", new Runnable() { public void run() { remote("pause"); } });
        button(btns, "#fwd 30", new Runnable() { public void run() { seek(30_000); } });
        button(btns, "#next", new Runnable() { public void run() { zap(1); } });
        button(btns, "#list Liste", new Runnable() { public void run() { openList(); } });
        button(btns, "#star", new Runnable() { public void run() { toggleFav(); } });
        // Must stay directly after the star button is added: it grabs the last child so
        // starState() can update that chip.
        star = (TextView) btns.getChildAt(btns.getChildCount() - 1);
        button(btns, "#sliders Sous-titres · Audio · Image", new Runnable() { public void run() { menu(); } });
        // Only on a paired, non-TV device; the action saves the position first so the TV can pick
        // up where this one stopped.
        if (app.paired() && !app.isTv())
            button(btns, "#tv Sur la TV", new Runnable() {
                public void run() {
                    if (item != null) { save(); app.playOnTv(item); finish(); }
                }
            });
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(btns);
        controls.addView(scroll);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        list = new ListView(this);
        list.setBackgroundColor(0xEE07051A);
        list.setSelector(Ui.selectable(this, 0));
        list.setVisibility(View.GONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                list.setVisibility(View.GONE);
                // Saves the outgoing item before index changes, because save() reads item and the
                // player position.
                save(); index = pos; play();
            }
        });

        // subSize is stored as a string; size() only ever writes one of "14", "18", "24" or "32".
        caption = Ui.text(this, Integer.parseInt(app.prefs.getString("subSize", "18")), 0xFFFFFFFF);
        caption.setSingleLine(false);
        caption.setGravity(Gravity.CENTER);
        caption.setShadowLayer(6, 0, 2, 0xFF000000);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        cp.bottomMargin = dp(36);
        root.addView(caption, cp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(320), -1, Gravity.LEFT);
        root.addView(list, lp);
        setContentView(root);

        touch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (list.getVisibility() == View.VISIBLE) list.setVisibility(View.GONE);
            else if (controls.getVisibility() == View.VISIBLE) hide.run();
            else overlay(true);
        }});
        touch.setFocusable(false);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags seek; programmatic setProgress from tick also fires this
                // listener with user false.
                if (user && ready) video.seekTo(p);
            }
            public void onStartTrackingTouch(SeekBar s) { app.ui.removeCallbacks(hide); }
            // Controls stay visible while the bar is dragged and hide 4 s after release.
            public void onStopTrackingTouch(SeekBar s) { app.ui.postDelayed(hide, 4000); }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer m) {
                media = m; ready = true;
                video.videoW = m.getVideoWidth(); video.videoH = m.getVideoHeight();
                video.requestLayout();
                // Items of kind 0, and any stream reporting no positive duration, are treated as
                // live: no seek bar, no resume, no position saving.
                vod = item.kind != Item.LIVE && m.getDuration() > 0;
                if (vod) {
                    int at = app.store.position(item.url);
                    // Resumes only in the middle of unseen content. Example: duration 3,600,000
                    // ms, saved 1,200,000 → seeks; saved 3,570,000 is past 3,540,000 (end minus 60
                    // s) → starts from zero.
                    if (app.prefs.getBoolean("resume", true) && !app.store.isSeen(item.url)
                            && at > 30_000 && at < m.getDuration() - 60_000) {
                        video.seekTo(at);
                        app.toast("Reprise à " + clock(at));
                    }
                }
                bar.setVisibility(vod ? View.VISIBLE : View.GONE);
                time.setVisibility(vod ? View.VISIBLE : View.GONE);
                video.start();
                m.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    public void onTimedText(MediaPlayer p, TimedText text) {
                        // Text is cleared rather than shown whenever subtitles are off, so a late
                        // cue never appears after the user disabled them.
                        caption.setText(text != null && subtitle >= 0 ? text.getText() : "");
                    }
                });
                // Track preferences are applied 800 ms after start; play() cancels this pending
                // run so it never targets the next item.
                app.ui.postDelayed(preferred, 800);
                save();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer m) {
                // Finished VOD resets its recent position to 0, marks it seen, and moves on only
                // if nextEp is on and a later queue entry exists; a live stream that ends is
                // simply restarted.
                if (item.kind != Item.LIVE) {
                    app.store.saveRecent(item, 0, 0);
                    app.store.setSeen(item.url, true);
                    ready = false;
                    if (app.prefs.getBoolean("nextEp", true) && index + 1 < queue.size()) zap(1);
                    else finish();
                } else {
                    play(); // direct : on relance le flux
                }
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer m, int what, int extra) {
                ready = false;
                // attempt++ makes the first error reopen the same URL; on the second error attempt
                // is 2, which open() reads to swap the .m3u8 suffix for .ts.
                if (attempt++ == 0) open();                                        // une nouvelle tentative
                else if (attempt == 2 && stream < streams.size() && streams.get(stream).url.endsWith(".m3u8")) open();     // repli .m3u8 -> .ts
                else if (stream + 1 < streams.size()) {                            // version suivante
                    stream++; attempt = 0;
                    app.toast("Version illisible, essai de « " + streams.get(stream).name + " »");
                    open();
                } else { overlay(false); app.ui.removeCallbacks(hide); epg.setText("Flux illisible. Change de chaîne (haut / bas)."); }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });

        start(getIntent());
        // Starts the one-second tick loop that runs for the activity's whole life.
        app.ui.post(tick);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch intent reuses this activity and replaces the current item with the
        // requested index.
        start(intent);
    }

    private void start(Intent intent) {
        index = intent.getIntExtra("index", 0);
        // Out-of-range indexes, including an empty queue, close the player instead of throwing in
        // play().
        if (index >= queue.size()) { finish(); return; }
        list.setVisibility(View.GONE);
        play();
    }

    private int dp(int v) { return Ui.dp(this, v); }

    private void button(LinearLayout row, String text, final Runnable action) {
        // Text starting with '#' names an icon up to the first space. Example: "#list Liste" →
        // icon "list", label "Liste"; "#prev" → icon "prev", label "".
        String icon = text.startsWith("#") ? text.substring(1, text.indexOf(' ') < 0 ? text.length() : text.indexOf(' ')) : null;
        String label = icon == null ? text : (text.indexOf(' ') < 0 ? "" : text.substring(text.indexOf(' ') + 1));
        // Every button press also restarts the 4 s hide timer, so controls stay up while the user
        // keeps pressing.
        TextView b = Ui.chip(this, label, new Runnable() { public void run() {
            action.run();
            app.ui.removeCallbacks(hide);
            app.ui.postDelayed(hide, 4000);
        }});
        b.setFocusable(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(8);
        if (icon != null) {
            Ui.lead(b, icon);
            // Icon-only chips drop the padding between drawable and empty label.
            if (label.length() == 0) b.setCompoundDrawablePadding(0);
        }
        b.setMinHeight(dp(40));
        row.addView(b, lp);
    }

    /**
     * Formats milliseconds as h:mm:ss; example 3,725,000 ms → 3725 s → "1:02:05". Locale.ROOT
     * keeps the digits ASCII.
     */
    static String clock(int ms) {
        int s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /**
     * String command entry point shared by the pause button, hardware keys and non-private
     * callers; unknown actions are ignored, and pause does nothing until the player is prepared.
     */
    void remote(String action) {
        if ("next".equals(action)) zap(1);
        else if ("prev".equals(action)) zap(-1);
        else if ("back".equals(action)) seek(-10_000);
        else if ("fwd".equals(action)) seek(30_000);
        else if ("stop".equals(action)) finish();
        else if ("pause".equals(action) && ready) {
            if (video.isPlaying()) video.pause(); else video.start();
            overlay(true);
        }
    }

    // --- Lecture --------------------------------------------------------------------------

    private void play() {
        item = queue.get(index);
        // Per-item state is reset here: retries, subtitle choice and speed start fresh for each
        // item.
        attempt = 0; subtitle = -1; speed = 1f;
        caption.setText("");
        app.ui.removeCallbacks(preferred);
        title.setText(item.name);
        starState();
        epg.setText("");
        app.images.load(item.logo, logo);
        overlay(false);
        ready = false;
        // Versions are cleared and playback stopped before the lookup, so any error or retry
        // before the thread returns finds no stream and open() returns early.
        streams = new ArrayList<>(); stream = 0;
        video.stopPlayback();
        // Captured so the callback can tell whether the user has zapped to another item meanwhile.
        final Item wanted = item;
        final int cap = app.quality();
        new Thread(new Runnable() {
            public void run() {
                ArrayList<Item> found;
                // The version lookup runs off the UI thread; on any runtime failure the item
                // itself becomes the only version.
                try { found = app.store.versions(wanted, cap); }
                catch (RuntimeException e) { found = new ArrayList<>(Collections.singletonList(wanted)); }
                final ArrayList<Item> versions = found;
                app.ui.post(new Runnable() {
                    public void run() {
                        // Stale results are dropped if another item was started or the activity is
                        // gone.
                        if (item != wanted || isDestroyed()) return;
                        streams = versions; stream = 0;
                        open();
                        // Only live items (kind 0) get programme information.
                        if (wanted.kind == Item.LIVE) programme(wanted);
                    }
                });
            }
        }).start();
    }

    private void open() {
        // Clears media so track and speed actions wait for the new onPrepared.
        ready = false; media = null;
        if (stream >= streams.size()) return;
        String url = streams.get(stream).url;
        // Repli .ts si le .m3u8 est illisible.
        if (attempt == 2 && url.endsWith(".m3u8")) url = url.substring(0, url.length() - 5) + ".ts";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "VLC/3.0");
        video.stopPlayback();
        video.setVideoURI(Uri.parse(url), headers);
    }

    private void programme(final Item wanted) {
        final Xtream x = Xtream.fromLink(app.prefs.getString("url", ""));
        // Nothing is fetched without a parsable account link or an xid on the item.
        if (x == null || wanted.xid.length() == 0) return;
        new Thread(new Runnable() {
            public void run() {
                final StringBuilder text = new StringBuilder();
                try {
                    SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                    long now = System.currentTimeMillis() / 1000;
                    int shown = 0;
                    for (Xtream.Programme p : x.shortEpg(wanted.xid)) {
                        // Skips finished programmes and stops adding after two, so at most the
                        // current and next entries are shown; start and stop are Unix seconds.
                        if (p.stop <= now || shown == 2) continue;
                        // Programme titles arrive Base64-encoded and are decoded as UTF-8.
                        String what = new String(Base64.decode(p.title, Base64.DEFAULT), "UTF-8");
                        text.append(shown == 0 ? "" : "\n")
                                .append(hm.format(new Date(p.start * 1000L))).append(" – ")
                                .append(hm.format(new Date(p.stop * 1000L))).append("  ").append(what);
                        shown++;
                    }
                } catch (Exception e) {
                    // Any failure leaves the EPG line empty without telling the user.
                    return;
                }
                app.ui.post(new Runnable() { public void run() {
                    // Applied only if the same item is still playing.
                    if (item == wanted) epg.setText(text);
                }});
            }
        }).start();
    }

    private void overlay(boolean full) {
        // Cancelling first means each call restarts the hide countdown: 6 s with controls, 4 s for
        // the banner alone.
        app.ui.removeCallbacks(hide);
        info.setVisibility(View.VISIBLE);
        // full : bandeau du haut et commandes ; sinon le bandeau seul.
        controls.setVisibility(full ? View.VISIBLE : View.GONE);
        app.ui.postDelayed(hide, full ? 6000 : 4000);
    }

    // --- Pistes : sous-titres, audio, version --------------------------------------------

    private ArrayList<Integer> tracks(boolean subs) {
        // Returns indexes into getTrackInfo(), the same numbering selectTrack and deselectTrack
        // expect; empty until the player is prepared.
        ArrayList<Integer> kept = new ArrayList<>();
        if (!ready || media == null) return kept;
        try {
            MediaPlayer.TrackInfo[] all = media.getTrackInfo();
            for (int i = 0; i < all.length; i++) {
                int type = all[i].getTrackType();
                if (subs ? (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                        || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                        : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) kept.add(i);
            }
        } catch (RuntimeException ignored) {}
        return kept;
    }

    private String trackName(int i, int shown) {
        try {
            // "und" is the ISO 639 code for an undetermined language, so such tracks fall back to
            // "Piste n", numbered from 1 within the filtered list.
            String lang = media.getTrackInfo()[i].getLanguage();
            if (lang != null && lang.length() > 0 && !lang.equals("und"))
                return new Locale(lang).getDisplayLanguage(Locale.FRANCE)
                        + " (" + lang + ")";
        } catch (RuntimeException ignored) {}
        return "Piste " + (shown + 1);
    }

    /** Retrouve une piste à partir de son code de langue (tolère fre/fra, eng/en…). */
    private boolean matches(int i, String want) {
        // An empty wanted code never matches.
        if (want.length() == 0) return false;
        // Maps a two-letter code to the two- and three-letter forms tracks may carry; any code not
        // listed is compared against the Arabic forms.
        String[] same = want.equals("fr") ? new String[]{"fr", "fre", "fra"}
                : want.equals("en") ? new String[]{"en", "eng"}
                : want.equals("es") ? new String[]{"es", "spa"}
                : want.equals("de") ? new String[]{"de", "ger", "deu"}
                : want.equals("it") ? new String[]{"it", "ita"}
                : new String[]{"ar", "ara"};
        try {
            String lang = media.getTrackInfo()[i].getLanguage();
            if (lang == null || lang.length() == 0) return false;
            // Track languages are lowercased before comparing, so "FRE" matches "fr".
            lang = lang.toLowerCase(Locale.ROOT);
            for (String c : same) if (c.equals(lang)) return true;
        } catch (RuntimeException ignored) {}
        return false;
    }

    /** Choisit une piste : code de langue, ou « #n » pour sa position. */
    private int pick(ArrayList<Integer> found, String want) {
        // Example: found = [0, 2, 3]: "#1" → track 2, "#5" → -1, "" → -1; otherwise the first
        // track whose language matches wins.
        if (want.length() == 0 || want.charAt(0) == '#')
            // « #n » : position de la piste dans le flux.
            return want.length() == 0 || Integer.parseInt(want.substring(1)) >= found.size()
                    ? -1 : found.get(Integer.parseInt(want.substring(1)));
        for (int i : found) if (matches(i, want)) return i;
        return -1;
    }

    /** Code de langue de la piste, si elle est identifiable (sinon position « #n »). */
    private String codeOf(int i, int position) {
        // Entries with an empty code are skipped; an unidentifiable track is stored by its
        // position so pick() can find it again as "#n".
        for (String[] lang : Settings.LANGS)
            if (lang[0].length() > 0 && matches(i, lang[0])) return lang[0];
        return "#" + position;
    }

    /** Enregistre ce choix dans les préférences de l'élément en cours. */
    private void remember(String audio, String sub, String src) {
        // A null argument leaves that field of the stored preference unchanged.
        Store.Pref pref = app.store.pref(item);
        if (audio != null) pref.audio = audio;
        if (sub != null) pref.sub = sub;
        if (src != null) pref.ver = src;
        app.store.savePref(item, pref);
    }

    private void select(int i) {
        // Some streams reject track changes at runtime; the user gets a toast instead of a crash.
        try { media.selectTrack(i); }
        catch (RuntimeException e) { app.toast("Changement de piste impossible sur ce flux"); }
    }

    private final Runnable preferred = new Runnable() {
        public void run() {
            if (item == null || media == null) return;
            Store.Pref pref = app.store.pref(item);
            // The item's own saved choice wins; otherwise the global audio preference, default
            // "fr".
            int audio = pick(tracks(false), pref.audio.length() > 0 ? pref.audio
                    : app.prefs.getString("audio", "fr"));
            if (audio >= 0) select(audio);
            String want = pref.sub.length() > 0 ? pref.sub : app.prefs.getString("sub", "");
            // "off" keeps subtitles disabled; a found track is both selected and recorded so
            // captions show.
            int found = want.equals("off") ? -1 : pick(tracks(true), want);
            if (found >= 0) { subtitle = found; select(found); }
        }
    };

    private void menu() {
        overlay(false);
        final ArrayList<String> labels = new ArrayList<>();
        // The version line appears only when there is a choice; its text starts with "Version",
        // which the dispatcher below matches.
        if (streams.size() > 1)
            labels.add("Version : " + Versions.label(Versions.rank(
                    streams.get(stream).name, streams.get(stream).cat)));
        // Offered only when this item has custom choices stored.
        if (app.store.pref(item).custom()) labels.add("Revenir au réglage par défaut");
        labels.add("Sous-titres");
        labels.add("Piste audio");
        labels.add("Format d'image");
        labels.add("Taille des sous-titres");
        if (vod) labels.add("Vitesse de lecture");
        labels.add(app.store.isFav(item.url) ? "Retirer des favoris" : "Ajouter aux favoris");
        labels.add("Ouvrir avec un autre lecteur (VLC…)");
        if (app.paired() && !app.isTv()) labels.add("Lire sur la TV");
        new AlertDialog.Builder(this).setTitle(item.name)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Choices are dispatched by label text, not position, because the list
                        // varies; the final else covers "Lire sur la TV".
                        String what = labels.get(which);
                        if (what.startsWith("Version")) version();
                        else if (what.startsWith("Revenir")) reset();
                        else if (what.equals("Sous-titres")) subtitles();
                        else if (what.equals("Piste audio")) audio();
                        else if (what.equals("Format d'image")) aspect();
                        else if (what.equals("Taille des sous-titres")) size();
                        else if (what.equals("Vitesse de lecture")) speed();
                        else if (what.endsWith("favoris")) toggleFav();
                        else if (what.startsWith("Ouvrir")) external();
                        else { save(); app.playOnTv(item); finish(); }
                    }
                }).show();
    }

    private void subtitles() {
        final ArrayList<Integer> found = tracks(true);
        if (found.isEmpty()) {
            app.toast("Aucun sous-titre lisible dans ce flux. Essaie « Ouvrir avec un autre lecteur » (VLC).");
            return;
        }
        // Slot 0 is "off", so dialog position n maps to found[n - 1]; indexOf returns -1 when no
        // subtitle is active, which preselects slot 0.
        String[] names = new String[found.size() + 1];
        names[0] = "Désactivés";
        for (int i = 0; i < found.size(); i++) names[i + 1] = trackName(found.get(i), i);
        Ui.choose(this, "Sous-titres", names, found.indexOf(subtitle) + 1, new Ui.Pick() {
            public void at(int which) {
                caption.setText("");
                if (which == 0) {
                    // Deselects only when a track is active; failures are ignored because subtitle
                    // is reset either way.
                    if (subtitle >= 0)
                        try { media.deselectTrack(subtitle); } catch (RuntimeException ignored) {}
                    subtitle = -1;
                    remember(null, "off", null);
                } else {
                    subtitle = found.get(which - 1);
                    select(subtitle);
                    // Stores a language code when identifiable, else "#position", so the choice
                    // survives a replay.
                    remember(null, codeOf(subtitle, which - 1), null);
                }
            }
        });
    }

    private void audio() {
        final ArrayList<Integer> found = tracks(false);
        // With fewer than two tracks there is nothing to choose.
        if (found.size() < 2) { app.toast("Une seule piste audio"); return; }
        String[] names = new String[found.size()];
        for (int i = 0; i < names.length; i++) names[i] = trackName(found.get(i), i);
        Ui.choose(this, "Piste audio", names, -1, new Ui.Pick() {
            public void at(int which) {
                select(found.get(which));
                remember(codeOf(found.get(which), which), null, null);
            }
        });
    }

    /** Choix de la version du flux. */
    private void version() {
        String[] names = new String[streams.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = Versions.label(Versions.rank(streams.get(i).name, streams.get(i).cat))
                    + " · " + streams.get(i).name;
        Ui.choose(this, "Version", names, stream, new Ui.Pick() {
            public void at(int which) {
                // The version is remembered by URL, and the position is saved before reopening so
                // the new version can resume.
                remember(null, null, streams.get(which).url);
                save(); stream = which; attempt = 0; open();
            }
        });
    }

    /** Oublie tous les choix de cette chaîne : retour au réglage par défaut. */
    private void reset() {
        // Saving first keeps the current position; play() then reapplies global defaults through
        // preferred.
        save();
        app.store.savePref(item, new Store.Pref());
        play();
    }

    private void size() {
        final String[] values = {"14", "18", "24", "32"};
        Ui.choose(this, "Taille des sous-titres",
                new String[]{"Petite", "Normale", "Grande", "Très grande"},
                Arrays.asList(values).indexOf(app.prefs.getString("subSize", "18")),
                new Ui.Pick() { public void at(int which) {
                    app.prefs.edit().putString("subSize", values[which]).apply();
                    caption.setTextSize(Integer.parseInt(values[which]));
                }});
    }

    private void speed() {
        final float[] values = {0.75f, 1f, 1.25f, 1.5f, 2f};
        int current = 1;
        // Exact float comparison works because speed only ever holds 1f or one of these values.
        for (int i = 0; i < values.length; i++) if (values[i] == speed) current = i;
        Ui.choose(this, "Vitesse de lecture",
                new String[]{"×0,75", "×1", "×1,25", "×1,5", "×2"}, current, new Ui.Pick() {
            public void at(int which) {
                // Speed changes need a prepared player; the field only changes when the player
                // accepts the new rate.
                if (!ready || media == null) return;
                try {
                    media.setPlaybackParams(new PlaybackParams().setSpeed(values[which]));
                    speed = values[which];
                } catch (RuntimeException e) {
                    app.toast("Vitesse non réglable sur ce flux");
                }
            }
        });
    }

    private void external() {
        save();
        // Hands over the URL of the current version when one is loaded, else the item's own URL;
        // the title extra goes with it.
        String url = stream < streams.size() ? streams.get(stream).url : item.url;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(url), "video/*")
                .putExtra("title", item.name);
        try { startActivity(Intent.createChooser(intent, "Ouvrir avec")); }
        catch (ActivityNotFoundException e) { app.toast("Installe VLC pour utiliser cette option"); }
    }

    private void aspect() {
        // Cycles 0 → 1 → 2 → 0 and persists it so the next player opens in the same mode.
        video.mode = (video.mode + 1) % 3;
        app.prefs.edit().putInt("aspect", video.mode).apply();
        video.requestLayout();
        app.toast(new String[]{"Format adapté", "Format étiré", "Format zoomé"}[video.mode]);
    }

    // --- Listes ---------------------------------------------------------------------------

    private void openList() {
        ArrayList<String> names = new ArrayList<>();
        for (Item i : queue) names.add(i.name);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        // Hides the overlays immediately so only the list shows; it scrolls to and focuses the
        // current entry.
        hide.run();
        list.setVisibility(View.VISIBLE);
        list.setSelection(index);
        list.requestFocus();
    }

    /**
     * Change de chaîne dans le sens voulu. Pour un direct, on saute les autres
     * versions de la chaîne quittée.
     */
    private void zap(int direction) {
        final int size = queue.size();
        // Empty queue: nothing to do; a single item just shows the banner again.
        if (size == 0) return;
        if (size == 1) { overlay(false); return; }
        // Saves before index and item change.
        save();
        String current = item.kind == Item.LIVE ? Versions.base(item.name) : null;
        int next = index;
        do {
            // Adding size keeps the value positive before the modulo; example size 5, index 0,
            // direction -1 → (0 - 1 + 5) % 5 = 4.
            next = next + direction + size;
            next = next % size;
        } while (current != null && next != index
                && Versions.base(queue.get(next).name).equals(current));
        index = next;
        play();
    }

    private void toggleFav() {
        boolean fav = !app.store.isFav(item.url);
        app.store.setFav(item, fav);
        app.toast(fav ? "Ajouté aux favoris" : "Retiré des favoris");
        starState();
    }

    private void starState() {
        Ui.fav(star, app.store.isFav(item.url));
    }

    // --- Persistance et télécommande ------------------------------------------------------

    /** Mémorise la position de lecture et l'état « vu ». */
    private void save() {
        if (item == null) return;
        // Live items only update the recent list, with no position.
        if (item.kind == Item.LIVE) { app.store.saveRecent(item, 0, 0); return; }
        if (!ready || !vod) return;
        int at = video.getCurrentPosition(), all = video.getDuration();
        // Positions under one second, or an unknown duration, are not stored.
        if (at < 1000 || all <= 0) return;
        app.store.saveRecent(item, at, all);
        // Past 92% counts as seen, e.g. duration 2,700,000 ms → above 2,484,000; rewatching a seen
        // item beyond 30 s clears the flag again.
        if (at > all * 0.92) app.store.setSeen(item.url, true);
        else if (at > 30_000 && app.store.isSeen(item.url)) app.store.setSeen(item.url, false);
    }

    private void seek(int delta) {
        if (!ready || !vod) return;
        // Clamped at zero for backward jumps; forward jumps are passed to the player unclamped.
        video.seekTo(Math.max(0, video.getCurrentPosition() + delta));
        overlay(true);
    }

    // --- Télécommande physique --------------------------------------------------------------

    // Au retour dans l'activité, on rouvre le flux.

    @Override protected void onRestart() {
        super.onRestart();
        // Reopens the current version on return, since the player is stopped while the activity is
        // in the background.
        if (item != null) { attempt = 0; open(); }
    }

    @Override protected void onStop() {
        super.onStop();
        // En quittant pour de bon, on synchronise avec la TV appairée.
        if (app.paired() && !app.isTv() && isFinishing()) app.sync(null);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // While the list is open, keys other than Back go to the list for navigation.
        if (list.getVisibility() == View.VISIBLE) {
            if (code == KeyEvent.KEYCODE_BACK) { list.setVisibility(View.GONE); return true; }
            return super.onKeyDown(code, event);
        }
        switch (code) {
            // Live streams use up/down for channel changes and left, right and centre for list and
            // menu; VOD uses them for menu, seeking and pause.
            case KeyEvent.KEYCODE_DPAD_UP: if (vod) menu(); else zap(1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: zap(-1); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP: zap(1); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: zap(-1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (vod) seek(-10_000); else openList(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (vod) seek(30_000); else menu(); return true;
            case KeyEvent.KEYCODE_MENU: menu(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: remote("pause"); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (vod) remote("pause"); else openList(); return true;
            default: return super.onKeyDown(code, event);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Position is stored before pausing so leaving the app keeps the resume point.
        save();
        video.pause();
    }

    @Override protected void onDestroy() {
        // tick reposts itself forever, so it must be removed here or it would keep running on
        // app.ui after the activity is gone.
        app.ui.removeCallbacks(tick);
        app.ui.removeCallbacks(hide);
        super.onDestroy();
    }

    /** VideoView au format adapté, étiré (mode 1) ou zoomé (mode 2). */
    static class Screen extends VideoView {
        int videoW, videoH, mode;
        Screen(Context c) { super(c); }
        @Override protected void onMeasure(int w, int h) {
            int vw = MeasureSpec.getSize(w), vh = MeasureSpec.getSize(h);
            if (mode == 1) setMeasuredDimension(vw, vh);
            else if (mode == 2 && videoW > 0 && videoH > 0) {
                float scale = Math.max((float) vw / videoW, (float) vh / videoH);
                setMeasuredDimension((int) (videoW * scale), (int) (videoH * scale));
            } else super.onMeasure(w, h);
        }
    }
}
