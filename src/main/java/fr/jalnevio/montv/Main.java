package fr.jalnevio.montv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Navigation principale : catégories à gauche, liste ou grille d'affiches à droite.
 * Sur téléphone, les catégories passent en rangée défilante en haut.
 */
public class Main extends Activity implements App.Listener {
    static final int LIVE = 0, FILMS = 1, SERIES = 2, FAVS = 3, REPLAY = 4, SEARCH = 5;
    private static final String[] TITLES = {"Direct", "Films", "Séries", "Vos favoris", "Replay", "Recherche"};
    private static final String[] SORTS = {"Ordre du serveur", "A → Z", "Ajouts récents", "Mieux notés", "Année"};

    private App app;
    private int page;
    private String category;
    /** true = « Tout » choisi explicitement. */
    private boolean everything;
    private String search = "";
    private int generation;                 // annule les recherches périmées au clavier
    private CursorAdapter adapter;
    private ListView channelView;
    private GridView grid;
    private boolean phone;
    private LinearLayout strip;
    private boolean focusPending = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (App) getApplication();
        page = getIntent().getIntExtra("page", LIVE);
        app.orient(this);                       // lecteur = paysage, pages = portrait (téléphone)
        phone = !app.isTv();
        wide = !phone && getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density >= 720;
        build();
    }

    @Override protected void onResume() {
        super.onResume();
        app.listener = this;
        app.unlockedCheck();
        app.filters();
        reload();
        if (!phone && focusPending && catView != null && !cats.isEmpty()) {
            focusPending = false;
            // Première sélection : la catégorie déjà choisie.
            for (int i = 0; i < cats.size(); i++) {
                if (selected(i, cats.get(i)[0])) { catView.setSelection(i); break; }
            }
            catView.requestFocus();
        }
    }

    @Override protected void onPause() { super.onPause(); stopPreview(); }

    @Override public void onData(String message) {
        status.setText(message);
        if (!app.loading) reload();
    }

    // ---------- construction de l'interface ----------

    private int dp(int v) { return Ui.dp(this, v); }

    private LinearLayout previewActions;
    private TextView previewFav;
    private boolean wide;

    private TextView status, count, empty, sortChip, yearChip, langChip;

    private int kind() { return page == FILMS ? Item.FILM : page == SERIES ? Item.SERIES : Item.LIVE; }

    private boolean channels() { return page == LIVE || page == REPLAY; }

    private void build() {
        LinearLayout column = Ui.column(this);
        column.setBackgroundColor(0xFF07051A);
        column.setPadding(dp(14), dp(8), dp(14), dp(8));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Ui.add(header, Ui.icon(this, "back", "Retour", new Runnable() {
            @Override public void run() { finish(); }
        }));
        TextView title = Ui.text(this, 18, 0xFFF5F3FF);
        title.setText((phone ? "" : "● ") + TITLES[page].toUpperCase(Locale.FRANCE));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title);
        column.addView(Ui.header(this, header, page != SEARCH));

        LinearLayout body = new LinearLayout(this);
        if (phone) body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, 0);

        status = Ui.text(this, 11, 0xFF9C95BC);
        count = Ui.text(this, 11, 0xFF9C95BC);

        if (page != SEARCH) {
            // ---- colonne catégories ----
            LinearLayout categories = Ui.panel(this);

            // VOS FAVORIS n'a pas de filtre de catégories.
            if (page != FAVS) {
                final EditText catFilter = Ui.lead(Ui.field(this, "Catégories", ""), "search");
                catFilter.addTextChangedListener(watch(new TextListener() {
                    @Override public void onText(String s) { categoryFilter = s; categories(); }
                }));
                categories.addView(catFilter);
            }

            catView = list();
            catAdapter = new BaseAdapter() {
                @Override public int getCount() { return cats.size(); }
                @Override public Object getItem(int i) { return cats.get(i); }
                @Override public long getItemId(int i) { return i; }
                @Override public View getView(int i, View recycled, ViewGroup parent) {
                    TextView row = recycled == null ? Ui.text(Main.this, 13, 0xFFF5F3FF) : (TextView) recycled;
                    row.setPadding(dp(8), dp(9), dp(8), dp(9));
                    String[] c = cats.get(i);
                    boolean sel = page == FAVS ? i == favKind + 1 :
                            c[0] == null ? category == null : c[0].equals(category);
                    row.setText(c[1] + "  " + c[2]);
                    row.setTextColor(sel ? 0xFFB14DFF : 0xFFF5F3FF);
                    row.setTypeface(sel ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    row.setBackground(sel ? Ui.box(Main.this, 0x559D1CFF, 0) : null);
                    return row;
                }
            };
            catView.setAdapter(catAdapter);
            catView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                    if (page == FAVS) favKind = i - 1; else {
                        category = cats.get(i)[0];
                        everything = category == null;
                    }
                    // On (ré)affiche l'encadré et on recharge.
                    catAdapter.notifyDataSetChanged();
                    load();
                }
            });
            categories.addView(catView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout.LayoutParams leftp = new LinearLayout.LayoutParams(dp(wide ? 210 : 170),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            leftp.rightMargin = dp(8);
            if (!phone) body.addView(categories, leftp);
        }

        // ---- panneau principal ----
        LinearLayout main = Ui.panel(this);

        // Barre de filtres : recherche + tri + année, tous sur la MÊME ligne.
        LinearLayout filters = new LinearLayout(this);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        final EditText searchBox = Ui.lead(Ui.field(this,
                page == SEARCH ? "Chaîne, film ou série…" : "Rechercher", ""), "search");
        searchBox.addTextChangedListener(watch(new TextListener() {
            @Override public void onText(String s) {
                search = s;
                app.ui.removeCallbacks(searchLater);
                app.ui.postDelayed(searchLater, 350);
            }
        }));
        if (phone) main.addView(searchBox, new LinearLayout.LayoutParams(-1, -2));
        else filters.addView(searchBox, new LinearLayout.LayoutParams(0, -2, 1));
        if (page == FILMS || page == SERIES) {
            sortChip = Ui.chip(this, "Tri", new Runnable() {
                @Override public void run() { chooseSort(); }
            });
            yearChip = Ui.chip(this, "Année", new Runnable() {
                @Override public void run() { chooseYear(); }
            });
            Ui.add(filters, sortChip);
            Ui.add(filters, yearChip);
        }
        if (page == LIVE || page == FILMS || page == SERIES || page == REPLAY) {
            langChip = Ui.chip(this, "Langue", new Runnable() {
                @Override public void run() { chooseLanguages(); }
            });
            Ui.add(filters, langChip);
        }
        count.setPadding(dp(8), 0, dp(4), 0);
        filters.addView(count);
        if (phone) {
            // Téléphone : catégories et filtres en rangées défilantes.
            if (page != SEARCH) {
                strip = new LinearLayout(this);        // catégories cliquables (téléphone)
                main.addView(scroller(strip));
            }
            filters.setPadding(0, dp(6), 0, dp(4));
            main.addView(scroller(filters));
        } else main.addView(filters);
        main.addView(status);
        empty = Ui.text(this, 14, 0xFF9C95BC);
        empty.setSingleLine(false); empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(16), dp(24), dp(16), 0);
        main.addView(empty);

        if (channels()) {
            channelView = list();
            channelView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> a, View v, int i, long l) { channel(i); }
            });
            channelView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> a, View v, int i, long l) { options(i); return true; }
            });
            main.addView(channelView, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            grid = new GridView(this);
            grid.setSelector(Ui.selectable(this, 0));
            grid.setDrawSelectorOnTop(true);
            grid.setVerticalSpacing(dp(6)); grid.setHorizontalSpacing(dp(8));
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(dp(108));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> a, View v, int i, long l) { open(i); }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> a, View v, int i, long l) { options(i); return true; }
            });
            main.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        }

        body.addView(main, phone
                ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(0, -1, 1));
        if (page == LIVE && wide) body.addView(previewPanel(), side());   // aperçu intégré
        if (page == REPLAY) {
            LinearLayout programmes = Ui.panel(this);
            previewName = Ui.text(this, 15, 0xFFF5F3FF); previewName.setTypeface(Typeface.DEFAULT_BOLD);
            previewText = Ui.text(this, 12, 0xFF9C95BC);
            previewText.setSingleLine(false);
            programmes.addView(previewName); programmes.addView(previewText);
            programView = list();
            programView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                    Player.queue = new ArrayList<>(Collections.singletonList(progItems.get(i)));
                    startActivity(new Intent(Main.this, Player.class).putExtra("index", 0));
                }
            });
            programmes.addView(programView, new LinearLayout.LayoutParams(-1, 0, 1));
            body.addView(programmes, phone
                    ? new LinearLayout.LayoutParams(-1, 0, 1) : side());
        }
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        if (phone) {
            // Contenu au-dessus de la barre du bas ; la barre flotte par-dessus le fond.
            column.setFocusableInTouchMode(true);
            column.setPadding(dp(8), dp(6), dp(8), dp(84));
            FrameLayout stage = new FrameLayout(this);
            stage.setBackgroundColor(0xFF07051A); stage.addView(column, new FrameLayout.LayoutParams(-1, -1));
            // La barre du bas ne marque que les pages de navigation.
            stage.addView(Nav.bar(this, page == LIVE || page == FILMS || page == SERIES ? page : -2),
                    Nav.place(this));
            setContentView(stage);
            column.requestFocus();
        } else {
            setContentView(column);
            if (catView == null) searchBox.requestFocus();
        }
    }

    private LinearLayout.LayoutParams side() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, -1, 1.1f);
        l.leftMargin = dp(8);
        return l;
    }

    // --- aperçu intégré (télé large uniquement) ---
    private VideoView preview;
    private TextView previewName, previewText;
    private Item shown;
    private boolean playing;

    private View previewPanel() {
        LinearLayout p = Ui.panel(this);
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(0xff000000);
        preview = new VideoView(this);
        preview.setFocusable(false);
        preview.setZOrderMediaOverlay(true);
        preview.setVisibility(View.INVISIBLE);
        screen.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                preview.setVisibility(View.INVISIBLE);
                status.setText("Aperçu indisponible pour cette chaîne.");
                return true;
            }
        });
        preview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) { preview.start(); }
        });
        p.addView(screen, new LinearLayout.LayoutParams(-1, dp(150)));
        previewName = Ui.text(this, 15, 0xFFF5F3FF); previewName.setTypeface(Typeface.DEFAULT_BOLD);
        p.addView(previewName);
        previewActions = new LinearLayout(this);
        previewActions.setVisibility(View.GONE);                 // affiché quand une chaîne est choisie
        Ui.add(previewActions, Ui.playing(Ui.chip(this, "Plein écran", new Runnable() {
            @Override public void run() { if (shown != null) play(shown); }
        })));
        previewFav = Ui.chip(this, "", new Runnable() {
            @Override public void run() { if (shown != null) fav(shown); }
        });
        Ui.add(previewActions, previewFav);
        p.addView(previewActions);
        ScrollView programs = new ScrollView(this);
        previewText = Ui.text(this, 12, 0xFF9C95BC);
        previewText.setSingleLine(false);
        previewText.setText("Sélectionne une chaîne : aperçu et programme. Une seconde fois : plein écran.");
        programs.addView(previewText);
        p.addView(programs, new LinearLayout.LayoutParams(-1, 0, 1));
        return p;
    }

    // --- recherche avec saisie clavier, temps réel ---
    private interface TextListener { void onText(String text); }

    private TextWatcher watch(final TextListener listener) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { listener.onText(e.toString().trim()); }
        };
    }

    private ListView catView;
    private final ArrayList<String[]> cats = new ArrayList<String[]>();   // {clé, libellé, nombre}
    private BaseAdapter catAdapter;
    private String categoryFilter = "";
    private final Runnable searchLater = new Runnable() {
        @Override public void run() { load(); }
    };

    private ListView list() {
        ListView v = new ListView(this);
        v.setDividerHeight(dp(2)); v.setDivider(new ColorDrawable(0));
        v.setSelector(Ui.selectable(this, 0));
        v.setDrawSelectorOnTop(true);
        return v;
    }

    // ---------- langues ----------

    /**
     * Langues affichées, persistées PAR mode (films ≠ séries ≠ direct). Aucune
     * choisie = tout. Sans choix enregistré, on prend le pays des réglages
     * (FR par défaut).
     */
    private Set<String> languages() {
        LinkedHashSet<String> chosen = new LinkedHashSet<String>();
        if (page == FAVS || page == SEARCH) return chosen;     // vue globale : jamais filtrée
        ArrayList<String> on = app.store.countries(kind());
        String pref = app.prefs.getString("pays" + kind(), null);
        if (pref == null) {
            // Première ouverture : le pays des réglages, s'il existe sur le
            // serveur. Le français couvre aussi la VF.
            String sys = app.prefs.getString("country", "FR");
            if (sys.length() == 0) return chosen;
            String[] guesses = sys.equals("FR") ? new String[]{"FR", "VF"} : new String[]{sys};
            for (String g : guesses) if (on.contains(g)) chosen.add(g);
            return chosen;
        }
        for (String code : pref.split(",")) {
            if (on.contains(code)) chosen.add(code);   // un code absent du serveur est ignoré
        }
        return chosen;
    }

    private void reload() {
        if (langChip != null) {
            Set<String> chosen = languages();
            langChip.setText(chosen.isEmpty() ? "Toutes" : TextUtils.join(" ", chosen));
        }
        if (yearChip != null) {
            yearChip.setText(year > 0 ? String.valueOf(year) : "Année");
            Ui.active(this, yearChip, year > 0);
        }
        categories();
        load();
    }

    private int year;                    // 0 = toutes les années
    private int favKind = -1;            // -1 = tout, sinon 0 chaînes, 1 films, 2 séries

    private void categories() {
        if (page == SEARCH) return;
        ArrayList<String[]> all = new ArrayList<String[]>();
        if (page == FAVS) {
            int[] c = app.store.favoriteCounts();
            all.add(new String[]{null, "Tout", String.valueOf(c[0] + c[1] + c[2])});
            all.add(new String[]{"0", "Chaînes", String.valueOf(c[0])});
            all.add(new String[]{"1", "Films", String.valueOf(c[1])});
            all.add(new String[]{"2", "Séries", String.valueOf(c[2])});
        } else {
            Set<String> langs = languages();
            ArrayList<String[]> cats = page == REPLAY
                    ? app.store.archiveCategories(langs)
                    : app.store.categories(kind(), langs);
            int total = 0;
            boolean found = category == null || (page != REPLAY && (category.equals("*fav") || category.equals("*rec")));
            for (String[] c : cats) { total += Integer.parseInt(c[1]); if (c[0].equals(category)) found = true; }
            // Catégorie disparue, ou « Tout » sans choix explicite : on prend la première.
            if (!found || (category == null && !everything)) {
                category = cats.isEmpty() ? null : cats.get(0)[0];
            }
            // Favoris et dernières lectures sont des catégories à part entière.
            if (page != REPLAY) {
                all.add(new String[]{"*fav", "Favoris",
                        String.valueOf(app.store.favoriteCounts()[kind()])});
                all.add(new String[]{"*rec", "Vus récemment", ""});
            }
            all.add(new String[]{null, "Tout", String.valueOf(total)});
            for (String[] c : cats) {
                // Une seule langue cochée : le préfixe de langue est superflu.
                String name = langs.size() == 1 && kind() != Item.LIVE ? Names.strip(c[0]) : c[0];
                all.add(new String[]{c[0], name, c[1]});
            }
        }
        if (phone) strip(all);
        cats.clear();
        String needle = Names.norm(categoryFilter);
        for (String[] c : all) {
            if (needle.length() == 0 || Names.norm(c[1]).contains(needle)) cats.add(c);
        }
        catAdapter.notifyDataSetChanged();
    }

    /** Zone de défilement horizontal. */
    private HorizontalScrollView scroller(View row) {
        HorizontalScrollView s = new HorizontalScrollView(this);
        s.setHorizontalScrollBarEnabled(false);
        s.addView(row);
        return s;
    }

    // ---------- téléphone : catégories façon onglets en haut ----------

    private boolean selected(int pos, String key) {
        return page == FAVS ? pos == favKind + 1
                : key == null ? category == null : key.equals(category);
    }

    private void pick(int pos, String key) {
        if (page == FAVS) favKind = pos - 1;
        else {
            category = key;
            everything = key == null;
        }
        categories();
        load();
    }

    /** Catégories en une rangée défilante ; « Catégories » ouvre la liste complète. */
    private void strip(final ArrayList<String[]> all) {
        strip.removeAllViews();
        strip.setPadding(0, dp(6), 0, 0);
        int fixed = page == FAVS ? all.size() : page == REPLAY ? 1 : 3;   // entrées affichées en chips fixes
        String current = "Catégories";
        for (int i = fixed; i < all.size(); i++) if (selected(i, all.get(i)[0])) current = all.get(i)[1];
        if (page != FAVS) {
            TextView chip = Ui.chip(this, current + "  ▾", new Runnable() {
                @Override public void run() { chooseCategory(all); }
            });
            Ui.active(this, chip, !current.equals("Catégories"));
            Ui.add(strip, chip);
        }
        for (int i = 0; i < fixed && i < all.size(); i++) {
            final int pos = i; final String key = all.get(i)[0];
            TextView chip = Ui.chip(this, all.get(i)[1], new Runnable() {
                @Override public void run() { pick(pos, key); }
            });
            Ui.active(this, chip, selected(pos, key));
            Ui.add(strip, chip);
        }
    }

    private void chooseCategory(final ArrayList<String[]> all) {
        final ArrayList<String[]> matches = new ArrayList<String[]>();
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, labels);
        TextListener filter = new TextListener() {
            @Override public void onText(String s) {
                matches.clear(); labels.clear();
                for (String[] c : all) {
                    if (c[0] == null || c[0].equals("*fav") || c[0].equals("*rec")) continue;   // déjà affichés
                    if (Names.norm(c[1]).contains(Names.norm(s))) {
                        matches.add(c); labels.add(c[1] + "  (" + c[2] + ")");
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        };
        filter.onText("");
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(16), dp(4), dp(16), 0);
        EditText input = Ui.lead(Ui.field(this, "Chercher une catégorie", ""), "search");
        input.addTextChangedListener(watch(filter));
        box.addView(input);
        ListView results = list();
        results.setAdapter(listAdapter);
        box.addView(results, new LinearLayout.LayoutParams(-1, dp(420)));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Catégories").setView(box)
                .setNegativeButton("Fermer", null).show();
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                dialog.dismiss();
                pick(-1, matches.get(i)[0]);
            }
        });
    }

    /** Toute requête de navigation porte un numéro : seule la DERNIÈRE a le droit de dessiner. */
    private void load() {
        final int mine = ++generation;
        final String cat = category; final String q = search;
        final Set<String> langs = languages();
        final int sort = app.prefs.getInt("sort" + kind(), 0);
        final int wanted = year;
        final int fav = favKind;
        new Thread(new Runnable() {
            @Override public void run() {
                final Cursor result = page == FAVS ? app.store.favorites(q, fav)
                        : page == SEARCH ? app.store.search(q.length() < 2 ? "\u0002" : q)
                        : page == REPLAY ? app.store.archive(cat, q, langs)
                        : page != REPLAY && q.length() == 0 && "*fav".equals(cat)
                                ? app.store.favorites("", kind())
                        : page != REPLAY && q.length() == 0 && "*rec".equals(cat)
                                ? app.store.watched(kind())
                        : app.store.items(kind(), "*fav".equals(cat) || "*rec".equals(cat) ? null : cat, q,
                                langs, page == LIVE ? 0 : sort, wanted);
                // Favoris et « vu » chargés une fois par page, pas une fois par affiche.
                final Set<String> favUrls = app.store.favoriteUrls();
                final Set<String> seenUrls = app.store.seenUrls();
                app.ui.post(new Runnable() { @Override public void run() {
                    if (mine != generation || isDestroyed()) { result.close(); return; }   // daté = périmé
                    Main.this.favs = favUrls; Main.this.seen = seenUrls;
                    show(result);
                    count.setText(result.getCount() == Store.MAX ? Store.MAX + "+" : String.valueOf(result.getCount()));
                    // Message selon la situation quand rien ne s'affiche.
                    String none = result.getCount() > 0 ? ""
                            : app.store.isEmpty() ? "Aucune playlist chargée : ouvre les Paramètres."
                            : page == REPLAY ? "Aucune chaîne avec replay (ou actualise la playlist dans les Paramètres)."
                            : page == FAVS ? "Aucun favori : appui long sur une chaîne ou une affiche."
                            : page == SEARCH && q.length() < 2 ? "Tape au moins deux lettres."
                            : "*fav".equals(cat) ? "Aucun favori ici."
                            : "*rec".equals(cat) ? "Rien de regardé pour le moment."
                            : "Rien à afficher.";
                    empty.setText(none); empty.setVisibility(none.length() > 0 ? View.VISIBLE : View.GONE);
                    if (page == REPLAY && result.getCount() == 0) programmes(null);
                }});
            }
        }).start();
    }

    private void show(Cursor c) {
        final CursorAdapter old = adapter;
        final boolean rows = channels();
        adapter = new CursorAdapter(this, c, false) {
            @Override public View newView(Context ctx, Cursor cu, ViewGroup parent) {
                LinearLayout row = new LinearLayout(ctx);
                ImageView logo = new ImageView(ctx);
                TextView num = Ui.text(ctx, 11, 0xFF9C95BC), name = Ui.text(ctx, rows ? 14 : 12, 0xFFF5F3FF), extra = Ui.text(ctx, 10, 0xFF9C95BC);
                if (rows) {
                    row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(6), dp(6), dp(6), dp(6));
                    row.setBackground(Ui.box(ctx, 0xFF18122F, 0));
                    row.addView(num, new LinearLayout.LayoutParams(dp(30), -2));
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(28)));
                    name.setPadding(dp(8), 0, dp(4), 0);
                    row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                    row.addView(extra);
                } else {
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(dp(4), dp(4), dp(4), dp(4));
                    logo.setBackground(Ui.box(ctx, 0xFF18122F, 0));
                    row.addView(logo, new LinearLayout.LayoutParams(-1, dp(150)));
                    row.addView(name); row.addView(extra);
                }
                row.setTag(new View[]{logo, name, extra, num});
                return row;
            }
            @Override public void bindView(View v, Context ctx, Cursor cu) {
                View[] t = (View[]) v.getTag();
                boolean fav = favs.contains(cu.getString(3));
                if (!rows) ((ImageView) t[0]).setScaleType(cu.getInt(1) == Item.LIVE
                        ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                app.images.load(cu.getString(4), (ImageView) t[0]);
                ((TextView) t[1]).setText(cu.getString(2));
                Ui.mark(((TextView) t[1]), fav);
                ((TextView) t[1]).setTextColor(fav ? 0xFFB14DFF : 0xFFF5F3FF);
                double rating = cu.getDouble(7); int yr = cu.getInt(8);
                String meta = rating > 0 ? String.format(Locale.FRANCE, "★ %.1f", rating) : "";
                if (yr > 0) meta = yr + (meta.length() > 0 ? "  ·  " + meta : "");
                boolean done = seen.contains(cu.getString(3));
                if (done) meta = "✓ Vu" + (meta.length() > 0 ? "  ·  " + meta : "");
                ((TextView) t[2]).setText(meta);
                ((TextView) t[3]).setText(String.valueOf(cu.getPosition() + 1));   // numéro de ligne
            }
        };
        if (rows) channelView.setAdapter(adapter); else grid.setAdapter(adapter);
        if (old != null && old.getCursor() != null) old.getCursor().close();
    }

    private Set<String> favs = new HashSet<String>();
    private Set<String> seen = new HashSet<String>();

    private Item itemAt(int position) {
        Cursor c = adapter.getCursor();
        return c.moveToPosition(position) ? Store.item(c) : null;
    }

    private void open(int position) {
        Item item = itemAt(position);
        if (item == null) return;
        if (item.kind != Item.LIVE && item.url.indexOf("/series/") < 0) {
            Detail.item = item;
            startActivity(new Intent(this, Detail.class));
        } else play(item);
    }

    private void play(Item item) {
        stopPreview();
        if (app.prefs.getBoolean("cast", false) && app.paired()) { app.playOnTv(item); return; }
        Cursor c = adapter.getCursor();
        ArrayList<Item> queue = new ArrayList<Item>();
        // Fenêtre de navigation : même genre, et l'élément bien au centre.
        int current = -1;
        for (int q = 0; q < c.getCount(); q++) {
            c.moveToPosition(q);
            if (c.getString(3).equals(item.url)) { current = q; break; }
        }
        for (int q = Math.max(0, current - 250); current >= 0 && q < Math.min(c.getCount(), current + 250); q++) {
            c.moveToPosition(q);
            if (c.getInt(1) == item.kind) queue.add(Store.item(c));
        }
        int index = 0;
        for (int q = 0; q < queue.size(); q++) {
            if (queue.get(q).url.equals(item.url)) { index = q; break; }
        }
        if (queue.isEmpty()) queue.add(item);
        Player.queue = queue;
        startActivity(new Intent(this, Player.class).putExtra("index", index));
    }

    /** Clic sur une chaîne : en REPLAY = ses rediffusions, sinon l'aperçu. */
    private void channel(int position) {
        Item item = itemAt(position);
        if (item == null) return;
        if (page == REPLAY) { programmes(item); return; }
        if (preview == null || !app.prefs.getBoolean("preview", true)
                || app.prefs.getBoolean("cast", false)) { play(item); return; }
        // 2e clic sur la chaîne DÉJÀ en aperçu (vidéo en train de jouer) = plein écran.
        if (shown != null && shown.url.equals(item.url) && playing) { play(item); return; }
        shown = item;
        playing = true;
        previewName.setText(item.name);
        previewActions.setVisibility(View.VISIBLE);
        Ui.fav(previewFav, app.store.isFav(item.url));
        previewText.setText("Chargement…");
        status.setText("");                 // efface le message d'état
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "VLC/3.0");
        preview.stopPlayback(); preview.setVisibility(View.VISIBLE);
        preview.setVideoURI(Uri.parse(item.url), headers);
        guide(item);
    }

    private void stopPreview() {
        playing = false;
        if (preview != null) { preview.stopPlayback(); preview.setVisibility(View.INVISIBLE); }
    }

    private void guide(final Item item) {
        Xtream xc = Xtream.fromLink(app.prefs.getString("url", ""));
        if (xc == null || item.xid.length() == 0) { previewText.setText(item.cat); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                StringBuilder out = new StringBuilder();
                try {
                    SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                    for (Xtream.Programme p : xc.shortEpg(item.xid)) {
                        if (p.stop * 1000L <= System.currentTimeMillis()) continue;
                        out.append(time.format(new Date(p.start * 1000L))).append(" – ")
                           .append(time.format(new Date(p.stop * 1000L))).append("\n")
                           .append(decode(p.title)).append("\n\n");
                    }
                } catch (Exception e) { /* guide indisponible */ }
                app.ui.post(new Runnable() { @Override public void run() {
                    if (shown == item) previewText.setText(out.length() > 0 ? out.toString() : "Pas de programme pour cette chaîne.");
                }});
            }
        }).start();
    }

    private static String decode(String s) {
        try { return new String(Base64.decode(s, 0), "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // ---- télévision de rattrapage : programmes de la chaîne choisie ----
    private ListView programView;
    private final ArrayList<Item> progItems = new ArrayList<Item>();

    private void programmes(final Item channel) {
        shown = channel;
        progItems.clear(); progLabels.clear(); fill();
        previewName.setText(channel == null ? "" : channel.name);
        previewText.setText(channel == null ? "" : "Chargement des programmes…");
        Xtream xc = Xtream.fromLink(app.prefs.getString("url", ""));
        if (channel == null || xc == null) return;
        new Thread(new Runnable() {
            @Override public void run() {
                final ArrayList<Item> found = new ArrayList<Item>();
                final ArrayList<String> labels = new ArrayList<String>();
                try {
                    SimpleDateFormat day = new SimpleDateFormat("EEE d MMM  HH:mm", Locale.FRANCE);
                    for (Xtream.Programme p : xc.replay(channel)) {
                        String title = decode(p.title);
                        found.add(new Item(Item.FILM, title + " · " + channel.name,
                                p.url, channel.logo, ""));
                        labels.add(day.format(new Date(p.start * 1000L)) + "\n" + title);
                    }
                } catch (Exception e) { /* pas de replay sur ce serveur */ }
                app.ui.post(new Runnable() { @Override public void run() {
                    if (shown != channel) return;
                    progItems.addAll(found); progLabels.addAll(labels); fill();
                    previewText.setText(found.isEmpty()
                            ? "Aucun programme disponible en replay pour cette chaîne." : "");
                }});
            }
        }).start();
    }

    private final ArrayList<String> progLabels = new ArrayList<String>();

    private void fill() {
        programView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                progLabels) {
            @Override public View getView(int s, View r, ViewGroup p) {
                TextView v = (TextView) super.getView(s, r, p);
                v.setTextSize(13); v.setTextColor(0xFFF5F3FF);
                v.setBackground(Ui.box(Main.this, 0xFF18122F, 0));
                return v;
            }
        });
    }

    private void fav(Item item) {
        boolean now = !app.store.isFav(item.url);
        app.store.setFav(item, now);
        app.toast(now ? "Ajouté aux favoris" : "Retiré des favoris");
        if (app.paired() && !app.isTv()) app.sync(null);     // propagé à la TV aussitôt
        favs = app.store.favoriteUrls();
        if (previewFav != null && shown != null) Ui.fav(previewFav, favs.contains(shown.url));
        categories();    // le compteur des favoris bouge
        // Le favori apparaît/disparaît de la vue de l'onglet « Favoris », pas seulement de son étoile.
        if (page == FAVS || "*fav".equals(category)) load();
        else if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void options(int position) {
        final Item item = itemAt(position);
        if (item == null) return;
        final ArrayList<String> actions = new ArrayList<String>();
        actions.add(favs.contains(item.url) ? "Retirer des favoris" : "Ajouter aux favoris");
        if (app.paired() && !app.isTv() && item.kind != Item.SERIES) actions.add("Lire sur la TV");
        // Un film peut se relire depuis le début.
        if (item.kind == Item.FILM) actions.add("Lire depuis le début");
        new AlertDialog.Builder(this).setTitle(item.name)
                .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        String action = actions.get(which);
                        if (which == 0) fav(item);
                        else if (action.equals("Lire sur la TV")) app.playOnTv(item);
                        else {   // un film se relit sans trace dans « Reprendre »
                            app.store.setSeen(item.url, false);
                            app.store.saveRecent(item, 0, 0);
                            Player.queue = new ArrayList<Item>(Collections.singletonList(item));
                            startActivity(new Intent(Main.this, Player.class).putExtra("index", 0));
                        }
                    }
                }).show();
    }

    // ---------- années ---------
    @SuppressWarnings("unchecked")
    private void chooseYear() {
        final ArrayList<Integer> all = app.store.years(kind(), languages());
        if (all.isEmpty()) { status.setText("Le serveur ne donne pas les années."); return; }
        final String[] labels = new String[all.size() + 1];
        labels[0] = "Toutes les années";
        for (int i = 0; i < all.size(); i++) labels[i + 1] = String.valueOf(all.get(i));
        int index = 0;
        int found = all.indexOf(year);
        if (found >= 0) index = found + 1;
        Ui.choose(this, "Année de sortie", labels, index, new Ui.Pick() {
            @Override public void at(int which) {
                year = which == 0 ? 0 : all.get(which - 1);
                if (which > 0) { category = null; everything = true; }  // on quitte la catégorie
                reload();
            }
        });
    }

    // ---------- tri ----------
    private void chooseSort() {
        Ui.choose(this, "Trier", SORTS, app.prefs.getInt("sort" + kind(), 0), new Ui.Pick() {
            @Override public void at(int which) {
                app.prefs.edit().putInt("sort" + kind(), which).apply();
                load();
            }
        });
    }

    // ---------- langues ----------
    @SuppressWarnings("unchecked")
    private void chooseLanguages() {
        final ArrayList<String> options = app.store.countries(kind());
        if (options.isEmpty()) { status.setText("Le serveur ne classe pas par langue."); return; }
        final LinkedHashSet<String> chosen = new LinkedHashSet<String>(languages());
        boolean[] on = new boolean[options.size()];
        for (int i = 0; i < on.length; i++) on[i] = chosen.contains(options.get(i));
        new AlertDialog.Builder(this)
                .setTitle("Langues affichées (aucune = toutes)")
                .setMultiChoiceItems(options.toArray(new String[0]), on,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override public void onClick(DialogInterface d, int which, boolean checked) {
                                if (checked) chosen.add(options.get(which));
                                else chosen.remove(options.get(which));
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        app.prefs.edit().putString("pays" + kind(), TextUtils.join(",", chosen)).apply();
                        category = null; everything = false;
                        reload();
                    }
                }).show();
    }

    @Override protected void onDestroy() {
        if (app.listener == this) app.listener = null;
        if (adapter != null && adapter.getCursor() != null) adapter.getCursor().close();
        super.onDestroy();
    }
}
