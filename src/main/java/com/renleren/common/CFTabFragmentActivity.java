package com.renleren.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity whose TabHost switches support Fragments in a container: each tab's fragment is
 * made on first show and detached (kept) while another tab shows. A fragment's tag is its tab's.
 */
public abstract class CFTabFragmentActivity extends CFActivity implements TabHost.OnTabChangeListener {
    protected TabHost mTabHost;
    /**
     * Zero until initialiseTabHost sets it, which must happen before any tab is shown.
     */
    private int containerId;
    private final Map<String, TabInfo> tabInfos = new HashMap<>();
    /**
     * The tab whose fragment is attached now; null before the first change, so nothing is detached
     * then.
     */
    private TabInfo lastTab;

    /** A tab: its tag, the fragment class to show and that fragment's arguments. */
    protected static class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle args;
        private Fragment fragment;

        public TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /** Gives the TabHost an empty view per tab; the fragments show in the container instead. */
    private static class TabFactory implements TabHost.TabContentFactory {
        private final Context context;

        TabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /** Sets up the layout's TabHost (android.R.id.tabhost); fragments go in contentContainerId. */
    protected void initialiseTabHost(int contentContainerId) {
        containerId = contentContainerId;
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * initialiseTabHost must run first, because adding the first tab selects it and calls
     * onTabChanged.
     */
    protected static void addTab(CFTabFragmentActivity a, TabHost host, TabHost.TabSpec spec, TabInfo info) {
        spec.setContent(new TabFactory(a));
        FragmentManager fm = a.getSupportFragmentManager();
        // A fragment restored for this tag stays hidden until its tab is chosen.
        info.fragment = fm.findFragmentByTag(spec.getTag());
        if (info.fragment != null && !info.fragment.isDetached()) {
            fm.beginTransaction().detach(info.fragment).commit();
            // Runs the detach now, so it finishes before the host selects a tab and onTabChanged
            // attaches the fragment.
            fm.executePendingTransactions();
        }
        // Filled before host.addTab, which may select this tab at once and look up its info by
        // tag.
        a.tabInfos.put(info.tag, info);
        host.addTab(spec);
    }

    /** Detaches the previous tab's fragment and shows (making it if needed) the new one's. */
    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = tabInfos.get(tag);
        // Reselecting the shown tab changes nothing; so does an unknown tag while no tab is shown,
        // since both are null.
        if (newTab == lastTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        if (newTab != null) {
            if (newTab.fragment == null) {
                // Made once per tab and kept in TabInfo; later shows reattach the same instance
                // with its state.
                newTab.fragment = Fragment.instantiate(this, newTab.fragmentClass.getName(), newTab.args);
                ft.add(containerId, newTab.fragment, newTab.tag);
            } else {
                ft.attach(newTab.fragment);
            }
        }
        lastTab = newTab;
        ft.commit();
        // Committed at once, so the new fragment's views exist when this returns.
        fm.executePendingTransactions();
    }
}
