/*
 * Static entry points that build requests for route PIN checks, pricing, schedules and bus
 * positions and hand them to the shared MySightApi2 client, returning each as a bolts Task typed
 * to the class the JSON response is parsed into.
 */
package pt.beware.mysight.services;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.mysight.Config;
import pt.beware.mysight.findbus.BusPosition;

public class API {
    @SuppressWarnings("unused")
    private static final String TAG = CodeUtils.getTag(API.class);

    public static Task<PinValidation.Data> checkPin(String pin, int routeId) {
        // Placeholders are filled in order: %s with the PIN, %d with the route id, then %s with
        // the app and customer parameters that the client supplies.
        String format = "http://staging.service.example/handlers/JsonProtocolHandler" +
                ".ashx?Request=[routeaccess=true;accesscode=%s;routeId=%d;%s]";

        String serviceName = String.format(format, pin, routeId,
                MySightApi2.Get().getAppIdCustomerIdParameters());

        return MySightApi2.Get().getFromUrl(serviceName, PinValidation.Data.class);
    }

    public static Task<Pricing.PricingJSON> getPrices() {
        // Only the query fragment is passed here; the client adds the rest of the request.
        return MySightApi2.Get().get("pricing=true", Pricing.PricingJSON.class);
    }

    public static Task<Schedule.SchedulesJSON> getSchedules() {
        return MySightApi2.Get().get("schedules=true", Schedule.SchedulesJSON.class);
    }

    public static Task<BusPosition.BusPositionJSON> getBusPositions() {
        // The customer id from Config is appended as a path segment, followed by a trailing slash.
        return MySightApi2.Get().getFromUrl("http://tracking.service.example/Tracking/EquipmentPosition/" + Config
                .CustomerID + "/", BusPosition.BusPositionJSON.class, true);
    }
}
