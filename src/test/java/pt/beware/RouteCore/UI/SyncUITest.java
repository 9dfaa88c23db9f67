/*
 * Drives SyncUI through SyncState calls on a bare CFActivity and reads back the dialog that
 * CFActivity.getDialogOnLatestActivity returns. Each test resets SyncState's counter and builds a
 * fresh activity whose delegate counts completions. tearDown destroys the activity and clears
 * EventBus sticky events, so no state reaches the next test. The shownText and spinnerShown
 * helpers read the visible label and the spinner from the dialog's views. The tests cover loading,
 * download progress, success, error, a clean sync after an error, and cancelling.
 */
package pt.beware.RouteCore.UI;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renleren.common.CFActivity;
import com.renleren.common.widgets.LoadingDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;
import pt.beware.common.SyncState;

import pt.beware.mysight.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync dialogs that SyncUI drives on the current activity from SyncState events. */
@RunWith(RobolectricTestRunner.class)
public class SyncUITest {

    /**
     * An empty subclass, so the test has a concrete CFActivity to build.
     */
    public static class Screen extends CFActivity {
    }

    private ActivityController<Screen> controller;
    private SyncUI ui;
    private int completions;

    @Before
    public void setUp() {
        // SyncState keeps a static counter, and resetting it means each test's first increment
        // starts a sync.
        SyncState.resetCounter();
        controller = Robolectric.buildActivity(Screen.class).setup();
        ui = SyncUI.syncDelegateForActivity(controller.get());
        // Counts calls to the completion callback, which is checked to fire exactly once after a
        // dialog closes itself.
        ui.setOnCompletion(() -> completions++);
    }

    @After
    public void tearDown() {
        // Finishing and destroying the activity releases its dialog and delegate before the next
        // test.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Sticky events would otherwise be delivered to the next test's subscribers as they
        // register.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void syncShowsLoadingThenPieProgressThenSuccessThatDismissesItself() {
        // The first increment is expected to show the loading text with the spinner.
        SyncState.syncIncrement("test");
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        assertTrue(dialog.isShowing());
        assertEquals("Updating Contents\u2026", shownText(dialog));
        assertTrue(spinnerShown(dialog));

        // Starting four downloads and queueing one switches to pie progress, with different text
        // and the spinner hidden.
        SyncState.postFileDownloadsStart(4);
        SyncState.postFileDownloadQueue(1);
        assertEquals("Downloading pictures\u2026", shownText(dialog));
        assertFalse(spinnerShown(dialog));

        // Files done while the sync still runs: back to loading until the sync ends.
        SyncState.postFileDownloadsEnd();
        assertEquals("Updating Contents\u2026", shownText(dialog));
        // With the counter back at zero and no downloads running, the dialog shows the success
        // text and stays up, and the callback has not run yet.
        SyncState.syncDecrement("test");
        assertEquals("Update Completed.", shownText(dialog));
        assertTrue(dialog.isShowing());
        assertEquals(0, completions);

        // After two seconds of looper time, the success dialog has closed and the callback has run
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals(1, completions);
    }

    @Test
    public void syncWithAnErrorEndsInOneErrorAndOneCompletion() {
        SyncState.syncIncrement("test");
        // An error recorded during the sync turns the final state from success into the error
        // text.
        SyncState.postError("route 3");
        // With no downloads, finishing them shows the error, once.
        SyncState.syncDecrement("test");
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        assertTrue(dialog.isShowing());
        assertEquals("Update uncompleted\u2026", shownText(dialog));
        assertFalse(spinnerShown(dialog));

        // The error state gets five seconds to close itself, and completion still fires exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        assertEquals(1, completions);
    }

    @Test
    public void aSyncAfterOneWithAnErrorEndsInSuccess() {
        SyncState.syncIncrement("test");
        SyncState.postError("route 3");
        SyncState.syncDecrement("test");
        // Lets the error dialog close before the next sync starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        SyncState.syncIncrement("test");
        // A clean sync after a failed one must report success, so the earlier error must not carry
        // over.
        SyncState.syncDecrement("test");
        assertEquals("Update Completed.", shownText(CFActivity.getDialogOnLatestActivity()));
    }

    @Test
    public void cancelButtonStopsDownloadsAndTheCanceledStateDismissesItself() {
        List<String> cancelled = new ArrayList<>();
        SyncState.syncIncrement("test");
        SyncState.postFileDownloadsStart(3);
        // setCancelable makes the cancel button appear; clicking it hides the dialog at once and
        // calls the given action once.
        ui.setCancelable(d -> cancelled.add("downloads"));
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();

        Button cancel = StartApp.all(dialog.getWindow().getDecorView(), Button.class).get(0);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, cancelled.size());

        // The canceled state reopens the dialog with its own text and the button hidden, then
        // closes it after two seconds.
        SyncState.postFileDownloadsCanceled();
        assertTrue(dialog.isShowing());
        assertEquals("Canceled", shownText(dialog));
        assertEquals(View.GONE, cancel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
    }

    private static String shownText(LoadingDialog dialog) {
        // The status text is the first visible TextView that is not a Button, since Button extends
        // TextView; null is returned if none is visible.
        for (TextView t : StartApp.all(dialog.getWindow().getDecorView(), TextView.class)) {
            if (!(t instanceof Button) && t.getVisibility() == View.VISIBLE) return String.valueOf(t.getText());
        }
        return null;
    }

    private static boolean spinnerShown(LoadingDialog dialog) {
        // Assumes the dialog holds at least one ProgressBar and looks only at the first.
        return StartApp.all(dialog.getWindow().getDecorView(), ProgressBar.class).get(0).getVisibility() == View.VISIBLE;
    }

}
