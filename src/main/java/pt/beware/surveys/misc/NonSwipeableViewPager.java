package pt.beware.surveys.misc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so the survey pages change only through the back
 * and forward buttons, where the mandatory answers are checked.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Swiping is on until turned off. setCurrentItem still changes pages when it is off.
     */
    private boolean enabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false keeps the pager from taking drags, so the page's own views still get
        // their touches.
        return enabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enabled && super.onTouchEvent(event);
    }
}
