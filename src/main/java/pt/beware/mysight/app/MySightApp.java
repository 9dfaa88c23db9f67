/*
 * Runs once when the application starts and assigns typeface names to static fields of screens,
 * adapters and widgets. Screens and widgets created later then read their font from these fields.
 * The assignments come after super.onCreate, so the base application setup is done first.
 */
package pt.beware.mysight.app;

import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.NavBar;

import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.RouteCoreGoogleMapBridge;
import pt.beware.mysight.TypeFaces;
import pt.beware.mysight.info.CircleTextDescription;
import pt.beware.mysight.info.DiscountsListFragment;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.mysight.info.InfoPricesItem;
import pt.beware.mysight.info.RouteDescriptionFragment;
import pt.beware.mysight.routes.DiagramStop;
import pt.beware.mysight.routes.PoiListFragment;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.routes.PointDescriptionFragment;
import pt.beware.mysight.routes.RouteListAdapter;
import pt.beware.mysight.settings.LanguageActivity;
import pt.beware.mysight.settings.SettingsBaseActivity;
import pt.beware.mysight.utils.GalleryWithStuff;

public class MySightApp extends BaseMySightApp {
    @Override public void onCreate() {
        super.onCreate();

        MySightFlatTabActivity.TAB_BAR_TYPEFACE = TypeFaces.OmnesMedium;
        DiscountsListFragment.TYPE_FACE_NAME = TypeFaces.OmnesMedium;
        BaseSplashScreen.LANGUAGE_CHOOSER_TYPEFACE = TypeFaces.OmnesBlack;
        CircleTextDescription.circleFont = TypeFaces.OmnesSemibold;
        CircleTextDescription.textFont = TypeFaces.OmnesBold;
        CircleTextDescription.descriptionFont = TypeFaces.Omnes;
        GalleryWithStuff.TITLE_TYPEFACE = TypeFaces.OmnesSemibold;
        GalleryWithStuff.NUMBER_TYPEFACE = TypeFaces.Omnes;
        // NavBar takes a resolved Typeface object, so the name is looked up through
        // TypeFaceManager now rather than stored as a name.
        NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TypeFaces.OmnesBold));
        LanguageActivity.LANGUAGE_TYPEFACE = TypeFaces.OmnesBold;
        SettingsBaseActivity.TYPEFACE = TypeFaces.OmnesBold;

        RouteListAdapter.NAME_TYPEFACE = TypeFaces.OmnesBlack;
        RouteListAdapter.OTHER_TYPEFACE = TypeFaces.OmnesMedium;
        PointDescriptionFragment.TYPEFACE = TypeFaces.Omnes;
        PointActivity.TYPEFACE = TypeFaces.OmnesMedium;
        PoiListFragment.TITLE_TYPEFACE = TypeFaces.OmnesSemibold;
        PoiListFragment.TYPEFACE = TypeFaces.Omnes;
        DiagramStop.NAME_TYPEFACE = TypeFaces.OmnesMedium;

        RouteDescriptionFragment.TYPEFACE = TypeFaces.Omnes;

        InfoPricesItem.TYPEFACE = TypeFaces.OmnesBold;
        InfoActivity.TYPEFACE = TypeFaces.OmnesBold;
        InfoActivity.TYPEFACE_CURRENCY = TypeFaces.OmnesMedium;

        // A density of exactly 1 picks the regular weight for map balloons and any other density
        // the light weight; for example, 1.5 or 2.0 gives OmnesLight.
        RouteCoreGoogleMapBridge.BALLOON_TYPEFACE = (getResources().getDisplayMetrics().density == 1f) ? TypeFaces.Omnes : TypeFaces.OmnesLight;
    }
}
