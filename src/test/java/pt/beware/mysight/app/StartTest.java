/*
 * Runs the start flow twice on one app. The first launch against the stub server must sync, set
 * the language to "en" and end on Home with its four labelled entries. The second launch must
 * reach Home again, with its splash offering no language to choose.
 */
package pt.beware.mysight.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start job: a clean install syncs, asks for a language and opens Home; the next start goes straight to Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cleanInstallSyncsChoosesLanguageAndOpensHome() throws Exception {
        StubServer.start();
        assertNull(Localization.getLanguageCode());

        Activity home = StartApp.launchToHome(false);

        assertTrue(String.valueOf(home), home instanceof Home);
        assertEquals("en", Localization.getLanguageCode());
        // Non-empty only if the sync stored routes valid for English.
        assertFalse(RouteCore.getValidRoutesForLanguage().isEmpty());
        assertTrue(StartApp.texts(home).containsAll(java.util.Arrays.asList("Start", "Gallery", "Info", "Find a bus")));

        Activity again = StartApp.launchToHome(false);
        assertTrue(again instanceof Home);
        assertNotNull(StartApp.lastSplash);
        // No language is offered on this splash, so the choice is not asked again.
        assertNull(StartApp.firstLanguage(StartApp.lastSplash));
    }
}
