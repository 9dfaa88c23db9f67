/*
 * Exposes the sync endpoints as static calls that all go through one shared instance built on a
 * VolleyApiClient. Each call passes a query string and a target class to the inherited get or
 * load, and returns a bolts Task that yields the parsed object. The static block sets the
 * production and staging base URLs and creates the instance before any static method can run.
 */
package pt.beware.RouteCore.Sync;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.VolleyApiClient;
import com.renleren.common.utils.CodeUtils;

import pt.beware.common.BewareApi;
import pt.beware.common.PushNotificationApi;
import pt.beware.common.TranslationsJSON;

public class MySightApi2 extends BewareApi {
    static { URL_PRODUCTION = "http://api.example"; URL_STAGING = "http://api-staging.example"; sInstance = new MySightApi2();}

    /**
     * Assigned in the static block above; because this declaration has no initializer, it does not
     * overwrite that value.
     */
    protected static MySightApi2 sInstance;
    @SuppressWarnings("unused")
    public static MySightApi2 Get(){return sInstance;}

    private static String sTAG = CodeUtils.getTag(MySightApi2.class);

    private MySightApi2() {
        super(new VolleyApiClient());
    }

    /**
     * Lets a different ApiClient be supplied; being private, it can only be called from inside
     * this class.
     */
    private MySightApi2(ApiClient apiClient) {
        super(apiClient);
    }



    //
    // Http calls
    // ------------------------------------------------------------


    @SuppressWarnings("unused")
    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations() {
        return sInstance.get("translationlabels=true", TranslationsJSON.TranslationsContainerJSON.class);
    }

    @SuppressWarnings("unused")
    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations(boolean offlineLang) {
        // With offlineLang true the file name translationlabels.json goes to the inherited load
        // instead of a network request; with false this is the same as the no-argument call.
        return offlineLang ? sInstance.<TranslationsJSON.TranslationsContainerJSON>load("translationlabels.json", TranslationsJSON.TranslationsContainerJSON.class) : getAppTranslations();
    }

    // Active Routes --------------

    public static Task<RouteListingJSON> getRouteListing() {
        return sInstance.get("routelisting=true", RouteListingJSON.class);
    }

    public static Task<RouteListingJSON> getRouteListingSilent() {
        // Sends the same request as getRouteListing but passes true as the extra argument to get.
        return sInstance.get("routelisting=true", RouteListingJSON.class, true);
    }

    // Route Data --------------

    public static Task<RouteDescriptionJSON> getRouteDescription(int routeId) {
        // Parameters are joined with semicolons, so routeId 12 gives
        // "routedescription=true;routeid=12".
        return sInstance.get("routedescription=true;routeid=" + routeId, RouteDescriptionJSON.class);
    }

    // User Resources --------------

    public static Task<ActivitiesJSON> getActivities(int routeId) {
        return sInstance.get("activitiesresponse=true;routeid=" + routeId, ActivitiesJSON.class);
    }

    public static Task<RoadbooksJSON> getRoadbooks() {
        return sInstance.get("roadbooklisting=true", RoadbooksJSON.class);
    }




    //
    // Others
    // ------------------------------------------------------------

    public static PushNotificationApi getPushNotificationApi() {
        return sInstance.getPushNotificationAPI();
    }
}
