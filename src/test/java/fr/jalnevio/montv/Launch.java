/*
 * The start, not a test: it asserts nothing and the default test run leaves it out. It does the
 * host's part: starts the manifest's launcher activity as Android would (the LEANBACK one with
 * -Dlaunch.tv=true), points the app's outside addresses at -Dlaunch.stubs=ADDRESS, types
 * -Dlaunch.url=ADDRESS (with -Dlaunch.user and -Dlaunch.pass for an Xtream account) into the
 * first-start playlist dialog and presses "Charger", lets the app's loads end, then prints what the
 * screen shows and writes target/launch.png.
 *
 *   mvn -q test -Dtest=Launch -Dlaunch.stubs=http://127.0.0.1:8080 -Dlaunch.url=http://127.0.0.1:8080/playlist.m3u
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(Launch.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** A phone, or a TV with -Dlaunch.tv=true. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> c) throws InitializationError { super(c); }

        @Override protected List<FrameworkMethod> getChildren() {
            List<FrameworkMethod> one = new ArrayList<>();
            for (FrameworkMethod m : super.getChildren())
                if (m.getName().equals(Boolean.getBoolean("launch.tv") ? "tv" : "phone")) one.add(m);
            return one;
        }
    }

    @Test public void phone() throws Exception { start(false); }

    @Test @Config(application = Host.Tv.class, qualifiers = "w960dp-h540dp-land-television")
    public void tv() throws Exception { start(true); }

    private void start(boolean tv) throws Exception {
        String stubs = System.getProperty("launch.stubs", "");
        if (stubs.length() > 0) Host.point(stubs);
        App app = Host.app();
        Intent launcher = tv
            ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
            : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = Host.start(launcher);
        String url = System.getProperty("launch.url", "");
        if (url.length() > 0) {
            Host.load(url, System.getProperty("launch.user", ""), System.getProperty("launch.pass", ""));
            top = Host.back();
            Host.settle();
        }
        Dialog d = Host.dialog();
        boolean dialog = d != null && d.isShowing();
        System.out.println("== " + top.getClass().getSimpleName() + " ==\n" + Host.texts(top)
            + (dialog ? "== dialogue ==\n" + Host.texts(d.getWindow().getDecorView()) : ""));

        View screen = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (dialog) {
            View over = d.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Capture : target/launch.png");
    }
}
