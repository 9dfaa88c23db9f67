/*
 * Binds each route to a row using a view holder kept in the row's tag, so recycled rows skip the
 * findViewById lookups. A row shows a banner in the route's colour, the name with a text size
 * picked from its length and screen size, the first gallery image or a placeholder, the stop count
 * and the duration. Typefaces and the click handler that forwards to RouteListHandler are applied
 * only when the base adapter holds an activity.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

public class RouteListAdapter extends BaseRouteListAdapter {
    /**
     * Static typeface keys read by every instance during getView; they are null until some other
     * code assigns them.
     */
    public static Enum NAME_TYPEFACE;
    public static Enum OTHER_TYPEFACE;

    private static final String TAG = CodeUtils.getTag(RouteListAdapter.class);
    /**
     * Holds the gallery path of the most recently bound row; it is only read within the same
     * getView call.
     */
    private String image;

    /**
     * Chosen when the caller's static type is MySightActivity, as with RouteListActivity passing
     * itself; any other Context uses the next overload.
     */
    public RouteListAdapter(MySightActivity activity, List<Route> objects, RouteListHandler handler) {
        super(activity, objects, handler);
    }

    public RouteListAdapter(Context activity, List<Route> objects, RouteListHandler handler) {
        super(activity, objects, handler);

    }

    @Nullable
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        ViewIndex viewIndex;
        if (convertView != null) {
            view = convertView;
            // The tag was set when this row was first inflated, so recycled rows always carry a
            // ViewIndex.
            viewIndex = (ViewIndex) convertView.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.routes_item, parent, false);

            viewIndex = new ViewIndex();
            viewIndex.banner = (ViewGroup) view.findViewById(R.id.top_banner);
            viewIndex.name = (TextView) view.findViewById(R.id.route_name);
            viewIndex.image = (ImageView) view.findViewById(R.id.image);
            viewIndex.stopCount = (TextView) view.findViewById(R.id.nr_stops);
            viewIndex.duration = (TextView) view.findViewById(R.id.duration);

            view.setTag(viewIndex);
        }

        final Route route = getItem(position);

        int color = route.getColor();
        // -1 means the route has no colour, so the banner gets the drawable's own colour back.
        // Each banner recolours its own copy of the drawable, not the one rows share. The
        // background is assumed to be a GradientDrawable.
        if (color != -1)
            ((GradientDrawable) viewIndex.banner.getBackground().mutate()).setColor(color);
        else
            viewIndex.banner.setBackgroundResource(R.drawable.banner_bg);

        String name = route.getName();
        viewIndex.name.setText(name);
        // Long names shrink only on normal-size screens. Example: a 25-character name gets s18 on
        // a normal screen and s20 on a large one; a 19-character name always gets s20.
        if (name.length() >= 20 && ImageUtils.getScreenLayout() == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            ResourceUtils.setTextSize(viewIndex.name, R.dimen.s18);
        else
            ResourceUtils.setTextSize(viewIndex.name, R.dimen.s20);

        // Only the first gallery entry is used.
        image = route.getMultimedia().getFirst("gallery");
        if (image != null) {
            Log.v(TAG, "gallery image: " + image);
            Bitmap bit = UIL.loadSyncDP(image, 500, 500);
            // A missing path and a failed load both fall back to the placeholder, so a recycled
            // row never keeps the previous route's photo.
            if (bit != null)
                viewIndex.image.setImageBitmap(bit);
            else {
                viewIndex.image.setImageResource(R.drawable.photo_placeholder);
            }
        } else {
            viewIndex.image.setImageResource(R.drawable.photo_placeholder);
        }

        // Concatenating with "" makes this a string; passing the int straight to setText would be
        // read as a string resource id.
        viewIndex.stopCount.setText("" + route.getStopCount());
        viewIndex.duration.setText(route.getExecTime());

        if (activity != null) {
            TypeFaceManager.setTypeFace(NAME_TYPEFACE, viewIndex.name);
            TypeFaceManager.setTypeFace(OTHER_TYPEFACE, viewIndex.duration, viewIndex.stopCount);

            // The listener is replaced on every bind, so a recycled row reports its current route.
            if (handler != null)
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.onRouteClicked(route);
                    }
                });
        }


        return view;
    }

    /**
     * View holder stored as the row's tag; its fields are filled once at inflation and reused on
     * every bind.
     */
    class ViewIndex {
        ViewGroup banner;
        TextView name;
        ImageView image;
        TextView stopCount;
        TextView duration;
    }

}
