/*
 * Gates an action behind a PIN check for one route: if the route's PIN is already valid today the
 * action runs at once, otherwise a dialog asks for the PIN. The entered text goes to
 * PinValidation.validatePin, whose asynchronous result is handled on the UI thread. Success
 * dismisses the dialog and runs the stored action. Failure or error shows a message in the
 * dialog's error view, or as a toast when there is none. The constructor builds and shows the
 * dialog, so creating the object is enough to display it.
 */
package pt.beware.mysight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

import pt.beware.common.Localization;
import pt.beware.mysight.routes.RouteListActivity;
import pt.beware.mysight.services.PinValidation;

public class PinValidationDialog {

    private final Activity mActivity;
    private final PinValidation mPinValidation;
    private final Runnable mPositiveAction;

    // UI
    private Dialog mDialog;
    private EditText mInput;
    @Nullable private TextView mErrorView;

    /**
     * Only VALID skips the dialog; any other state returned by isValidToday leads to the PIN
     * prompt.
     */
    public static void createRoutePinDialog(Activity activity, int routeId, Runnable positive_action) {
        PinValidation pinValidation = new PinValidation(routeId);
        if (pinValidation.isValidToday() == PinValidation.State.VALID) {
            positive_action.run();
        } else {
            new PinValidationDialog(activity, pinValidation, positive_action);
        }
    }


    public PinValidationDialog(Activity activity, PinValidation pinValidation, Runnable positive_action) {
        mActivity = activity;
        mPinValidation = pinValidation;
        mPositiveAction = positive_action;
        // Shows the dialog immediately. clickListener is a field initializer, which Java runs
        // before this body, so it is already set when createUI2 wires it to the input.
        createUI2();
    }

    /**
     * AlertDialog variant that assigns no error view, so on a dialog built only by this method
     * showError falls back to a toast.
     */
    public void createUI() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.mysightAlert));

        mInput = new EditText(mActivity);
        mInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mInput.setMaxLines(1);
        CodeUtils.setOnEditTextEnter(mInput, clickListener);

        AlertDialog dialog = alert.setTitle(Localization.t("pin_popup_title"))
                .setMessage(Localization.t("pin_popup_message"))
                .setView(mInput)
                .setPositiveButton(Localization.t("pin_popup_ok"), null)
                .setNegativeButton(Localization.t("pin_popup_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelled.
                    }
                })
                .show();
        // The positive button gets a null listener in the builder and is rewired after show(),
        // because getButton returns null before the dialog is shown and the builder's listener
        // would dismiss the dialog even on a wrong PIN.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(clickListener);
        mDialog = dialog;
    }

    public void createUI2() {
        mDialog = new Dialog(mActivity, R.style.Theme_Dialog_Translucent2);
        mDialog.setContentView(R.layout.route_pin_popup);
        TextView t1 = ((TextView)mDialog.findViewById(R.id.ticket_popup_t1));
        t1.setText(Localization.t("pin_popup_message"));
        mErrorView = (TextView) mDialog.findViewById(R.id.error);
        mInput = (EditText) mDialog.findViewById(R.id.code);
        CodeUtils.setOnEditTextEnter(mInput, clickListener);
        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the input clears the previous error message.
                clearError();
            }
        });
        mDialog.show();


    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String pw = mInput.getText().toString();
            clearError();

            // The continuation runs on the UI thread because it touches views. A failed task shows
            // the generic error text, true dismisses the dialog and runs the action, and false
            // shows the invalid-PIN text. The trailing LogErrorContinuation logs anything thrown
            // inside this continuation.
            mPinValidation.validatePin(pw).continueWith(new Continuation<Boolean, Void>() {
                @Override public Void then(Task<Boolean> task) throws Exception {
                    if (TaskUtils.hasErrors(RouteListActivity.TAG, "Error validating pin", task)) {
                        showError(Localization.t("error_hi"));
                    } else if (task.getResult()) {
                        mDialog.dismiss();
                        mPositiveAction.run();
                    } else {
                        showError(Localization.t("pin_popup_invalid"));
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);

        }
    };

    public void clearError() {
        if (mErrorView != null) mErrorView.setText("");
    }

    public void showError(String message) {
        if (mErrorView == null) CodeUtils.ltoast(message);
        else mErrorView.setText(message);
    }
}
