/*
 * Builds the info menu, where each option is a text label and the label's parent view is the
 * tappable button. onCreate inflates the layout and then calls setupButtons, which applies
 * typefaces, hides options missing from enabledOptions and wires one click listener per button.
 * Schedules, prices, tour sales and discounts open their screen only if content exists when setup
 * runs; otherwise a tap shows a dialog with a "no contents" message. The static typeface fields
 * and enabledOptions are read only in setupButtons, so they must be set before the activity is
 * created.
 */
package pt.beware.mysight.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TypeFaceManager;

import java.util.EnumSet;

import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.app.GameSetup;
import pt.beware.mysight.app.SurveySetup;
import pt.beware.mysight.routes.RouteListActivity;
import pt.beware.mysight.services.Pricing;
import pt.beware.mysight.services.Schedule;
import pt.beware.surveys.utils.SurveysManager;

public class InfoActivity extends MySightActivity {

    private static final String TAG = CodeUtils.getTag(InfoActivity.class);
    public static Enum TYPEFACE;
    public static Enum TYPEFACE_CURRENCY;
    /**
     * Null means every option is shown; a non-null set hides the button of each option it does not
     * contain.
     */
    public static EnumSet<InfoOptions> enabledOptions;

    public enum InfoOptions {Routes, FindAStop, Schedules, Prices, TourSales, Surveys, Discounts, Game}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_screen);
        setupButtons();
    }

    private void setupButtons() {
        TextView routes = (TextView) findViewById(R.id.routes_tv);
        TextView scheds = (TextView) findViewById(R.id.schedules_tv);
        TextView prices = (TextView) findViewById(R.id.prices_tv);
        TextView tSales = (TextView) findViewById(R.id.toursales_tv);
        TextView fndStp = (TextView) findViewById(R.id.find_stop_tv);
        TextView dscont = (TextView) findViewById(R.id.discounts_tv);
        TextView survey = (TextView) findViewById(R.id.survey_tv);
        TextView game = (TextView) findViewById(R.id.game_tv);

        tt(routes, scheds, prices, tSales, fndStp, dscont, survey, game);
        TypeFaceManager.setTypeFace(TYPEFACE, routes, scheds, prices, tSales, fndStp, dscont, survey, game);

        // Visibility and listeners go on each label's parent, so the whole container row responds
        // to taps, not just the text.
        final View routesBt = (View) routes.getParent();
        final View schedsBt = (View) scheds.getParent();
        final View pricesBt = (View) prices.getParent();
        final View tSalesBt = (View) tSales.getParent();
        final View fndStpBt = (View) fndStp.getParent();
        final View dscontBt = (View) dscont.getParent();
        final View surveyBt = (View) survey.getParent();
        final View gameBt = (View) game.getParent();

        // A failure while hiding is logged and swallowed, so the click listeners below are still
        // attached.
        try {
            if (enabledOptions != null) {
                if (!enabledOptions.contains(InfoOptions.Routes)) routesBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.FindAStop)) fndStpBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Schedules)) schedsBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Prices)) pricesBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.TourSales)) tSalesBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Discounts)) dscontBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Surveys)) surveyBt.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Game)) gameBt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }


        routesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, RouteListActivity.class);
                intent.putExtra("fromInfo", true);
                startActivity(intent);
            }
        });

        // Availability is checked only once, here; content that arrives later does not rewire the
        // button until the activity is created again.
        display(schedsBt, !Schedule.getSchedules().isEmpty(), SchedulesActivity.class, Localization.tf("no_contents"));

        display(pricesBt, !Pricing.getCachedPrices().isEmpty(), PricesActivity.class, Localization.tf("no_contents"));

        // dt falls back to the literal text when the key has no translation.
        display(tSalesBt, TourSalesActivity.hasPoints(), TourSalesActivity.class, dt("no_vending_spots", "No hay contenidos."));

        display(dscontBt, DiscountsActivity.hasPoints(), DiscountsActivity.class, dt("no_discounts", "No contents."));
        // Uses the same rule as above (null means all shown), so the currency symbol is set only
        // when the discounts row is visible.
        if (enabledOptions == null || enabledOptions.contains(InfoOptions.Discounts)) {
            Button button = (Button) dscontBt.findViewById(R.id.discounts_btn);
            button.setText(Pricing.getCurrencySymbol());
            TypeFaceManager.setTypeFace(TYPEFACE_CURRENCY, button);
        }

        fndStpBt.setOnClickListener(new OpenNewActivity(FindStopActivity.class));
        surveyBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurveysManager.unblockAll();
                SurveySetup.showSomeSurvey(InfoActivity.this, null);
            }
        });

        gameBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSetup.checkAndShowGame(InfoActivity.this, true);
            }
        });
    }

    /**
     * Chooses what the whole row does on tap: open aClass through OpenNewActivity when hasContents
     * is true, or show noContents in a dialog otherwise.
     */
    private void display(View view, boolean hasContents, Class aClass, String noContents) {
        if (hasContents) {
            view.setOnClickListener(new OpenNewActivity(aClass));
        } else {
            view.setOnClickListener(alertPopup(noContents));
        }
    }

    /**
     * Treats a lookup result equal to its key as "no translation". For example, if
     * t("no_discounts") returns "no_discounts", dt returns "No contents."; any other result is
     * returned as it is.
     */
    private static String dt(String key, String defaultValue) {
        String t1 = Localization.t(key);
        return !t1.equals(key) ? t1 : defaultValue;
    }

    /**
     * A new dialog is built on every tap; the neutral "ok" button has a null listener, so it only
     * closes the dialog.
     */
    private View.OnClickListener alertPopup(final String txt) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                builder
                        .setMessage(txt)
                        .setNeutralButton(Localization.t("ok"), null)
                        .show();
            }
        };
    }

}
