package pt.beware.surveys;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the survey dialog of a SurveysActivity2 the way a person does: finds each question by
 * its text and works its widgets, pressing the dialog's own buttons. Shared by the surveys
 * example and tests.
 */
public class SurveyScreen {

    private final SurveysActivity2 activity;

    public SurveyScreen(SurveysActivity2 activity) {
        this.activity = activity;
    }

    /** Runs the main looper (and the app's timers) until the condition holds; fails after two minutes (a loaded machine is slow). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each round advances the looper clock 10 ms and sleeps 10 ms of real time. Once the
        // condition holds, one more idle runs work posted by the last step. That is why
        // waitFor(..., () -> true) is used just to let a click settle.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The dialog's content (layout survey_dialog2). */
    public View root() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // Null until the dialog fragment is added or after it is gone, so callers that poll must
        // check.
        return dialog == null ? null : dialog.getView();
    }

    /** Waits until the survey has downloaded and its first page shows. */
    public SurveyScreen awaitShown() {
        // The null check comes first, because root() is called again for the pager.
        waitFor("the survey to show", () -> root() != null && root().findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        return this;
    }

    /** The page counter, e.g. "2/4". */
    public String pageText() {
        return ((TextView) root().findViewById(R.id.current_page_text)).getText().toString();
    }

    public void forward() {
        click(R.id.goForward);
    }

    public void submit() {
        click(R.id.submit_bt);
    }

    private void click(int id) {
        View button = root().findViewById(id);
        // Only a shown button is pressed. A hidden one fails with the page number, rather than
        // acting like a tap the user could not make.
        if (button.getVisibility() != View.VISIBLE) {
            throw new AssertionError("Button not shown on page " + pageText());
        }
        button.performClick();
        waitFor("the page to settle", () -> true);
    }

    /** The title of the question (on a loaded page), as shown: number, text and " *" if mandatory. */
    public TextView title(String question) {
        List<TextView> found = new ArrayList<>();
        collect(root().findViewById(R.id.pager), TextView.class, found);
        for (TextView t : found) {
            // EditText and RadioButton are TextViews too. They are excluded so typed text or
            // option labels do not match. The first title in layout order that contains the text
            // wins, so a question whose text is part of an earlier one's finds the earlier one.
            if (!(t instanceof EditText) && !(t instanceof RadioButton) && t.getText().toString().contains(question)) {
                return t;
            }
        }
        throw new AssertionError("No question " + question + " on page " + pageText());
    }

    /** The answer's widgets of the given class, in order. */
    private <T extends View> List<T> widgets(String question, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The answer widgets are looked for under the title's parent, so they must share its
        // container.
        collect((View) title(question).getParent(), type, found);
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " for " + question);
        }
        return found;
    }

    /** Checks the option at index (0-based) of a radio answer (types 1, 2, 4, 8, 9). */
    public void choose(String question, int option) {
        // An option past the last one throws IndexOutOfBoundsException.
        widgets(question, RadioButton.class).get(option).performClick();
        waitFor("the choice", () -> true);
    }

    /** Selects the spinner item at position, 0 being the placeholder (types 3, 11). */
    public void select(String question, int position) {
        Spinner spinner = widgets(question, Spinner.class).get(0);
        // The selection is set only after the spinner's first layout.
        waitFor("the spinner's first layout", spinner::isLaidOut);
        spinner.setSelection(position);
        waitFor("the selection", () -> true);
    }

    /** Types into a text answer (types 7, 12). */
    public void type(String question, String text) {
        widgets(question, EditText.class).get(0).setText(text);
    }

    /** Opens the date picker of a type 13 answer and sets the date (month 1-12). */
    public void pickDate(String question, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) openPicker(question);
        // DatePickerDialog months are 0-based, so month 12 is passed as 11.
        picker.updateDate(year, month - 1, day);
        press(picker);
    }

    /** Opens the time picker of a type 14 answer and sets the time. */
    public void pickTime(String question, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) openPicker(question);
        picker.updateTime(hour, minute);
        press(picker);
    }

    private Dialog openPicker(String question) {
        Dialog before = ShadowDialog.getLatestDialog();
        widgets(question, EditText.class).get(0).performClick();
        // Compares against the dialog from before the click, so an earlier picker that is still
        // latest is not taken.
        waitFor("the picker", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog picker) {
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the picker to close", () -> true);
    }

    /** Waits for the thanks panel that follows a submission and returns its message. */
    public String awaitThanks() {
        waitFor("the thanks panel", () -> root().findViewById(R.id.thanks_message) != null);
        return ((TextView) root().findViewById(R.id.thanks_message)).getText().toString();
    }

    /** Presses the thanks panel's button, which closes the survey. */
    public void close() {
        root().findViewById(R.id.thanks_submit).performClick();
        // The survey counts as closed once the activity is finishing.
        waitFor("the survey to close", activity::isFinishing);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }
}
