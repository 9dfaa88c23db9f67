/*
 * Shows a single-choice list of either routes or route points, and reports the tapped index to the
 * hosting activity. A caller first passes data through one of the two setup overloads;
 * onActivityCreated then binds whichever list was given, with routes taking precedence over
 * points. Both adapters inflate the same row layout, show each item's name, and on tap check that
 * row and call routeSelected or pointSelected on the host, which must be a GalleryPhoto. A
 * selected index of -1 falls back to checking the first row.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.gallery.GalleryPhoto;

public class RouteChooser extends MySightFragment {
    /**
     * Set to true once a list has been bound, by either setList or setPointList.
     */
    public boolean updated = false;
    private static final String TAG = CodeUtils.getTag(RouteChooser.class);
    private ArrayList<Route> routes = null;
    /**
     * Row to check when routes are bound; -1 means the first row, and it stays 0 if setup was
     * never called.
     */
    private int routeSelected;
    private ArrayList<RoutePoint> routePoints = null;
    private int pointSelected;
    private ListView list;

    /**
     * Supplies the routes and the index to check; must run before onActivityCreated, because that
     * is the only place that binds them automatically.
     */
    public void setup(ArrayList<Route> routes, int pos) {
        this.routes = routes;
        routeSelected = pos;
    }

    /**
     * Point-list counterpart, told apart from the route overload only by argument order; it only
     * takes effect when no routes were supplied, since onActivityCreated checks routes first.
     */
    public void setup(int pos, ArrayList<RoutePoint> points) {
        routePoints = points;
        pointSelected = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.route_chooser_list, container, false);
        list = (ListView) v.findViewById(R.id.list);
        // Single choice mode means checking one row unchecks the previous one, so only the tapped
        // row stays highlighted.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (routes != null)
            setList();
        else if (routePoints!= null)
            setPointList(routePoints);
    }

    /**
     * Needs list to exist, so it must run after onCreateView. Example: routeSelected -1 checks row
     * 0, routeSelected 3 checks row 3.
     */
    public void setList() {
        StringsAdapter adapter = new StringsAdapter(getActivity(), routes);
        list.setAdapter(adapter);
        if (routeSelected != -1) {
            list.setItemChecked(routeSelected, true);
        } else {
            list.setItemChecked(0, true);
        }
        Log.v("MySight", "Selecting route " + routeSelected);
        updated = true;
    }

    /**
     * A new adapter is bound only when the fragment has an activity and points is non-null;
     * otherwise the current adapter stays and only the checked row changes.
     */
    public void setPointList(ArrayList<RoutePoint> points) {
        if (getActivity() == null)
            Log.v("MySight", "Activity is null!!!!");
        else if (points != null) {
            StringsAdapter2 adapter = new StringsAdapter2(getActivity(), points);
            list.setAdapter(adapter);
        }
        if (pointSelected != -1) {
            list.setItemChecked(pointSelected, true);
        } else {
            list.setItemChecked(0, true);
        }
        updated = true;
    }

    public void setSelected(int pos) {
        list.setItemChecked(pos, true);
    }

    public class StringsAdapter2 extends ArrayAdapter<RoutePoint> {

        Context context;
        int layoutResourceId = R.layout.chooser_list_item;
        ArrayList<RoutePoint> values;

        /**
         * The rows are copied into values, so getView reads the contents as they were at
         * construction; adding to or removing from the passed list later does not change row text.
         */
        public StringsAdapter2(Context context, List<RoutePoint> items) {
            super(context, R.layout.chooser_list_item, items);
            this.context = context;
            values = new ArrayList<>();
            values.addAll(items);
        }

        public void update() {
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            final RoutePoint item = values.get(position);

            // Reuses a recycled row when the ListView offers one and inflates only when it is
            // null.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            TextView tv = (TextView) row.findViewById(R.id.text);
            tv.setText(item.getName());

            // The listener is set on every bind, so a recycled row reports its new position rather
            // than the one it was first built for.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Set the item as checked to be highlighted
                    list.setItemChecked(position, true);
                    ((GalleryPhoto) getActivity()).pointSelected(position);
                }
            });

            return row;
        }

    }

    public class StringsAdapter extends ArrayAdapter<Route> {

        Context context;
        int layoutResourceId = R.layout.chooser_list_item;
        ArrayList<Route> values;

        /**
         * Same copy-on-construction rule as the point adapter: getView reads from values, not from
         * the list passed in.
         */
        public StringsAdapter(Context context, List<Route> items) {
            super(context, R.layout.chooser_list_item, items);
            this.context = context;
            values = new ArrayList<>();
            values.addAll(items);
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            final Route item = values.get(position);

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            TextView tv = (TextView) row.findViewById(R.id.text);
            tv.setText(item.getName());

            // Rebinds the listener each time for the same reason as in the point adapter; the host
            // receives the route index through routeSelected.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Set the item as checked to be highlighted
                    list.setItemChecked(position, true);
                    ((GalleryPhoto) getActivity()).routeSelected(position);
                }
            });

            return row;
        }

    }

}
