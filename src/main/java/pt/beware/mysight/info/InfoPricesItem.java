/*
 * Builds a vertical card for one Pricing: a header inflated from price_type holds the type name,
 * followed by one row per route and, after a "prices" label, one row per ticket. init runs from
 * every constructor and creates the header and the label once. setup may be called many times on
 * the same card because it first removes every child after the header; this is what lets the
 * prices adapter reuse a card.
 */
package pt.beware.mysight.info;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.CFApp;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;

import pt.beware.RouteCore.Route;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Pricing;

public class InfoPricesItem extends LinearLayout {

    /**
     * Read once at class load from the application context; used as the circle colour of every
     * ticket row.
     */
    public static int COLOR = CFApp.getContext().getResources().getColor(R.color.DarkerGray);
    /**
     * Must be set before any card is built, because init reads it.
     */
    public static Enum TYPEFACE;

    private LayoutInflater layoutInflater;

    private TextView type;
    /**
     * Built once in init and added again on every setup; the removeViews step detaches it first,
     * since a view that already has a parent cannot be added.
     */
    private TextView pricesSectionText;

    public InfoPricesItem(final Context context) {
        super(context);
        init();
    }

    public InfoPricesItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InfoPricesItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
        setPadding(20, 20, 20, 0);
        setFocusable(false);

        layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.price_type, this, true);
        assert view != null;

        type = (TextView) view.findViewById(R.id.type);
        pricesSectionText = new TextView(getContext());
        pricesSectionText.setText(Localization.t("prices"));
        ResourceUtils.setTextSize(pricesSectionText, R.dimen.s18);
        pricesSectionText.setPadding(0, 10, 0, 10);
        TypeFaceManager.setTypeFace(TYPEFACE, type, pricesSectionText);


    }

    public void setup(Pricing pricing) {
        // Child 0 is the header inflated in init; everything after it comes from an earlier setup
        // call.
        if (getChildCount() > 1) {
            removeViews(1, getChildCount() - 1);
        }
        type.setText(pricing.getName());
        for (Route route : pricing.getRoutes()) {
            CircleTextDescription routeView = new CircleTextDescription(getContext());
            routeView.color(route.getColor()).text(route.getName()).divider(false);
            addView(routeView);
        }

        addView(pricesSectionText);

        for (Pricing.Ticket ticket : pricing.tickets) {
            CircleTextDescription routeView = new CircleTextDescription(getContext());
            routeView.circle(ticket.getPrice()).color(COLOR).text(ticket.getName()).description(ticket.getDescription());
            addView(routeView);
        }

    }

    @Override
    public boolean isEnabled() {
        // Always reports disabled, whatever its real state.
        return false;
    }
}
