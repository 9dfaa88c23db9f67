/*
 * Compound layout that inflates a gallery with a circle page indicator, a title and a page number
 * badge. Callers construct it, may set overlay, width and color, then call setupWithImageList,
 * which gives the files to the gallery and ties the indicator to it. When titles are given, it
 * listens to scrolling so the title and the 1-based number follow the current page. Views are
 * looked up only outside edit mode, so the other methods need a real runtime instance.
 */
package pt.beware.mysight.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.List;

import pt.beware.mysight.R;

public class GalleryWithStuff extends LinearLayout {

    private static final String TAG = CodeUtils.getTag(GalleryWithStuff.class);
    /**
     * These are read in init during construction, so they must be assigned before the view is
     * created to take effect.
     */
    public static Enum TITLE_TYPEFACE;
    public static Enum NUMBER_TYPEFACE;
    private Gallery gallery;
    private CirclePageIndicator pageIndicator;
    private TextView titleView;
    private TextView numberView;
    private List<String> titleList;

    public GalleryWithStuff(Context context) {
        super(context);
        init();
    }

    public GalleryWithStuff(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GalleryWithStuff(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.gallery_with_stuff, this);
        if (!isInEditMode()) {
            gallery = (Gallery) view.findViewById(R.id.internal_gallery);
            // imageOverlay is still zero here, because field setters run only after construction;
            // setImageOverlay passes a later one on.
            gallery.setImageOverlay(imageOverlay, 10, 10);
            pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
            titleView = (TextView) findViewById(R.id.title);
            numberView = (TextView) findViewById(R.id.number);
            TypeFaceManager.setTypeFace(TITLE_TYPEFACE, titleView);
            TypeFaceManager.setTypeFace(NUMBER_TYPEFACE, numberView);
            pageIndicator.setRadius(ImageUtils.dp2px(4));
            pageIndicator.setPageColor(Color.GRAY);
            pageIndicator.setSnap(true);
            pageIndicator.setFillColor(getResources().getColor(R.color.darker_gray));
            pageIndicator.setStrokeWidth(0);
        }
    }

    public void setupWithImageList(List<File> images) {
        setupWithImageList(images, null);
    }

    /**
     * A null titleList hides the title view's parent instead of adding the page listener; titles
     * are matched to images by index.
     */
    public void setupWithImageList(List<File> imageList, @Nullable List<String> titleList) {
        this.titleList = titleList;
        gallery.setupWithImageList(imageList);
        pageIndicator.setViewPager(gallery);
        if (titleList != null) {
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Fills the title and number for the first page right away rather than waiting for a
            // scroll callback.
            setTextOnPageScrolled(0);
        } else {
            ((ViewGroup) titleView.getParent()).setVisibility(GONE);
        }
        pageIndicator.setCurrentItem(0);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The position is the page at the left edge, so the text changes only once the next
            // page is fully in place; dragging from page 0 toward page 1 keeps number 1 showing
            // until then.
            setTextOnPageScrolled(position);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private int imageOverlay;

    /**
     * Forwards the overlay with the same fixed 10, 10 arguments that init uses, so calling this
     * after construction replaces the value init passed.
     */
    public void setImageOverlay(int overlay) {
        imageOverlay = overlay;
        gallery.setImageOverlay(imageOverlay, 10, 10);
    }

    public void setColor(int color) {
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable; both get the same size-26 circle drawable in the given color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            numberView.setBackgroundDrawable(ImageUtils.getCircleBitmapDrawable(getResources(), 26, color));
        } else {
            numberView.setBackground(ImageUtils.getCircleBitmapDrawable(getResources(), 26, color));
        }
    }

    private void setTextOnPageScrolled(int position) {
        try {
            // A failure, such as a position past the end of titleList when there are fewer titles
            // than images, is logged and leaves both texts unchanged.
            titleView.setText(titleList.get(position));
            numberView.setText(String.valueOf(position + 1));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        gallery.setOnClickListener(l);
    }

    public void setImageWidth(int width) {
        gallery.setImageWidth(width);
    }
}
