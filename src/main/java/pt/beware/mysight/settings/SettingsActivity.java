package pt.beware.mysight.settings;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import pt.beware.mysight.R;

/**
 * The settings menu: hands the base class its rows, and gives their labels the translation and
 * the settings typeface.
 */
public class SettingsActivity extends SettingsBaseActivity {

    @Override
    protected void findViews() {
        lang_icon = (ImageView) findViewById(R.id.lang_icon);
        language_bt = findViewById(R.id.language_bt);
        audios_bt = findViewById(R.id.audios_bt);
        gps_bt = findViewById(R.id.gps_bt);
        auto_stop_time_bt = findViewById(R.id.auto_stop_time_bt);
        clear_history_bt = findViewById(R.id.clear_history_bt);
        // These fields belong to the base class, which works with the rows found here.
        facebook_bt = findViewById(R.id.facebook_bt);

        // Each row's first child is its label, whose layout text is a translation key.
        ViewGroup[] rows = {(ViewGroup) language_bt, (ViewGroup) audios_bt, (ViewGroup) gps_bt,
                (ViewGroup) auto_stop_time_bt, (ViewGroup) clear_history_bt, (ViewGroup) facebook_bt};
        // Every row listed must be a ViewGroup in the layout, or the casts above throw a
        // ClassCastException when findViews runs.
        for (ViewGroup row : rows) {
            // Moving the label away from a row's first position breaks this cast.
            TextView label = (TextView) row.getChildAt(0);
            tt(label);
            TypeFaceManager.setTypeFace(TYPEFACE, label);
        }
    }
}
