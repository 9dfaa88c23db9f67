package pt.beware.mysight.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.R;

/**
 * The photo pager inside {@link GalleryWithStuff}. Pages may be narrower than the pager, so the
 * next photo peeks in; a tapped page carries its position as its tag for the click listener.
 */
public class Gallery extends ViewPager {
    private static final String TAG = CodeUtils.getTag(Gallery.class);

    /**
     * The list is copied in, so later changes to the caller's list never reach the adapter.
     */
    private final List<File> images = new ArrayList<>();
    private int imageWidth;
    private int overlayRes;
    private int overlayX;
    private int overlayY;
    /**
     * Kept so that pages built later get the same listener.
     */
    private OnClickListener clickListener;

    public Gallery(Context context) {
        super(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A badge drawn over each photo, x and y dp from its top left corner; 0 means none. */
    public void setImageOverlay(int res, int x, int y) {
        overlayRes = res;
        overlayX = x;
        overlayY = y;
    }

    /** Width of each photo in px; 0 or the pager's width shows one photo per page. */
    public void setImageWidth(int width) {
        imageWidth = width;
    }

    /** A missing file (null) shows the placeholder, so positions stay those of the list. */
    public void setupWithImageList(List<File> imageList) {
        // Each call replaces the previous photos; a null list throws at addAll.
        images.clear();
        images.addAll(imageList);
        Log.v(TAG, images.size() + " images");
        // Keeps two pages on each side of the current one built, since narrow pages show more than
        // one at a time.
        setOffscreenPageLimit(2);
        setPageMargin(ImageUtils.dp2px(4));
        // A new adapter each time makes the pager rebuild every page from the new list.
        setAdapter(new ImagesAdapter());
    }

    /** Taps land on the pages, so the listener is handed to each of them. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
        // This reaches only pages already built; instantiateItem gives the listener to later ones.
        // The pager itself never gets it.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    private class ImagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Before layout the pager's width is 0, so the screen width is used instead.
            int pagerWidth = getWidth() > 0 ? getWidth() : ImageUtils.getDisplayMetrics().widthPixels;
            if (imageWidth <= 0 || imageWidth >= pagerWidth) return 1f;
            // A 540 px photo in a 1080 px pager gives 0.5, so each page takes half the pager.
            return (float) imageWidth / pagerWidth;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(getContext());
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Null entries are allowed; they keep later photos at their list positions.
            File file = images.get(position);
            if (file != null && file.exists()) {
                UIL.displayPhoto(file.getAbsolutePath(), image);
            } else {
                image.setImageResource(R.drawable.photo_placeholder);
            }
            page.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The overlay is added after the photo, so the FrameLayout draws it on top.
            if (overlayRes != 0) {
                ImageView overlay = new ImageView(getContext());
                overlay.setImageResource(overlayRes);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.LEFT);
                lp.setMargins(ImageUtils.dp2px(overlayX), ImageUtils.dp2px(overlayY), 0, 0);
                page.addView(overlay, lp);
            }
            // The tag is the adapter position as an Integer, which the click listener reads to
            // know which photo was tapped.
            page.setTag(position);
            page.setOnClickListener(clickListener);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page that instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key object, so only identity is compared.
            return view == object;
        }
    }
}
