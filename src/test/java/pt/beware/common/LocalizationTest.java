/*
 * Checks Localization lookups against translations stored in the database: the app's bundled
 * labels stored under "APP" and one route's English-only label stored under "route_1". The
 * language is set to Portuguese, and the asserts pin how each lookup form falls back when a key
 * has no text in the asked language.
 */
package pt.beware.common;

import com.renleren.common.BaseDatabase;

import java.util.HashMap;

import bolts.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.mysight.RouteCoreSetupHelper;

import static org.junit.Assert.assertEquals;

/** Texts looked up in the stored translations: the bundled app labels and a route's own. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    /** The helper and the chosen language are static: each test starts clean. */
    @Before
    @After
    public void forgetTheDatabase() {
        BaseDatabase.clear();
        Localization.clearCurrentLanguage();
    }

    @Test
    public void textsComeInTheChosenLanguageWithTheirFallbacks() throws Exception {
        RouteCoreSetupHelper.setupWithPrePopulatedDB();
        Task<TranslationsJSON.TranslationsContainerJSON> bundled = MySightApi2.getAppTranslations(true);
        // Blocks until the bundled translations have loaded, so getResult is never read early.
        bundled.waitForCompletion();
        bundled.getResult().translations.store("APP");
        TranslationsJSON route = new TranslationsJSON();
        route.put("en", new HashMap<String, String>());
        route.get("en").put("Route_name_1", "Castle line");
        route.store("route_1");

        Localization.setLanguage("pt");

        assertEquals("Sim", Localization.t("yes"));
        // With "pt" current and the key stored only in English, t gives an empty string, while tf
        // gives the key or the default it is passed.
        assertEquals("", Localization.t("Route_name_1"));
        assertEquals("Route_name_1", Localization.tf("Route_name_1"));
        assertEquals("Castle", Localization.tf("Route_name_1", "Castle"));
        // Asked for "fr" explicitly, which the key lacks, t returns the English text.
        assertEquals("Castle line", Localization.t("Route_name_1", "fr"));
        assertEquals("Yes", Localization.t("yes", "en"));

        assertEquals("pt", Localization.getCurrentLang().code);
        Localization.setLanguage("en");
        assertEquals("en", Localization.getCurrentLang().code);
    }
}
