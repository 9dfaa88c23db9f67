/*
 * Draws a route as a vertical column of stop views inside a scroll view and, when the host
 * activity asks for tracking, slides a location marker along that column as RoutePositioning
 * reports progress. onCreateView builds the stop views once from the host's route and records each
 * row's marker offset in positions, and later calls reuse the same root. While registered,
 * entering a stop snaps the marker to that row and selects it, and section updates move it between
 * rows. Reaching the last stop fades the marker out and stops tracking. Subclasses supply the row
 * height, left margin, stop views and marker bitmap.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

/**
 * Fragmento base que se pode usar para "desenhar" uma rota.
 * <p>
 * Tem o método {@link #makeDiagramStop(android.content.Context, BaseDiagramStop)} para ser implementado, retornando
 * uma instância de uma imagem de uma paragem. A BaseDiagramStop.setOnClickListener é feita deste lado.
 * <p>
 * Tem métodos para posicionar a imagem do utilizador.
 * <p>
 * A Activity hospedeira deve implementar a interface RouteDisplayInterface.
 */
public abstract class BaseRouteFragment extends Fragment implements RoutePositioningListener, BaseDiagramStop.OnRoutePointClickListener {

    /**
     * Fixed id that lets setupUserLocationViewIfNeeded find a marker already in the location
     * layout instead of adding a second one.
     */
    public static final int LOCATION_VIEW_ID = 562;
    public static final int SIZE_DP = 30;
    /**
     * Marker size in pixels, used to centre the marker within a stop row.
     */
    public static final int SIZE_PX = ImageUtils.dp2px(SIZE_DP);

    /**
     * onCreateView casts getActivity() to this type, so a host that does not implement it fails
     * with ClassCastException; shouldTrackUser decides whether visited stops are highlighted and
     * the marker is shown and moved.
     */
    public interface RouteDisplayInterface {
        Route getRoute();

        boolean shouldTrackUser();
    }

    private static final String TAG = CodeUtils.getTag(BaseRouteFragment.class);
    protected static int layout_id = 0;

    private SparseArray<RoutePoint> allStops;
    /**
     * Vistas das paragens desenhadas, indexadas pelo id do ponto.
     */
    private SparseArray<BaseDiagramStop> allDiagramStopInterfaces = new SparseArray<BaseDiagramStop>();

    protected ScrollView scrollView;
    protected LinearLayout scrollParent;
    private ImageView locationView;
    private FrameLayout.LayoutParams locationViewLayoutParams;
    /** Array com as posições topo do centro das vistas dos vários points */
    private int[] positions;
    private ArrayList<Route> regularRoutes;

    private boolean doTracking;
    protected Route route;
    private Handler handler;
    private View root;

    private RouteDisplayInterface activity;

    /**
     * Set when the last stop is entered so a rebuilt view does not create the marker again.
     */
    private boolean hasReachedRouteFinalle = false;

    private List<Point> points;
    /**
     * Row height in pixels, read once at construction; it is the spacing between consecutive
     * positions entries and the distance covered by a full section in onSection.
     */
    private final int stopViewHeight;

    public BaseRouteFragment() {
        stopViewHeight = getViewHeight();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call; scrollView stays set afterwards, so later calls
        // return the same root.
        if (scrollView == null) {

            // Without a container nothing is built, and scrollView stays null so the next call
            // tries again.
            if (container == null) return null;

            root = inflater.inflate(R.layout.route_fragment, container, false);


            scrollView = (ScrollView) root.findViewById(R.id.scrollview);
            scrollParent = (LinearLayout) scrollView.getParent();
            final ViewGroup pointsContainer = (ViewGroup) scrollView.findViewById(R.id.points_layout);
            FrameLayout locationLayout = (FrameLayout) scrollView.findViewById(R.id.location_layout);

            activity = (RouteDisplayInterface) getActivity();
            route = activity.getRoute();
            doTracking = activity.shouldTrackUser();

            allStops = route.getAllStops();
            positions = new int[allStops.size()];

            regularRoutes = RouteCoreHelper.getRegularRoutes();

            // Starts the first offset so the marker is centred in the first row; e.g. 100 px rows
            // and a 60 px marker give offsets 20, 120, 220 and so on.
            int lastPos = (stopViewHeight - SIZE_PX)/2;

            final int left_margin = getLeftMargin();

            BaseDiagramStop diagramStop = null;
            for (int i = 0; i < allStops.size(); i++) {
                RoutePoint routePoint = allStops.valueAt(i);
                // Each call gets the view made for the previous stop, or null for the first, so
                // the subclass can base the next view on it.
                diagramStop = makeDiagramStop(scrollView.getContext(), diagramStop);
                if (i == 0) diagramStop.clearCaches();
                diagramStop.setOnClickListener(this);
                diagramStop.setupWithRoutePoint(route, routePoint);

                if (doTracking) {
                    // Stops already visited show as selected, so a rebuilt view reflects earlier
                    // progress.
                    diagramStop.setSelected(!routePoint.isNotVisited());
                }

                pointsContainer.addView(diagramStop);

                // Keyed by point id so the stop callbacks can find a stop's view from the
                // RoutePoint they receive.
                allDiagramStopInterfaces.put(routePoint.getId(), diagramStop);

                positions[i] = lastPos;
                lastPos += stopViewHeight;
            }

            /** ****** BOLINHA *********** */

            if (doTracking && !hasReachedRouteFinalle) {
                setupUserLocationViewIfNeeded(left_margin, locationLayout);
            }
        } else {
            // The retained root may still be attached to an earlier container; Android throws when
            // adding a view that already has a parent, so it is detached first.
            if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
        }

        return root;
    }

    protected abstract int getViewHeight();

    protected abstract int getLeftMargin();

    protected abstract BaseDiagramStop makeDiagramStop(Context context, @Nullable BaseDiagramStop previous);

    public abstract Bitmap getLocationBitmap();

    @Override
    public void onStart() {
        super.onStart();
        if (doTracking) {
            // Registration happens only if a RoutePositioning instance exists at start; otherwise
            // this fragment gets no updates.
            RoutePositioning instance = RoutePositioning.getInstance();
            if (instance != null) {
                instance.addListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (doTracking) {
            // Removed in onDestroyView rather than onStop, so updates keep reaching the marker
            // while the views exist.
            RoutePositioning.removeListener(this);
        }
        super.onDestroyView();
    }

    private void setupUserLocationViewIfNeeded(int left_margin, FrameLayout layout) {
        // Only a newly created marker gets its layout params and starting offset at the first row;
        // an existing one is reused as is.
        locationView = (ImageView) layout.findViewById(LOCATION_VIEW_ID);
        if (locationView == null) {
            locationView = new ImageView(layout.getContext());
            locationView.setId(LOCATION_VIEW_ID);
            locationView.setImageBitmap(getLocationBitmap());
            layout.addView(locationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

            locationViewLayoutParams = (FrameLayout.LayoutParams) locationView.getLayoutParams();
            if (positions.length == 0) {
                Log.wtf(TAG, new RuntimeException("positions.length == 0"));
            } else {
                locationViewLayoutParams.topMargin = positions[0];
            }
            locationViewLayoutParams.leftMargin = left_margin;
            locationView.setLayoutParams(locationViewLayoutParams);
        }
    }

    /**
     * Se posição for válida, desloca a bolinha para a posição.
     */
    void moveLocationViewToPointOrder(int pointOrder) {
        // Orders past the last row are ignored so they cannot index beyond positions.
        if (pointOrder < positions.length) {
            moveLocationViewToPixel(positions[pointOrder]);
        }
    }

    void moveLocationViewToPixel(int y) {
        // Animates the marker's top margin from its current value to y over 200 ms, reapplying the
        // layout params on every frame so the view is laid out again.
        ValueAnimator animator = ValueAnimator.ofInt(locationViewLayoutParams.topMargin, y);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                locationViewLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();
                locationView.setLayoutParams(locationViewLayoutParams);
            }
        });
        animator.setDuration(200).start();
    }

    @Override public void onLocationChanged(Location location) {

    }

    @Override public void onEnteringStop(RoutePoint point) {
        if (point == null) {
            Log.wtf(TAG, "stop is null :|");
        } else {
            Log.d(TAG, point.getName());
            Toast.makeText(getActivity(), point.getName(), Toast.LENGTH_SHORT).show();
            // The stop number indexes positions, so it must match the stop's layout order.
            moveLocationViewToPointOrder(point.getStopNumber());
            allDiagramStopInterfaces.get(point.getId()).setSelected(true);

            // At the final stop the marker shrinks and fades to nothing over one second and
            // position updates are stopped.
            if (point.isLast()) {
                hasReachedRouteFinalle = true;
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(locationView, "scaleX", 1f, 0f),
                        ObjectAnimator.ofFloat(locationView, "scaleY", 1f, 0f),
                        ObjectAnimator.ofFloat(locationView, "alpha", 1f, 0f)
                );

                animatorSet.setDuration(1000).start();
                stopReceivingPositionUpdates();
            }
        }
    }

    @Override public void onExitingStop(RoutePoint point) {
        allDiagramStopInterfaces.get(point.getId()).exit();
    }

    @Override public void onEnteringPoint(Point point) {

    }

    @Override public void onExitingPoint(RoutePoint lastPoint) {

    }

    @Override public void onSection(RoutePoint pointBefore, RoutePoint pointAfter, double percent) {
        // Places the marker a fraction of one row below the previous stop; e.g. offset 20, row
        // height 100 and percent 0.5 give 70.
        moveLocationViewToPixel((int) (positions[pointBefore.getStopNumber()] + (stopViewHeight * percent)));
    }

    private void stopReceivingPositionUpdates() {
        // Also calls stopTracking on the shared instance, not only removing this listener.
        RoutePositioning instance = RoutePositioning.getInstance();
        if (instance != null) {
            instance.stopTracking();
            RoutePositioning.removeListener(this);
        }
    }

    public Route getRoute() {
        return route;
    }

}
