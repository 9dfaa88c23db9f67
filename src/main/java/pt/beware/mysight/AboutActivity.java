/*
 * Shows the about screen: a bundled HTML asset loaded into a WebView, with the version name,
 * version code and package name passed as query parameters.
 */
package pt.beware.mysight;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renleren.common.utils.CodeUtils;

public class AboutActivity extends MySightActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);

        WebView webview = (WebView) findViewById(R.id.about);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The values go in as plain format arguments, without URL encoding.
        final String url = String.format("file:///android_asset/about.html?v=%s (build %d)&pck=%s",
                CodeUtils.getAppVersionName(), CodeUtils.getAppVersionCode(), getPackageName());

        webview.loadUrl(url);
    }
}
