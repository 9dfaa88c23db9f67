/*
 * Splash activity that runs the app setup half a second after it is created. Depending on the
 * database state, it continues straight away, syncs first, or finishes downloading images first,
 * and then checks whether a language has been chosen. Without a language, it inflates a language
 * list showing only the languages some route offers; tapping one sets it and opens Home.
 * willShowStuff is a hook that subclasses can override, and it runs before a loading flow or the
 * chooser appears.
 */
package pt.beware.mysight.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TypeFaceManager;

import java.util.List;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.Localization;
import pt.beware.mysight.Config;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;

public class BaseSplashScreen extends MySightActivity {

    /**
     * Static typeface applied to each visible language entry; it is set outside this class.
     */
    public static TypeFaces LANGUAGE_CHOOSER_TYPEFACE;
    public final String TAG = CodeUtils.getTag(getClass());
    private static boolean BetaScreenAllowed;
    static long time;
    private static boolean firstTime = true;

    private static final boolean SYNC = true;
    public static final String KILLDB = "KILLDB";

    private Handler handler = new Handler();

    static {
        BetaScreenAllowed = Config.showBetaScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate so the superclass reads them while it is being
        // created.
        setupAllowed = false;
        canRegisterRunnables = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        View header = findViewById(R.id.header);
        if (header != null) {
            header.setVisibility(View.INVISIBLE);
        }

        hideKeyboard();

        // The setup runs after a 500 ms delay on this activity's handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setup();
            }
        }, 500);
    }

    private void setup() {
        RouteCoreHelper.DbState result = BaseMySightApp.setup();

        Log.i(TAG, "MySightApp.setup: " + result);

        // Only ALL_SET goes on to the language check immediately. The other states first run a
        // loading flow that calls checkLanguagesRunnable when it finishes.
        switch (result) {
            case ALL_SET:
                RouteCoreHelper.checkForUpdatesInBackground();
                checkLanguageSet();
                break;
            case UPDATE_REQUIRED:
            case DB_EMPTY:
                willShowStuff();
                RouteCoreHelper.syncWithLoading(this, checkLanguagesRunnable);
                break;
            case DOWNLOAD_INCOMPLETE:
                willShowStuff();
                RouteCoreHelper.downloadImagesWithLoading(this, checkLanguagesRunnable);
                RouteCoreHelper.checkForUpdatesInBackground();
                break;
        }
    }

    /**
     * Given to the sync and download flows so the language check runs after they complete.
     */
    Runnable checkLanguagesRunnable = new Runnable() {
        @Override
        public void run() {
            checkLanguageSet();
        }
    };

    protected void willShowStuff() {}

    void checkLanguageSet() {
        if (Localization.getLanguageCode() == null) {
            displayLanguageChooser();
        } else {
            goToHomeScreen();
        }
    }

    private void goToHomeScreen() {
        // FLAG_ACTIVITY_SINGLE_TOP reuses Home if it is already on top instead of stacking another
        // one.
        new OpenNewActivity(this, Home.class, true, OpenNewActivity.TransitionAnimation.FADE).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).onClick(null);
    }

    // LANGUAGE
    private void displayLanguageChooser() {

        List<String> avaiLangs = RouteCore.getAvailableLanguagesFromRoutes();
        willShowStuff();

        ViewGroup list = (ViewGroup) findViewById(R.id.language_list);

        // The list is inflated only once, so calling this again leaves the existing entries alone.
        if (list.getChildCount() <= 0) {
            getLayoutInflater().inflate(R.layout.language_list, list, true);

            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i);
                assert t != null;

                String toRemove = null;
                boolean ok = false;
                for (String l : avaiLangs) {
                    // Each entry's tag is matched as a prefix. For example, tag "en" claims
                    // "en-GB", which is then removed so no later entry can claim it.
                    if (l.startsWith((String) t.getTag())) {
                        toRemove = l;
                        ok = true;
                        break;
                    }
                }

                if (ok) {
                    TypeFaceManager.setTypeFace(LANGUAGE_CHOOSER_TYPEFACE, t);
                    t.setOnClickListener(langItemClicked);
                    avaiLangs.remove(toRemove);
                } else {
                    // Entries whose language appears in no route are hidden.
                    t.setVisibility(View.GONE);
                }
            }
        }
    }

    private View.OnClickListener langItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The entry's tag is the language code stored by Localization.
            Localization.setLanguage((String) v.getTag());
            goToHomeScreen();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }
}
