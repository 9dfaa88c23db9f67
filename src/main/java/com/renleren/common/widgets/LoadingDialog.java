package com.renleren.common.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The one progress dialog of an activity (created by {@code CFActivity}): a spinner or a pie of
 * download progress while syncing, then a check or a cross that dismisses itself. The views are
 * built in code because this library has no resources.
 */
public class LoadingDialog extends Dialog {

    /** How long a success or error state stays on screen before the dialog dismisses itself. */
    static final long DISMISS_DELAY_MS = 2000;

    public enum DialogType { LOADING, PIE_LOADING, SUCCESS, ERROR }

    /**
     * Main looper, so the self-dismissal runs on the UI thread whichever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar spinner;
    private final IndicatorView indicator;
    private final TextView text;
    private final Button cancelButton;
    private DialogType type = DialogType.LOADING;
    @Nullable private DialogInterface.OnDismissListener onCancel;
    /** The pending self-dismissal of a success or error state; a later state replaces it. */
    @Nullable private Runnable pendingDismiss;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the cancel button may stop what the dialog shows.
        setCancelable(false);
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp and 48dp in pixels: at density 2, 32px and 96px.
        int pad = Math.round(16 * density);
        int size = Math.round(48 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        // Own colours, so that the text stays readable whatever the activity's theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        spinner = new ProgressBar(context);
        root.addView(spinner, new LinearLayout.LayoutParams(size, size));
        // Same square as the spinner; changeDialog shows only one of the two.
        indicator = new IndicatorView(context);
        root.addView(indicator, new LinearLayout.LayoutParams(size, size));
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setPadding(0, pad / 2, 0, 0);
        root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog closes before the listener runs, so the listener sees it dismissed.
                DialogInterface.OnDismissListener listener = onCancel;
                dismiss();
                if (listener != null) listener.onDismiss(LoadingDialog.this);
            }
        });
        root.addView(cancelButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Sets the starting visibility of spinner, indicator and button.
        changeDialog(null, DialogType.LOADING);
    }

    public void setText(String message) {
        text.setText(message);
    }

    /** Switches to the given state and text; returns this so that {@code show()} can follow. */
    public LoadingDialog changeDialog(String message, DialogType type) {
        // Cancels an earlier state's self-dismissal, so it cannot close the dialog while it shows
        // the new state.
        if (pendingDismiss != null) handler.removeCallbacks(pendingDismiss);
        pendingDismiss = null;
        this.type = type;
        setText(message);
        // The spinner shows only for LOADING; the indicator draws the other three states.
        spinner.setVisibility(type == DialogType.LOADING ? View.VISIBLE : View.GONE);
        indicator.setVisibility(type == DialogType.LOADING ? View.GONE : View.VISIBLE);
        updateCancelButton();
        // Redraw, because onDraw reads the type.
        indicator.invalidate();
        return this;
    }

    /** Fills the pie to {@code fraction} (0 to 1) of a full turn. */
    public void updatePie(float fraction) {
        // Clamped: 1.3 draws a full circle; a negative value draws no wedge.
        indicator.fraction = Math.max(0, Math.min(1, fraction));
        indicator.invalidate();
    }

    public void showAndDismissSuccess(String message, @Nullable Runnable after) {
        showAndDismiss(message, DialogType.SUCCESS, after);
    }

    public void showAndDismissError(String message, @Nullable Runnable after) {
        showAndDismiss(message, DialogType.ERROR, after);
    }

    public void showAndDismissError(String message) {
        showAndDismiss(message, DialogType.ERROR, null);
    }

    /**
     * Shows the state, then after a while dismisses the dialog and runs {@code after}. A state
     * set meanwhile takes its place, so that a state shown twice runs its follow-up once.
     */
    private void showAndDismiss(String message, DialogType type, @Nullable final Runnable after) {
        // Must come before posting: changeDialog cancels any pending dismissal, and would cancel
        // this new one if it were already posted.
        changeDialog(message, type).show();
        pendingDismiss = new Runnable() {
            @Override public void run() {
                // Cleared first, so that a later changeDialog has nothing left to cancel.
                pendingDismiss = null;
                // The dialog may already be closed by other means; after still runs then.
                if (isShowing()) dismiss();
                if (after != null) after.run();
            }
        };
        handler.postDelayed(pendingDismiss, DISMISS_DELAY_MS);
    }

    /**
     * With a listener, shows a cancel button while loading that dismisses the dialog and calls
     * it; null hides the button.
     */
    public void onCancelButton(@Nullable DialogInterface.OnDismissListener listener) {
        onCancel = listener;
        // Applied at once, including while the dialog is showing.
        updateCancelButton();
    }

    private void updateCancelButton() {
        // The button never shows in the success or error states.
        boolean loading = type == DialogType.LOADING || type == DialogType.PIE_LOADING;
        cancelButton.setVisibility(onCancel != null && loading ? View.VISIBLE : View.GONE);
    }

    /** A plain message with an OK button, for errors outside the sync flow. */
    public static AlertDialog ErrorDialog(Activity activity, String message) {
        // show() is called here, so the returned dialog is already on screen.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Draws the pie, the check mark or the cross, depending on the dialog's state. */
    private class IndicatorView extends View {
        /**
         * An inner class, so onDraw reads the dialog's current type.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        float fraction;

        IndicatorView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The stroke is 1/12 of the width, at least 2px: 96px gives 8px. The oval is inset by
            // the stroke so the line stays inside the view.
            float w = getWidth(), h = getHeight(), stroke = Math.max(2, w / 12);
            oval.set(stroke, stroke, w - stroke, h - stroke);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            switch (type) {
                case PIE_LOADING:
                    paint.setColor(Color.LTGRAY);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawOval(oval, paint);
                    paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
                    paint.setStyle(Paint.Style.FILL);
                    // -90 degrees starts at twelve o'clock and sweeps clockwise: 0.25 gives a
                    // 90-degree wedge. useCenter true makes a pie slice, not an arc.
                    canvas.drawArc(oval, -90, 360 * fraction, true, paint);
                    break;
                case SUCCESS:
                    paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
                    paint.setStyle(Paint.Style.STROKE);
                    // Two strokes, as fractions of the box, forming a check mark.
                    canvas.drawLine(w * 0.2f, h * 0.55f, w * 0.42f, h * 0.75f, paint);
                    canvas.drawLine(w * 0.42f, h * 0.75f, w * 0.8f, h * 0.3f, paint);
                    break;
                case ERROR:
                    paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(w * 0.25f, h * 0.25f, w * 0.75f, h * 0.75f, paint);
                    canvas.drawLine(w * 0.75f, h * 0.25f, w * 0.25f, h * 0.75f, paint);
                    break;
                // LOADING draws nothing here, because the spinner is shown instead.
                default:
                    break;
            }
        }
    }
}
