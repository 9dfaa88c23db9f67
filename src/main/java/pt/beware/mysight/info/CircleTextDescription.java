/*
 * A compound view that inflates a layout holding a circle label, a main text, an optional
 * description and a separator line, and offers setters that each return this so one expression can
 * configure it. All three constructors run init, which looks up the children after inflation. The
 * static font fields are read only inside init, so they must be assigned before an instance is
 * built; later changes do not reach views that already exist.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.AutoResizeTextView;

import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;

public class CircleTextDescription extends RelativeLayout {

    public static TypeFaces circleFont;
    public static TypeFaces textFont;
    public static TypeFaces descriptionFont;
    private AutoResizeTextView circle;
    private AutoResizeTextView text;
    private TextView description;
    private View separator;

    @SuppressWarnings("UnusedDeclaration")
    public CircleTextDescription(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public CircleTextDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public CircleTextDescription(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Attaches the inflated children to this view (attachToRoot is true), so the findViewById
        // calls below can find them; run before this line they would return null.
        LayoutInflater.from(getContext()).inflate(R.layout.circle_text_description, this, true);
        // These padding values are pixels, not density-independent units.
        setPadding(0, 5, 0, 5);

        circle = (AutoResizeTextView) findViewById(R.id.circle);
        // Going through circle("") also sets the circle's minimum text size before any caller
        // supplies text.
        circle("");
        text = (AutoResizeTextView) findViewById(R.id.text);
        text.setMinTextSize(10);
        description = (TextView) findViewById(R.id.description);
        // Passing null hides the description until a caller gives non-empty text.
        description(null);
        TypeFaceManager.setTypeFace(circleFont, circle);
        TypeFaceManager.setTypeFace(textFont, text);
        TypeFaceManager.setTypeFace(descriptionFont, description);
        separator = findViewById(R.id.lineSeparator);
    }

    public CircleTextDescription text(String t) {
        text.setText(t);
        return this;
    }

    /**
     * Null or empty text sets GONE, so the description takes no layout space; any other text shows
     * it again.
     */
    public CircleTextDescription description(@Nullable String t) {
        if (t == null || t.length() == 0) description.setVisibility(GONE);
        else {
            description.setVisibility(VISIBLE);
            description.setText(t);
        }
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public CircleTextDescription color(int c) {
        // setBackground exists only from Jelly Bean (API 16), so older versions use the deprecated
        // setBackgroundDrawable with the same circle of size 40 filled with colour c.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            circle.setBackgroundDrawable(ImageUtils.getCircleBitmapDrawable(getResources(), 40, c));
        } else {
            circle.setBackground(ImageUtils.getCircleBitmapDrawable(getResources(), 40, c));
        }
        return this;
    }

    public CircleTextDescription circle(String t) {
        circle.setText(t);
        // A minimum of 1 lets long circle text shrink much further than the main text, whose
        // minimum is 10.
        circle.setMinTextSize(1);
        return this;
    }

    public CircleTextDescription divider(boolean b) {
        // GONE rather than INVISIBLE removes the separator's space from the layout.
        separator.setVisibility(b ? VISIBLE : GONE);
        return this;
    }

}
