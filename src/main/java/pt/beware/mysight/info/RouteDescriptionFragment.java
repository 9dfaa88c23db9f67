package pt.beware.mysight.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.utils.GalleryWithStuff;

/**
 * The fragment for the screen displaying a route description.
 * <p>
 * Displays a gallery and selected route's description paragraph.
 */
public class RouteDescriptionFragment extends MySightFragment {

    private static final String TAG = CodeUtils.getTag(RouteDescriptionFragment.class);
    public static Enum TYPEFACE;
    private BaseRouteFragment.RouteDisplayInterface activity;

    private Route route;


    /**
     * Shows the gallery of the route's stops and the route's description.
     * Finishes the activity and returns null when there is no route.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A host that does not implement RouteDisplayInterface makes this cast throw
        // ClassCastException.
        activity = (BaseRouteFragment.RouteDisplayInterface) getActivity();
        route = activity.getRoute();

        // With no route the host activity is closed and no view is made.
        if (route == null) {
            Log.w(TAG, "onCreateView: No Route!");
            getActivity().finish();
            return null;
        }

        // Inflate
        View view = inflater.inflate(R.layout.route_description_screen, container, false);

        // Create list of photos and titles
        ArrayList<File> photos = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        SparseArray<RoutePoint> allStops = route.getAllStops();
        // photos and titles line up by index, one entry per stop in allStops order; a stop with no
        // gallery file still adds an entry so the indexes stay aligned.
        for (int i = 0; i < allStops.size(); i++) {
            RoutePoint routePoint = allStops.valueAt(i);
            File file = routePoint.getMultimedia().getFirstFile("gallery");
            photos.add(file);
            titles.add(routePoint.getName());
        }

        // Ask gallery to display photos
        GalleryWithStuff galleryWithStuff = (GalleryWithStuff) view.findViewById(R.id.galleryWithStuff);
        galleryWithStuff.setOnClickListener(clickListener);
        galleryWithStuff.setColor(route.getColor());
        galleryWithStuff.setImageOverlay(R.drawable.i);
        galleryWithStuff.setupWithImageList(photos, titles);

        // Set text
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(TypeFaceManager.getTypeFace(TYPEFACE));
        textView.setText(route.getDescription());
        return view;
    }

    /**
     * The gallery puts each tapped view's stop key in its tag; it is used as a key in allStops,
     * not as a position.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must hold an Integer; a missing tag makes the cast throw.
            goToPoint(route.getAllStops().get((int) v.getTag()));
        }
    };


    /**
     * Starts an intent for the {@link pt.beware.mysight.routes.PointActivity}
     *
     * @param point The point to show.
     */
    public void goToPoint(RoutePoint point) {
        startActivity(PointActivity.getIntent(getActivity(), route, point, false));
    }
}
