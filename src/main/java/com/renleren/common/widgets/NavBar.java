/*
 * Builds a horizontal bar in code: a back-arrow text sized to its content, then a title that takes
 * the width left over, then any children the layout inflater adds after the constructor has run.
 * The translator and default typeface are static and shared by every bar, and they only affect
 * bars built after they are set, so set them before inflating layouts. The colour is kept in a
 * field that setColor updates together with the background, and getColorForStatusBar derives its
 * value from that field.
 */
package com.renleren.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ResourceUtils;

/**
 * The title bar of a screen: a back button, the title and then the children given in the layout.
 * A title given as {@code android:text} in the layout is a key, translated by the app's
 * {@link Translator}; the bar takes its colour from the activity when it is a
 * {@link CustomChromeColorDelegate}.
 */
public class NavBar extends LinearLayout {

    public interface Translator {
        String translate(String key);
    }

    /** An activity that gives the bar its colour. */
    public interface CustomChromeColorDelegate {
        int getColor();
    }

    private static Translator translator;
    private static Typeface defaultTypeface;

    private final TextView backButton;
    private final TextView titleView;
    private int color;

    public NavBar(Context context) {
        this(context, null);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The super constructor has already applied any android:background, so a plain colour
        // background becomes the starting colour; any other background, or none, falls back to
        // dark grey, so the status bar colour is always defined.
        color = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.DKGRAY;
        // 12 dp in pixels, for example 24 px at density 2.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);

        backButton = new TextView(context);
        backButton.setText("\u2039");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(pad, 0, pad, 0);
        // By default a tap finishes the hosting activity; if the context is not an Activity
        // itself, the tap does nothing.
        setBackButtonClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (getContext() instanceof Activity) ((Activity) getContext()).finish();
            }
        });
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if (defaultTypeface != null) titleView.setTypeface(defaultTypeface);
        // Zero width with weight 1 makes the title fill the space the back button and fixed-width
        // children leave, and a long title is cut with an ellipsis at the end.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (attrs != null) {
            // The key is translated once, here; a translator set after inflation does not
            // retranslate it, and without a translator the raw key is shown.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence key = a.getText(0);
            a.recycle();
            if (key != null) setTitle(translator != null ? translator.translate(key.toString()) : key);
        }
        // This runs after the attribute colour is read, so the activity's colour wins over the
        // background attribute.
        if (context instanceof CustomChromeColorDelegate) setColor(((CustomChromeColorDelegate) context).getColor());
    }

    public static void setTranslator(Translator t) {
        translator = t;
    }

    public static void setDefaultTypeface(Typeface typeface) {
        defaultTypeface = typeface;
    }

    public NavBar setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    /**
     * Use this rather than setBackgroundColor, so that the status bar colour stays in step with
     * the background.
     */
    public NavBar setColor(int color) {
        this.color = color;
        setBackgroundColor(color);
        return this;
    }

    public NavBar setBackButtonClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Affects this bar only, unlike setDefaultTypeface.
     */
    public void setTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    public TextView getTitleView() {
        return titleView;
    }

    /** The bar's colour a quarter darker, for the status bar above it. */
    public int getColorForStatusBar() {
        return ResourceUtils.computeDarkerColor(color, 0.25);
    }
}
