/*
 * Base fragment that logs its creation and offers helpers translating strings and TextView texts
 * through Localization.t.
 */
package pt.beware.mysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.common.Localization;

public class MySightFragment extends Fragment {

    private static final String TAG = CodeUtils.getTag(MySightFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    /** Translates (t) a String. */
    public String t(String text) {
        return Localization.t(text);
    }

    /** Translates (t) an array of TextViews. */
    public void t(TextView... textViews) {
        // Unlike the activity helpers, there is no null check here, so a null entry throws
        // NullPointerException.
        for (TextView textView : textViews) {
            String text = String.valueOf(textView.getText());
            text = Localization.t(text);
            textView.setText(text);
        }
    }
}
