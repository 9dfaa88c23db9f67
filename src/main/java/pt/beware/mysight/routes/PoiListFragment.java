/*
 * Shows the points of interest and user points nearest to the route point held by the hosting
 * PointActivity, as a white scrolling list. onCreateView reads the point from the activity and
 * queries its closest points of the POI and user types. It hands a copy of them to PoiListAdapter,
 * which fills each row with a name, an icon, an optional description and an optional gallery
 * photo. The two static typeface fields are read each time a row is bound, so changing them only
 * affects rows bound afterwards.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.Collection;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.MySightPOI;
import pt.beware.mysight.R;

public class PoiListFragment extends MySightFragment {
	private static final String TAG = CodeUtils.getTag(PoiListFragment.class);

	/**
	 * Applied to each row's description text, while TITLE_TYPEFACE is applied to the row's title.
	 */
	public static Enum TYPEFACE;
	public static Enum TITLE_TYPEFACE;
	private Collection<Point> pois;

	private RoutePoint point;

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, nothing is inflated and point and pois stay unloaded.
		if (container == null) return null;
		// Casts the host to PointActivity, so this fragment throws a ClassCastException under any
		// other activity.
		point = ((PointActivity) getActivity()).getRoutePoint();
		pois = point.getClosestPoisOfType(Point.PointType.POI, Point.PointType.user);

		ListView view = (ListView) inflater.inflate(R.layout.list_layout, container, false);
		// ArrayAdapter needs a List, so the collection is copied in its iteration order.
		view.setAdapter(new PoiListAdapter(view.getContext(), new ArrayList<>(pois)));
		// A transparent selector means tapped rows show no highlight.
		view.setSelector(R.color.Transparent);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	// region Helper Classes
	class PoiListAdapter extends ArrayAdapter<Point> {
		private final LayoutInflater layoutInflater;

		public PoiListAdapter (Context context, ArrayList<Point> pois) {
			super(context, R.layout.poi_item, pois);
			layoutInflater = LayoutInflater.from(context);
		}

		@Nullable
		@Override
		public View getView (int position, @Nullable View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets visibility explicitly. Otherwise a
			// description or image hidden for an earlier item would stay hidden.
			View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.poi_item, parent, false);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView text = (TextView) view.findViewById(R.id.text);
			ImageView image = (ImageView) view.findViewById(R.id.image);

			TypeFaceManager.setTypeFace(TITLE_TYPEFACE, title);
			TypeFaceManager.setTypeFace(TYPEFACE, text);

			Point poi = getItem(position);
			title.setText(poi.getName());

			Bitmap bmp = MySightPOI.iconForPOI(getContext(), poi);
			// The POI icon is drawn to the left of the title text at its own size.
			title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bmp), null, null, null);

			final String description = poi.getDescription();
			// Only null hides the description; an empty string still shows an empty, visible text
			// view.
			if (description == null) {
				text.setVisibility(View.GONE);
			} else {
				text.setVisibility(View.VISIBLE);
				text.setText(description);
			}

			DisplayMetrics metrics = ImageUtils.getDisplayMetrics();
			// The image width is the screen width minus the row's horizontal padding. The height
			// keeps a 500:374 ratio: 1080 px with no padding gives 1080*374/500 = 807 by integer
			// division.
			int w = metrics.widthPixels - view.getPaddingLeft() - view.getPaddingRight();
			int h = w * 374 / 500;

			String imagePath = poi.getMultimedia().getFirst("gallery");
			// Without a first gallery image the row returns early with the image hidden and its
			// height left untouched.
			if (!UIL.exists(imagePath)) {
				image.setVisibility(View.GONE);
				return view;
			}

			image.setVisibility(View.VISIBLE);
			// The height is written straight into the existing layout params before the photo is
			// loaded.
			image.getLayoutParams().height = h;
			UIL.displayPhoto(imagePath, image);
			return view;
		}
	}
	// endregion [Helper Classes]
}
