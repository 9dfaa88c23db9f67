package com.renleren.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

/** A click that opens an activity, optionally closing the current one with a transition. */
public class OpenNewActivity implements View.OnClickListener {
    public enum TransitionAnimation { NONE, FADE }

    private final Activity from;
    private final Class<? extends Activity> target;
    private final boolean finishCurrent;
    private final TransitionAnimation anim;
    private int flags;

    /** Opens target from the clicked view's context. */
    public OpenNewActivity(Class<? extends Activity> target) {
        this(null, target, false, TransitionAnimation.NONE);
    }

    public OpenNewActivity(Activity from, Class<? extends Activity> target, boolean finishCurrent, TransitionAnimation anim) {
        this.from = from;
        this.target = target;
        this.finishCurrent = finishCurrent;
        this.anim = anim;
    }

    /** Intent flags to add. */
    public OpenNewActivity flags(int intentFlags) {
        // Flags accumulate by OR; a later call never clears earlier ones.
        flags |= intentFlags;
        return this;
    }

    /** v may be null when an activity was given. */
    @Override
    public void onClick(@Nullable View v) {
        // Without an activity, v must be non-null, since its context starts the target.
        Context ctx = from != null ? from : v.getContext();
        ctx.startActivity(new Intent(ctx, target).addFlags(flags));
        // The current activity can only be closed when it was given.
        if (from != null && finishCurrent) {
            from.finish();
        }
        // The transition takes effect only when set right after startActivity or finish, and only
        // an activity can set it.
        if (anim == TransitionAnimation.FADE && ctx instanceof Activity) {
            ((Activity) ctx).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
