/*
 * Customises the base splash screen's willShowStuff hook to show the header and hide the centred
 * logo.
 */
package pt.beware.mysight.app;

import android.view.View;

import pt.beware.mysight.R;

public class SplashScreen extends BaseSplashScreen {

    @Override
    protected void willShowStuff() {
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        findViewById(R.id.center_logo).setVisibility(View.GONE);
    }
}
