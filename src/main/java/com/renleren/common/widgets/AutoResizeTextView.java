package com.renleren.common.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to a minimum, until the text
 * fits its box; text that still doesn't fit at the minimum is cut to the lines that fit, so the
 * view's ellipsize setting applies.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize;
    private int maxLines;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The size from XML or the style is where the shrinking starts. With the minimum equal to
        // it, nothing shrinks until setMinTextSize is called.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
        // Read once here; fit() later caps the lines at this value.
        maxLines = getMaxLines();
    }

    /** The smallest size, in pixels, the text may shrink to. */
    public void setMinTextSize(float px) {
        minTextSize = px;
        needsResize = true;
        requestLayout();
    }

    /** The size given here is the one the text starts from before it shrinks. */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Read back from the view, so it is in pixels whatever unit was given.
        maxTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real size change triggers a refit, not every layout pass.
        if (w != oldw || h != oldh) needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (needsResize) {
            // Cleared before fit(), because the setters there request another layout; with the
            // flag set that pass would fit again.
            needsResize = false;
            // The box is the view minus its padding and compound drawables.
            fit(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fit(int width, int height) {
        CharSequence text = getText();
        // Before the first measurement the size is 0. Then, and for empty text, nothing changes.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) return;
        // A copy, so that measuring does not change the size of the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        StaticLayout layout = layout(text, paint, size, width);
        // Shrinks 1px at a time and clamps at the minimum: from 20.5px with a minimum of 12, the
        // sizes are 19.5, 18.5, ..., 12.5, 12.
        while (layout.getHeight() > height && size > minTextSize) {
            size = Math.max(minTextSize, size - 1);
            layout = layout(text, paint, size, width);
        }
        // super, so that maxTextSize stays at the starting size for the next fit.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        int lines = 0;
        while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= height) lines++;
        // At least one line, and never more than the maxLines read in init().
        setMaxLines(Math.min(maxLines, Math.max(1, lines)));
    }

    private StaticLayout layout(CharSequence text, TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        // Same line spacing and font padding as the view, so the measured height matches what is
        // drawn.
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
