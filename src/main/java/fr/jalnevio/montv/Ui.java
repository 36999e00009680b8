/*
 * Small view helpers shared by every screen: sizes in dp, texts, rounded boxes, focus-aware
 * backgrounds for the D-pad, image buttons, chips and the drawables looked up by name; columns,
 * rows with their gap, panels, input fields, the single-choice dialog and the top bar shared by
 * Home, Main and Settings.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Les briques de l'interface, dans les couleurs de l'application. */
public class Ui {

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.0 gives 20 px, and 9 dp at 1.5
     * gives 13.5, which rounds to 14.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** One line unless the caller says otherwise. */
    static TextView text(Context c, int sp, int color) {
        // Callers that want wrapped text call setSingleLine(false) afterwards, as Detail's title
        // and paragraphs do.
        TextView t = new TextView(c);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static GradientDrawable box(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 10));
        // A stroke colour of 0 means no border. Any other value draws a 2 dp border.
        if (stroke != 0) d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /** Focused and pressed states stand out: the TV is driven with a D-pad. */
    static Drawable selectable(Context c, int color) {
        // A StateListDrawable uses the first state that matches in the order added. Pressed
        // therefore beats focused, focused beats selected, and the empty state set, added last, is
        // the default.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, box(c, 0x559D1CFF, 0xFFE040FB));
        s.addState(new int[]{android.R.attr.state_focused}, box(c, 0x449D1CFF, 0xFFE040FB));
        s.addState(new int[]{android.R.attr.state_selected}, box(c, 0x449D1CFF, 0xFFE040FB));
        // A color of 0 gives a transparent default, used by the bare icons.
        s.addState(new int[0], color == 0 ? new ColorDrawable(0) : box(c, color, 0));
        return s;
    }

    static ImageView icon(Context c, String icon, String label, Runnable action) {
        ImageView b = new ImageView(c);
        b.setImageResource(res(c, icon));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setContentDescription(label);
        b.setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3));
        // A 44 dp square. Ui.add copies this width and height when the icon joins a row.
        b.setLayoutParams(new ViewGroup.LayoutParams(dp(c, 44), dp(c, 44)));
        b.setBackground(selectable(c, 0));
        return pressed(b, action);
    }

    /** The named drawable at the start of the text, at 22 dp. */
    static <T extends TextView> T lead(T view, String icon) {
        int id = res(view.getContext(), icon);
        // getIdentifier returns 0 for an unknown name, and the view is then left without an icon.
        if (id == 0) return view;
        Drawable d = view.getContext().getDrawable(id);
        int h = dp(view.getContext(), 22);
        // Keeps the aspect ratio at a fixed height. For example, a 48×24 drawable at h = 44 px
        // gets width 88. An unknown intrinsic height gives a square.
        d.setBounds(0, 0, d.getIntrinsicHeight() > 0
                ? h * d.getIntrinsicWidth() / d.getIntrinsicHeight() : h, h);
        // Relative placement puts the icon on the start side, so it is on the left in
        // left-to-right text and on the right in right-to-left text.
        view.setCompoundDrawablesRelative(d, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
        return view;
    }

    static TextView chip(Context c, String label, Runnable action) {
        TextView t = text(c, 13, 0xFFF5F3FF);
        t.setText(label);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        t.setBackground(selectable(c, 0xFF18122F));
        return pressed(t, action);
    }

    /** Focusable for the D-pad, and running action when pressed. */
    private static <T extends View> T pressed(T view, final Runnable action) {
        // Focusable and clickable, so the D-pad can reach the view and a press runs the same
        // listener as a touch.
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        return view;
    }

    /** Chosen chips take the accent. */
    static void active(Context c, TextView chip, boolean on) {
        // A fresh selectable background each time keeps the focus and press outlines over the new
        // default fill.
        chip.setBackground(selectable(c, on ? 0xFF5B2A8C : 0xFF18122F));
        chip.setTextColor(on ? 0xFFFFFFFF : 0xFFF5F3FF);
        chip.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    static void fav(TextView chip, boolean on) {
        chip.setText(on ? "★ Favori" : "☆ Ajouter aux favoris");
        chip.setTextColor(on ? 0xFFFFC857 : 0xFFF5F3FF);
    }

    static void mark(TextView name, boolean fav) {
        CharSequence s = name.getText();
        // Adds the star at most once. Passing false never removes a star that is already there.
        if (fav && !s.toString().startsWith("★ ")) name.setText("★ " + s);
    }

    /** The main play action. */
    static TextView playing(TextView chip) {
        // Replaces any previous background, including the one set by active.
        chip.setBackground(selectable(chip.getContext(), 0xFFB14DFF));
        chip.setTextColor(0xFFFFFFFF);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        return chip;
    }

    static int res(Context c, String name) {
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    /**
     * Receives the index of the chosen label.
     */
    public interface Pick { void at(int which); }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Adds with the gap used between chips and buttons. */
    static void add(LinearLayout row, View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Only the width and height of existing params are kept, so an icon's 44 dp size survives
        // while any old margins are dropped.
        LinearLayout.LayoutParams lp = p == null ? new LinearLayout.LayoutParams(-2, -2)
                : new LinearLayout.LayoutParams(p.width, p.height);
        // The 8 dp gap goes on the right of each view, including the last one in the row.
        lp.rightMargin = dp(row.getContext(), 8);
        lp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(view, lp);
    }

    static LinearLayout panel(Context c) {
        LinearLayout p = column(c);
        p.setBackground(box(c, 0xFF18122F, 0));
        int m = dp(c, 8);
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
        e.setBackground(selectable(c, 0xFF110C29));
        int m = dp(c, 10);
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 96), dp(a, 32));
        lp.rightMargin = dp(a, 12);
        bar.addView(logo, lp);
        // Width 0 with weight 1 gives the content all the space the logo and the buttons leave.
        bar.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        if (search) add(bar, icon(a, "search", "Rechercher", new Runnable() {
            public void run() { a.startActivity(new Intent(a, Main.class).putExtra("page", Main.SEARCH)); }
        }));
        // The settings button is left out on the Settings screen itself.
        if (!(a instanceof Settings)) add(bar, icon(a, "settings", "Réglages", new Runnable() {
            public void run() { a.startActivity(new Intent(a, Settings.class)); }
        }));
        return bar;
    }

    static ImageView logo(Context c) {
        ImageView l = new ImageView(c);
        l.setImageResource(res(c, "logo"));
        // FIT_START keeps the logo against the start of its 96×32 dp slot.
        l.setScaleType(ImageView.ScaleType.FIT_START);
        l.setContentDescription("MonTV");
        return l;
    }
}
