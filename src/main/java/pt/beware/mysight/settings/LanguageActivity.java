/*
 * Shows only the language buttons for languages that RouteCore reports routes in, and switches the
 * app language when one is tapped. Each of the ten button layouts carries its language code as its
 * view tag. onCreate hides them all, indexes them by lowercased tag, then reveals the ones
 * matching the route languages. A tap passes the button's tag to Localization.setLanguage and
 * closes the screen.
 */
package pt.beware.mysight.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;

import java.util.HashMap;
import java.util.List;

import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

public class LanguageActivity extends MySightActivity {

	private static final String TAG = CodeUtils.getTag(LanguageActivity.class);

	/**
	 * Key given to TypeFaceManager.getTypeFace; the resulting font is applied to the label of
	 * every revealed button.
	 */
	public static Enum LANGUAGE_TYPEFACE;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.languages_activity);

		final int[] ids = { R.id.catalan_bt, R.id.spannish_bt, R.id.english_bt, R.id.english_us_bt, R.id.french_bt, R.id.german_bt,
		                    R.id.italian_bt, R.id.portuguese_bt, R.id.portuguese_br_bt, R.id.chinese_bt };
		
		Typeface typeFace = TypeFaceManager.getTypeFace(LANGUAGE_TYPEFACE);
		
		HashMap<String, ViewGroup> langLayouts = new HashMap<String, ViewGroup>();
		for (int id : ids) {
			ViewGroup l = (ViewGroup) findViewById(id);
			// Each layout's tag must be a non-null String, or the cast or toLowerCase fails here.
			String lang = (String) l.getTag();
			langLayouts.put(lang.toLowerCase(), l);
			l.setVisibility(View.GONE);
		}

		List<String> langs = RouteCore.getAvailableLanguagesFromRoutes();
		for (String lang : langs) {
			lang = lang.toLowerCase();
			ViewGroup langLayout = langLayouts.get(lang);
			
			// Fallback for region codes. For example, "pt-br" with no exact entry matches the "pt"
			// layout through its first two letters. The layout's tag is then replaced with
			// "pt-br", so the click passes the full code to setLanguage.
			if (langLayout == null && lang.length() > 2) {
				langLayout = langLayouts.get(lang.substring(0, 2));
				if (langLayout != null) {
					langLayout.setTag(lang);
				}
			}
			
			if (langLayout == null) {
				Log.w(TAG, "Did not match lang " + lang + " to a layout in " + langLayouts.keySet());
			} else {
				langLayout.setVisibility(View.VISIBLE);
				langLayout.setOnClickListener(lang_action);
				
				// Assumes child 1 of every button layout is the TextView that holds the language
				// name.
				TextView langname = (TextView) langLayout.getChildAt(1);
				langname.setTypeface(typeFace);
			}
		}
	}

	private View.OnClickListener	lang_action	= new View.OnClickListener() {

											@Override
											public void onClick (View v) {
												Localization.setLanguage((String) v.getTag());
												finish();
											}
										};

}
