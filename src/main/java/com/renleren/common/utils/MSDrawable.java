package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;

/**
 * Builds a state drawable that shows a tinted drawable when its view is checked or selected and
 * nothing otherwise, e.g. the check mark of a CheckedTextView.
 */
public class MSDrawable {

    private final Context context;
    /**
     * Stays 0 until selectedRes is called; build then fails to find the resource.
     */
    private int selectedRes;
    private int selectedColor;

    public MSDrawable(Context context) {
        this.context = context;
    }

    public MSDrawable selectedRes(@DrawableRes int res, int color) {
        this.selectedRes = res;
        this.selectedColor = color;
        return this;
    }

    public Drawable build() {
        StateListDrawable states = new StateListDrawable();
        // mutate() keeps the colour filter off other drawables loaded from the same resource,
        // which share their state.
        Drawable selected = context.getResources().getDrawable(selectedRes).mutate();
        selected.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        // The checked and selected states share one drawable.
        states.addState(new int[]{android.R.attr.state_checked}, selected);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        // The empty state set matches any state, so it must come last; the first match wins.
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }
}
