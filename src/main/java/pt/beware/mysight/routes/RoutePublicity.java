/*
 * A banner view that inflates route_pub into itself and shows text beside either a coloured star
 * or an image loaded from a file. Its content child starts hidden; the animations first grow the
 * view's height from 0 to 70 dp and then slide the child in from the right screen edge, or reverse
 * those two steps. animateInAndOut chains both directions with a hold time in between, and each
 * call builds and starts its own AnimatorSet.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.StarWidget;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;

import pt.beware.mysight.R;

public class RoutePublicity extends RelativeLayout {
    private static final String TAG = CodeUtils.getTag(RoutePublicity.class);

    private StarWidget starView;
    private ImageView imageView;
    private TextView textView;
    Bitmap bitmap;
    /**
     * Stored only so getColor can return it; the star widget keeps its own copy.
     */
    int color;

    public RoutePublicity(Context context) {
        super(context);
        setup();
    }

    public RoutePublicity(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RoutePublicity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.route_pub, this);
        LayoutParams lp = (LayoutParams) this.getLayoutParams();
        if (lp == null)
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // setMargins takes pixels, so the 20 is a pixel offset rather than dp.
        lp.setMargins(20, 0, 0, 0);
        this.setLayoutParams(lp);

        starView = (StarWidget) findViewById(R.id.star);
        imageView  = (ImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);

        // The star starts with the lamp bitmap until setBitmap replaces it.
        setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.big_lamp));

        // Child 0 is the content inflated from route_pub; it stays hidden until slideIn starts,
        // while the view's own height is animated separately.
        this.getChildAt(0).setVisibility(View.INVISIBLE);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        // Trimming drops surrounding whitespace, e.g. "Museum\n" built from an empty description
        // becomes "Museum".
        textView.setText(text.trim());
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        starView.setColor(color);
    }

    /**
     * A null file leaves the star showing; a real file hides the star and shows the image in its
     * place.
     */
    public void setImage(@Nullable File file) {
        if (file != null) {
            UIL.display(file.getAbsolutePath(), imageView);
            starView.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        starView.setImageBitmap(bitmap);
    }

    public ValueAnimator slideIn() {
        View subroot = this.getChildAt(0);
        // Moves the content from one full screen width to the right back to 0 over 500 ms, so it
        // enters from off-screen.
        ValueAnimator a = ObjectAnimator.ofFloat(subroot, "translationX", ImageUtils.getDisplayMetrics().widthPixels, 0).setDuration(500);
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible only as the slide starts, so it never appears at rest before
                // moving.
                subroot.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return a;
    }

    public ValueAnimator slideOut() {
        final View subroot = this.getChildAt(0);
        // With a single value the animator starts from the current translation and moves to one
        // screen width right.
        ValueAnimator a = ObjectAnimator.ofFloat(subroot, "translationX", (float) ImageUtils.getDisplayMetrics().widthPixels).setDuration(500);
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden once off-screen, matching the state that slideIn expects to start from.
                subroot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return a;
    }

    public void animatein() {
        ValueAnimator height = AnimationUtils.AnimateViewHeight(this, 0, ImageUtils.dp2px(70), 500);
        ValueAnimator slideIn = slideIn();

        AnimatorSet set = new AnimatorSet();
        // The height reaches 70 dp before the content slides in, so it never slides into a
        // zero-height view.
        set.playSequentially(height, slideIn);
        set.start();
    }

    public void animateout() {
        ValueAnimator slideOut = slideOut();
        ValueAnimator height = AnimationUtils.AnimateViewHeight(this, ImageUtils.dp2px(70), 0, 500);

        final AnimatorSet set = new AnimatorSet();
        // Reverse order of animatein: the content leaves first, then the view collapses.
        set.playSequentially(slideOut, height);
        set.start();
    }

    /**
     * timeDisplayed is in milliseconds and counts from the start of the set, not from the end of
     * the slide-in.
     */
    public void animateInAndOut(int timeDisplayed) {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator height = AnimationUtils.AnimateViewHeight(this, 0, ImageUtils.dp2px(70), 500);
        ValueAnimator slideIn = slideIn();
        ValueAnimator slideOut = slideOut();
        ValueAnimator heightDown = AnimationUtils.AnimateViewHeight(this, ImageUtils.dp2px(70), 0, 500);
        set.playSequentially(height, slideIn);
        // after(long) delays slideOut from the set's start. With 10000, slide-in ends at 1000 ms,
        // so the content rests for about 9000 ms; a value under 1000 lets slide-out begin before
        // slide-in has finished.
        set.play(slideOut).after(timeDisplayed);
        // The collapse waits for the slide-out to end, so the height only shrinks once the content
        // is off-screen.
        set.play(heightDown).after(slideOut);
        set.start();
    }

}
