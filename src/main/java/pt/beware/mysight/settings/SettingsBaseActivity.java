/*
 * Base settings screen; each subclass supplies the buttons through findViews. onCreate inflates
 * settings_activity, calls findViews, then wires only the buttons that are non-null. The language,
 * GPS and stop-time buttons open their screens, and the hidden audio button leads to a
 * ticket-number dialog that starts the audio download. onResume compares the current language code
 * with the one saved when the flag was last drawn. If the code changed, onResume sets
 * BaseHome.recreate and restarts the activity with CHECKROUTES, and the new instance warns when
 * the new language has no routes.
 */
package pt.beware.mysight.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.OpenNewActivity;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.app.BaseHome;
import pt.beware.mysight.app.TicketManager;

public abstract class SettingsBaseActivity extends MySightActivity {
	
	/**
	 * Boolean intent extra. When it is true, onCreate schedules checkRoutesForLang about 100 ms
	 * later.
	 */
	public static final String CHECKROUTES = "CHECKROUTES";
	
	public static Enum TYPEFACE;
	/**
	 * setFlag uses this without a null check, so a subclass's findViews must assign it.
	 */
	protected ImageView lang_icon;
	protected View language_bt, audios_bt, gps_bt, auto_stop_time_bt, clear_history_bt, facebook_bt;
	private boolean checkRoutes;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// Runs after setContentView so subclasses can find their views in settings_activity; the
		// null checks below let a subclass leave any button unset.
		findViews();

		if (language_bt != null) language_bt.setOnClickListener(new OpenNewActivity(LanguageActivity.class));
		if (audios_bt != null) {
			audios_bt.setOnClickListener(download_audios_action);
			audios_bt.setVisibility(View.GONE);
		}
		if (gps_bt != null) gps_bt.setOnClickListener(new OpenNewActivity(GPSActivity.class));
		if (auto_stop_time_bt != null) auto_stop_time_bt.setOnClickListener(new OpenNewActivity(AutoStopTimeActivity.class));
		if (clear_history_bt != null) clear_history_bt.setOnClickListener(clear_history_action);
		if (facebook_bt != null) facebook_bt.setOnClickListener(facebook_action);
		
		checkRoutes = getIntent().getBooleanExtra(CHECKROUTES, false);
		
		if (checkRoutes) {
			// A Handler created in onCreate posts to the main thread, so the check and its dialog
			// run there 100 ms later instead of during onCreate.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkRoutesForLang();
				}
			}, 100);
			checkRoutes = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// code stays null until getFlagResource first runs, which happens in setFlag at the end of
		// this method, so the first resume never restarts. A later resume, for example after
		// LanguageActivity changed the language, sees a different code and relaunches with the
		// same intent plus CHECKROUTES=true.
		if (code != null && !Localization.getLanguageCode().equals(code)) {
			BaseHome.recreate = true;
			Intent intent = getIntent();
			intent.putExtra(CHECKROUTES, true);
			startActivity(intent);
			finish();
		}
		
		// Also runs after finish() in the restart branch; each call records the current code for
		// the next comparison.
		setFlag();
	}
	
	private String code;
	
	/**
	 * As a side effect it saves the current code for onResume to compare. The order of the tests
	 * matters: "en-us" and "pt-br" must be tested before the "en" and "pt" prefixes, or they would
	 * get the broader flag. The prefix tests are case-sensitive, and a code that matches nothing
	 * returns 0.
	 */
	protected int getFlagResource() {
		code = Localization.getLanguageCode();
		int d = 0;
		if (code.startsWith("ca")) {
			d = R.drawable.settings_bandeira_ca;
		} else if (code.startsWith("es")) {
			d = R.drawable.settings_bandeira_es;
		} else if (code.equalsIgnoreCase("en-us")) {
			d = R.drawable.settings_bandeira_en_us;
		} else if (code.startsWith("en")) {
			d = R.drawable.settings_bandeira_en;
		} else if (code.startsWith("fr")) {
			d = R.drawable.settings_bandeira_fr;
		} else if (code.startsWith("de")) {
			d = R.drawable.settings_bandeira_de;
		} else if (code.startsWith("it")) {
			d = R.drawable.settings_bandeira_it;
		} else if (code.equalsIgnoreCase("pt-br")) {
			d = R.drawable.settings_bandeira_pt_br;
		} else if (code.startsWith("pt")) {
			d = R.drawable.settings_bandeira_pt;
		} else if (code.startsWith("zh")) {
			d = R.drawable.settings_bandeira_zh;
		}
		return d;
	}
	
	protected void setFlag() {
		lang_icon.setImageResource(getFlagResource());
	}
	
	/**
	 * A non-empty route list returns with no dialog. An exception from RouteCore is swallowed and
	 * handled like an empty list, so the warning is shown.
	 */
	private void checkRoutesForLang() {
		try {
			if (!RouteCore.getValidRoutesForLanguage().isEmpty()) return; // If there are routes, return immediately
		} catch (Exception e) {}
		
		// Else warn the user
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this); 
		alert_dialog.setTitle(Localization.t("warning")) 
			.setMessage(Localization.t("there_are_no_routes_for_language"))
			.setNeutralButton(Localization.t("ok"), null)
			.show();
	}

	protected abstract void findViews ();

	private View.OnClickListener	facebook_action	= new View.OnClickListener() {
												@Override
												public void onClick (View v) {
												}
											};

	private View.OnClickListener	download_audios_action	= new View.OnClickListener() {
														@Override
														public void onClick (View v) {
															AlertDialog.Builder builder = new AlertDialog.Builder(SettingsBaseActivity.this);
															builder.setMessage(Localization.t("do_you_want_download_audios"))
																.setPositiveButton(Localization.t("yes"), confirm_dialog_listener)
																.setNegativeButton(Localization.t("no"), confirm_dialog_listener)
																.show();
														}
													};
	/**
	 * Yes opens the ticket-number dialog and No does nothing, because both buttons share this
	 * listener and switch on which.
	 */
	private DialogInterface.OnClickListener	confirm_dialog_listener	= new DialogInterface.OnClickListener() {
		
																	@Override
																	public void onClick (DialogInterface dialog, int which) {
																		switch (which) {
																		case DialogInterface.BUTTON_POSITIVE:
																			createInsertTicketNumberDialog(SettingsBaseActivity.this).show();
																			break;
																		case DialogInterface.BUTTON_NEGATIVE:
																			break;
																		}
																	}
																};

	private DialogInterface.OnClickListener	clear_dialog_listener	= new DialogInterface.OnClickListener() {
				
																	@Override
																	public void onClick (DialogInterface dialog, int which) {
																		switch (which) {
																		case DialogInterface.BUTTON_POSITIVE:
																			break;
																		case DialogInterface.BUTTON_NEGATIVE:
																			break;
																		}
																	}
																};

	private View.OnClickListener	clear_history_action	= new View.OnClickListener() {

														@Override
														public void onClick (View v) {
															AlertDialog.Builder builder = new AlertDialog.Builder(SettingsBaseActivity.this);
															builder.setMessage(Localization.t("do_you_want_clear"))
																.setPositiveButton(Localization.t("yes"), clear_dialog_listener)
																.setNegativeButton(Localization.t("no"), clear_dialog_listener)
																.show();
														}
													};

	// Audios management tools
	public AlertDialog createInsertTicketNumberDialog(Context c) {
		// The first attempt shows no error message.
		return createInsertTicketNumberDialog(c, false);
	}
	
	/**
	 * Each call builds a new dialog around a fresh EditText. A ticket that passes
	 * TicketManager.isTicketValid starts the audio download with a loading indicator. An invalid
	 * ticket opens a new dialog with showError set, so every failed attempt adds one more dialog
	 * rather than reusing this one.
	 */
	public AlertDialog createInsertTicketNumberDialog(final Context c, boolean showError) {
		final EditText editText = new EditText(c);
		DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	        	if (TicketManager.isTicketValid(editText.getText().toString())) {
					RouteCoreHelper.downloadAudiosWithLoading(SettingsBaseActivity.this);
					hideKeyboard();
				} else {
		            createInsertTicketNumberDialog(c, true).show();
				}
	        }
	    };
	    DialogInterface.OnClickListener hideKeyboard = new DialogInterface.OnClickListener() {
			
	        @Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	        	hideKeyboard();
	        }
	    };
	    
	    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
	    // The error message is shown only on retry dialogs, after an invalid ticket.
	    if (showError) dialogBuilder.setMessage(Localization.t("ticket_error missing key"));
	    final AlertDialog alertDialog = dialogBuilder
	            .setTitle(Localization.t("insert_ticket missing key"))
	            .setPositiveButton(Localization.t("done "), download)
	            .setNegativeButton(Localization.t("cancel"), hideKeyboard)
	            .setView(editText)
	            .create();
	    
	    // Passed to setupNumericEditText rather than used as a dialog button, so it must dismiss
	    // alertDialog itself before running the same check as the positive button.
	    View.OnClickListener doneClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (TicketManager.isTicketValid(editText.getText().toString())) {
	        		RouteCoreHelper.downloadAudiosWithLoading(SettingsBaseActivity.this);
	        		hideKeyboard();
	        	} else {
	        		createInsertTicketNumberDialog(c, true).show();
	        	}
			}
		};
	    
	    CodeUtils.setupNumericEditText(editText, doneClick);
	    
	    editText.requestFocus();
	    
	    // The soft keyboard is forced open before the dialog is shown. Both dialog buttons and the
	    // valid-ticket path call hideKeyboard to close it again.
	    InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	    
	    return alertDialog;
	} 
	
	
	
}
