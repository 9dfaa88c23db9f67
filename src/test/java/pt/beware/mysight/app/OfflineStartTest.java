package pt.beware.mysight.app;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first start of a clean install with no server reachable: the sync fails, the splash goes on
 * to the language choice, which offers no language, since no route is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void firstStartWithoutServerOffersNoLanguage() throws Exception {
        // Stopped so no server answers on the first start.
        StubServer.stop();

        Activity end = StartApp.launch(15_000);

        assertTrue(String.valueOf(end), end instanceof SplashScreen);
        // The list is not empty, yet firstLanguage finds no language in it.
        assertTrue(((ViewGroup) end.findViewById(R.id.language_list)).getChildCount() > 0);
        assertNull(StartApp.firstLanguage(end));
        // The failed sync stored no route.
        assertTrue(RouteCore.getCore().getRoutes().isEmpty());
        // No language was chosen.
        assertNull(Localization.getLanguageCode());
    }
}
