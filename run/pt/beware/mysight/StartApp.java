package pt.beware.mysight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.app.Home;
import pt.beware.mysight.app.SplashScreen;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: boots the app under Robolectric with the stand-in servers running,
 * launches the splash as the launcher would and runs the main looper until Home shows, choosing
 * the first offered language on the way. It prints the texts of each screen it reaches and saves
 * a PNG of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity home = launchToHome(true);
        if (!(home instanceof Home)) {
            throw new AssertionError("The app did not reach Home: " + home);
        }
    }

    /** The splash of the last launch. */
    public static Activity lastSplash;
    /**
     * Static, so it persists across launches. Only launchToHome sets it, and a direct launch()
     * uses whatever the last call left.
     */
    private static boolean printing;

    /** Launches the splash, then follows the screens the app opens until Home shows. */
    public static Activity launchToHome(boolean print) throws Exception {
        printing = print;
        return launch(60_000);
    }

    /**
     * Launches the splash as the launcher would, then follows the screens the app opens, choosing
     * the first language offered, until Home shows or the time is up; returns the last screen.
     */
    public static Activity launch(long timeoutMillis) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity current = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Kept before the loop moves on, so callers can still reach the splash once it is no
        // longer current.
        lastSplash = current;
        boolean languageChosen = false;
        long end = System.currentTimeMillis() + timeoutMillis;
        // The loop also stops when time is up, and then returns whatever screen is current, which
        // may not be Home. Callers must check.
        while (!(current instanceof Home) && System.currentTimeMillis() < end) {
            run(200);
            // getNextStartedActivity removes the intent it returns. Each started screen is then
            // built by hand, because Robolectric does not launch it.
            Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Screens are printed only until a language is chosen. After that, only the final
                // screen is printed, below.
                if (!languageChosen) show(current);
                current = Robolectric.buildActivity(loadClass(next), next).setup().get();
            } else if (!languageChosen && firstLanguage(current) != null) {
                languageChosen = true;
                show(current);
                firstLanguage(current).performClick();
            }
        }
        // Gives the last screen time to finish its first work before its texts are read and drawn.
        run(500);
        show(current);
        return current;
    }

    /** Runs the looper a little, then creates and shows the activity that the given one started last. */
    public static Activity next(Activity current) throws Exception {
        run(300);
        Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(current.getClass().getSimpleName() + " started no activity");
        }
        return Robolectric.buildActivity(loadClass(next), next).setup().get();
    }

    /** The views of a type under a view, in layout order. */
    public static <V extends View> List<V> all(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        // The root itself is counted before its children, so the order is depth-first pre-order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The row of a list that shows the given text; the list is laid out tall enough for all its rows. */
    public static View row(ListView rows, String text) {
        // A ListView has child views only for rows it has laid out, so only rows that fit in these
        // 4000 px can be found.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (TextView t : all(rows.getChildAt(i), TextView.class)) {
                // contentEquals compares characters, so styled text matches as well as plain text.
                if (text.contentEquals(t.getText())) return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps a tab of a tab screen and lets it show. */
    public static void tab(Activity activity, int index) {
        TabHost host = activity.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper for about the given time, letting background work go on meanwhile. */
    public static void run(long millis) throws InterruptedException {
        // Each step advances the looper clock by 50 ms and also sleeps 50 ms of real time, so
        // background threads progress. Times round up to a multiple of 50: run(120) takes 3 steps,
        // 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The first language the splash offers, or null while it offers none. */
    public static View firstLanguage(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.language_list);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // isShown also checks the ancestors, so rows hidden through a parent are skipped.
            if (v.getVisibility() == View.VISIBLE && v.isShown()) return v;
        }
        return null;
    }

    /** The texts of the visible views of an activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static void show(Activity activity) throws IOException {
        if (!printing) return;
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + texts(activity));
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a window that has not been laid out would give,
        // so each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is not created here. A screen class reached twice keeps only the last picture.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) throws ClassNotFoundException {
        // The component must be set, so this works only for explicit intents.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
