/*
 * Shows discount points as rows of name and icon, sorted nearest first as location fixes arrive.
 * The host activity must implement DiscountsDataSource; onCreateView asks it for the points and
 * for the sibling flag used when a row is tapped, and casts it to MySightFlatTabActivity for the
 * pressed colour. The fragment registers with the shared location manager in onStart and removes
 * itself only in onDestroy. It also applies the manager's last known fix at once, so the first
 * sort does not wait for a new fix. Icons come through a small LRU cache that loads a bitmap on
 * each miss.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.google.android.gms.maps.LocationSource;

import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;

public class DiscountsListFragment extends MySightFragment implements LocationSource.OnLocationChangedListener {

    /**
     * A static font key, read every time a row title is bound.
     */
    public static Enum TYPE_FACE_NAME;
    private static final String TAG = CodeUtils.getTag(DiscountsListFragment.class);
    private Location location;
    private ArrayAdapter<Point> adapter;

    /**
     * LruCache's default sizeOf counts each entry as 1, so maxSize is a number of bitmaps, not
     * bytes.
     */
    class Cache extends LruCache<String, Bitmap> {
        public Cache(int maxSize) {
            super(maxSize);
        }

        @Nullable
        @Override
        protected Bitmap create(String url) {
            // get calls this on a miss, on the calling thread. A null result is not stored, so a
            // failed load is tried again on the next get.
            return UIL.getIconDP(url, 50, 50);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates when there is no earlier fix, when the device moved 10 m or more, or when the
        // earlier fix is more than 60000 ms older than the new one.
        if (this.location == null
                || !(this.location.distanceTo(location) < 10)
                || this.location.getTime() + 60000 < location.getTime()) {
            this.location = location;
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each point stores its own distance, which the comparator below reads back.
                adapter.getItem(i).setDistanceTo(location);
            }
            // ArrayAdapter sorts the list it was given in place, which is the data source's list,
            // and then refreshes the rows.
            adapter.sort(new Comparator<Point>() {
                @Override
                public int compare(Point lhs, Point rhs) {
                    // Ascending comparison, so the nearest point comes first.
                    return lhs.getLastDistance().compareTo(rhs.getLastDistance());
                }
            });
        }
    }

    public void useLocation() {
        MySightLocationManager.getManager().addListener(this);
    }

    public void stopLocating() {
        MySightLocationManager.getManager().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        useLocation();
        // The listener is added before the manager starts, so it receives the first fix.
        MySightLocationManager.getManager().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed only here, so a stopped but not yet destroyed fragment still receives fixes and
        // re-sorts.
        stopLocating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the layout_ attributes on the list's root element are
        // ignored.
        ListView listView = (ListView) inflater.inflate(R.layout.list_layout, null);
        assert listView != null;

        // Throws ClassCastException if the host activity does not implement DiscountsDataSource.
        List<Point> points = ((DiscountsDataSource) getActivity()).getDiscountPoints();

        adapter = new DiscountsAdapter(getActivity(), points);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the tapped point and the host's current sibling flag; makeIntent caches
                // that point for DiscountActivity.
                startActivity(DiscountActivity.makeIntent(getActivity(), (Point) adapterView.getAdapter().getItem(i), ((DiscountsDataSource) DiscountsListFragment.this.getActivity()).displaySiblings()));
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so the pressed entry must come
            // before the wildcard or the wildcard would also catch presses.
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable((((MySightFlatTabActivity) getActivity()).getChromeColor())));
            drawable.addState(StateSet.WILD_CARD, getActivity().getResources().getDrawable(R.color.Transparent));
            listView.setSelector(drawable);
        }

        Location lastLocation = MySightLocationManager.getManager().getLastLocation();
        // A new fragment has no earlier fix, so this fix always passes the update test and the
        // list is sorted before it is shown.
        if (lastLocation != null) onLocationChanged(lastLocation);

        return listView;
    }

    public interface DiscountsDataSource {
        List<Point> getDiscountPoints();

        boolean displaySiblings();
    }

    private class DiscountsAdapter extends ArrayAdapter<Point> {
        private final LayoutInflater layoutInflater;
        Cache cache = new Cache(30); // initialize a simple image cache

        public DiscountsAdapter(Context context, List<Point> objects) {
            super(context, R.layout.discount_item, objects);
            layoutInflater = LayoutInflater.from(context);
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused. Every field is set again below, including clearing the
            // image when there is no URL, so no old icon stays visible.
            if (convertView != null) view = convertView;
            else view = layoutInflater.inflate(R.layout.discount_item, parent, false);

            Point point = getItem(position);

            View title = view.findViewById(R.id.name);
            ((TextView) title).setText(point.getName());
            ((TextView) title).setTypeface(TypeFaceManager.getTypeFace(TYPE_FACE_NAME));

            String url = point.icon_link;
            if (url == null) {
                Log.i(TAG, "No icon? " + point.toString());
                ((ImageView) view.findViewById(R.id.imageView)).setImageBitmap(null);
            } else {
                // On a miss, get loads the icon synchronously through Cache.create and may return
                // null.
                final Bitmap bitmap = cache.get(url);
                ((ImageView) view.findViewById(R.id.imageView)).setImageBitmap(bitmap);
            }

            return view;
        }
    }
}
