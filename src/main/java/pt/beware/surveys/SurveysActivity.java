/*
 * Activity that reads a survey item id from its launching intent, loads the shared SurveyConfig,
 * shows the main layout and stays registered with the default EventBus from onCreate until
 * onDestroy. A dialog listener finishes the activity when the positive button is pressed.
 */
package pt.beware.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.misc.LoadingDialog;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveysActivity extends Activity {

	private Survey survey;
	private int surveyitem_id;

	private Button submit_bt;
	private ScrollView survey_scroll;
	private LinearLayout survey_content;
	private ProgressBar progress;
	private RelativeLayout survey_layout;
	private Dialog dialog;
	private AlertDialog.Builder builder;
	private int RADIO_POSITION = 1;
	private int RADIO_VALUE = 2;

	private int num_spinners = 0;

	private SurveyConfig config;
	private LoadingDialog diag;

	//on positive answer, close the dialog and leave the activity
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; negative and neutral presses fall to default and
			// leave the activity open.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The dialog field may not be set when this listener fires, so it is checked
					// before dismissing.
					if (SurveysActivity.this.dialog != null) {
						SurveysActivity.this.dialog.dismiss();
					}
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // The launching intent must carry extras, because getExtras() is dereferenced directly; a
	    // missing surveyitemid key reads as 0.
	    Utils.print("Creating activity");
	    
	    //get surveyitem_id
		surveyitem_id = getIntent().getExtras().getInt("surveyitemid");
		
		//get survey's configurations
		config = SurveysManager.getConfig();

		//assign layout
		setContentView(R.layout.main);
		
		//register event bus
		EventBus.getDefault().register(this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the bus keeps no reference to this activity
		// after it is destroyed.
		EventBus.getDefault().unregister(this);
	}

}
