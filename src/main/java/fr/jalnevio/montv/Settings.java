/*
 * Builds one scrollable settings page from the values in app.prefs, shown full screen on a phone
 * or, through TvSettings, as a centred overlay. onCreate lays out a fixed header and status line,
 * then calls build(), which empties the page column and adds every section again from the current
 * preferences. Each row runs a Runnable that opens a dialog or writes a preference and then calls
 * build() again, which puts the scroll offset and focus back where they were. While the activity
 * is resumed it is App's listener, so onData can update the status line and rebuild the page. The
 * dialog helpers collect input and pass the result to App methods such as refresh, sync, filters
 * and key.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tous les réglages sur une seule page, en plein écran sur un téléphone et en
 * surimpression sur une TV.
 *
 * Chaque ligne affiche la valeur courante ; un clic ouvre un choix ou une saisie,
 * puis la page se reconstruit.
 */
public class Settings extends Activity implements App.Listener {

    /** Langues proposées un peu partout (audio, sous-titres). */
    static final String[][] LANGS = {
            {"fr", "Français"}, {"en", "Anglais"}, {"es", "Espagnol"}, {"de", "Allemand"},
            {"it", "Italien"}, {"ar", "Arabe"}, {"", "Par défaut du flux"},
    };

    /**
     * Set once in onCreate by casting the Application; every row reads and writes preferences
     * through app.prefs.
     */
    private App app;
    /**
     * The column that build() empties and fills again; it sits inside scroll, so its scroll offset
     * can be saved and restored around a rebuild.
     */
    private LinearLayout page;
    private ScrollView scroll;
    /**
     * Sits outside page, so build() never clears it: a message set just before or just after a
     * rebuild stays visible.
     */
    private TextView status;
    /**
     * Reset to null at the start of build() and set by row() to the first row added, so it always
     * points to the top row of the current page.
     */
    private TextView first;   // sert à donner le focus à la page sur une télécommande

    /**
     * Converts density-independent units to pixels through Ui.dp; every padding and size here goes
     * through it.
     */
    private int dp(int v) { return Ui.dp(this, v); }

    /**
     * Lays out the frame, fills the page and then opens the dialog named by the intent extras, if
     * any.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (App) getApplication();

        // Sur une TV, les réglages s'ouvrent dans leur version en surimpression.
        if (app.isTv() && !(this instanceof TvSettings)) {
            // putExtras copies the "remote", "tv" and "playlist" flags, so the overlay opens the
            // same dialog; finish() and return stop this instance before it builds a layout of its
            // own.
            startActivity(new Intent(this, TvSettings.class).putExtras(getIntent()));
            finish();
            return;
        }
        // Orientation is set only for the full-screen phone page; the overlay is left as it is.
        if (!(this instanceof TvSettings)) app.orient(this);

        // The frame stacks the header, the status line and the scroll area, in that order.
        LinearLayout frame = Ui.column(this);
        status = Ui.text(this, 12, 0xFFB14DFF);

        if (this instanceof TvSettings) {
            // Sur la TV, un panneau encadré avec un titre.
            GradientDrawable box = Ui.box(this, 0xF5120C2E, 0);
            box.setStroke(dp(1), 0x88B14DFF);
            frame.setBackground(box);
            frame.setPadding(dp(18), dp(14), dp(18), dp(12));
            TextView title = Ui.text(this, 18, 0xFFF5F3FF);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText("Paramètres");
            frame.addView(title);
        } else {
            // Sur un téléphone, une barre avec un bouton de retour.
            frame.setBackgroundColor(0xFF07051A);
            frame.setPadding(dp(14), dp(8), dp(14), dp(8));
            LinearLayout bar = new LinearLayout(this);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            Ui.add(bar, Ui.icon(this, "back", "Retour", new Runnable() {
                @Override public void run() { finish(); }
            }));
            TextView title = Ui.text(this, 18, 0xFFF5F3FF);
            title.setText("● PARAMÈTRES");
            bar.addView(title);
            frame.addView(Ui.header(this, bar, true));
        }
        frame.addView(status);

        scroll = new ScrollView(this);
        page = Ui.column(this);
        scroll.addView(page);
        // Height 0 with weight 1 gives the scroll area all the height left under the header and
        // the status line.
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        if (this instanceof TvSettings) {
            // Le contenu est resserré au centre et limité à 82 % de la hauteur.
            DisplayMetrics screen = getResources().getDisplayMetrics();
            FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(0xB3000000);
            // Example on a 1280×720 screen at density 1: the width is min(560, 1280*8/10 = 1024) =
            // 560 px and the height is 720*82/100 = 590 px, centred on a dimmed background.
            overlay.addView(frame, new FrameLayout.LayoutParams(
                    Math.min(dp(560), screen.widthPixels * 8 / 10),
                    screen.heightPixels * 82 / 100, Gravity.CENTER));
            setContentView(overlay);
        } else {
            setContentView(frame);
        }

        // Must come after scroll and page exist, because build() reads scroll.getScrollY() and
        // fills page.
        build();

        // Des portes d'entrée directes, selon l'intent reçu.
        if (getIntent().getBooleanExtra("remote", false)) remote();
        else if (getIntent().getBooleanExtra("tv", false)) {
            // The extras are checked in order (remote, then tv, then playlist), so at most one
            // dialog opens; the "tv" entry picks the dialog that matches this device's role.
            if (app.isTv()) tvDialog(); else phoneDialog();
        } else if (getIntent().getBooleanExtra("playlist", false)) playlist();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.listener = this;
        app.account();    // rafraîchit l'abonnement
    }

    @Override
    protected void onDestroy() {
        // Clears the listener only if it still points here, so a newer settings page that
        // registered in its own onResume is not unhooked when an older one is destroyed.
        if (app.listener == this) app.listener = null;
        super.onDestroy();
    }

    @Override
    public void onData(String state) {
        // The state text is always shown, but the page is rebuilt only when app.loading is false,
        // so it does not rebuild over and over while data is still loading.
        status.setText(state);
        if (!app.loading) build();
    }

    // ── Construction d'une page ────────────────────────────────────────────

    private void section(String title) {
        // Section titles are upper-cased with the French locale, whatever the device locale is.
        TextView t = Ui.text(this, 13, 0xFFB14DFF);
        t.setText(title.toUpperCase(Locale.FRANCE));
        t.setPadding(dp(4), dp(14), 0, dp(4));
        page.addView(t);
    }

    private void note(String text) {
        TextView t = Ui.text(this, 13, 0xFF9C95BC);
        t.setSingleLine(false);
        t.setText(text);
        t.setPadding(dp(6), dp(2), 0, dp(2));
        page.addView(t);
    }

    /** Une ligne qui porte la valeur courante, et ouvre une action au clic. */
    private TextView row(String label, String value, final Runnable action) {
        // With a null value only the label shows; otherwise the text reads label, two spaces,
        // colon, two spaces, value, e.g. "Sous-titres  :  Désactivés".
        TextView t = Ui.chip(this, value == null ? label : label + "  :  " + value, action);
        t.setSingleLine(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(4);
        page.addView(t, lp);
        // Only the first row of a build is kept, as the focus target used when nothing else has
        // focus.
        if (first == null) first = t;
        return t;
    }

    /** Réglage activé ou non : chaque clic l'inverse. */
    private void toggle(String label, final String key, final boolean def) {
        // The value is read once, when the row is built; the click writes its opposite and
        // rebuilds, so the next row reads the new value.
        final boolean on = app.prefs.getBoolean(key, def);
        row(label, on ? "Activé" : "Désactivé", new Runnable() {
            @Override public void run() {
                app.prefs.edit().putBoolean(key, !on).apply();
                build();
            }
        });
    }

    /** Réglage à plusieurs valeurs : un clic ouvre la liste des choix. */
    private void choice(String label, final String key, String def, final String[][] values) {
        // If the stored value matches no entry, index stays 0 and the first label is shown; e.g. a
        // stored quality "2" shows "La meilleure (4K si possible)", and the preference keeps "2"
        // until the user picks a value.
        final String current = app.prefs.getString(key, def);
        String[] shown = new String[values.length];
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            shown[i] = values[i][1];
            if (values[i][0].equals(current)) index = i;
        }
        final String[] labels = shown;
        final int selected = index;
        row(label, labels[index], new Runnable() {
            @Override public void run() {
                Ui.choose(Settings.this, label, labels, selected, new Ui.Pick() {
                    @Override public void at(int i) {
                        SharedPreferences.Editor edit = app.prefs.edit().putString(key, values[i][0]);
                        // When the category language changes, the "pays0" to "pays2" keys are
                        // removed in the same edit, before apply().
                        if (key.equals("country")) edit.remove("pays0").remove("pays1").remove("pays2");
                        edit.apply();
                        build();
                    }
                });
            }
        });
    }

    private void build() {
        // Scroll offset and focused position are read before removeAllViews(); afterwards the old
        // views are gone.
        int scrolled = scroll.getScrollY();
        // indexOfChild gives -1 when no child of page has focus; because build adds views in a
        // fixed order, the same index is found again after the rebuild.
        int focusedIndex = page.indexOfChild(page.getFocusedChild());
        page.removeAllViews();
        first = null;

        // ── Abonnement du compte ───────────────────────────────────────────
        section("Mon abonnement");
        // An empty expiry string means there is no account information, so only an explanatory
        // note is shown.
        String expiry = app.expiry();
        boolean fromServer = app.prefs.contains("acc_status");
        if (expiry.length() == 0) {
            note("Pas d'information du serveur (playlist M3U simple, ou serveur pas encore interrogé).");
        } else {
            TextView big = Ui.text(this, 22, 0xFFF5F3FF);
            big.setText(expiry);
            big.setPadding(dp(6), 0, 0, 0);
            page.addView(big);
            // Integer.MAX_VALUE means no end date; a negative count means the account has ended,
            // e.g. -3 shows "Terminé depuis 3 jour(s)".
            int jours = app.daysLeft();
            note(jours == Integer.MAX_VALUE ? "Pas de date de fin annoncée."
                    : jours >= 0 ? "Fin dans " + jours + " jour(s)"
                    : "Terminé depuis " + (-jours) + " jour(s)");
        }
        if (fromServer) {
            // This local variable hides the status field. The four known server words are
            // translated; any other value is shown as received.
            String status = app.prefs.getString("acc_status", "");
            if (status.equals("Active")) status = "Actif";
            else if (status.equals("Expired")) status = "Expiré";
            else if (status.equals("Banned")) status = "Bloqué";
            else if (status.equals("Disabled")) status = "Désactivé";
            StringBuilder line = new StringBuilder("État : ").append(status);
            if ("1".equals(app.prefs.getString("acc_is_trial", ""))) line.append(" (essai)");
            line.append("\nConnexions utilisées : ").append(app.prefs.getString("acc_active_cons", "?"))
                    .append(" / ").append(app.prefs.getString("acc_max_connections", "?"));
            // acc_created_at holds seconds, so it is multiplied by 1000 to get the milliseconds
            // Date expects; the creation line appears only when the parsed value is above zero.
            long created = (long) Xtream.number(app.prefs.getString("acc_created_at", ""));
            if (created > 0) line.append("\nCompte créé le ")
                    .append(new SimpleDateFormat("d MMMM yyyy", Locale.FRANCE).format(new Date(created * 1000)));
            note(line.toString());
        }

        // ── Playlist ───────────────────────────────────────────────────────
        section("Playlist");
        row("Tout mettre à jour", null, new Runnable() {
            @Override public void run() { status.setText("Mise à jour…"); app.refresh(); }
        });
        row("Ma connexion", null, new Runnable() {
            @Override public void run() { playlist(); }
        });
        {
            // Hours between automatic updates, 24 when nothing is stored; a stored value that is
            // not in the list, e.g. 48, is labelled "Chaque jour" (index 2) but stays 48 until a
            // choice is made.
            final int currentAuto = app.prefs.getInt("auto", 24);
            final int[] hours = {0, 12, 24, 72, 168};
            final String[] labels = {"Jamais", "Toutes les 12 h", "Chaque jour", "Tous les 3 jours", "Chaque semaine"};
            int i = 2;
            for (int k = 0; k < hours.length; k++) if (hours[k] == currentAuto) i = k;
            final int index = i;
            row("Mise à jour automatique", labels[i], new Runnable() {
                @Override public void run() {
                    Ui.choose(Settings.this, "Mise à jour automatique", labels, index, new Ui.Pick() {
                        @Override public void at(int choice) {
                            app.prefs.edit().putInt("auto", hours[choice]).apply();
                            build();
                        }
                    });
                }
            });
        }
        row("Masquer des catégories de chaînes", null, new Runnable() {
            @Override public void run() { hide(Item.LIVE); }
        });
        row("Masquer des catégories de films", null, new Runnable() {
            @Override public void run() { hide(Item.FILM); }
        });
        row("Masquer des catégories de séries", null, new Runnable() {
            @Override public void run() { hide(Item.SERIES); }
        });

        // ── Lecture ────────────────────────────────────────────────────────
        section("Lecture");
        choice("Qualité préférée", "quality", "5",
                new String[][] {{"5", "La meilleure (4K si possible)"}, {"4", "Full HD maximum"}, {"3", "HD maximum"}});
        choice("Langue audio", "audio", "fr", LANGS);
        // clone() copies only the outer array; the last slot is then replaced with a new pair, so
        // LANGS keeps its own "Par défaut du flux" entry.
        String[][] subLangs = LANGS.clone();
        subLangs[subLangs.length - 1] = new String[] {"", "Désactivés"};
        choice("Sous-titres", "sub", "", subLangs);
        choice("Taille des sous-titres", "subSize", "18",
                new String[][] {{"14", "Petite"}, {"18", "Normale"}, {"24", "Grande"}, {"32", "Très grande"}});
        {
            final String[] labels = {"Adapté", "Étiré", "Zoom"};
            // The row shows the label stored at "aspect"; each click moves it through 0, 1, 2 and
            // back to 0 with a modulo of 3.
            row("Format d'image", labels[app.prefs.getInt("aspect", 0)], new Runnable() {
                @Override public void run() {
                    app.prefs.edit().putInt("aspect", (app.prefs.getInt("aspect", 0) + 1) % 3).apply();
                    build();
                }
            });
        }
        toggle("Aperçu des chaînes", "preview", true);
        toggle("Reprendre où je m'étais arrêté", "resume", true);
        toggle("Épisode suivant automatique", "nextEp", true);

        // ── Affichage ──────────────────────────────────────────────────────
        section("Affichage");
        // Shows the city detected for the weather, or says detection is automatic while
        // app.weather is null.
        note("Ville (météo) : " + (app.weather == null ? "détection automatique"
                : app.weather.name + " (détectée automatiquement)"));
        choice("Langue des catégories par défaut", "country", "FR",
                new String[][] {{"FR", "Français (FR)"}, {"EN", "Anglais (EN)"}, {"", "Toutes"}});
        // The row only says whether a key is stored and never shows the key itself; the dialog is
        // opened with the current value filled in.
        row("Clé TMDB (résumés manquants)",
                app.prefs.getString("tmdb", "").length() > 0 ? "renseignée" : "facultative", new Runnable() {
            @Override public void run() {
                ask("Clé TMDB", app.prefs.getString("tmdb", ""), false, new Answer() {
                    @Override public void is(String s) {
                        app.prefs.edit().putString("tmdb", s).apply();
                        build();
                    }
                });
            }
        });

        // ── Contrôle parental ──────────────────────────────────────────────
        section("Contrôle parental");
        note("Les catégories adultes sont masquées. Un code permet de les afficher.");
        // The code is read when the page is built; the dialogs below compare against this copy,
        // which the next build() reads again.
        final String pin = app.prefs.getString("ppin", "");
        // The label follows the state: "Créer un code" when no code exists, otherwise "Masquer à
        // nouveau" or "Déverrouiller" depending on app.unlocked.
        row(pin.length() == 0 ? "Créer un code" : app.unlocked ? "Masquer à nouveau" : "Déverrouiller",
                null, new Runnable() {
            @Override public void run() {
                // Secret input gives a numeric password field; a new code shorter than 4
                // characters is rejected, and an existing one must match exactly to flip
                // app.unlocked.
                ask(pin.length() == 0 ? "Choisis un code (4 chiffres ou plus)" : "Code parental", "", true,
                        new Answer() {
                    @Override public void is(String code) {
                        if (pin.length() == 0) {
                            if (code.length() < 4) { status.setText("4 chiffres minimum"); return; }
                            app.prefs.edit().putString("ppin", code).apply();
                        } else if (code.equals(pin)) {
                            app.unlocked = !app.unlocked;
                        } else {
                            // The early return skips filters() and build(), so a wrong code
                            // changes nothing except the status line.
                            status.setText("Code incorrect");
                            return;
                        }
                        // Reapplies the category filters once the code or the lock state has
                        // changed, then rebuilds the page to show the new label.
                        app.filters();
                        build();
                    }
                });
            }
        });
        // The delete row exists only while a code is stored, and deleting also locks again
        // (app.unlocked = false) before the filters are reapplied.
        if (pin.length() > 0) {
            row("Supprimer le code parental", null, new Runnable() {
                @Override public void run() {
                    ask("Code parental actuel", "", true, new Answer() {
                        @Override public void is(String code) {
                            if (!code.equals(pin)) { status.setText("Code incorrect"); return; }
                            app.prefs.edit().remove("ppin").apply();
                            app.unlocked = false;
                            app.filters();
                            build();
                            // Set after build(), which does not touch the status line, so the
                            // message stays on screen.
                            status.setText("Code supprimé");
                        }
                    });
                }
            });
        }

        // ── Ma TV ──────────────────────────────────────────────────────────
        section("Ma TV");
        // The label and the click depend on the current role: a TV shows its pairing code, a phone
        // opens pairing or the paired-TV menu.
        row(app.isTv() ? "Relier un téléphone ou le PC (voir le code)" : "Relier / synchroniser ma TV", null,
                new Runnable() {
            @Override public void run() { if (app.isTv()) tvDialog(); else phoneDialog(); }
        });
        row("Cet appareil est", app.isTv() ? "la TV" : "un téléphone", new Runnable() {
            @Override public void run() {
                boolean tv = app.isTv();
                // The role is flipped using the value read before the write: a device that was a
                // TV stops its receiver, a phone starts one.
                app.prefs.edit().putBoolean("tv", !tv).apply();
                if (tv) app.stopReceiver(); else app.startReceiver();
                build();
            }
        });

        // ── Mes données ────────────────────────────────────────────────────
        section("Mes données");
        // Each erase action first asks for confirmation through sure(), which also prints "C'est
        // fait" afterwards.
        row("Effacer l'historique de lecture", null, new Runnable() {
            @Override public void run() {
                sure("Effacer l'historique ?", new Runnable() {
                    @Override public void run() { app.store.clearRecents(); }
                });
            }
        });
        row("Effacer les favoris", null, new Runnable() {
            @Override public void run() {
                sure("Effacer tous les favoris ?", new Runnable() {
                    @Override public void run() { app.store.clearFavorites(); }
                });
            }
        });
        row("Remettre tous les titres au réglage par défaut", null, new Runnable() {
            @Override public void run() {
                // The dialog is built here instead of with sure() so the confirm button can read
                // "Oui" instead of "Oui, effacer".
                new AlertDialog.Builder(Settings.this)
                        .setTitle("Oublier les réglages propres à chaque titre ?")
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                app.store.clearPrefs();
                                status.setText("C'est fait");
                            }
                        })
                        .show();
            }
        });

        // ── À propos ───────────────────────────────────────────────────────
        section("À propos");
        // The shown version number comes from Update.version at build time.
        note("OCULIA TV · lecteur-tv.example · version " + Update.version(this) + "\n"
                + "Lecteur de tes propres playlists : aucune chaîne n'est fournie.\n"
                + "Météo : Open-Meteo. Ville : ipwho.is, d'après ta connexion Internet.");
        // Update.check gets the status line so it can report the result there.
        row("Rechercher une mise à jour", null, new Runnable() {
            @Override public void run() { Update.check(Settings.this, status); }
        });

        // On remet le défilement et le focus où ils étaient.
        scroll.post(new Runnable() {
            @Override public void run() { scroll.scrollTo(0, scrolled); }
        });
        // The focused position is restored if a view still exists there; otherwise the first row
        // gets focus, but only when nothing in the window has focus, so a remote control always
        // has a place to start.
        View kept = focusedIndex >= 0 ? page.getChildAt(focusedIndex) : null;
        if (kept != null) kept.requestFocus();
        else if (getCurrentFocus() == null && first != null) first.requestFocus();
    }

    // ── Quelques saisies, pour les champs qui ne se choisissent pas dans une liste ──

    private interface Answer { void is(String value); }

    /**
     * Opens a one-field dialog and passes the trimmed text to answer only when "Valider" is
     * pressed; "Annuler" does nothing.
     */
    private void ask(String title, String current, boolean secret, final Answer answer) {
        final EditText edit = Ui.field(this, "", current);
        // Numeric password input: only digits on the keyboard, and the characters are hidden.
        if (secret) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setView(form(edit))
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        answer.is(edit.getText().toString().trim());
                    }
                }).show();
    }

    /**
     * Confirmation dialog: go runs only on the positive button, and the status line then reads
     * "C'est fait".
     */
    private void sure(String title, final Runnable go) {
        new AlertDialog.Builder(this).setTitle(title).setNegativeButton("Annuler", null)
                .setPositiveButton("Oui, effacer", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { go.run(); status.setText("C'est fait"); }
                }).show();
    }

    /** Coche ce qu'il faut masquer (pour la langue choisie) : appliqué à la validation. */
    private void hide(final int type) {
        // Only the chosen category language is listed, and only when the store has categories for
        // it with this type; otherwise an empty set is passed.
        String country = app.prefs.getString("country", "FR");
        LinkedHashSet<String> one = new LinkedHashSet<String>();
        if (country.length() > 0 && app.store.countries(type).contains(country)) one.add(country);
        final ArrayList<String> names = app.store.categoryNames(type, one);
        // With no categories the dialog is skipped and the status line says so.
        if (names.isEmpty()) { status.setText("Aucune catégorie."); return; }
        // The stored set is copied into a new HashSet because Android does not allow changing the
        // set that getStringSet returns; the checkbox clicks change only this copy.
        final Set<String> off = new HashSet<String>(app.prefs.getStringSet("hidden" + type, new HashSet<String>()));
        boolean[] checked = new boolean[names.size()];
        // A box is ticked when its name is already in the hidden set for this type ("hidden0",
        // "hidden1" or "hidden2").
        for (int i = 0; i < checked.length; i++) checked[i] = off.contains(names.get(i));
        new AlertDialog.Builder(this).setTitle("Cocher = masquer")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override public void onClick(DialogInterface d, int which, boolean on) {
                        if (on) off.add(names.get(which)); else off.remove(names.get(which));
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Changes are saved only on OK; closing the dialog any other way throws
                        // the copy away. filters() then applies the new hidden set.
                        app.prefs.edit().putStringSet("hidden" + type, off).apply();
                        app.filters();
                    }
                }).show();
    }

    /**
     * Wraps dialog fields in a padded column so they do not touch the dialog edges.
     */
    private LinearLayout form(View... views) {
        LinearLayout col = Ui.column(this);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        for (View v : views) col.addView(v);
        return col;
    }

    // ── Playlist, TV reliée, télécommande ──────────────────────────────────

    private void playlist() {
        // The three fields start with the stored input, user and password values.
        final EditText input = Ui.field(this, "Lien M3U, ou adresse du serveur Xtream",
                app.prefs.getString("input", ""));
        final EditText user = Ui.field(this, "Identifiant Xtream (vide si lien M3U)",
                app.prefs.getString("user", ""));
        final EditText pass = Ui.field(this, "Mot de passe Xtream",
                app.prefs.getString("pass", ""));
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ScrollView s = new ScrollView(this);
        s.addView(form(input, user, pass));
        new AlertDialog.Builder(this)
                .setTitle("Ma playlist").setView(s)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Charger", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        String value = input.getText().toString().trim();
                        String u = user.getText().toString().trim();
                        String p = pass.getText().toString().trim();
                        // An empty link or address does nothing.
                        if (value.length() == 0) return;
                        // If all three values are unchanged and the store already has data,
                        // nothing is reloaded.
                        if (value.equals(app.prefs.getString("input", ""))
                                && u.equals(app.prefs.getString("user", ""))
                                && p.equals(app.prefs.getString("pass", ""))
                                && !app.store.isEmpty()) return;
                        String url = value.contains("://") ? value : "http://" + value;
                        if (u.length() > 0) {
                            try {
                                url = url.replaceAll("/+$", "") + "/get.php?username="
                                        + URLEncoder.encode(u, "UTF-8") + "&password="
                                        + URLEncoder.encode(p, "UTF-8")
                                        + "&type=m3u_plus&output=m3u8";
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 support is required of every Java platform, so this
                                // exception is not expected here.
                                throw new RuntimeException(e);
                            }
                        }
                        SharedPreferences.Editor edit = app.prefs.edit()
                                .putString("input", value).putString("user", u)
                                .putString("pass", p).putString("url", url);
                        // The cached account values are removed so the page does not show the old
                        // account's information for the new source.
                        for (String k : new String[] {"status", "exp_date", "max_connections", "active_cons", "is_trial", "created_at"})
                            edit.remove("acc_" + k);
                        edit.apply();
                        status.setText("Chargement…");
                        // The status line says "Chargement…" until App reports back through
                        // onData.
                        app.refresh();
                    }
                })
                .show();
    }

    /**
     * Shows the pairing code and this TV's local address; with several private IPv4 addresses the
     * last one found is shown.
     */
    private void tvDialog() {
        String addr = "inconnue";
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(nic.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress())
                        addr = a.getHostAddress();
        } catch (SocketException ignored) {}
        new AlertDialog.Builder(this)
                .setTitle("Relier le téléphone")
                .setMessage("Sur le téléphone : roue crantée, « Relier ma TV », puis entre ce code.\n\n"
                        + "Code : " + app.pin() + "\n"
                        + "Adresse de la TV : " + addr + "\n\n"
                        + "Les deux appareils doivent être sur le même Wi-Fi, avec OCULIA TV ouvert sur la TV.")
                .setPositiveButton("Fermer", null)
                .setNeutralButton("Saisir la playlist ici", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { playlist(); }
                })
                .show();
    }

    private void phoneDialog() {
        // An unpaired phone goes straight to pairing instead of the menu.
        if (!app.paired()) { pair(); return; }
        // cast is read when the menu opens; item 1 writes its opposite and shows a toast naming
        // the new target.
        final boolean cast = app.prefs.getBoolean("cast", false);
        String[] items = {
                "Synchroniser (playlist, favoris, reprise)",
                cast ? "Lecture : sur la TV (changer)" : "Lecture : sur ce téléphone (changer)",
                "Télécommande",
                "Oublier la TV",
        };
        new AlertDialog.Builder(this).setTitle("Ma TV")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) app.sync("TV synchronisée");
                        else if (which == 1) {
                            app.prefs.edit().putBoolean("cast", !cast).apply();
                            app.toast(!cast ? "Les chaînes s'ouvriront sur la TV"
                                    : "Les chaînes s'ouvriront sur le téléphone");
                        } else if (which == 2) remote();
                        else app.prefs.edit().remove("peerPin").remove("peerHost").remove("cast").apply();
                    }
                }).show();
    }

    /**
     * Saves the trimmed code and host, an empty host included, then starts a sync through App.
     */
    private void pair() {
        final EditText code = Ui.field(this, "Code à 6 chiffres affiché sur la TV", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText ip = Ui.field(this, "Adresse de la TV (facultatif)", "");
        new AlertDialog.Builder(this).setTitle("Relier ma TV").setView(form(code, ip))
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Relier", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        app.prefs.edit().putString("peerPin", code.getText().toString().trim())
                                .putString("peerHost", ip.getText().toString().trim()).apply();
                        app.sync("TV reliée et synchronisée");
                    }
                }).show();
    }

    /**
     * Each pair gives an icon name and a key; the key is both the button's label and the command
     * sent through app.key, so the "rew" icon sends "back".
     */
    private void remote() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(16), dp(16), dp(16), dp(16));
        for (String[] key : new String[][] {
                {"prev", "prev"}, {"rew", "back"}, {"pause", "pause"},
                {"fwd", "fwd"}, {"next", "next"}, {"stop", "stop"}})
            Ui.add(row, Ui.icon(this, key[0], key[1], new Runnable() {
                @Override public void run() { app.key(key[1]); }
            }));
        new AlertDialog.Builder(this).setTitle("Télécommande").setView(row)
                .setPositiveButton("Fermer", null).show();
    }
}
