/*
 * Builds the main menu as a dialog sheet anchored to the bottom: a handle bar, a status line,
 * grouped rows for navigation, TV pairing, playlist and settings, then the expiry line from App.
 * Every row is made by row, which dismisses the dialog when given one and then runs its Runnable;
 * open produces Runnables that start Main with a page number or Settings with a boolean flag. The
 * TV group depends on app.paired() and the "cast" preference, both read once while building, so
 * the menu must be reopened to show their new state.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Le menu principal, porté par un panneau du bas.
 */
public class Menu {

    static void show(Activity act) {
        App app = (App) act.getApplication();

        final Dialog d = new Dialog(act, android.R.style.Theme_Material_Dialog);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.column(act);
        GradientDrawable sheet = Ui.box(act, 0xFF110C29, 0);
        float r = Ui.dp(act, 24);
        // Radii come in pairs per corner starting top-left, so only the two top corners are
        // rounded while the bottom edge stays square against the screen.
        sheet.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(sheet);
        root.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 20));

        View handle = new View(act);
        handle.setBackground(Ui.box(act, 0x55FFFFFF, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(Ui.dp(act, 40), Ui.dp(act, 4));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(handle, hp);

        // Starts empty; only the update check writes here, which is why that row keeps the dialog
        // open.
        TextView stat = Ui.text(act, 13, 0xFFB14DFF);
        stat.setSingleLine(false);
        stat.setPadding(Ui.dp(act, 6), Ui.dp(act, 6), 0, 0);
        root.addView(stat);

        // ── Navigation ─────────────────────────────────────────────────
        LinearLayout sUp = group(act, root);
        // Pages 3 and 4 go to Main through the "page" extra; the bottom bar uses 0 to 2 for its
        // tabs.
        row(act, d, sUp, "replay", "Replay", open(act, Main.class, "page", Main.REPLAY));
        row(act, d, sUp, "star", "Mes favoris", open(act, Main.class, "page", Main.FAVS));

        // ── TV ────────────────────────────────────────────────────────
        LinearLayout sTv = group(act, root);
        if (app.paired()) {
            row(act, d, sTv, "remote", "Télécommande TV", open(act, Settings.class, "remote", 1));

            row(act, d, sTv, "sync", "Synchroniser avec la TV", new Runnable() {
                public void run() {
                    app.sync("TV synchronisée");
                }
            });

            final boolean cast = app.prefs.getBoolean("cast", false);
            // The label and the toggle both use the cast value captured at build time, so a tap
            // stores its opposite and the new label appears only in a reopened menu.
            row(act, d, sTv, "tv", cast ? "Lecture : sur la TV" : "Lecture : sur ce téléphone",
                new Runnable() {
                    public void run() {
                        app.prefs.edit().putBoolean("cast", !cast).apply();
                        app.toast(!cast ? "Les chaînes s'ouvriront sur la TV" : "Les chaînes s'ouvriront sur le téléphone");
                    }
                });

            row(act, d, sTv, "remote", "Oublier la TV", new Runnable() {
                public void run() {
                    // Désappairer remet aussi la lecture sur ce téléphone :
                    // un choix sans objet ne doit pas survivre à la TV.
                    app.prefs.edit().remove("peerPin").remove("peerHost").remove("cast").apply();
                }
            });
        } else {
            row(act, d, sTv, "tv", "Relier ma TV", open(act, Settings.class, "tv", 1));
        }

        // ── Playlist ──────────────────────────────────────────────────
        LinearLayout sList = group(act, root);
        row(act, d, sList, "list", "Ma playlist", open(act, Settings.class, "playlist", 1));
        row(act, d, sList, "sync", "Actualiser la playlist", new Runnable() {
            public void run() {
                app.refresh();
            }
        });
        row(act, d, sList, "sliders", "Réglages", new Runnable() {
            public void run() {
                act.startActivity(new Intent(act, Settings.class));
            }
        });
        // Le panneau reste ouvert : la recherche affiche son état dans stat.
        row(act, null, sList, "download", "Rechercher une mise à jour", new Runnable() {
            public void run() {
                Update.check(act, stat);
            }
        });

        TextView sub = Ui.text(act, 12, 0xFF9C95BC);
        sub.setText(app.expiryLine());
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(act, 12), 0, 0);
        root.addView(sub);

        // The sheet sits in a ScrollView so a long menu still fits on short screens.
        ScrollView sc = new ScrollView(act);
        sc.addView(root);
        d.setContentView(sc);
        d.show();
        Window w = d.getWindow();
        // A transparent window background and zero decor padding let the rounded sheet reach the
        // screen edges; full width, wrapped height and bottom gravity pin it to the bottom.
        w.setBackgroundDrawable(new ColorDrawable(0));
        w.getDecorView().setPadding(0, 0, 0, 0);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.BOTTOM);
    }

    /**
     * value is used only when the target is Main; for any other class key is set to true and value
     * is ignored, so open(act, Settings.class, "remote", 1) starts Settings with remote=true.
     */
    private static Runnable open(final Activity act, final Class<?> to, final String key, final int value) {
        return new Runnable() {
            public void run() {
                Intent i = new Intent(act, to);
                if (to == Main.class) {
                    i.putExtra(key, value);
                } else {
                    i.putExtra(key, true);
                }
                act.startActivity(i);
            }
        };
    }

    /** Ajoute au menu un bloc de rangées. */
    private static LinearLayout group(Activity act, LinearLayout root) {
        LinearLayout g = Ui.column(act);
        g.setBackground(Ui.box(act, 0xFF18122F, 0));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gp.topMargin = Ui.dp(act, 10);
        root.addView(g, gp);
        return g;
    }

    private static void row(final Activity act, final Dialog d, LinearLayout sheet, String ic, String label, final Runnable action) {
        // A 1-pixel divider goes before every row except the first of its group.
        if (sheet.getChildCount() > 0) {
            View sep = new View(act);
            sep.setBackgroundColor(0x1FFFFFFF);
            sheet.addView(sep, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        TextView b = Ui.lead(Ui.text(act, 15, 0xFFF5F3FF), ic);
        b.setCompoundDrawablePadding(Ui.dp(act, 14));
        b.setText(label);
        b.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14));
        b.setBackground(Ui.selectable(act, 0));
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // d is null for rows that must keep the sheet open; otherwise the dialog is
                // dismissed before the action runs.
                if (d != null) d.dismiss();
                action.run();
            }
        });
        sheet.addView(b, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
