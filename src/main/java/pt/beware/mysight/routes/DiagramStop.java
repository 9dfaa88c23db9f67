/*
 * Renders one stop row of a route diagram: a numbered circle in the route color with lines above
 * and below, a photo, tiny icons for other routes serving the stop and for discounts, and the stop
 * name. setup inflates the row and finds its views, and setupWithRoutePoint binds them to a route
 * and stop. Selecting a row marks its circle, top line and balloon, and reaches back to the
 * previous stop's bottom line so the segment between them is marked too. Icon bitmaps and the
 * number drawable sit in static caches shared by all rows, and clearCaches drops the number
 * drawable.
 */
package pt.beware.mysight.routes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.AutoResizeTextView;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.mysight.R;

public class DiagramStop extends BaseDiagramStop {

  private static final String TAG = CodeUtils.getTag(DiagramStop.class);

  public static final int heightDP = 80;
  public static final int leftMarginDP = 10;
  public static final int ballWidthDP = 26;

  /**
   * Pixel sizes computed once, when the class loads.
   */
  public static final int heightPX = ImageUtils.dp2px(heightDP);
  public static final int leftMarginPX = ImageUtils.dp2px(leftMarginDP);
  public static final int ballWidthPX = ImageUtils.dp2px(ballWidthDP);

  public static Enum NAME_TYPEFACE;
  public static final int tinyIconSizeDp = 16;


  private AutoResizeTextView pointNameView;
  private ViewGroup connectionsView;
  private ImageView imageView;
  private TextView pointNumberView;
  private View lineTopView;
  private View lineBottomView;
  private View ballonColorView;

  public DiagramStop(Context context) {
    super(context);
  }

  @TargetApi(11) public DiagramStop(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public DiagramStop(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

	public DiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
		super(context, previousDiagramStop);
	}

  /**
   * Gray passed together with the route color to setDualColorBackground, and the fill of the
   * unselected number circle.
   */
  private final int defaultColor =  getResources().getColor(R.color.darker_gray);


	@Override protected void setup() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.route_stop_item, this);

    pointNumberView = (TextView) findViewById(R.id.point_number);
    lineTopView = findViewById(R.id.lineTop);
    lineBottomView = findViewById(R.id.lineBottom);
    pointNameView = (AutoResizeTextView) findViewById(R.id.point_name_auto);
    connectionsView = (ViewGroup) findViewById(R.id.connections);
    imageView = (ImageView) findViewById(R.id.image);

  }

  @Override public void setupWithRoutePoint(Route route, RoutePoint routePoint) {

    setRoute(route);
    this.routePoint = routePoint;

    //
    // Left colored column
    //

    pointNumberView.setText(routePoint.getStopNumber(true) + "");
    // setBackground exists from API 16 on; older versions need the deprecated
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT < 16) {
      //noinspection deprecation
      pointNumberView.setBackgroundDrawable(getPointNumberDrawable());
    } else {
      pointNumberView.setBackground(getPointNumberDrawable());
    }

    // Stop number 0 hides the top line and the last stop hides the bottom one, so the diagram line
    // starts and ends at the circles.
    if (routePoint.getStopNumber() == 0) lineTopView.setVisibility(View.INVISIBLE);
    if (routePoint.isLast()) lineBottomView.setVisibility(View.INVISIBLE);

    ResourceUtils.setDualColorBackground(lineTopView, defaultColor, route.getColor());
    ResourceUtils.setDualColorBackground(lineBottomView, defaultColor, route.getColor());

    //
    // Photo
    //

    Bitmap cachedPhoto = UIL.loadSyncDP(routePoint.getMultimedia().getFirst("gallery"), 63, 75);

    if (cachedPhoto != null) imageView.setImageBitmap(cachedPhoto);
    else imageView.setImageResource(R.drawable.photo_placeholder);

    //
    // Connections
    //

    Route[] connections = RouteCore.getCore().getRoutesForPoint(routePoint);

    // Cleared first so binding the row again does not add the icons twice.
    connectionsView.removeAllViews();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(ImageUtils.dp2px(5), 0, 0, 0);

    for (Route r : connections) {
      // Only other routes get a dot; null entries and the row's own route are skipped.
      if (r == null || r.equals(route)) continue;
      ImageView iv = new ImageView(connectionsView.getContext());
      iv.setImageBitmap(tinyRouteIcon(r));
      connectionsView.addView(iv, lp);
    }

    if (!routePoint.getClosestPoisOfType(Point.PointType.discount).isEmpty()) {
      ImageView iv = new ImageView(connectionsView.getContext());
      iv.setImageBitmap(tinyDiscountIcon());
      // Inserted at index 0, so the discount icon comes before the route dots.
      connectionsView.addView(iv, 0, lp);
    }


    // The minimum size is 85% of the current text size, so a long name shrinks a little and is
    // then cut with an ellipsis.
    pointNameView.setMinTextSize(pointNameView.getTextSize() * 0.85f);
    pointNameView.setText(routePoint.getName());
    pointNameView.setEllipsize(TextUtils.TruncateAt.END);
    TypeFaceManager.setTypeFace(NAME_TYPEFACE, pointNameView);

    ballonColorView = this.findViewById(R.id.ballonColor);
    ResourceUtils.setDualColorBackground(ballonColorView, defaultColor, route.getColor());

    setOnClickListener(openPointDetailsAction);
  }

  @Override public void setSelected(boolean b) {
    ballonColorView.setSelected(b);
    pointNumberView.setSelected(b);
    lineTopView.setSelected(b);
    // The line between this stop and the previous one is that stop's bottom line, so it is toggled
    // there.
    if (previousDiagramStop != null) previousDiagramStop.setBottomLineSelected(b);
  }

  @Override public boolean isSelected() {
    // Selection is read from the balloon view alone.
    return ballonColorView.isSelected();
  }

  @Override public void setBottomLineSelected(boolean b) {
    lineBottomView.setSelected(b);
  }


  /**
   * Shared by all rows for the life of the process: circle bitmaps keyed by route id, plus the
   * discount icon under ROUTE_ICON_DISCOUNT_ID.
   */
  private static SparseArray<Bitmap> routeIcons = new SparseArray<Bitmap>();

  private static final int ROUTE_ICON_DISCOUNT_ID = -1;

  private static Bitmap tinyRouteIcon(Route r) {
    int size = ImageUtils.dp2px(tinyIconSizeDp);
    // Each route's dot is built once and then reused for every row.
    Bitmap routeIconBitmap = routeIcons.get(r.getId());
    if (routeIconBitmap == null) {
      routeIconBitmap = ImageUtils.getCircleBitmap(size, r.getColor());
      routeIcons.put(r.getId(), routeIconBitmap);
    }
    return routeIconBitmap;
  }

  private static Bitmap tinyDiscountIcon() {
    Bitmap discountIconBitmap = routeIcons.get(ROUTE_ICON_DISCOUNT_ID);
    if (discountIconBitmap == null) {
      // Cached like the route dots, under the key -1.
      discountIconBitmap = BaseIconMaker.createDiscountIcon(ImageUtils.dp2px(tinyIconSizeDp));
      routeIcons.put(ROUTE_ICON_DISCOUNT_ID, discountIconBitmap);
    }
    return discountIconBitmap;
  }


  // Point Number Drawable
  private static StateListDrawable pointNumberDrawable;

  /**
   * Built once from the route of the first stop that asks and shared until clearCaches: the
   * selected state shows the route color, any other state the gray circle. newDrawable gives each
   * row its own instance over the shared state, so selecting one row's number does not change the
   * others.
   */
  Drawable getPointNumberDrawable() {
    if (pointNumberDrawable == null) {
      pointNumberDrawable = new StateListDrawable();

      pointNumberDrawable.addState(new int[]{android.R.attr.state_selected}, getPointNumberBitmapDrawable(route.getColor()));
      pointNumberDrawable.addState(StateSet.WILD_CARD, getPointNumberBitmapDrawable());
    }
    return pointNumberDrawable.getConstantState().newDrawable();
  }


  // ********************************** BITMAP DRAWABLE ***********************************

  private static BitmapDrawable defaultPointNumberDrawable;

  private Drawable getPointNumberBitmapDrawable() {
    // The gray circle is created once and kept, since its color never changes.
    if (defaultPointNumberDrawable == null) defaultPointNumberDrawable = getPointNumberBitmapDrawable(defaultColor);
    return defaultPointNumberDrawable;
  }

  public BitmapDrawable getPointNumberBitmapDrawable(int color) {
    return getPointNumberBitmapDrawable(color, getResources(), ballWidthDP);
  }

  /**
   * A circle whose diameter is widthDP converted to pixels, wrapped with the given resources so it
   * draws at their density.
   */
  public static BitmapDrawable getPointNumberBitmapDrawable(int color, Resources resources, int widthDP) {
    Bitmap b = ImageUtils.getCircleBitmap(ImageUtils.dp2px(widthDP), color);
    return new BitmapDrawable(resources, b);
  }

  @Override protected void clearCaches() {
    // The next getPointNumberDrawable call rebuilds it with the color of the route of the stop
    // that asks.
    pointNumberDrawable = null;
    // We dont clear the defaultPointNumberDrawable since it's always the same.
  }

  // *********************************** END BITMAP DRAWABLE ************************************
}
