/*
 * Runs a paged survey inside a full-screen dialog fragment. onCreate reads the survey item id and
 * the download flag, shows PageDialog with its progress bar, and then either fetches the survey
 * through SurveysManager or reads it from Data. When a survey is available, StartDialogTask waits
 * two seconds and calls startShowing, which attaches an intro page plus one GroupPage per group
 * and reveals the pager. The arrows move between pages, but forward only works when the current
 * group has no unanswered required fields. Submit on the last page saves a BlockedSurvey, builds
 * the answer URL and calls SurveysManager.sendSurveys; the result comes back as an SMSubmitMessage
 * over EventBus and is shown in a thanks panel.
 */
package pt.beware.surveys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.messages.BaseMessage;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.NonSwipeableViewPager;
import pt.beware.surveys.utils.SharedObjects;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveysActivity2 extends FragmentActivity{

	/**
	 * The view fields below are assigned in PageDialog.onCreateView, so they are null until the
	 * dialog has created its view.
	 */
	private Button cancel_bt;
	private Button submit_bt;
	private SurveyConfig config;
	private TextView current_page_text;

	private NonSwipeableViewPager pager;
	private Survey survey;
	private ImageButton goBack;
	private ImageButton goForward;
	/**
	 * True when the survey is fetched for this screen. It also decides whether closing or
	 * submitting deletes all surveys through SurveysManager or only resets values in Data.
	 */
	private boolean need_download=true;
	/**
	 * Key of the SurveyItem in Data; it is used to fetch the survey and, after completion, to
	 * delete that item.
	 */
	private int surveyitem_id;
	private RelativeLayout parent_layout;
	private AlertDialog.Builder builder;
	private RelativeLayout bottom_buttons;
	private ProgressBar progress;
	private ImageView close_bt;
	/**
	 * The single PageDialog made in startProcessing; startShowing fills it and dismissSurveyDialog
	 * closes it.
	 */
	private PageDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog and its pages are built anew below, so the fragments saved by an earlier
		// instance (rotation, process restore) are not brought back: the inner PageDialog could
		// not be re-instantiated.
		super.onCreate(null);
		
		Bundle extras = getIntent().getExtras();
		
		// A missing key yields 0 and false, which sends the launch down the stored-survey path.
		surveyitem_id = extras.getInt("surveyitemid");
		need_download = extras.getBoolean("need_download");
		
		config=SurveysManager.getConfig();

		setContentView(R.layout.main);

		// Registered before any work starts so that SMSubmitMessage posted during sending reaches
		// onEvent; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		
		// The dialog is shown first, with the pager hidden and progress visible, while the survey
		// is being obtained.
		startProcessing();

		//Check here if need to download the survey
		if (need_download)
			downloadSurvey();
		else{
			// Read synchronously here; the pager is filled later, after PageDialog.onViewCreated
			// starts the delayed reveal.
			survey = Data.getInstance().getSurveyByID(surveyitem_id);
		}

  }

	protected void downloadSurvey() {
		SurveyItem item = Data.getInstance().getSurveyItem(surveyitem_id);
		if (item != null) {
			SurveysManager.getSurvey(item, new SurveysManager.RunnableWithSurvey() {
				@Override
				public void run(Survey s) {
					// The survey is stored before the task starts so that updateAdapter sees it
					// when the task finishes.
					SurveysActivity2.this.survey = s;
					new StartDialogTask().execute();
				}
			});
		}
	}

	public Survey getSurvey() {
		return survey;
	}

	public SurveyConfig getConfig() {
		return this.config;
	}

	/**
	 * Init the dialog and show it
	 */
  protected void startProcessing() {
		dialog = createDialog();
		// show commits the fragment transaction asynchronously, so pager, progress and the buttons
		// exist only after onCreateView has run.
		dialog.show(getSupportFragmentManager(), "");
  }

	private PageDialog createDialog() {
		PageDialog dialog = new PageDialog();
		// STYLE_NO_FRAME with a translucent no-title theme lets the dialog cover the window
		// without a frame of its own.
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		return dialog;
	}

	private void startShowing() {
		Utils.print("***** Surveys processed! *****");
		// updateAdapter either fills the pager or shows the error alert; the views below are
		// revealed in both cases.
		dialog.updateAdapter();

		progress.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
		bottom_buttons.setVisibility(View.VISIBLE);
	}

	/**
	 * EventBus finds this handler by its onEvent name. Only SMSubmitMessage is acted on, and other
	 * BaseMessage types fall through.
	 */
	public void onEvent(BaseMessage event) {
		if(event instanceof SMSubmitMessage){
			// A downloaded survey is removed after submission, while a stored one only has its
			// values reset.
			if(need_download)
				SurveysManager.deleteAllSurveys();
			else {
				Data.getInstance().resetValues();
			}

			showThanksPanel((SMSubmitMessage) event);
		}
    }

	private class StartDialogTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			//wait 2 seconds
			try {
				// The fixed pause runs off the UI thread, so the progress bar stays visible for at
				// least two seconds before the pages appear.
				Thread.sleep(2*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, where the dialog's views may be changed.
			SurveysActivity2.this.startShowing();
		}


		
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		Utils.print("Saving instance state");
		// The survey is kept in the SharedObjects singleton rather than in the Bundle, and
		// onRestoreInstanceState reads it back from there.
		SharedObjects.getInstance().setSurvey(this.survey);
		// Call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Utils.print("Restonring instance state");
		this.survey = SharedObjects.getInstance().getSurvey();

		super.onRestoreInstanceState(savedInstanceState);
	}

	private class SurveyPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps pager position to live GroupPage. getItem fills it and destroyItem clears it, so
		 * lookups return null for pages the adapter has dropped.
		 */
		private HashMap<Integer,GroupPage> map;

		public SurveyPagerAdapter(FragmentManager fm) {
			super(fm);
			map = new HashMap<Integer, GroupPage>();
		}
		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			// Position 0 is the intro and position i shows group i-1; with 3 groups, positions 1
			// to 3 map to groups 0 to 2.
			if (i == 0)
				fragment = new SurveyIntro();
			else {
				fragment =  new GroupPage(i);
				map.put(i, (GroupPage)fragment);
				Utils.print("Putting in MAP: " + i + "-" + getSurvey().getGroup(i-1).getID());
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is removed before the superclass destroys the fragment, so the map never
			// returns a destroyed page.
			map.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// The +1 is the intro page, so 3 groups give a count of 4.
			return SurveysActivity2.this.survey.getGroups().size()+1;
		}

		/**
		 * Returns the GroupPage shown at the given pager position, or null if it is not loaded
		 *
		 * @param groupPosition pager position of the group page
		 * @return the GroupPage or null
		 */
		public GroupPage getGroupPage(int groupPosition) {
			return map.containsKey(groupPosition) ? map.get(groupPosition) : null;
		}
	}

	public class PageDialog extends DialogFragment{

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Views found here are written into the activity's fields, which is how the activity's
			// listeners, startShowing and showThanksPanel reach them.
			View v = inflater.inflate(R.layout.survey_dialog2, container);

			bottom_buttons = (RelativeLayout)v.findViewById(R.id.bottom_buttons);
			bottom_buttons.setVisibility(View.INVISIBLE);
			pager = (NonSwipeableViewPager)v.findViewById(R.id.pager);
			// With swiping off, only goBack and goForward change pages, which lets the forward
			// listener enforce required answers.
			pager.setEnableSwipe(false);

			parent_layout = (RelativeLayout)v.findViewById(R.id.survey_layout);

			progress = (ProgressBar)v.findViewById(R.id.progress);

			goBack = (ImageButton)v.findViewById(R.id.goBack);
            goBack.setOnClickListener(go_back_action);
			goForward = (ImageButton)v.findViewById(R.id.goForward);
            goForward.setOnClickListener(go_forward_action);

			// The IMAGE type replaces the arrow icon and removes the default background.
			if (config.getGroupBackBtBackgroundType() == SurveyConfig.BackgroundType.IMAGE) {
				goBack.setImageResource(config.getGroupBackBtImageResource());
				goBack.setBackgroundDrawable(null);
			}
			if (config.getGroupForwardBtBackgroundType() == SurveyConfig.BackgroundType.IMAGE) {
				goForward.setImageResource(config.getGroupForwardBtImageResource());
				goForward.setBackgroundDrawable(null);
			}

			current_page_text = (TextView)v.findViewById(R.id.current_page_text);

			pager.setOnPageChangeListener(pager_changed);
			
			// The pager and bottom buttons stay hidden until startShowing, while the progress bar
			// shows.
			pager.setVisibility(View.GONE);

			submit_bt = (Button)v.findViewById(R.id.submit_bt);
            cancel_bt = (Button)v.findViewById(R.id.cancel_bt);
			
			if (config.getSubmitButtonBackgroundType() == SurveyConfig.BackgroundType.IMAGE){
				submit_bt.setBackgroundResource(config.getSubmitBtBackgroundResource());
				cancel_bt.setBackgroundResource(config.getSubmitBtBackgroundResource());
			}
			else if (config.getSubmitButtonBackgroundType() == SurveyConfig.BackgroundType.COLOR_VALUE){
                // The round-rect drawable is tinted with the configured color value; cancel gets a
                // new instance from its constant state, so the two buttons do not share one
                // Drawable object.
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.surv_round_rect_button);
				if(drawable != null){
                    drawable.setColor(config.getSubmitBtBackgroundResource());
					// setBackground exists only from API 16 (Jelly Bean), so older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        submit_bt.setBackgroundDrawable(drawable);
                        cancel_bt.setBackgroundDrawable(drawable.getConstantState().newDrawable());
                    } else {
                        submit_bt.setBackground(drawable);
                        cancel_bt.setBackground(drawable.getConstantState().newDrawable());
                    }
				}
			}

			submit_bt.setText(config.getSubmitBtText());
            cancel_bt.setText(config.getCancelBtText());
			submit_bt.setTextColor(config.getSubmitBtTextColor());
            cancel_bt.setTextColor(config.getSubmitBtTextColor());

            cancel_bt.setOnClickListener(cancel_action);
            submit_bt.setOnClickListener(submit_action);

			close_bt = (ImageView)v.findViewById(R.id.close_bt);
			if (config.getCloseStyle() == SurveyConfig.CLOSE_STYLE.BOTTOM_BT)
				close_bt.setVisibility(View.GONE);

			// This is the starting state for page 0: no back arrow, and cancel and submit appear
			// only on the last page through pager_changed.
			goBack.setVisibility(View.INVISIBLE);
            cancel_bt.setVisibility(View.INVISIBLE);
            submit_bt.setVisibility(View.INVISIBLE);

			parent_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			
			return v;
		}
		
		public void updateAdapter(){
			// A null survey, a null group list or zero groups leads to the error alert instead of
			// a pager with only the intro.
			if(survey == null || survey.getGroups() == null || survey.getGroups().size() == 0)
				showSurveyErrorDialog();
			else {
				// The child fragment manager is used because the pages live inside this
				// DialogFragment.
				SurveyPagerAdapter adapter = new SurveyPagerAdapter(getChildFragmentManager());
				pager.setAdapter(adapter);
				pager.setCurrentItem(0);

				// The counter is written directly here; with 3 groups it starts at "1/4".
				current_page_text.setText((pager.getCurrentItem()+1) + "/" + (survey.getGroups().size()+1));
			}
		}

		private void showSurveyErrorDialog() {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(SurveysActivity2.this);
				// Any exception while building or showing the alert finishes the activity
				// directly.
				AlertDialog errDiag = builder.create();

				errDiag.setTitle(getString(R.string.survey_error_dialog_title));
				errDiag.setMessage(getString(R.string.survey_error_dialog_message));
				errDiag.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Ok finishes the whole activity, not only this alert.
						PageDialog.this.getActivity().finish();
					}
				});
				errDiag.show();
			} catch (Exception e) {
				e.printStackTrace();
				SurveysActivity2.this.finish();
			}
		}

		
		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			// Back on the dialog asks for exit confirmation; only ACTION_DOWN opens it, so one
			// press shows one dialog.
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						showExitDialog();
					}
					// The back key is consumed here, so the dialog does not also cancel itself
					// behind the exit confirmation.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			
			// For a stored survey the delayed reveal starts here, once the views exist; the
			// download path starts it from its fetch callback instead.
			if (!SurveysActivity2.this.need_download)
				new StartDialogTask().execute();
		}
		
	}

    /**
     * Fills the survey send URL placeholders:
     * IDA ->      Unique ID Validação BDC
     * DAT ->      Actual Date (format: YYYY-MM-DD HH:MM:SS)*
     * APV ->      APP Version*
     * LAN ->      App Language*
     * SUV ->      Answers formated
    */
    private String generateSurveySendURL() {
		
		String url = survey.getSendURL();
		
		String IDAsset = config.getIDAsset();
		String date = config.getDate();
		String appVersion = config.getAppVersion();
		String IDValidation = config.getIDValidation();
		String IDCostumer = config.getIDCustomer();
		String IDType = config.getIDType();
		String IDSurvey = String.valueOf(survey.getSurveyID());
		String language = config.getLanguage();
		String macAddress = config.getMacAddress();

		Calendar calendar = Calendar.getInstance();
		// The %20 in the pattern is copied literally, because digits and % are not pattern
		// letters, giving an encoded space between date and time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		String sendDate  = sdf.format(calendar.getTime());

		// [@ida] gets the ANDROID prefix before the asset id; [@lan] and [@apv] are inserted as
		// read from config.
		url = url.replace("[@ida]", "ANDROID" + IDAsset);
		url = url.replace("[@dat]", sendDate);
		url = url.replace("[@lan]", language);
		url = url.replace("[@apv]", config.getAppVersion());

		String answers = "";
		
		for (Group g : survey.getGroups()){
			for(Question q : g.getQuestions()){
				// Group, question and answer IDs are appended raw while user answers pass through
				// smallEncoding; "%22:%22" and the separators are already percent-encoded quotes,
				// so they and the finished string must not be encoded again.
				answers += g.getID() + "%22:%22" + q.getQuestionID() + "%22:%22Answer=[";
				// c counts answers so the last one closes the list. For two answers the result is
				// id1%22:%22v1%22%7C%22 followed by id2%22:%22v2]%22;%22.
				int c=0;
				for(Answer a : q.getAnswers()){
					Utils.print("Answer to " + q.getQuestionName() + " " + a.getUserAnswer());
					if(c == q.getAnswers().size()-1)
						answers += a.getAnswerID() + "%22:%22" + smallEncoding(a.getUserAnswer()) + "]%22;%22";
					else
						answers += a.getAnswerID() + "%22:%22" + smallEncoding(a.getUserAnswer()) + "%22%7C%22";
					c++;
				}
			}
		}

		// Quotes in the template become %22 before the answers go in, so this pass runs over the
		// template only.
		url = url.replaceAll("\"", "%22");
		url = url.replace("[@suv]",answers);
		
		Utils.print("SURVEY RESPONSE URL: " + url);
		
		// The finished URL is saved as a UrlResponse before returning; both callers call
		// SurveysManager.sendSurveys right after.
		new UrlResponse(url).save();
		
		return url;
	
	}

	/**
	 * URLEncoder form-encodes the text, so "a b" becomes "a+b" and non-ASCII characters become
	 * UTF-8 %XX bytes. If the charset is rejected, the raw string is returned.
	 */
	private String smallEncoding(String s) {
		String res = s;
		
		try {
			res = URLEncoder.encode(res, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The dialog is dismissed before the activity finishes; only a downloaded survey is also
	 * deleted from storage.
	 */
	private void dismissSurveyDialog() {
		if(dialog != null)
			dialog.dismiss();

		finish();
		
		if(need_download)
			SurveysManager.deleteAllSurveys();
	}

	/** LISTENERS SECTION **/
	/**********************/

    private ViewPager.OnPageChangeListener pager_changed = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			
			// The back arrow is hidden on the intro page and the forward arrow on the last page;
			// with 3 groups, the last position is 3.
			SurveysActivity2.this.goBack.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			
			SurveysActivity2.this.goForward.setVisibility(position == SurveysActivity2.this.survey.getGroups().size() 
					? View.INVISIBLE : View.VISIBLE);

			SurveysActivity2.this.current_page_text.setText((SurveysActivity2.this.pager.getCurrentItem()+1) + "/" + 
			(SurveysActivity2.this.survey.getGroups().size()+1));
			
			
			// Cancel and submit show only on the last group page, which is the only place
			// completeSurvey can be reached.
			if (position == SurveysActivity2.this.survey.getGroups().size()){
                cancel_bt.setVisibility(View.VISIBLE);
                submit_bt.setVisibility(View.VISIBLE);
			} else {
                cancel_bt.setVisibility(View.INVISIBLE);
                submit_bt.setVisibility(View.INVISIBLE);
			}
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
	};

    private View.OnClickListener go_back_action = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Going back does no answer check; page 0 is the lower bound.
            int current = pager.getCurrentItem();
            if(current > 0) {
                pager.setCurrentItem(current - 1);
            }

        }
    };

    private View.OnClickListener go_forward_action = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int current = pager.getCurrentItem();
            // getUnansweredAnswerIDs returns the fields still missing; a non-empty result blocks moving
            // forward and highlights those fields. The intro page (0) is never checked.
            if(current > 0 && survey.getGroup(current-1).getUnansweredAnswerIDs().size() > 0) {
                Toast.makeText(SurveysActivity2.this, "Preencha todos os campos obrigatórios assinalados com *",
                        Toast.LENGTH_SHORT).show();
                // getGroupPage returns null for a page missing from the adapter's map, and
                // highlighting is then skipped.
                if(((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current) != null) {
                    Utils.print("Making grouppage in map with key " + current + " be red");
                    ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current).makeBlack();
                    ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current).
                            makeRed(survey.getGroup(current - 1).getUnansweredAnswerIDs());
                }
            } else if (current < SurveysActivity2.this.survey.getGroups().size()) {
                // Leaving a complete group page clears its highlights first. The bound stops
                // forward movement at the last position, which equals the group count.
                if(current > 0)
                    ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current).makeBlack();
                pager.setCurrentItem(current+1);
            }
        }
    };

    /**
     * Used for both buttons of the exit confirmation; only the positive one closes the survey.
     */
    private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				dismissSurveyDialog();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				//No button clicked
				break;
			}
		}
	};

	/**
	 * Yes follows the same send steps as completeSurvey, except that it always saves a new
	 * BlockedSurvey and leaves the SurveyItem in place.
	 */
	private final DialogInterface.OnClickListener sendDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				//Yes button clicked
				//Change UI for loading
				pager.setAdapter(null);
				// The pager is emptied and removed, and the progress bar takes its place until the
				// submit result arrives.
				parent_layout.removeView(pager);
				bottom_buttons.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
				//Generate and send URL
				new BlockedSurvey(survey.getSurveyID(), Calendar.getInstance(), true, true).save();
				generateSurveySendURL();
				SurveysManager.sendSurveys();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				//No button clicked
				break;
			}
		}
	};

    private View.OnClickListener cancel_action = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showExitDialog();
        }
    };

    /**
     * Submits straight away through completeSurvey, with no confirmation dialog.
     */
    private View.OnClickListener submit_action = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            completeSurvey();
        }
    };

	private void showExitDialog() {
		// The builder field is replaced on each call, and both answers go to dialogClickListener.
		builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.rne_cancel_confirmation))
		.setPositiveButton(getResources().getString(R.string.rne_cancel_confirmation_yes), dialogClickListener)
		.setNegativeButton(getResources().getString(R.string.rne_cancel_confirmation_no), dialogClickListener).show();
	}

	private void showSubmitDialog() {
		int current = pager.getCurrentItem();
		// Runs from the last page, so current-1 is the last group; missing fields are handled the
		// same way as by the forward button.
		if(survey.getGroup(current-1).getUnansweredAnswerIDs().size() == 0) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(config.getSubmitConfirmationMessage())
			.setPositiveButton(config.getSubmitConfirmationMessageYes(), sendDialogClickListener)
			.setNegativeButton(config.getSubmitConfirmationMessageNo(), sendDialogClickListener).show();
		} else {
			Toast.makeText(SurveysActivity2.this, "Preencha todos os campos obrigatórios assinalados com *",
				Toast.LENGTH_SHORT).show();
			((SurveyPagerAdapter)pager.getAdapter()).getGroupPage(current).makeBlack();
			((SurveyPagerAdapter)pager.getAdapter()).getGroupPage(current).
					makeRed(survey.getGroup(current-1).getUnansweredAnswerIDs());
		}
	}

	/**
	 * Create BlockedSurvey for current survey or mark it as completed
	 */
	private void createOrMarkCompleted() {
		// An existing record for this survey id is updated in place and re-dated; otherwise a new
		// one is saved.
		BlockedSurvey b = Data.getInstance().getBlockedSurvey(this.survey.getSurveyID());
		if (b != null) {
			b.setCompleted(true);
			b.setBlockedForever(true);
			b.setDateBlocked(Calendar.getInstance(Locale.getDefault()));
			b.save();
		} else {
			new BlockedSurvey(survey.getSurveyID(), Calendar.getInstance(), true, true).save();
		}
	}

	private void completeSurvey() {
		int current = pager.getCurrentItem();
		// Submit is visible only on the last page, so only the last group is checked here; earlier
		// groups were checked by the forward button.
		if(survey.getGroup(current-1).getUnansweredAnswerIDs().size() == 0) {
			//Change UI for loading
			pager.setAdapter(null);
			parent_layout.removeView(pager);
			bottom_buttons.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
			//Generate and send URL
			createOrMarkCompleted();
			// The SurveyItem is deleted, if present, before the URL is built and the send starts.
			SurveyItem item = Data.getInstance().getSurveyItem(surveyitem_id);
			if (item != null)
				item.delete();
			generateSurveySendURL();
			SurveysManager.sendSurveys();
		} else {
			Toast.makeText(SurveysActivity2.this, "Preencha todos os campos obrigatórios assinalados com *",
					Toast.LENGTH_SHORT).show();
			((SurveyPagerAdapter)pager.getAdapter()).getGroupPage(current).makeBlack();
			((SurveyPagerAdapter)pager.getAdapter()).getGroupPage(current).
					makeRed(survey.getGroup(current-1).getUnansweredAnswerIDs());
		}
	}

	private void showThanksPanel(final SMSubmitMessage event) {
		// onEvent runs on the thread that posted the event, so all view work is moved to the UI
		// thread.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                // With parent_layout as root, inflate attaches the panel and returns
                // parent_layout, so the findViewById calls below search that layout.
                View thanksView = getLayoutInflater().inflate(R.layout.thanks_content, parent_layout);
                TextView tv = (TextView) thanksView.findViewById(R.id.thanks_message);
                Button thanksSubmit = (Button) thanksView.findViewById(R.id.thanks_submit);
                if (config.getSubmitButtonBackgroundType() == SurveyConfig.BackgroundType.IMAGE) {
                    thanksSubmit.setBackgroundResource(config.getSubmitBtBackgroundResource());
                }
                thanksSubmit.setTextColor(config.getSubmitBtTextColor());

                // isSuccess picks the success or the error text from config.
                tv.setText(event.isSuccess() ?
                        config.getThanks_msg() :
                        config.getThanks_msg_error());
                // The color comes from the answer text config as a string parsed by
                // Color.parseColor.
                tv.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
                thanksSubmit.setTextSize(config.getAnswerTextConfig().getSize());
                thanksSubmit.setText(config.getThanks_submit_msg());

                thanksSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSurveyDialog();
                    }
                });
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops further events from reaching this finished activity.
		EventBus.getDefault().unregister(this);
	}
}
