/*
 * Configures and drives a survey library through static methods. prepareSurveys builds a
 * SurveyConfig with server address, app identity, colours and translated texts, then clears stored
 * surveys and asks the library to refresh its list, reporting through success and failure
 * callbacks. prepareAndShowSurveys chains that refresh with showSomeSurvey, which offers the first
 * unblocked survey in a yes, no or later dialog. Two shared AtomicBooleans coordinate this:
 * showing allows one survey prompt at a time, and prepared limits the refresh to once until a
 * refresh fails.
 */
package pt.beware.mysight.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.common.Localization;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.R;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.misc.TextConfig;
import pt.beware.surveys.utils.SurveysManager;

public final class SurveySetup {

    public static final String SURVEYS_BASEURL_PRODUCTION = "http://rest.surveys.example/MA_4SURVEY/Default.aspx";
    public static final String SURVEYS_BASEURL_STAGING = "http://staging.surveys.example/4SURVEY_SENDINFO/Default.aspx";

    private static final String SURVEY_ID_VALIDATION = "YOUR_SURVEY_ID_VALIDATION";
    private static final String TAG = CodeUtils.getTag(SurveySetup.class);
    /**
     * Set once prepareAndShowSurveys starts a refresh and cleared only when that refresh fails, so
     * later calls skip straight to showing.
     */
    private static AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * True from when a prompt is requested until its dialog is answered or cancelled, or until no
     * survey was found; it blocks overlapping prompts.
     */
    private static AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Prompt prefix for the survey dialog; filled from the translation on first use and then
     * reused, and public so it can be set beforehand.
     */
    public static String question;

    private SurveySetup() {}

    public static void prepareSurveys() {
        prepareSurveys(new Runnable() { @Override public void run() { Log.d(TAG, "Survey update Completed!"); } }, null);
    }

    public static void prepareAndShowSurveys(final Context context) {
        // Taking showing first means only one caller at a time reaches the prepare step. Trace:
        // the first call sets both flags, refreshes, then shows in the completion callback; a call
        // while a prompt is pending does nothing; a later call with prepared already true shows at
        // once without refreshing.
        if (showing.compareAndSet(false, true)) {
            if (prepared.compareAndSet(false, true)) prepareSurveys(new Runnable() {
                public void run() {
                    // When nothing was shown, no dialog will ever clear the flag, so it is cleared
                    // here.
                    if (!showSomeSurvey(context, null)) showing.set(false);
                }
            }, new Runnable() {
                public void run() {
                    // Nothing was prepared or shown: a later call tries again.
                    prepared.set(false);
                    showing.set(false);
                }
            });
            else {
                if (!showSomeSurvey(context, null)) showing.set(false);
            }
        }
    }

    public static Task<ArrayList<Survey>> prepareSurveysTask() {
        // The task completes asynchronously, with the library's survey list on success or a
        // generic exception on failure.
        final Task<ArrayList<Survey>>.TaskCompletionSource source = Task.create();
        prepareSurveys(new Runnable() {
            public void run() {
                ArrayList<Survey> surveys = SurveysManager.getSurveys();
                source.setResult(surveys);
            }
        }, new Runnable() {
            public void run() {
                source.setError(new Exception("Survey update failed"));
            }
        });
        return source.getTask();
    }

    public static void prepareSurveys(Runnable onComplete, @Nullable final Runnable onError) {
        Context c = CFApp.getContext();
        Resources r = c.getResources();

        String uid = "";
        String idValidation = SURVEY_ID_VALIDATION;

        String version = CodeUtils.getAppVersionName();


        Log.d(TAG, "Survey updating!");

        // init comes before the other SurveysManager calls, and stored surveys are deleted and
        // sendSurveysWithoutNotification runs before the config is replaced and the list
        // refreshed.
        SurveysManager.init(c);
        SurveysManager.deleteAllSurveys();
        SurveysManager.sendSurveysWithoutNotification();

        SurveyConfig config = new SurveyConfig();

        config.setBaseURL(SURVEYS_BASEURL_PRODUCTION);

        // The config is stamped with the current time at each refresh.
        config.setDate(Calendar.getInstance());
        config.setIDAsset(uid);
        config.setIDValidation(idValidation);
        config.setAppVersion(version);
        config.setIDCustomer(BuildConfig.SURVEY_CUSTOMER);

        config.setGroupBackBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupForwardBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupBackBtImageResource(R.drawable.back);
        config.setGroupForwardBtImageResource(R.drawable.forward);


        // Texts come from the current language at refresh time, so a language change takes effect
        // on the next prepareSurveys.
        translate(r, config);

        config.setBorderColor(Color.RED);
        config.setCircleColorResource(Color.RED);

        config.setSubmitBtBackgroundColor(Color.RED);

        TextConfig textConfig = new TextConfig();
        textConfig.setBold(true);
        textConfig.setColor("#000000");
        config.setGroupTitleConfig(textConfig);

        // A separate TextConfig is created for the survey title, so the group title keeps its own
        // settings.
        textConfig = new TextConfig();
        textConfig.setBold(true);
        textConfig.setSize(15);
        textConfig.setColor("#000000");
        config.setSurveyTitleConfig(textConfig);

        config.setSubmitBtBackgroundColor(Color.RED);
        config.setSubmitBtTextColor(Color.WHITE);

        config.setCloseStyle(SurveyConfig.CLOSE_STYLE.BOTTOM_BT);
        SurveysManager.setConfig(config);

        // onComplete is passed straight through; a failure always logs, then runs onError only if
        // one was given.
        SurveysManager.updateList(onComplete, new Runnable() {
            @Override public void run() {
                Log.d(TAG, "Survey update FAILED!");
                if (onError != null) onError.run();
            }
        });
    }

    protected static void translate(Resources r, SurveyConfig config) {
        // The language is set from Localization, and the texts mix Localization keys with Android
        // string resources.
        config.setLanguage(Localization.getCurrentLanguage());
        config.setSubmitBtText(Localization.tf(AppTranslationKeys.SUBMIT));
        config.setThanks_msg_error(Localization.t(AppTranslationKeys.SURVEYS_SAVED_NOT_SENT));
        config.setThanks_msg(Localization.t(AppTranslationKeys.SUBMIT_CONFIRMATION));
        config.setCancelBtText(Localization.t("cancel"));
        config.setThanks_submit_msg(r.getString(R.string.rne_surveys_thanks_s));
        config.setSubmitConfirmationMessage(r.getString(R.string.submit_confirmation));
        config.setSubmitConfirmationMessageYes(r.getString(R.string.submit_confirmation_yes));
        config.setSubmitConfirmationMessageNo(r.getString(R.string.submit_confirmation_no));
    }

    public static void showSurveysDialog(final Context context, final SurveyItem item, @Nullable final Runnable onDismissListener) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent i = new Intent(context, SurveysActivity2.class);
                        // The survey activity gets the item's id and need_download set to true;
                        // the dismiss listener runs before the activity starts, so showing is
                        // cleared as the user leaves.
                        i.putExtra("surveyitemid", item.getId());
                        i.putExtra("need_download", true);
                        if (onDismissListener != null) onDismissListener.run();
                        context.startActivity(i);
                        break;

                    // Negative and neutral both call blockSurvey, differing only in the boolean,
                    // and like the positive branch each runs the dismiss listener once.
                    case AlertDialog.BUTTON_NEGATIVE:
                        //No button clicked
                        SurveysManager.blockSurvey(item, true);
                        if (onDismissListener != null) onDismissListener.run();
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        //LATER button clicked
                        SurveysManager.blockSurvey(item, false);
                        if (onDismissListener != null) onDismissListener.run();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Resolved once and cached in the static field, so later dialogs reuse the first text.
        if (question == null) question = Localization.t(AppTranslationKeys.RESPOND_INQUIRY);

        final AlertDialog.Builder builder1 = builder.setMessage(question + " " + item.getName() + "?")
                .setPositiveButton(Localization.t("yes"), dialogClickListener)
                .setNegativeButton(Localization.t("no"), dialogClickListener)
                .setNeutralButton(Localization.t(AppTranslationKeys.LATER), dialogClickListener)
                // Back and a tap outside both cancel the dialog.
                .setOnCancelListener(onDismissListener == null ? null : new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        onDismissListener.run();
                    }
                });

        // Showing is posted to the main looper, so this method can be called from any thread,
        // including a library callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                builder1.show();
            }
        });
    }

    public static void unblockAll() { SurveysManager.unblockAll(); }

    public static boolean showSomeSurvey(final Context context, final @Nullable Runnable onDismissListener) {
        // Wrapping the caller's listener makes every dialog outcome clear showing before that
        // listener runs.
        Runnable dismissListener = new Runnable() {
            @Override public void run() {
                showing.set(false);
                if (onDismissListener != null) onDismissListener.run();
            }
        };

        Log.i(TAG, "Looking for a survey to display now.");
        boolean shown = false;
        ArrayList<SurveyItem> surveyItems = SurveysManager.getSurveyItems();
        SurveyItem surveyItem = null;
        // The first item in list order that is not blocked is offered; an empty or fully blocked
        // list returns false without a dialog.
        for (SurveyItem si : surveyItems) {
            if (!SurveysManager.isSurveyBlocked(si)) {
                surveyItem = si;
                break;
            }
        }

        if (surveyItem != null) {
            showSurveysDialog(context, surveyItem, dismissListener);
            shown = true;
        }
        // True means a dialog was posted, not that it is already on screen.
        return shown;
    }

    public static boolean hasSurveys() {
        // Counts blocked items too, so this can be true while showSomeSurvey finds nothing to
        // offer.
        return !SurveysManager.getSurveyItems().isEmpty();
    }
}
