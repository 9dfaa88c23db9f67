/*
 * Lists the schedules of each route, one ScheduleRoute view per adapter row. The adapter builds a
 * new row view every time and never reuses convertView. Each row inflates a route header together
 * with a first season block, then inflates one extra block for each further schedule and fills the
 * newest block by matching its children's ids. The route name and colour come from RouteCore when
 * the route is known; otherwise the localized name code and dark gray are used.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Schedule;

public class SchedulesActivity extends MySightActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_schedules);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The list from Schedule is passed straight to the adapter, which assumes it is non-null.
        listView.setAdapter(new SchedulesAdapter(this, Schedule.getSchedules()));
    }

    private class SchedulesAdapter extends ArrayAdapter<Schedule.RouteSchedules> {

        public SchedulesAdapter(final Context context, final List<Schedule.RouteSchedules> schedules) {
            super(context, 0, schedules);
        }

        @Nullable
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            Schedule.RouteSchedules item = getItem(position);
            // Because convertView is ignored, every time a row scrolls into view it is rebuilt,
            // including its recoloured bitmaps.
            ScheduleRoute view = new ScheduleRoute(getContext(), item);
            return view;
        }

    }

    /**
     * The constant names must match getSeasonCode exactly, because valueOf is case-sensitive; any
     * other code throws IllegalArgumentException.
     */
    enum SeasonType {

        summer, winter;

        public int getBitmap() {
            switch (this) {
                case summer:
                    return R.drawable.verao_laranja;
                case winter:
                    return R.drawable.inverno_laranja;
            }
            // Both constants return inside the switch; this line is there only because Java
            // requires a return after it.
            return 0;
        }
    }

    // Holds one route's schedules (with potentially many schedule items)
    class ScheduleRoute extends LinearLayout {

        public ScheduleRoute(final Context context, final Schedule.RouteSchedules item) {
            super(context);

            SchedulesActivity.this.getLayoutInflater().inflate(R.layout.info_schedules_route, this, true);

            setPadding(20, 20, 20, 20);
            setOrientation(VERTICAL);
            // A newly built view has no layout params, so the first branch applies here;
            // list-style params give the row full width and its natural height.
            if (getLayoutParams() == null) {
                setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                getLayoutParams().width = AbsListView.LayoutParams.MATCH_PARENT;
                getLayoutParams().height = AbsListView.LayoutParams.WRAP_CONTENT;
            }
            setWithRoute(item);
        }

        private void setWithRoute(final Schedule.RouteSchedules item) {
            Route route = RouteCore.getInstance().getRoute(item.routeId);

            String routeName;
            if (route != null) routeName = route.getName();
            else routeName = Localization.t(item.routeNameCode);

            int routeColor;
            if (route != null) routeColor = route.getColor();
            else routeColor = getResources().getColor(R.color.DarkerGray);

            TextView routeLabelView = (TextView) findViewById(R.id.routeName);
            routeLabelView.setText(routeName);

            // For a white route the background is left as it is; mutate keeps the recolouring from
            // affecting other rows that share the same drawable.
            if (routeColor != Color.WHITE) {
                GradientDrawable bgShape = (GradientDrawable) routeLabelView.getBackground().mutate();
                if (bgShape != null) {
                    bgShape.setColor(routeColor);
                }
            }

            // The first schedule fills the season block that info_schedules_route already
            // contains; each later schedule appends an info_schedules_item block. For example, 3
            // schedules give the template block plus 2 inflated ones, so the route layout must end
            // with a season block.
            boolean first = true;
            for (Schedule schedule : item.schedules) {
                if (!first) SchedulesActivity.this.getLayoutInflater().inflate(R.layout.info_schedules_item, this, true);
                else first = false;

                // The last child is always the block this schedule should fill: the template's
                // block on the first pass, or the block just inflated after that.
                ViewGroup season = (ViewGroup) getChildAt(getChildCount() - 1);
                assert season != null;
                for (int i = 0; i < season.getChildCount(); i++) {
                    View view = season.getChildAt(i);
                    assert view != null;
                    // Children whose ids match none of the cases are left untouched; the frequency
                    // text keeps its default colour, while the icon, season and schedule take the
                    // route colour.
                    switch (view.getId()) {
                        case R.id.icon:
                            // A season code such as "winter" picks the winter drawable, which is
                            // then recoloured with the route colour.
                            int seasonBmp = SeasonType.valueOf(schedule.getSeasonCode()).getBitmap();
                            Bitmap recoloredBitmap = ImageUtils.createRecoloredBitmap(getContext(), seasonBmp, routeColor);
                            ((ImageView) view).setImageBitmap(recoloredBitmap);
                            break;
                        case R.id.season:
                            ((TextView) view).setText(schedule.getSeasonName());
                            ((TextView) view).setTextColor(routeColor);
                            break;
                        case R.id.schedule:
                            ((TextView) view).setText(schedule.getSchedule());
                            ((TextView) view).setTextColor(routeColor);
                            break;
                        case R.id.frequency:
                            ((TextView) view).setText(schedule.getFrequency());
                            break;
                    }
                }
            }
        }
    }
}
