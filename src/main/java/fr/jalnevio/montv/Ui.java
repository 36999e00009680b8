/*
 * Small view helpers shared by every screen: sizes in dp, texts, rounded boxes, focus-aware
 * backgrounds for the D-pad, image buttons, chips and the drawables looked up by name.
 */
package fr.jalnevio.montv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Les briques de l'interface, dans les couleurs de l'application. */
public class Ui {

    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** One line unless the caller says otherwise. */
    static TextView text(Context c, int sp, int color) {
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
        if (stroke != 0) d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /** Focused and pressed states stand out: the TV is driven with a D-pad. */
    static Drawable selectable(Context c, int color) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, box(c, 0x559D1CFF, 0xFFE040FB));
        s.addState(new int[]{android.R.attr.state_focused}, box(c, 0x449D1CFF, 0xFFE040FB));
        s.addState(new int[]{android.R.attr.state_selected}, box(c, 0x449D1CFF, 0xFFE040FB));
        s.addState(new int[0], color == 0 ? new ColorDrawable(0) : box(c, color, 0));
        return s;
    }

    static ImageView icon(Context c, String icon, String label, Runnable action) {
        ImageView b = new ImageView(c);
        b.setImageResource(res(c, icon));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setContentDescription(label);
        b.setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3));
        b.setLayoutParams(new ViewGroup.LayoutParams(dp(c, 44), dp(c, 44)));
        b.setBackground(selectable(c, 0));
        return pressed(b, action);
    }

    /** The named drawable at the start of the text, at 22 dp. */
    static <T extends TextView> T lead(T view, String icon) {
        int id = res(view.getContext(), icon);
        if (id == 0) return view;
        Drawable d = view.getContext().getDrawable(id);
        int h = dp(view.getContext(), 22);
        d.setBounds(0, 0, d.getIntrinsicHeight() > 0
                ? h * d.getIntrinsicWidth() / d.getIntrinsicHeight() : h, h);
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
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        return view;
    }

    /** Chosen chips take the accent. */
    static void active(Context c, TextView chip, boolean on) {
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
        if (fav && !s.toString().startsWith("★ ")) name.setText("★ " + s);
    }

    /** The main play action. */
    static TextView playing(TextView chip) {
        chip.setBackground(selectable(chip.getContext(), 0xFFB14DFF));
        chip.setTextColor(0xFFFFFFFF);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        return chip;
    }

    static int res(Context c, String name) {
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }
}
