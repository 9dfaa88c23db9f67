/*
 * Models ticket-price categories downloaded from the server. Each Pricing has a display order,
 * tickets with localized names and formatted prices, and the ids of the routes it covers.
 * fetchPricesTask fetches PricingJSON, whose afterDeserialization names and sorts the categories;
 * processJSON then stores the translations and caches the ordered list as JSON under "prices",
 * which getCachedPrices reads back. The currency locale, formatter and symbol are static values
 * built on first use and shared by every ticket price.
 */
package pt.beware.mysight.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.mysight.BuildConfig;

public class Pricing implements Comparable<Pricing> {

    private static String sSymbol;
    private static NumberFormat sCurrencyFormatter;
    private static Locale sCurrencyLocale;

    private static final String TAG = CodeUtils.getTag(Pricing.class);

    /**
     * Set from the key under which the entry appears in PricingJSON.types; since the field is not
     * transient, it survives the JSON round-trip through the "prices" cache.
     */
    String code_name;

    public int num_order;
    public ArrayList<Ticket> tickets;
    public ArrayList<Integer> routes;

    public static class PricingJSON implements JSONDeserializable {
        public HashMap<String, Pricing> types;
        public List<Pricing> orderedTypes;
        public TranslationsJSON translations;

        @Override
        public void afterDeserialization() {
            // Keys are copied into the objects before the list is built, so every entry in
            // orderedTypes taken from the map carries its name.
            for (Map.Entry<String, Pricing> i : types.entrySet()) {
                i.getValue().code_name = i.getKey();
            }

            // A list sent by the server is kept but still sorted; otherwise the list is built from
            // the map's values.
            if (this.orderedTypes == null) this.orderedTypes = new ArrayList<>(types.values());
            Collections.sort(this.orderedTypes);
            // After this only orderedTypes holds the data, and it is the list that processJSON
            // caches.
            types = null;
        }
    }

    @NonNull
    public static Locale getCurrencyLocale() {
        // The locale string comes from the build configuration and is parsed once.
        if (sCurrencyLocale == null) sCurrencyLocale = LocaleUtils.toLocale(BuildConfig.CURRENCY_LOCALE);
        return sCurrencyLocale;
    }

    public static NumberFormat getCurrencyFormatter() {
        if (sCurrencyFormatter == null) {
            sCurrencyFormatter = NumberFormat.getCurrencyInstance(getCurrencyLocale());
            // With the minimum fraction digits set to 0, a price of 12.0 prints as a whole amount
            // with its currency symbol, while 12.5 keeps its fractional digits.
            sCurrencyFormatter.setMinimumFractionDigits(0);
        }
        return sCurrencyFormatter;
    }

    public static String getCurrencySymbol() {
        // The symbol is taken as it is written in the currency locale, not the device locale.
        if (sSymbol == null) sSymbol = getCurrencyFormatter().getCurrency().getSymbol(getCurrencyLocale());
        return sSymbol;
    }

    public static class Ticket {
        @SerializedName ("name")
        String code_name;
        @SerializedName ("description")
        String code_description;
        @SuppressWarnings ("unused")
        double price;

        public String getName() {
            // code_name is a translation key, and the text shown is whatever Localization.t
            // returns for it.
            return Localization.t(code_name);
        }

        public String getDescription() {
            return Localization.t(code_description);
        }

        public String getPrice() {
            return Pricing.getCurrencyFormatter().format(price);
        }
    }

    public String getName() {
        return Localization.t(code_name);
    }

    public ArrayList<Route> getRoutes() {
        ArrayList<Route> realRoutes = new ArrayList<>();

        // A category without route ids yields an empty list, never null.
        if (routes == null || routes.isEmpty()) return realRoutes;

        for (Integer i : routes) {
            Route r = RouteCore.getCore().getRoute(i);
            // Ids that RouteCore does not know are skipped, so the list can be shorter than
            // routes.
            if (r != null) realRoutes.add(r);
        }
        return realRoutes;
    }

    @Override
    public int compareTo(@NonNull Pricing another) {
        // Sorts ascending by num_order, so num_order 1 comes before 2.
        return this.num_order - another.num_order;
    }
    
    public interface PricesHandler {
        void gotPrices(Collection<Pricing> prices);
        void error(Exception e);
    }

    private static List<Pricing> processJSON(PricingJSON json) {

        // Translations are stored before the list is cached, so names can be localized when the
        // cached list is read.
        json.translations.store();
        Metadata.getMetadata().put("prices", new Gson().toJson(json.orderedTypes));

        return json.orderedTypes;
    }

    public static Task<Collection<Pricing>> fetchPricesTask() {
        return API.getPrices().continueWith(new Continuation<PricingJSON, Collection<Pricing>>() {
            @Override
            public Collection<Pricing> then(Task<PricingJSON> task) throws Exception {

                // On failure the task's error is rethrown, so the returned task faults instead of
                // yielding a result.
                if (TaskUtils.hasErrors(TAG, "Error fetching Schedules", task)) {
                    throw task.getError();
                }

                return processJSON(task.getResult());
            }
        });
    }

    @Nullable
    public static ArrayList<Pricing> getCachedPrices() {
        ArrayList<Pricing> list;
        try {
            // If nothing is cached, Gson returns null for the null string and so does this method;
            // malformed JSON is logged and yields an empty list.
            list = new Gson().fromJson((String) Metadata.getMetadata().get("prices"), new TypeToken<ArrayList<Pricing>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            list = new ArrayList<>();
        }
        return list;
    }
}
