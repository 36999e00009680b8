/*
 * The update check: reads the published version from a small JSON file on the app's site, off the
 * UI thread, and tells in the given status line whether this version is the latest.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.util.Map;

/** Recherche d'une mise à jour. */
public class Update {
    static String URL = "https://lecteur-tv.example/version.json";

    /** The manifest's versionName. */
    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    static void check(Activity a, final TextView status) {
        final App app = (App) a.getApplication();
        final String mine = version(a);
        status.setText("Recherche d'une mise à jour…");
        new Thread(new Runnable() {
            public void run() {
                String said;
                try {
                    Object o = Xtream.json(URL);
                    Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : java.util.Collections.emptyMap();
                    String latest = m.get("version") == null ? "" : String.valueOf(m.get("version"));
                    if (latest.length() == 0) throw new java.io.IOException("réponse invalide");
                    said = newer(latest, mine)
                        ? "Nouvelle version " + latest + " disponible : " + m.get("url")
                        : "Tu as la dernière version (" + mine + ").";
                } catch (Exception e) {
                    said = "Impossible de vérifier les mises à jour pour le moment.";
                }
                final String text = said;
                app.ui.post(new Runnable() {
                    public void run() { status.setText(text); }
                });
            }
        }).start();
    }

    /** Dotted versions compared number by number: 1.10 is newer than 1.9. */
    static boolean newer(String latest, String mine) {
        String[] a = latest.split("\\."), b = mine.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? (int) Xtream.number(a[i]) : 0;
            int y = i < b.length ? (int) Xtream.number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
