package pt.beware.mysight;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric (named in robolectric.properties): the default
 * shadow adds each tab indicator to the host itself, where the last one covers the tab screens.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab spec keeps its indicator and content for the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
