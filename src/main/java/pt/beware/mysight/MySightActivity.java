/*
 * Base activity for the app. It runs the app setup before the parent onCreate, finds the nav bar
 * after each setContentView, and tints the status bar with the nav bar's color on KitKat and
 * later. On start it reports the screen to analytics, named by the nav bar title or else the class
 * name. It also offers helpers that translate TextView texts through Localization.
 */
package pt.beware.mysight;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.NavBar;

import pt.beware.common.Localization;
import pt.beware.mysight.app.BaseMySightApp;

public abstract class MySightActivity extends CFActivity {
    private static final String TAG = CodeUtils.getTag(MySightActivity.class);
    protected NavBar navBar;
    /**
     * A subclass must set this to false before calling super.onCreate, because it is read at the
     * start of onCreate.
     */
    protected boolean setupAllowed = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup runs before super.onCreate, so app state is ready before the base activity starts
        // up.
        if (setupAllowed) BaseMySightApp.setup();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        Log.i(CodeUtils.getTag(getClass()), "setContentView");
        // Caches the nav bar. If the layout has no R.id.navbar the field stays null, and the
        // lookup is tried again on the next call.
        getNavBar();
        if (navBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tintStatusBar();
        }
    }

    protected void tintStatusBar() {
        // Needs a non-null navBar; setContentView checks this before calling.
        tintStatusBar(navBar.getColorForStatusBar());
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseMySightApp.analyticsScreen(getATitle());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public NavBar getNavBar() {
        if (navBar == null) {
            navBar = (NavBar) findViewById(R.id.navbar);
        }
        return navBar;
    }

    String getATitle() {
        // The getNavBar call also fills the navBar field, so the navBar read that follows sees the
        // cached view.
        return getNavBar() != null ? String.valueOf(navBar.getTitleView().getText()) :
                String.valueOf(getClass().getSimpleName());
    }

    /** Translates (t) an array of TextViews. */
    public void tt(int... widgetIds) {
        // Ids with no matching view are skipped. A matched view that is not a TextView throws
        // ClassCastException.
        for (int id : widgetIds) {
            final TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                String text = String.valueOf(textView.getText());
                text = Localization.t(text);
                textView.setText(text);
            }
        }
    }

    /** Translates (tf) an array of TextViews. */
    public static void tt(TextView... textViews) {
        for (TextView textView : textViews) {
            if (textView != null) {
                String text = String.valueOf(textView.getText());
                // Uses tf with the text as its own second argument. Being static, it works without
                // an activity instance.
                text = Localization.tf(text, text);
                textView.setText(text);
            }
        }
    }


}
