/*
 * Base tabbed activity that builds each tab button from the tab_button layout. The icon goes in
 * the first child and an auto-resizing title in the second, over a state-list background:
 * chromeColor when selected, dark gray otherwise. The setupTab overloads take a title as a string
 * or resource id and an icon as a resource or bitmap. Each registers a TabInfo for the given
 * class, keyed by the title. The activity also reports the screen to analytics on start and finds
 * the nav bar after setContentView.
 */
package pt.beware.mysight;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.CFTabFragmentActivity;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.AutoResizeTextView;
import com.renleren.common.widgets.NavBar;

import pt.beware.mysight.app.BaseMySightApp;

public class MySightFlatTabActivity extends CFTabFragmentActivity {
    /**
     * Shared static typeface for tab titles. It is applied only when set and when the screen is
     * wider than 320 px.
     */
    public static Enum TAB_BAR_TYPEFACE;

    protected NavBar navBar;
    /**
     * Stays 0, a transparent ColorDrawable, until setChromeColor runs. Buttons read it when they
     * are built, so set it before setupTab.
     */
    private int chromeColor;
    /**
     * Each new button overwrites this, so it holds the title view of the last button built.
     */
    private AutoResizeTextView textView;

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        navBar = (NavBar) findViewById(R.id.navbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseMySightApp.analyticsScreen(getTitle().toString());
    }

    protected void setupTab(final int TITLE, final int icon, final Class<?> CLS) {
        setupTab(getString(TITLE), icon, CLS);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void initialiseTabHost(int flatTabContent) {
        super.initialiseTabHost(flatTabContent);
        // Must run after super, which sets up mTabHost.
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    }

    protected void setupTab(final String TITLE, final int icon, final Class<?> CLS) {
        final View tabButton = createTabButtonView(TITLE, icon);

        // The title is both the tab spec tag and the TabInfo tag, so two tabs with the same title
        // get the same tag.
        addTab(this, mTabHost, mTabHost.newTabSpec(TITLE).setIndicator(tabButton),
                (new TabInfo(TITLE, CLS, null)));
    }

    protected void setupTab(final String TITLE, final Bitmap icon, final Class<?> CLS) {
        final View tabButton = createTabButtonView(TITLE, icon);

        addTab(this, mTabHost, mTabHost.newTabSpec(TITLE).setIndicator(tabButton),
                (new TabInfo(TITLE, CLS, null)));
    }

    private View createTabButtonView(final String title, final int icon) {
        ViewGroup rb = createTabButtonView(title);
        ((ImageView) rb.getChildAt(0)).setImageResource(icon);
        return rb;
    }

    private View createTabButtonView(final String title, final Bitmap icon) {
        ViewGroup rb = createTabButtonView(title);
        ((ImageView) rb.getChildAt(0)).setImageBitmap(icon);
        return rb;
    }

    @NonNull
    private ViewGroup createTabButtonView(String title) {
        // With a null parent, the layout_ attributes of the XML root are not applied.
        ViewGroup rb = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.tab_button, null);
        textView = (AutoResizeTextView) rb.getChildAt(1);
        // Example: a display exactly 320 px wide keeps the default font.
        if (ImageUtils.getDisplayMetrics().widthPixels > 320 && TAB_BAR_TYPEFACE != null)
            TypeFaceManager.setTypeFace(TAB_BAR_TYPEFACE, textView);
        // A minimum of 1 lets long titles shrink as far as needed to fit.
        textView.setMinTextSize(1);
        textView.setText(title);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The empty set matches every state,
        // so it must be added last.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(chromeColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(getResources().getColor(R.color.darker_gray)));

        // setBackground exists only from API 16 (Jelly Bean).
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN) //noinspection deprecation
            rb.setBackgroundDrawable(stateListDrawable);
        else //noinspection deprecation
            rb.setBackground(stateListDrawable);

        return rb;
    }

    /** Changes the active tab color and the status bar tint color. */
    public void setChromeColor(int chromeColor) {
        this.chromeColor = chromeColor;
        // The status bar gets a fixed dark gray, not chromeColor. Buttons already built keep the
        // color they were created with.
        tintStatusBar(getResources().getColor(R.color.DarkerGray));
    }

    public int getChromeColor() {
        return chromeColor;
    }


}
