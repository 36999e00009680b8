/*
 * Builds the rounded bottom navigation bar with four equal-width tabs, Home and Main's pages 0 to
 * 2, and the layout params that float it 10 dp above the screen's bottom edge. bar highlights the
 * current tab and makes tapping it do nothing; go opens Phone for HOME, reusing an instance
 * already on the back stack, or Main with the page extra, finishing the current Main so it is
 * replaced rather than left behind.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * La barre du bas, partagée entre l'écran d'accueil et les sections.
 */
public class Nav {

    /**
     * -1 cannot clash with Main's page numbers, which start at 0.
     */
    static final int HOME = -1;

    /** Place de la barre, en bas de l'écran. */
    static FrameLayout.LayoutParams place(Activity act) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(act, 66), Gravity.BOTTOM);
        int m = Ui.dp(act, 10);
        lp.leftMargin = m;
        lp.rightMargin = m;
        lp.bottomMargin = m;
        return lp;
    }

    /**
     * @param current la page affichée, ou HOME. Son onglet n'est pas un lien.
     */
    static View bar(final Activity act, final int current) {
        LinearLayout bar = new LinearLayout(act);
        GradientDrawable bg = Ui.box(act, 0xF51A1436, 0);
        // 33 dp is half the 66 dp height set by place, giving fully rounded ends.
        bg.setCornerRadius(Ui.dp(act, 33));
        bg.setStroke(Ui.dp(act, 1), 0x449D1CFF);
        bar.setBackground(bg);

        String[][] items = {
            {"home", "Accueil"}, {"live", "En direct"},
            {"film", "Films"}, {"series", "Séries"}
        };
        // pages[i] is the target of items[i]; both arrays must keep the same length and order.
        int[] pages = {HOME, Main.LIVE, Main.FILMS, Main.SERIES};
        for (int i = 0; i < items.length; i++) {
            final int page = pages[i];
            // The current tab takes the accent color for both icon and label.
            int c = page == current ? 0xFFB14DFF : 0xFFF5F3FF;

            LinearLayout col = Ui.column(act);
            col.setGravity(Gravity.CENTER);
            ImageView ic = new ImageView(act);
            ic.setImageResource(Ui.res(act, items[i][0]));
            ic.setColorFilter(c);
            col.addView(ic, new LinearLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24)));
            TextView t = Ui.text(act, 11, c);
            t.setText(items[i][1]);
            t.setGravity(Gravity.CENTER);
            col.addView(t, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            col.setClickable(true);
            col.setContentDescription(items[i][1]);
            col.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (page != current) go(act, page);
                }
            });
            // Zero width with weight 1 splits the bar evenly among the tabs.
            bar.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        return bar;
    }

    private static void go(Activity act, int page) {
        if (page == HOME) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing Phone and closes the activities
            // above it instead of creating another.
            act.startActivity(new Intent(act, Phone.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            act.startActivity(new Intent(act, Main.class).putExtra("page", page));
            if (act instanceof Main) act.finish();
        }
        // 0 and 0 turn off the transition animation, so switching tabs shows no slide or fade.
        act.overridePendingTransition(0, 0);
    }
}
