/*
 * Drives the settings flow end to end under Robolectric. It reaches Home and checks the About page
 * that the logo opens. It then opens settings, changes the language, GPS radius and auto-stop
 * time, and checks both the stored preferences and what each screen shows. The settings activity
 * is built by hand with a controller so the test can pause and resume it around the language
 * picker, and that resume is what makes it restart in the new language. Two helpers check the flag
 * drawable and check that exactly one icon in a set of check icons is visible.
 */
package pt.beware.mysight.settings;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import pt.beware.common.Localization;
import pt.beware.mysight.AboutActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.app.Home;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings job: language, GPS radius and auto-stop time from Home's settings button; the About page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void languageGpsRadiusAndAutoStopChosenFromHomeAndAboutOpensFromTheLogo() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        // Passing the activity as the message shows which screen was reached if the launch ended
        // somewhere other than Home.
        assertTrue(String.valueOf(home), home instanceof Home);

        home.findViewById(R.id.ms_logo).performClick();
        Activity about = StartApp.next(home);
        assertTrue(about instanceof AboutActivity);
        String url = shadowOf((WebView) about.findViewById(R.id.about)).getLastLoadedUrl();
        // Only the asset prefix and the package suffix are checked, so the v value between them
        // can change without failing the test.
        assertTrue(url, url.startsWith("file:///android_asset/about.html?v="));
        assertTrue(url, url.endsWith("&pck=pt.beware.mysight"));

        // Built here rather than through StartApp.next, to pause and resume it around the picker.
        home.findViewById(R.id.settings_img).performClick();
        // Runs before the started intent is read, so work posted by the click has had its turn.
        StartApp.run(300);
        // setup() takes the activity through create, start and resume; keeping the controller lets
        // the test call pause and resume on it later.
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home.getApplication()).getNextStartedActivity()).setup();
        Activity settings = settingsScreen.get();
        assertTrue(StartApp.texts(settings).containsAll(Arrays.asList("Language", "GPS", "Auto-stop time")));
        // The labels above are English, so the English flag is expected before any change.
        assertFlag(settings, R.drawable.settings_bandeira_en);

        // Only the languages the routes have are offered; choosing one closes the picker.
        settings.findViewById(R.id.language_bt).performClick();
        // Pausing settings while the picker covers it matters: the later resume is what makes
        // settings notice the new language.
        settingsScreen.pause();
        Activity languages = StartApp.next(settings);
        assertTrue(languages instanceof LanguageActivity);
        assertEquals(View.VISIBLE, languages.findViewById(R.id.portuguese_bt).getVisibility());
        assertEquals(View.VISIBLE, languages.findViewById(R.id.english_bt).getVisibility());
        // French must be GONE, not merely INVISIBLE, so its row takes no space in the picker.
        assertEquals(View.GONE, languages.findViewById(R.id.french_bt).getVisibility());
        languages.findViewById(R.id.portuguese_bt).performClick();
        assertTrue(languages.isFinishing());
        // The choice takes effect at once: Localization already reports pt before settings comes
        // back.
        assertEquals("pt", Localization.getLanguageCode());

        // Back on the settings screen, it restarts itself in the new language.
        settingsScreen.resume();
        // Resuming finishes the old instance, and its replacement is the next started activity.
        assertTrue(settings.isFinishing());
        Activity restarted = StartApp.next(settings);
        assertTrue(restarted instanceof SettingsActivity);
        // The restarted screen carries the CHECKROUTES extra; after the wait, no alert dialog may
        // have appeared.
        assertTrue(restarted.getIntent().getBooleanExtra(SettingsBaseActivity.CHECKROUTES, false));
        StartApp.run(300);
        assertNull("pt has routes: no warning", ShadowAlertDialog.getLatestAlertDialog());
        List<String> texts = StartApp.texts(restarted);
        // Using the full text list as the message shows every text found when a label is missing.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Idioma", "GPS", "Paragem automática")));
        // The English label must be gone, not just the Portuguese labels added.
        assertFalse(texts.contains("Language"));
        assertFlag(restarted, R.drawable.settings_bandeira_pt);

        // GPS radius: the tapped row is stored and shows the only check.
        restarted.findViewById(R.id.gps_bt).performClick();
        Activity gps = StartApp.next(restarted);
        assertTrue(gps instanceof GPSActivity);
        assertTrue(StartApp.texts(gps).contains("Desativado"));
        // Before any choice, the first row carries the check.
        assertChecked(gps, R.id.icon1, R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5);
        gps.findViewById(R.id.third_option).performClick();
        // Tapping the third row stores a radius of 100 and moves the check, so only icon3 is
        // visible.
        assertEquals(100, UserPreferences.getGPSRadius());
        assertChecked(gps, R.id.icon3, R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5);

        // Auto-stop time, then opening it again shows the stored choice.
        restarted.findViewById(R.id.auto_stop_time_bt).performClick();
        Activity stop = StartApp.next(restarted);
        assertTrue(stop instanceof AutoStopTimeActivity);
        // Auto-stop offers three check icons, and the first is checked before any choice.
        assertChecked(stop, R.id.icon1, R.id.icon1, R.id.icon2, R.id.icon3);
        stop.findViewById(R.id.third_option).performClick();
        assertEquals(120, UserPreferences.getStopTime());
        // Reopening from settings builds a new screen, so icon3 being checked there shows the
        // choice is read back from the stored preference.
        restarted.findViewById(R.id.auto_stop_time_bt).performClick();
        assertChecked(StartApp.next(restarted), R.id.icon3, R.id.icon1, R.id.icon2, R.id.icon3);
        // GPS is still on its third row after the auto-stop change.
        restarted.findViewById(R.id.gps_bt).performClick();
        assertChecked(StartApp.next(restarted), R.id.icon3, R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5);
    }

    /**
     * Compares the resource id that the shadow records as the drawable's source, not the drawable
     * object.
     */
    private static void assertFlag(Activity settings, int drawable) {
        ImageView flag = settings.findViewById(R.id.lang_icon);
        assertEquals(drawable, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each listed icon must be VISIBLE when it equals checked and INVISIBLE otherwise. For
     * example, checked icon3 over icon1 to icon5 expects INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE,
     * INVISIBLE. The checked id must also be in the list, or its visibility is never tested.
     */
    private static void assertChecked(Activity screen, int checked, int... icons) {
        for (int icon : icons) {
            assertEquals(icon == checked ? View.VISIBLE : View.INVISIBLE, screen.findViewById(icon).getVisibility());
        }
    }
}
