/*
 * Layout helpers beside Ui: columns, rows with their gap, panels, input fields, the single-choice
 * dialog and the top bar shared by Home, Main and Settings.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Colonnes, panneaux, champs, choix et barre du haut. */
public class Ui2 {

    public interface Pick { void at(int which); }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Adds with the gap used between chips and buttons. */
    static void add(LinearLayout row, View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        LinearLayout.LayoutParams lp = p == null ? new LinearLayout.LayoutParams(-2, -2)
                : new LinearLayout.LayoutParams(p.width, p.height);
        lp.rightMargin = Ui.dp(row.getContext(), 8);
        lp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(view, lp);
    }

    static LinearLayout panel(Context c) {
        LinearLayout p = column(c);
        p.setBackground(Ui.box(c, 0xFF18122F, 0));
        int m = Ui.dp(c, 8);
        p.setPadding(m, m, m, m);
        return p;
    }

    static EditText field(Context c, String hint, String value) {
        EditText e = new EditText(c);
        e.setSingleLine(true);
        e.setHint(hint);
        e.setText(value);
        e.setTextSize(14);
        e.setTextColor(0xFFF5F3FF);
        e.setHintTextColor(0xFF9C95BC);
        e.setBackground(Ui.selectable(c, 0xFF110C29));
        int m = Ui.dp(c, 10);
        e.setPadding(m, m, m, m);
        return e;
    }

    /** A choice closes the dialog, then pick runs. */
    static void choose(Activity a, String title, String[] labels, int checked, final Pick pick) {
        new AlertDialog.Builder(a).setTitle(title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        pick.at(which);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /** Logo, content, then the search and settings buttons. */
    static View header(final Activity a, View content, boolean search) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = logo(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 32));
        lp.rightMargin = Ui.dp(a, 12);
        bar.addView(logo, lp);
        bar.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        if (search) add(bar, Ui.icon(a, "search", "Rechercher", new Runnable() {
            public void run() { a.startActivity(new Intent(a, Main.class).putExtra("page", Main.SEARCH)); }
        }));
        if (!(a instanceof Settings)) add(bar, Ui.icon(a, "settings", "Réglages", new Runnable() {
            public void run() { a.startActivity(new Intent(a, Settings.class)); }
        }));
        return bar;
    }

    static ImageView logo(Context c) {
        ImageView l = new ImageView(c);
        l.setImageResource(Ui.res(c, "logo"));
        l.setScaleType(ImageView.ScaleType.FIT_START);
        l.setContentDescription("MonTV");
        return l;
    }
}
