/*
 * Turns a photo already saved in the gallery directory into a user point of interest attached to a
 * stop of the current route. onCreate reads the image filename and an optional point id from the
 * intent, shows the photo center-cropped, labels the chosen stop and enables saving once a
 * location is known. Tapping the stop label slides up a list of the route's stops, and picking one
 * updates pointID and slides the list back down. Saving builds a UserPoint with an id counted down
 * from Integer.MAX_VALUE, adds it to the user points and the route, writes the user points out and
 * can share the photo.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ShareHelper;
import com.renleren.common.utils.UIL;
import com.google.android.gms.location.LocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UserPoint;
import pt.beware.RouteCore.Utils;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.gallery.GalleryUtils;

public class CreatePOIActivity extends MySightActivity implements LocationListener {

	/**
	 * Metadata key holding the id given to the most recently created user point; each save
	 * decrements it and stores it back.
	 */
	public static final String LAST_USER_POI_ID_KEY = "last_user_poi_id";

	/**
	 * Intent extra naming the photo file inside the gallery output directory; without it the
	 * activity logs an error and finishes at once.
	 */
	public static final String FILENAME_KEY = "filename";


	private static final String TAG = CodeUtils.getTag(CreatePOIActivity.class);

	/** filename of the image. */
	private String image_name;

	/** ID of the point. If no point is set, we use the current stop of the route. */
	private int pointID;

	/** file of the image. */
	private File imageFile;

	private TextView route_point_tv;

	private Location myLocation;

	private EditText title_et;

	private EditText description_et;
	
	private CheckBox facebook_check;

	private LinearLayout picker;

	private Button save_bt;

	private ListView list;

	/**
	 * True while the picker is shown or sliding up; onBackPressed reads it to close the picker
	 * instead of leaving the screen.
	 */
	private boolean picker_activated = false;

	/**
	 * The picker's bottom margin from the layout, captured in onCreate and put back when the
	 * picker slides down, since sliding up sets it to 0.
	 */
	private int bottom_margin;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_poi);
		navBar.setTitle(Localization.t("new_point_of_interest"));
		tt(R.id.choose_stop_title);

		// Only the filename extra is required; getInt returns 0 for pointID when that extra is
		// absent.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(FILENAME_KEY)) {
			image_name = getIntent().getExtras().getString(FILENAME_KEY);
			pointID = getIntent().getExtras().getInt("pointID");
			route_point_tv = (TextView) findViewById(R.id.point_name);
			picker = (LinearLayout) findViewById(R.id.picker);
			list = (ListView) findViewById(R.id.list);

			ImageView image = (ImageView) findViewById(R.id.image);
			save_bt = (Button) findViewById(R.id.save);
			title_et = (EditText) findViewById(R.id.poi_title);
			description_et = (EditText) findViewById(R.id.description);
			facebook_check = (CheckBox) findViewById(R.id.post_to_facebook);
			route_point_tv.setOnClickListener(change_location_action);
			save_bt.setOnClickListener(save_action);
			save_bt.setEnabled(false);
			// The layout's hints are used as localization keys and replaced by their translations.
			title_et.setHint(Localization.t(title_et.getHint() + ""));
			description_et.setHint(Localization.t(description_et.getHint() + ""));
			tt(save_bt);

			// Deferred until layout so the view's width and height are known when the photo is
			// decoded and scaled.
			CodeUtils.runOnGlobalLayout(image, new CodeUtils.RunnableWithView<ImageView>() {
				@Override public void run(ImageView ivPhoto) {
					imageFile = new File(GalleryUtils.getOutputMediaDir(), image_name);
					Bitmap bitmap = UIL.loadSync(UIL.getUri(imageFile), ivPhoto.getWidth(), ivPhoto.getHeight());
					// A photo that can't be read leaves the view empty; the point can still be saved.
					if (bitmap == null) return;
					Log.v("MySight", "ImageView w:" + ivPhoto.getWidth() + " h:" + ivPhoto.getHeight());
					Log.v("MySight", "Bitmap w:" + bitmap.getWidth() + " h:" + bitmap.getHeight());

					int imgWidth = bitmap.getWidth();
					int imgHeight = bitmap.getHeight();
					// Center-crop: the larger ratio makes the bitmap cover the whole view, and
					// dx/dy center the overflow; e.g. a 400x300 view and an 800x400 bitmap give
					// scale max(0.5, 0.75) = 0.75, a 600x300 image, dx = -100 and dy = 0.
					float scale = Math.max((float) ivPhoto.getWidth() / (float) imgWidth, (float) ivPhoto.getHeight() / (float) imgHeight);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					float dx;
					float dy;
					dx = (ivPhoto.getWidth() - imgWidth * scale) / 2;
					dy = (ivPhoto.getHeight() - imgHeight * scale) / 2;
					matrix.postTranslate(dx, dy);
					Log.v("MySight", "Scale: " + scale);

					ivPhoto.setScaleType(ImageView.ScaleType.MATRIX);
					ivPhoto.setImageBitmap(bitmap);
					ivPhoto.setImageMatrix(matrix);
				}
			});

			RoutePoint routePointById = RouteCore.getRoutePointById(pointID);
			// if no point chosen, fall back to the route's first stop.
			if (routePointById == null) {
				routePointById = RoutePositioning.getOrFail().getRoute().getRoutePoints().get(0);
				pointID = routePointById.getId();
			}
			String routePointName = routePointById.getName();
			route_point_tv.setText(routePointName);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
			bottom_margin = params.bottomMargin;

			// Lists every stop of the current route; each row compares its id with pointID to
			// decide whether it is highlighted.
			final PointsAdapter adapter = new PointsAdapter(this, RoutePositioning.getOrFail().getRoute().getRoutePoints());
			list.setAdapter(adapter);

			// Prefers the device position and falls back to the stop's own location; the save
			// button stays disabled only while both are null.
			myLocation = RoutePositioning.getOrFail().getCurrentLocation();
			if (myLocation == null) {
				myLocation = routePointById.getLocation();
			}
			if (myLocation != null) {
				save_bt.setEnabled(true);
				save_bt.setText(Localization.t("save_point"));
			}
		} else {
			Log.e(TAG, new RuntimeException("No 'filename' defined!"));
			finish();
		}

	}

	/**
	 * Slides the stop picker up; when the animation ends the bottom margin is set to 0 and the
	 * animation cleared, so the picker stays in place through its layout params rather than the
	 * fill-after transform.
	 */
	private View.OnClickListener change_location_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			picker.setVisibility(View.VISIBLE);
			Animation slide_up = AnimationUtils.loadAnimation(CreatePOIActivity.this, R.anim.picker_in);
			slide_up.setFillAfter(true);
			// Set before the animation runs, so a back press during the slide-up still closes the
			// picker.
			picker_activated = true;
			slide_up.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// NOP
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
					params.bottomMargin = 0;
					picker.setLayoutParams(params);
					picker.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// NOP
				}
			});
			picker.startAnimation(slide_up);
		}
	};

	private View.OnClickListener save_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty title shows a toast and keeps the activity open; a title of only spaces
			// passes this check.
			if ("".equals(title_et.getText().toString())) {
				Toast.makeText(CreatePOIActivity.this, Localization.t("new_point_needs_name"), Toast.LENGTH_SHORT).show();
			} else {
				RoutePoint rp;
				// pointID 0 means no stop was chosen, so the positioning's current stop is used;
				// any other id must resolve to a stop.
				if (pointID == 0) {
					rp = RoutePositioning.getOrFail().getCurrentStop();
				} else {
					rp = RouteCore.getRoutePointById(CreatePOIActivity.this.pointID);
					Assert.assertNotNull(rp);
				}
				Route route = RoutePositioning.getOrFail().getRoute();
				// A mismatch is only logged; the point is still added to the positioning's route.
				if (!route.equals(rp.getRoute())) {
					Log.wtf(TAG, "Route of RoutePoint and Route var are not the same O.o");
				}

				UserPoint poi = new UserPoint();
				// Ids count down from Integer.MAX_VALUE: with no stored value the first point gets
				// 2147483646, the next 2147483645, and so on; the new value is written back before
				// it is assigned.
				Integer last_user_poi_id = (Integer) Metadata.getMetadata().get(LAST_USER_POI_ID_KEY);
				if (last_user_poi_id == null) last_user_poi_id = Integer.MAX_VALUE;
				Metadata.getMetadata().put(LAST_USER_POI_ID_KEY, --last_user_poi_id);
				poi.setId(last_user_poi_id);
				poi.setCodeDescription(description_et.getText().toString());
				poi.setCodeName(title_et.getText().toString());
				poi.setLatitude(myLocation.getLatitude());
				poi.setLongitude(myLocation.getLongitude());
				poi.setPointType(Point.PointType.user);

				// The gallery entry keeps the bare filename, while image() receives the full path
				// built by Utils.getFullPath.
				ArrayList<String> gallery = new ArrayList<String>(1);
				gallery.add(image_name);
				poi.getMultimedia().put("gallery", gallery);
				// Kept in the user points' file too: it is their source of truth at every sync.
				poi.image(Utils.getFullPath(image_name));
				UserPoint.Manager.getUserPoints().add(poi);

				// The icon entry goes onto the same object already added to the user points list,
				// so it is included when saveUserPoints runs below.
				ArrayList<String> icon = new ArrayList<String>(1);
				icon.add("other");
				poi.getMultimedia().put("icon", icon);

				Log.v("MySight", "Saving POI " + last_user_poi_id + " to " + rp.getName());

				// POI created. Assign to routepoint & save

				poi.setClosestPoint(rp);
				// The closest stop is set and the update prepared before the route receives the
				// point and the user points are written out.
				poi.prepareUpdate();
				route.addAPoi(poi);
				UserPoint.Manager.saveUserPoints();
				
				// Sharing sends the app's Facebook app id from BuildConfig together with the title
				// and the photo file.
				if (facebook_check.isChecked()){
					ShareHelper.shareTextImage(CreatePOIActivity.this, BuildConfig.facebookAppId, poi.getCodeName(), imageFile);
				}

				finish();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// close picker if open
		if (picker_activated) {
			// A back press with the picker open only slides it down; a second one leaves the
			// activity.
			cancelPicker();
		} else {
			super.onBackPressed();
		}

	}

	/** Closes picker if open */
	private void cancelPicker() {
		// Mirror of the slide-up: restores the original bottom margin, then refreshes the list so
		// the highlighted row matches the new pointID.
		Animation slide_down = AnimationUtils.loadAnimation(this, R.anim.picker_out);
		slide_down.setFillAfter(true);
		// Cleared at once, so the next back press leaves the activity even while the slide-down
		// runs.
		picker_activated = false;
		slide_down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
				params.bottomMargin = bottom_margin;
				picker.setLayoutParams(params);
				picker.clearAnimation();
				((PointsAdapter) list.getAdapter()).update();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}
		});
		picker.startAnimation(slide_down);
	}

	/**
	 * Lists route stops with photo thumbnails; the row whose id equals the activity's pointID gets
	 * a gray background, and tapping a row makes it the chosen stop.
	 */
	public class PointsAdapter extends ArrayAdapter<RoutePoint> {

		ArrayList<RoutePoint> values;
		int layoutResourceId = R.layout.poi_point_item;
		Context context;

		public PointsAdapter(Context context, List<RoutePoint> pvalues) {
			super(context, R.layout.poi_point_item, pvalues);
			this.context = context;
			// getView reads its rows from this copy of the stops passed in.
			this.values = new ArrayList<RoutePoint>();
			values.addAll(pvalues);
		}

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final RoutePoint rp = values.get(position);
			if (convertView == null) {
				view = getLayoutInflater().inflate(layoutResourceId, parent, false);
			} else {
				view = convertView;
			}

			// The background is set on every bind because a recycled view keeps the previous row's
			// background.
			if (rp.getId() == pointID) {
				view.setBackgroundResource(R.drawable.light_gray_color);
			} else {
				view.setBackgroundResource(R.drawable.white_color);
			}

			TextView rowPointName = (TextView) view.findViewById(R.id.name);
			rowPointName.setText(rp.getName());

			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			// The thumbnail is decoded synchronously at 100x100 dp from the stop's first gallery
			// entry.
			icon.setImageBitmap(UIL.loadSyncDP(rp.getMultimedia().getFirst("gallery"), 100, 100));

			final View thisView = view;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only this row turns gray now; the others are redrawn when cancelPicker's
					// animation end calls update.
					thisView.setBackgroundResource(R.drawable.light_gray_color);
					pointID = rp.getId();
					route_point_tv.setText(rp.getName());
					cancelPicker();
				}
			});

			return view;
		}
	}

  /** Last location */
  @Nullable
  public Location getLastLocation() {
    // Uses the location manager's cached fix when present; otherwise registers a continuation on
    // the pending location task that hands its result to getLastLocation(Location). Returns the
    // cached fix, or null when it has to wait.
    Location location = MySightLocationManager.getManager().getLastLocation();
    if (location != null) {
      Log.v("MySight", "Got latest location.");
      myLocation = location;
			save_bt.setEnabled(true);
			save_bt.setText(Localization.t("save_point"));
    } else {
      MySightLocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, Void>() {
        @Override public Void then(Task<Location> task) throws Exception {
          getLastLocation(task.getResult());
          return null;
        }
      });
    }
    return location;
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onStop() {
    super.onStop();
  }

  /** Stores the given location and enables saving once a location is known. */
  public void getLastLocation(Location location) {
    // A null location still replaces myLocation, while the save button is changed only for a
    // non-null one.
    myLocation = location;
    if (location != null) {
      Log.v("MySight", "Got last location (location).");
      myLocation = location;
      save_bt.setEnabled(true);
			save_bt.setText(Localization.t("save_point"));
    }
  }

  /** From LocationListener interface. Calls {@link #getLastLocation(android.location.Location)} */
  @Override public void onLocationChanged(Location location) {
    // Each position update replaces the location the point will be saved at.
    getLastLocation(location);
  }
}
