/*
 * Finds POI bitmaps from drawable resources, remote icon links, or a generated discount icon.
 * Decoded bitmaps are cached in a static SparseArray of weak references, keyed by resource id, or
 * by DISCOUNT_KEY for the generated icon. POIType maps type names to drawables and falls back to a
 * star. iconForPOI with a Point chooses by type: pos uses the ticket drawable, discount fetches
 * the named .png through UIL at the requested size, and other types use icon_link or the
 * multimedia icon name. mapIconForPOI differs for discount, using the generated icon, and uses a
 * fixed 25dp.
 */
package pt.beware.mysight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import java.lang.ref.WeakReference;

import pt.beware.RouteCore.Point;
import pt.beware.mysight.routes.IconMaker;

/**
 * Utilities to manage POI Icons
 */
public class MySightPOI {
    private static final String TAG = CodeUtils.getTag(MySightPOI.class);
    /**
     * Weak references let the garbage collector reclaim bitmaps. Entries it clears are decoded
     * again on the next request.
     */
    static SparseArray<WeakReference<Bitmap>> poiIconCache = new SparseArray<>();

    /**
     * Negative, unlike Android resource ids, so it does not clash with resource keys in the same
     * cache.
     */
    public static final int DISCOUNT_KEY = -8574;

    public enum POIType {
        arquitecture, education, leisure, markets, museums, parks_and_gardens, places_of_interest,
        religious, restaurants, services, shopping, sports, squares, theaters, zoos_and_aquariums,
        pos, discount, other;
        /**
         * The constant names match lowercased icon names, so resourceForPOI can map a name with
         * valueOf.
         */
        int res() {
            switch (this) {
                case arquitecture: return R.drawable.icon_1;
                case religious: return R.drawable.icon_2;
                case theaters: return R.drawable.icon_3;
                case sports: return R.drawable.icon_4;
                case parks_and_gardens: return R.drawable.icon_5;
                case places_of_interest: return R.drawable.icon_6;
                case squares: return R.drawable.icon_7;
                case markets: return R.drawable.icon_8;
                case services: return R.drawable.icon_9;
                case education: return R.drawable.icon_10;
                case museums: return R.drawable.icon_11;
                case zoos_and_aquariums: return R.drawable.icon_12;
                case shopping: return R.drawable.icon_13;
                case restaurants: return R.drawable.icon_14;
                case leisure: return R.drawable.icon_15;
                case pos: return R.drawable.icon_bilhetes;
                case discount: return R.drawable.icon_discount;
                // other and any unlisted value get the star drawable.
                case other:
                default: return R.drawable.star;
            }
        }
    }

    @Nullable
    public static Bitmap iconForPOI(final @NonNull Point poi) {
        return iconForPOI(CFApp.getContext(), poi);
    }

    @Nullable
    public static Bitmap iconForPOI(final @NonNull Context c, final @NonNull Point poi) {
        // The tolerance defaults to 25dp.
        return iconForPOI(c, poi, 25);
    }

    @Nullable
    public static Bitmap iconForPOI(final @NonNull Point poi, int torleranceDP) {
        return iconForPOI(CFApp.getContext(), poi, torleranceDP);
    }

    @Nullable
    public static Bitmap iconForPOI(final @NonNull Context c, final @NonNull Point poi, int torelanceDP) {
        // The pixel value is used as both the width and the height requested from UIL.
        final int px = ImageUtils.dp2px(torelanceDP);
        switch (poi.getType()) {
            case pos:
                // The name "pos" is used only in the not-found log.
                return iconForPOI(c, POIType.pos.res(), "pos");
            case discount:
                final String discount = poi.getMultimedia().getFirst("icon");
                return UIL.getIcon(discount + ".png", px, px);
            default: {

                if (poi.icon_link != null) {  // POIs com url
                    return UIL.getIcon(poi.icon_link, px, px);
                } else { // POIs existentes
                    // No tolerance applies here; the resource is decoded at its natural size.
                    return iconForPOI(c, poi.getMultimedia().getFirst("icon"));
                }
            }
        }
    }

    @Nullable
    public static Bitmap mapIconForPOI(final @NonNull Context c, final @NonNull Point poi) {
        switch (poi.getType()) {
            case pos:
                return iconForPOI(c, POIType.pos);
            case discount:
                // The generated discount icon is cached under DISCOUNT_KEY and rebuilt when it is
                // missing or has been collected.
                final WeakReference<Bitmap> weakReference = poiIconCache.get(DISCOUNT_KEY);
                if (weakReference == null || weakReference.get() == null) {
                    final Bitmap discountIcon = IconMaker.createDiscountIcon(ImageUtils.dp2px(25));
                    poiIconCache.put(DISCOUNT_KEY, new WeakReference<>(discountIcon));
                    // Returns the local strong reference, so a collection right after caching
                    // cannot turn the result into null.
                    return discountIcon;
                }
                return weakReference.get();
            default: {

                if (poi.icon_link != null) {  // POIs com url
                    return UIL.getIcon(poi.icon_link, ImageUtils.dp2px(25), ImageUtils.dp2px(25));
                } else { // POIs existentes
                    return iconForPOI(c, poi.getMultimedia().getFirst("icon"));
                }
            }
        }
    }

    @Nullable
    public static Bitmap iconForPOI(final @NonNull Context c, POIType type) {
        return iconForPOI(c, type.res(), type.toString());
    }

    /** Given a icon resource name, return the POI Icon Bitmap. */
    @Nullable
    public static Bitmap iconForPOI(final Context c, final @Nullable String icon_name) {
        return iconForPOI(c, resourceForPOI(icon_name), icon_name);
    }

    @Nullable
    public static Bitmap iconForPOI(final Context c, final int icon, final @Nullable String icon_name) {
        Bitmap poiIcon = null;

        // The key is the resource id, so different names that map to the same drawable share one
        // bitmap.
        final WeakReference<Bitmap> weakReference = poiIconCache.get(icon);
        if (weakReference != null) {
            poiIcon = weakReference.get();
        }

        if (poiIcon == null) {
            poiIcon = BitmapFactory.decodeResource(c.getResources(), icon);
            if (poiIcon != null) {
                poiIconCache.put(icon, new WeakReference<>(poiIcon));
            } else {
                // A failed decode returns null and is not cached, so the next request tries again.
                Log.e(TAG, "POI Icon " + icon_name + " not found");
            }
        }

        return poiIcon;
    }

    /** Given a icon resource name, return the POI Icon resource id. */
    public static int resourceForPOI(final @Nullable String icon_name) {
        POIType type = POIType.other;
        if (icon_name != null) {
            try {
                // Lowercasing lets "MUSEUMS" match museums (icon_11). An unknown name such as
                // "castle" is logged and falls back to other, the star.
                type = POIType.valueOf(icon_name.toLowerCase());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage() + " icon " + icon_name, e);
                type = POIType.other;
            }
        }
        return type.res();
    }

    /** Given a POI, return its POI Icon resource id. */
    public static int resourceForPOI(final Point poi) {
        final String icon = poi.getMultimedia().getFirst("icon");
        int iconRes = R.drawable.star;
        // A missing icon goes straight to the star without logging, the same result
        // resourceForPOI(null) gives.
        if (icon != null) iconRes = resourceForPOI(icon);

        return iconRes;
    }
}
