/*
 * Tests the survey screen and the survey manager against a local survey server. Before each test
 * the server is started, the manager and database are set up for the new app, and a survey config
 * is installed. Tests fetch the survey list with updateList, open SurveysActivity2 with an intent
 * that carries a survey id, and drive it through SurveyScreen to answer pages, recreate the
 * activity, press back or hit a download error. They then check what the server received and what
 * Data stored. Other tests cover the offer made through SurveySetup, put-off and refused blocks
 * (aged by rewriting their stored date), and the resending of stored submissions.
 */
package pt.beware.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.app.SurveySetup;
import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.utils.SurveysManager;
import stubs.StubServer;
import stubs.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveysActivity2Test {

    /**
     * Prefix of a stored submission URL for survey 13; the resend test appends an answers part to
     * build one entry the server takes and one it refuses.
     */
    private static final String SEND_URL = "http://rest.surveys.example/submit?Request=[surveyresponse=true;IDSurvey=13;"
            + "IDAsset=ANDROID;Date=2026-12-01%2010:00:00;Language=pt;APPVersion=2.2.1;Answers=%22";

    @Before
    public void setUp() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SurveysManager.init(app);
        Data.init(app); // the library keeps its first instance; each test has a new app and database
        // The config's language, pt, is the value the submission assertions expect in the Language
        // field.
        SurveyConfig config = new SurveyConfig();
        config.setBaseURL("http://rest.surveys.example/MA_4SURVEY/Default.aspx");
        config.setDate(Calendar.getInstance());
        // IDAsset is set empty here, yet the submitted answers are expected to carry ANDROID.
        config.setIDAsset("");
        config.setIDValidation("YOUR_SURVEY_ID_VALIDATION");
        config.setIDCustomer("YOUR_SURVEY_CUSTOMER_ID");
        config.setAppVersion("2.2.1");
        config.setLanguage("pt");
        SurveysManager.setConfig(config);
    }

    /** Fetches the survey list as SurveySetup.prepareSurveys does and returns the items kept. */
    private List<SurveyItem> updateList() {
        // The success callback only sets a flag; the failure callback throws an AssertionError
        // naming the list.
        AtomicBoolean done = new AtomicBoolean();
        SurveysManager.updateList(() -> done.set(true), () -> { throw new AssertionError("list failed"); });
        // SurveyScreen.waitFor polls until the flag is set, and only then are the kept items read.
        SurveyScreen.waitFor("the survey list", done::get);
        return SurveysManager.getSurveyItems();
    }

    /**
     * Keeps list order so the ids can be compared with List.of values.
     */
    private static List<Integer> ids(List<SurveyItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (SurveyItem i : items) {
            ids.add(i.getId());
        }
        return ids;
    }

    @Test
    public void answeringASurveyBlocksOnMandatoryAnswersAndSubmitsTheAnswerSet() {
        updateList();
        // Counts submissions already received, so only the one this test makes is checked.
        int before = SurveyServer.submissions().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveysActivity2.class)
                .putExtra("surveyitemid", 12).putExtra("need_download", true);
        SurveysActivity2 activity = Robolectric.buildActivity(SurveysActivity2.class, intent).setup().get();
        SurveyScreen screen = new SurveyScreen(activity).awaitShown();
        // The page label reads current/total, and survey 12 has four pages.
        assertEquals("1/4", screen.pageText());
        screen.forward();
        assertEquals("2/4", screen.pageText());

        screen.choose("Como avalia o passeio?", 2);
        // Only one of page 2's mandatory questions is answered, so forward stays on 2/4, shows the
        // toast, and colours each unanswered mandatory title red while the answered one stays
        // black.
        screen.forward();
        assertEquals("2/4", screen.pageText());
        assertEquals("Preencha todos os campos obrigatórios assinalados com *", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, screen.title("Como avalia o guia áudio?").getCurrentTextColor());
        assertEquals(Color.RED, screen.title("Já tinha feito este passeio?").getCurrentTextColor());
        assertEquals(Color.BLACK, screen.title("Como avalia o passeio?").getCurrentTextColor());

        screen.choose("Como avalia o guia áudio?", 4);
        screen.choose("Já tinha feito este passeio?", 1);
        screen.forward();
        assertEquals("3/4", screen.pageText());
        screen.choose("Como chegou ao autocarro?", 1);
        screen.forward();
        // The free text typed on the last page is sent as answer 3001.
        screen.type("País de origem", "Espanha");
        screen.submit();
        assertEquals("Thanks!", screen.awaitThanks());

        List<SurveyServer.Submission> received = SurveyServer.submissions();
        assertEquals(before + 1, received.size());
        SurveyServer.Submission answers = received.get(received.size() - 1);
        assertEquals("12", answers.fields.get("IDSurvey"));
        assertEquals("ANDROID", answers.fields.get("IDAsset"));
        assertEquals("pt", answers.fields.get("Language"));
        // Each sent value follows the chosen index: choice 2 sends "2" and choice 4 sends "4",
        // while 1003, never answered, sends "-1" and 2004 sends an empty string.
        assertEquals("2", answers.value(1001));
        assertEquals("4", answers.value(1002));
        assertEquals("-1", answers.value(1003));
        assertEquals("1", answers.value(1004));
        assertEquals("1", answers.value(2001));
        assertEquals("", answers.value(2004));
        assertEquals("Espanha", answers.value(3001));
        // After a successful send, no URL remains stored for resending and survey 12 is marked
        // completed, so the next list fetch leaves it out.
        assertTrue(Data.getInstance().getURLResponses().isEmpty());
        assertTrue(Data.getInstance().isSurveyCompleted(12));
        assertFalse(ids(updateList()).contains(12));
    }

    /** Starts the survey screen for a listed survey, as SurveySetup's offer does. */
    private static ActivityController<SurveysActivity2> open(int surveyId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveysActivity2.class)
                .putExtra("surveyitemid", surveyId).putExtra("need_download", true);
        return Robolectric.buildActivity(SurveysActivity2.class, intent).setup();
    }

    /**
     * Collects every view of the given type inside the question title's parent, meaning that
     * question's answer widgets.
     */
    private static <V extends View> List<V> answer(SurveyScreen screen, String question, Class<V> type) {
        return StartApp.all((View) screen.title(question).getParent(), type);
    }

    @Test
    public void turningTheDeviceKeepsTheSurveyAndShowsEachAnswerGiven() {
        updateList();
        ActivityController<SurveysActivity2> controller = open(12);
        SurveyScreen screen = new SurveyScreen(controller.get()).awaitShown();
        screen.forward();
        // Every answer on page 2 starts as the first option, so after recreation a new choice can
        // be checked against the restored one.
        screen.choose("Como avalia o passeio?", 0);
        screen.choose("Como avalia o guia áudio?", 0);
        screen.select("De 1 a 10, recomendaria o passeio?", 1);
        screen.choose("Já tinha feito este passeio?", 0);
        screen.forward();
        screen.choose("Como chegou ao autocarro?", 0);
        screen.select("Quantos dias fica na cidade?", 2);
        screen.forward();
        screen.pickDate("Data de chegada", 2026, 12, 10);
        screen.pickTime("Hora de partida", 18, 5);

        // recreate() destroys and rebuilds the activity as a rotation would; the rebuilt screen is
        // shown from page 1, hence forward.
        screen = new SurveyScreen(controller.recreate().get()).awaitShown();
        screen.forward();
        // Spinner index 1 was selected, and its item is the text "1".
        assertEquals("1", answer(screen, "De 1 a 10, recomendaria o passeio?", Spinner.class).get(0).getSelectedItem());
        for (String question : List.of("Como avalia o passeio?", "Como avalia o guia áudio?", "Já tinha feito este passeio?")) {
            // After recreation, choosing option 1 must leave exactly one checked button, option 1,
            // so the restored first option is not left checked beside it.
            screen.choose(question, 1);
            List<RadioButton> options = answer(screen, question, RadioButton.class);
            assertEquals(1, options.stream().filter(RadioButton::isChecked).count());
            assertTrue(options.get(1).isChecked());
        }
        screen.forward();
        assertEquals("2", answer(screen, "Quantos dias fica na cidade?", Spinner.class).get(0).getSelectedItem());
        // The picked date and time come back as the text of their fields, with the minute
        // zero-padded as 18:05.
        assertEquals("10-12-2026", answer(screen, "Data de chegada", EditText.class).get(0).getText().toString());
        assertEquals("18:05", answer(screen, "Hora de partida", EditText.class).get(0).getText().toString());
    }

    @Test
    public void theBackKeyAsksFirstAndNoKeepsTheSurveyOpen() {
        updateList();
        SurveysActivity2 activity = open(12).get();
        SurveyScreen screen = new SurveyScreen(activity).awaitShown();
        // The survey is shown in a dialog fragment found under an empty tag, and back is sent to
        // that dialog as a down and up pair.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back brings up a confirmation, and its negative button keeps the survey.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.forward();
        // The dialog still shows and paging still works after the refusal.
        assertTrue(dialog.isShowing());
        assertEquals("2/4", screen.pageText());
    }

    @Test
    public void aSurveyThatCannotBeDownloadedShowsTheErrorAndCloses() {
        SurveyItem withdrawn = new SurveyItem(); // listed, but the server no longer has it
        withdrawn.setId(14);
        withdrawn.setName("Retirado");
        // The access URL keeps the [@...] placeholders of a listed item; save() stores the item so
        // the screen can find id 14 without a list fetch.
        withdrawn.setAccess_url("http://rest.surveys.example/survey?id=14&ida=[@ida]&dat=[@dat]&lan=[@lan]&apv=[@apv]");
        withdrawn.save();
        SurveysActivity2 activity = open(14).get();
        SurveyScreen.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared with the string resource, not a literal, so the check does not
        // depend on the locale.
        assertEquals(activity.getString(R.string.survey_error_dialog_message), shadowOf(error).getMessage());
        // Confirming the error must close the screen, and waitFor polls until isFinishing is true.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveyScreen.waitFor("the screen to close", activity::isFinishing);
    }

    /**
     * The app's offer, made through SurveySetup: an update that fails fails the prepare task and
     * leaves the next offer possible; so does an offer cancelled by a tap outside it.
     */
    @Test
    public void offersFollowAFailedUpdateAndACancelledOffer() throws Exception {
        Activity home = StartApp.launchToHome(false);
        // With the server stopped, the update inside the prepare fails, and prepareSurveysTask
        // returns the task for that prepare.
        StubServer.stop();
        SurveySetup.prepareAndShowSurveys(home);
        Task<ArrayList<Survey>> prepared = SurveySetup.prepareSurveysTask();
        SurveyScreen.waitFor("the update to fail", prepared::isCompleted);
        // The task must be faulted, not just completed, so the failure reaches the task.
        assertTrue(prepared.isFaulted());

        StubServer.start();
        SurveySetup.prepareAndShowSurveys(home);
        // With the server back, the offer appears as the latest alert dialog.
        SurveyScreen.waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // cancel() acts as a tap outside the dialog; idling runs its cancel handling before the
        // next prepare.
        offer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        SurveySetup.prepareAndShowSurveys(home);
        // Waiting for a dialog other than the cancelled one proves that a new offer was made; that
        // offer is cancelled too, so none is left showing.
        SurveyScreen.waitFor("the next offer", () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSurveyPutOffIsBlockedForADayThenOfferedAgain() {
        // A put-off block (false) on the first listed survey, 12, keeps it in the list but reports
        // it as blocked, while 13 stays unblocked.
        SurveysManager.blockSurvey(updateList().get(0), false);
        List<SurveyItem> items = updateList();
        assertEquals(List.of(12, 13), ids(items));
        assertTrue(SurveysManager.isSurveyBlocked(items.get(0)));
        assertFalse(SurveysManager.isSurveyBlocked(items.get(1)));

        // A block dated 23 hours back still holds, but one dated 24 hours back does not, so the
        // block lasts a full day.
        blockedHoursAgo(12, 23);
        assertTrue(SurveysManager.isSurveyBlocked(updateList().get(0)));
        blockedHoursAgo(12, 24);
        assertFalse(SurveysManager.isSurveyBlocked(updateList().get(0)));
    }

    @Test
    public void aSurveyRefusedIsNeverListedAgainUntilUnblocked() {
        // A refusal (true) keeps 12 out of the list even when the block is 30 days old; only
        // unblockAll brings it back.
        SurveysManager.blockSurvey(updateList().get(0), true);
        blockedHoursAgo(12, 24 * 30);
        assertEquals(List.of(13), ids(updateList()));
        SurveysManager.unblockAll();
        assertEquals(List.of(12, 13), ids(updateList()));
    }

    /**
     * Moves the stored block's date back by the given hours with Calendar.add and a negative
     * amount; for example, 24 sets it exactly one day before now.
     */
    private static void blockedHoursAgo(int surveyId, int hours) {
        BlockedSurvey block = Data.getInstance().getBlockedSurvey(surveyId);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.HOUR_OF_DAY, -hours);
        block.setDateBlocked(date);
        block.save();
    }

    @Test
    public void storedSubmissionsAreResentUntilTheServerTakesThem() {
        int before = SurveyServer.submissions().size();
        new UrlResponse(SEND_URL + "1%22:%22101%22:%22Answer=[1001%22:%220]%22;%22%22;]").save();
        new UrlResponse(SEND_URL + "%22;]").save(); // no answer: the server refuses it
        // The resend runs in the background, so waitFor polls until the server has one more
        // submission and exactly one stored URL remains.
        SurveysManager.sendSurveysWithoutNotification();

        SurveyScreen.waitFor("the stored answer set", () -> SurveyServer.submissions().size() > before
                && Data.getInstance().getURLResponses().size() == 1);
        // The first new submission is the answered one, for survey 13 with answer 1001 set to 0.
        SurveyServer.Submission sent = SurveyServer.submissions().get(before);
        assertEquals("13", sent.fields.get("IDSurvey"));
        assertEquals("0", sent.value(1001));
        // The entry without an answer, refused by the server, is the one still stored.
        assertTrue(Data.getInstance().getURLResponses().get(0).getUrl().endsWith("Answers=%22%22;]"));
    }
}
