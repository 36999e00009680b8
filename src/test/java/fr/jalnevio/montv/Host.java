/*
 * What Android does around the app, for Launch and the tests: starts activities as they ask,
 * shows the stand-ins of stubs/ to the app, lets the main looper run while the app's threads work,
 * and reads what a screen shows.
 */
package fr.jalnevio.montv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Stubs;

public class Host {
    private static Stubs stubs;

    /** A TV: the UI mode is set before App.onCreate, as on a real set. */
    public static class Tv extends App {
        @Override public void onCreate() {
            shadowOf((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            super.onCreate();
        }
    }

    /** The stand-in server, started once, and the app's outside addresses pointed at it. */
    static String stubs() throws Exception {
        if (stubs == null) stubs = Stubs.start(0, "stubs/catalogue.txt");
        point(stubs.address());
        return stubs.address();
    }

    static void point(String address) {
        Info.TMDB = address + "/3";
        Weather.WHERE = address + "/ipwho/";
        Weather.FORECAST = address + "/v1/forecast";
        Update.URL = address + "/version.json";
    }

    static App app() { return (App) RuntimeEnvironment.getApplication(); }

    /** The link that Settings builds for an Xtream account. */
    static String xtream(String user, String pass) throws Exception {
        return stubs() + "/get.php?username=" + user + "&password=" + pass + "&type=m3u_plus&output=m3u8";
    }

    /** The catalogue of an account, loaded as App loads it. */
    static App loaded(String url) throws Exception {
        App app = app();
        app.prefs.edit().putString("url", url).apply();
        app.refresh();
        settle();
        app.filters();
        return app;
    }

    /** The rows of a cursor, closed after. */
    static List<Item> items(android.database.Cursor c) {
        List<Item> out = new ArrayList<>();
        while (c.moveToNext()) out.add(Store.item(c));
        c.close();
        return out;
    }

    /** The first item of a kind, in one category or (null) in all. */
    static Item first(int kind, String cat) {
        return items(app().store.items(kind, cat, "", new java.util.HashSet<String>(), 0, 0)).get(0);
    }

    static List<String> names(android.database.Cursor c) { return names(items(c)); }

    static List<String> names(List<Item> items) {
        List<String> out = new ArrayList<>();
        for (Item i : items) out.add(i.name);
        return out;
    }

    /** The names of category rows {name, count}. */
    static List<String> cats(List<String[]> cats) {
        List<String> out = new ArrayList<>();
        for (String[] c : cats) out.add(c[0]);
        return out;
    }

    static App loaded() throws Exception { return loaded(xtream("demo", "secret")); }

    static Activity start(Class<? extends Activity> type, Intent extras) throws Exception {
        return start(new Intent(app(), type).putExtras(extras));
    }

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the activity of the intent, then each one that it starts in turn. */
    static Activity start(Intent intent) throws Exception {
        stack.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        open(intent);
        return follow();
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>)
            Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!top.get().isFinishing()) top.pause();
        }
        // As on Android, an activity that finishes in onCreate is not resumed.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        stack.add(c);
    }

    /** The activities that the top one started, as Android would start them; the top one. */
    static Activity follow() throws Exception {
        for (int guard = 0; guard < 20; guard++) {
            idle();
            Intent next = null;
            for (ActivityController<? extends Activity> c : stack) {
                Intent i = shadowOf(c.get()).getNextStartedActivity();
                if (i != null) next = i;
            }
            if (next == null) {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null) next = i;
            }
            if (next == null || next.getComponent() == null) break;
            open(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().isFinishing()) {
            stack.get(i).destroy();
            stack.remove(i);
        }
        return stack.get(stack.size() - 1).get();
    }

    /** The top activity leaves the foreground. */
    static void pause() { stack.get(stack.size() - 1).pause(); }

    /** Back from the top activity. */
    static Activity back() throws Exception {
        stack.remove(stack.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.resume();
        return follow();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The main looper's clock moved on, and what it has run. */
    static void later(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** Types into the field with that hint, then waits for the search to run. */
    static void type(View root, String hint, String text) throws InterruptedException {
        for (EditText e : views(root, EditText.class, new ArrayList<EditText>()))
            if (hint.contentEquals(e.getHint())) { e.setText(text); later(400); return; }
        throw new AssertionError("pas de champ " + hint);
    }

    /** The labels that a list or grid shows: a name for catalogue rows. */
    static List<String> shown(android.widget.AdapterView<?> v) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            Object o = v.getAdapter().getItem(i);
            out.add(o instanceof android.database.Cursor ? ((android.database.Cursor) o).getString(2)
                : o instanceof String[] ? ((String[]) o)[1] : String.valueOf(o));
        }
        return out;
    }

    static void tap(android.widget.AdapterView<?> v, int i) throws InterruptedException {
        v.performItemClick(v.getAdapter().getView(i, null, (ViewGroup) v), i, i);
        settle();
    }

    static void hold(android.widget.AdapterView<?> v, int i) {
        v.getOnItemLongClickListener().onItemLongClick(v, null, i, i);
        idle();
    }

    /** The item of that label in the dialog's list. */
    static void choose(String label) throws InterruptedException {
        android.widget.ListView l = ((AlertDialog) dialog()).getListView();
        int i = shown(l).indexOf(label);
        if (i < 0) throw new AssertionError(label + " absent de " + shown(l));
        tap(l, i);
    }

    /** Lets the main looper run until the condition holds, or a time limit. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        idle();
    }

    /** Lets the app's threads finish (loads, lists, details) and the main looper run what they post. */
    static void settle() throws InterruptedException {
        until(() -> !app().loading && !working(), 15000);
        for (int i = 0; i < 5; i++) { Thread.sleep(20); idle(); }
    }

    /** The app's own threads: plain, not daemons, not done. */
    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && !t.isDaemon() && t.isAlive()) return true;
        return false;
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** The playlist dialog: address, user name, password, then "Charger". */
    static void load(String address, String user, String pass) throws Exception {
        AlertDialog d = (AlertDialog) dialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        if (fields.isEmpty()) {
            // The TV's pairing dialog: "Saisir la playlist ici".
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            d = (AlertDialog) dialog();
            fields = views(d.getWindow().getDecorView(), EditText.class, fields);
        }
        fields.get(0).setText(address);
        fields.get(1).setText(user);
        fields.get(2).setText(pass);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** Every visible text under root, a line each. */
    static String texts(View root) {
        StringBuilder s = new StringBuilder();
        for (TextView t : views(root, TextView.class, new ArrayList<TextView>()))
            if (t.getText().length() > 0) s.append(t.getText()).append('\n');
        return s.toString();
    }

    static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The view showing this text (a row, a chip, a button), clicked. */
    static void click(View root, String text) throws InterruptedException {
        for (TextView t : views(root, TextView.class, new ArrayList<TextView>()))
            if (t.getText().toString().equals(text) || t.getText().toString().startsWith(text + "  ")) {
                View v = t;
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                settle();
                return;
            }
        throw new AssertionError("pas de « " + text + " » dans :\n" + texts(root));
    }
}
