/*
 * Builds one survey page as a fragment. It takes a group of questions from the hosting activity's
 * survey, inflates a styled box for the group, and adds one view per answer, chosen by the
 * answer's numeric type. Each answer widget starts from its stored Value and writes every user
 * change back through the Value's setters followed by update(). Views get ids from a per-page
 * counter so that repeated layouts don't clash, and title TextViews are indexed by answer id so
 * that makeRed and makeBlack can recolour them. Two nested dialog fragments handle date and time
 * picking through small callback interfaces.
 */
package pt.beware.surveys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.config.SurveyConfig.BackgroundType;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

/**
 * Must be hosted by a SurveysActivity2, because processLayout casts the activity to that type; any
 * other host throws ClassCastException when the view is created.
 */
public class GroupPage extends Fragment {
	/**
	 * Container from group_fragment that receives the single group box built in prepareGroup.
	 */
	private LinearLayout page_layout;
	
	/**
	 * Styling taken from SurveysManager in onCreateView. Every view builder reads it, so it must
	 * be set before processLayout runs.
	 */
	private SurveyConfig config;
	/**
	 * Set in prepareGroup and reused by every createAnswerType method, so those methods only work
	 * once prepareGroup has started.
	 */
	private LayoutInflater inflater;
	
	private int RADIO_POSITION = 1;
	private int RADIO_VALUE = 2;
	/**
	 * Zero-based index of the group in the survey. The constructor sets it to its argument minus
	 * one, and onCreateView reads it again from the arguments.
	 */
	private int group;
	/**
	 * Maps an answer id to that answer's title TextView. It is rebuilt empty in each onCreateView,
	 * and answers that share an id keep only the last view put.
	 */
	private HashMap<Integer, TextView> tx_views;
	// Counts spinners whose initial selection event must be ignored
	private int num_spinners = 0;
	/**
	 * Last id handed out by getGlobalID. Ids are pre-incremented, so the first one is this base
	 * plus one.
	 */
	private int global_id;
	private ArrayList<Integer> redQuestions = null;
		
	private OnCheckedChangeListener checked_action = new OnCheckedChangeListener() {
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if (isChecked) {
				@SuppressWarnings("unchecked")
				HashMap<Integer,Integer> map = (HashMap<Integer,Integer>) buttonView.getTag();
				int position = map.get(RADIO_POSITION);
				int val_id = map.get(RADIO_VALUE);
				Value v = Data.getInstance().getValue(val_id);
				
				Utils.print("Item checked: " + position);
				if (v != null)
					v.setIntValue(position);
			}
		}
	};
	
	/**
	 * Shared by every radio button of types 8 and 9. The button's tag holds its Value id, and the
	 * checked state is stored as that Value's boolean. When the user picks another button, the
	 * RadioGroup unchecks the previous one, so this listener also runs with false for that button
	 * and both Values stay in step.
	 */
	private OnCheckedChangeListener bool_answer_action = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				int value_id = (Integer) buttonView.getTag();
				Value v = Data.getInstance().getValue(value_id);
				// A Value id that Data does not know is ignored, and nothing is stored.
				if (v != null) {
					v.setBoolAnswer(isChecked);
					v.update();
				}
			}
	};
	
	/**
	 * Public no-arg constructor that the framework needs to recreate a fragment. The group comes
	 * back from the arguments in onCreateView, while ids start from 0.
	 */
	public GroupPage(){
	}
	
	public GroupPage(int groupPosition) {
		// Example: groupPosition 3 gives group 2 and a base of 200000, so the first view id on
		// this page is 200001.
		this.group = groupPosition - 1;
		// Each page gets its own range of view ids
		this.global_id = 100000 * this.group;
		// The group is kept in the arguments too, which the framework hands to a recreated page.
		Bundle args = new Bundle();
		args.putInt("group", group);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Recreated for every view pass, so makeRed only ever touches titles of the current
		// layout.
		tx_views = new HashMap<Integer, TextView>();
		// Reading the group from the arguments lets a page rebuilt through the no-arg constructor
		// find its group. getArguments() must not be null here.
		group = getArguments().getInt("group");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.group_fragment, container, false);
		
		page_layout = (LinearLayout) rootView.findViewById(R.id.g_layout);
		
		config = SurveysManager.getConfig();
		
		// Runs after config is assigned, because every view builder reads it.
		processLayout();
		return rootView;
	}

	private void processLayout() {
		// The index is zero-based here, matching the minus one applied in the constructor.
		prepareGroup(((SurveysActivity2)this.getActivity()).getSurvey().getGroup(group));
	}
	
	private void prepareGroup(Group g) {
		// Obtained from the activity rather than taken from the onCreateView argument. All answer
		// builders use this field.
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View gr = inflater.inflate(R.layout.s_group, null);
		gr.findViewById(R.id.group_border).setBackgroundColor(config.getBorderColor());
		gr.findViewById(R.id.content_bg).setBackgroundColor(Color.parseColor("#FFFFFF"));
				
		LinearLayout bg = (LinearLayout) gr.findViewById(R.id.group_content);
		
		TextView group_title = (TextView) gr.findViewById(R.id.group_title);
		TextView group_description = (TextView) gr.findViewById(R.id.group_description);
		
		group_title.setText(g.getName());
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
		// a bad config entry fails while the page is being built.
		group_title.setTextColor(Color.parseColor(config.getGroupTitleConfig().getColor()));
		group_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,config.getGroupTitleConfig().getSize());
		group_title.setTypeface(null, (config.getGroupTitleConfig().isBold()?Typeface.BOLD : Typeface.NORMAL));
		group_title.setVisibility((g.isShowName()?View.VISIBLE:View.GONE));
		
		group_description.setText(g.getDescription());		
		group_description.setTextColor(Color.parseColor(config.getGroupDescriptionConfig().getColor()));
		group_description.setTextSize(TypedValue.COMPLEX_UNIT_SP,config.getGroupDescriptionConfig().getSize());
		group_description.setTypeface(null, (config.getGroupDescriptionConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
		// The description's visibility follows the same isShowName flag as the title.
		group_description.setVisibility((g.isShowName()?View.VISIBLE:View.GONE));
		
		// Any other background type leaves the layout's own background in place.
		if (config.getBackgroundType() == BackgroundType.COLOR) {
			bg.setBackgroundColor(Color.parseColor(config.getBoxBackgroundColor()));
		}else if(config.getBackgroundType() == BackgroundType.COLOR_VALUE) {
			bg.setBackgroundResource(config.getBoxBackgroundResource());
			
		}
		
		LinearLayout questions = (LinearLayout) gr.findViewById(R.id.group_questions_content);
		// Zero-based question index. It becomes the visible number in the title of each question's
		// first answer.
		int i=0;
		for(Question q : g.getQuestions()){
			questions.addView(createQuestionView(q,i));
			i++;
		}
		// The group box is added to the page only after all question views are inside it.
		page_layout.addView(gr);
	}
	
	/**
	 * Every answer after the first is marked second_answer. Only the first answer shows the
	 * numbered question name; later ones show their own label, right-aligned in most types.
	 */
	private View createQuestionView(Question q, int qNum){
		View v = inflater.inflate(R.layout.question, null);
		LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.question_layout);
		int i=0;
		for(Answer a: q.getAnswers()){
			layout1.addView(createAnswerView(a,qNum, (i > 0)));
			i++;
		}
		return v;		
	}
		
	private View createAnswerView(Answer a, int position, boolean second_answer){
		View view;
		// Types 5, 6, 10 and any other number not listed fall through to the free-text view of
		// type 7.
		switch(a.getAnswerType()){
			case 1: view = createAnswerType1(a, position, second_answer); break;
			case 2: view = createAnswerType2(a, position, second_answer); break;
			case 3: view = createAnswerType3(a, position, second_answer);	break;
			case 4: view = createAnswerType4(a, position, second_answer); break;
			case 7: view = createAnswerType7(a, position, second_answer); break;
			case 8: view = createAnswerType8(a, position, second_answer); break;
			case 9: view = createAnswerType9(a, position, second_answer); break;
			case 11: view = createAnswerType11(a, position, second_answer); break;
			case 12: view = createAnswerType12(a, position, second_answer); break;
			case 13: view = createAnswerType13(a, position, second_answer); break;
			case 14: view = createAnswerType14(a, position, second_answer); break;
			default: view = createAnswerType7(a, position, second_answer);
		}
		return view;
	}
	
	
	/**
	 * Three-option scale. The stored int is the index of the chosen option, 0 to 2; any other
	 * value, such as -1, leaves no button checked.
	 */
	private View createAnswerType1(Answer a, int position, boolean second_answer){
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		int checkedPosition = val.getIntValue();
		// position+1 is added before the string is joined. Question index 2 gives the prefix "3 "
		// and a title such as "3 Name", or "3 Name *" when the answer is mandatory.
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix + a.getQuestion().getQuestionName());
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_1, null);
		// Each shape view's background must be a GradientDrawable from the layout, or the cast
		// throws ClassCastException.
		Drawable shape1 = v.findViewById(R.id.shape1).getBackground();
		((GradientDrawable)shape1).setColor(config.getCircleColorResource());
		
		Drawable shape2 = v.findViewById(R.id.shape2).getBackground();
		((GradientDrawable)shape2).setColor(config.getCircleColorResource());
		
		Drawable shape3 = v.findViewById(R.id.shape3).getBackground();
		((GradientDrawable)shape3).setColor(config.getCircleColorResource());
		
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
	
		name.setTypeface(null,(config.getQuestionTextConfig().isBold()?Typeface.BOLD:Typeface.NORMAL));
		name.setText(title);
		// The title is hidden only when it is empty. A mandatory answer always has at least " *",
		// so its title stays visible.
		name.setVisibility( (title.equals("")?View.GONE:View.VISIBLE));
		name.setGravity((second_answer ? Gravity.RIGHT: Gravity.LEFT));

		v.findViewById(R.id.answer_label).setVisibility(View.VISIBLE);
		RadioGroup rgroup = (RadioGroup) v.findViewById(R.id.radios);
		
		RadioButton rb1 = (RadioButton) v.findViewById(R.id.option1);
		rb1.setBackgroundResource(config.getRadioBtRes());
		
		// The tag is the index written to the Value when this button is chosen.
		rb1.setTag(0);
		RadioButton rb2 = (RadioButton) v.findViewById(R.id.option2);
		rb2.setBackgroundResource(config.getRadioBtRes());
		rb2.setTag(1);

		RadioButton rb3 = (RadioButton) v.findViewById(R.id.option3);
		rb3.setBackgroundResource(config.getRadioBtRes());
		rb3.setTag(2);

		// The layout ids are swapped for page-unique ids so that several inflated copies of this
		// layout do not clash. check() takes the new ids, so the group can uncheck the restored
		// button when another is picked.
		rgroup.setId(getGlobalID());
		rb1.setId(getGlobalID());
		rb2.setId(getGlobalID());
		rb3.setId(getGlobalID());

		// check() runs before the listener is attached, so restoring the saved choice does not
		// call update().
		switch (checkedPosition) {
			case 0:
			rgroup.check(rb1.getId());	
			break;
		case 1:
			rgroup.check(rb2.getId());
			break;
		case 2:
			rgroup.check(rb3.getId());
			break;
		default:
			break;
		}
		
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton bt = (RadioButton) group.findViewById(checkedId);
				// Only the newly checked button writes. Its tag index becomes the Value's int, and
				// then update() is called.
				if (bt.isChecked()) {
					val.setIntValue((Integer)bt.getTag());
					val.update();
				}
			}
		});
		
		return v;
	}
	
	
	/**
	 * Five-option version of type 1 using layout answer_type1_2. The stored int is the index 0 to
	 * 4; for example, 3 checks the fourth button.
	 */
	private View createAnswerType2(Answer a, int position, boolean second_answer){
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		int checkedPosition = val.getIntValue();
		
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix + a.getQuestion().getQuestionName());
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_2, null);
		Drawable shape1 = v.findViewById(R.id.shape1).getBackground();
		((GradientDrawable)shape1).setColor(config.getCircleColorResource());

		Drawable shape2 = v.findViewById(R.id.shape2).getBackground();
		((GradientDrawable)shape2).setColor(config.getCircleColorResource());

		Drawable shape3 = v.findViewById(R.id.shape3).getBackground();
		((GradientDrawable)shape3).setColor(config.getCircleColorResource());

		Drawable shape4 = v.findViewById(R.id.shape4).getBackground();
		((GradientDrawable)shape4).setColor(config.getCircleColorResource());

		Drawable shape5 = v.findViewById(R.id.shape5).getBackground();
		((GradientDrawable)shape5).setColor(config.getCircleColorResource());

		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		((LinearLayout) v.findViewById(R.id.answer_label)).setVisibility(View.VISIBLE);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold()?Typeface.BOLD : Typeface.NORMAL));
		name.setText(title);
		
		name.setVisibility( (title.equals("") ? View.GONE : View.VISIBLE));
		name.setGravity((second_answer ? Gravity.RIGHT: Gravity.LEFT));

		RadioGroup rgroup = (RadioGroup) v.findViewById(R.id.radios);
		
		RadioButton rb1 = (RadioButton) v.findViewById(R.id.option1);
		rb1.setBackgroundResource(config.getRadioBtRes());
		rb1.setTag(0);
		
		RadioButton rb2 = (RadioButton) v.findViewById(R.id.option2);
		rb2.setBackgroundResource(config.getRadioBtRes());
		rb2.setTag(1);

		RadioButton rb3 = (RadioButton) v.findViewById(R.id.option3);
		rb3.setBackgroundResource(config.getRadioBtRes());
		rb3.setTag(2);

		RadioButton rb4 = (RadioButton) v.findViewById(R.id.option4);
		rb4.setBackgroundResource(config.getRadioBtRes());
		rb4.setTag(3);

		RadioButton rb5 = (RadioButton) v.findViewById(R.id.option5);
		rb5.setBackgroundResource(config.getRadioBtRes());
		rb5.setTag(4);

		// The ids are replaced before check(), for the same reason as in type 1.
		rgroup.setId(getGlobalID());
		rb1.setId(getGlobalID());
		rb2.setId(getGlobalID());
		rb3.setId(getGlobalID());
		rb4.setId(getGlobalID());
		rb5.setId(getGlobalID());

		switch (checkedPosition) {
		case 0:
			rgroup.check(rb1.getId());
			break;
		case 1:
			rgroup.check(rb2.getId());
			break;
		case 2:
			rgroup.check(rb3.getId());
			break;
		case 3:
			rgroup.check(rb4.getId());
			break;
		case 4:
			rgroup.check(rb5.getId());
			break;

		default:
			break;
		}
					
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton bt = (RadioButton) group.findViewById(checkedId);
				if (bt.isChecked()) {
					val.setIntValue((Integer)bt.getTag());
					val.update();
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Numeric dropdown from 1 to 10, with a "-" placeholder at position 0.
	 */
	private View createAnswerType3(Answer a, int position, boolean second_answer){
		String prefix = (second_answer ? "" : position+1+" ");
		String title;
		// For a later answer, the title is the answer label when the group's getAnswerType2() is
		// 0, and the group's label2 otherwise.
		if(second_answer){
			if(a.getQuestion().getGroup().getAnswerType2() == 0){
				title = a.getLabel();
			}else{
				title = a.getQuestion().getGroup().getLabel2();
			}
		}else{
			title = prefix + a.getQuestion().getQuestionName();
		}
		if(a.isMandatory()) title = title + " *";
		
				
		View v = inflater.inflate(R.layout.answer_type1_3, null);
		
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setText(title);
		name.setGravity((second_answer ? Gravity.RIGHT : Gravity.LEFT));
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
		// Visibility depends on the question name, not on the built title. A later answer with a
		// label is still hidden when the question name is empty.
		if( a.getQuestion().getQuestionName().equals("") ) name.setVisibility(View.GONE);
		
		Spinner sp = (Spinner) v.findViewById(R.id.spinner);
		String[] items = new String[] { "-", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);

		// Adds this spinner to the shared count of pending initial events. Because the counter is
		// shared, the first onItemSelected from any spinner consumes one. With two spinners the
		// count goes 2, 1, 0, and only then are user changes stored.
		num_spinners++;
		
		// Taken straight from the Answer, unlike types 1, 2 and 4, which look the Value up in Data
		// by id.
		final Value val = a.getValue(0);
		int checkedPosition = val.getIntValue();
	
		sp.setId(getGlobalID());
		// Stored values are shifted by one to make room for the placeholder: stored 0 selects "1",
		// stored -1 selects "-", and stored 9 selects "10".
		sp.setSelection(checkedPosition+1);
		sp.setTag(val.getId());
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> arg0, View arg1,
		                        int itemPosition, long arg3) {
		    		if (num_spinners > 0) {
		    			num_spinners--;
		    		}else{
		    			// Position 0, the placeholder, stores -1; position 4, shown as "4", stores
		    			// 3.
		    			val.setIntValue(itemPosition-1);
						val.update();
		    		}
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		});    
		return v;
	}
		
	/**
	 * Two-option choice. Stored 0 checks the first button, 1 checks the second, and any other
	 * value leaves both clear.
	 */
	private View createAnswerType4(Answer a, int position, boolean second_answer){
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix + a.getQuestion().getQuestionName());
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_4, null);
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
		
		name.setText(title);
		if( a.getQuestion().getQuestionName().equals("") ) name.setVisibility(View.GONE);
		
		TextView opt1_tv = (TextView) v.findViewById(R.id.yes_rb);
		TextView opt2_tv = (TextView) v.findViewById(R.id.no_rb);
		// The option texts use the answer text style, unlike the question title above.
		opt1_tv.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
		opt1_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
		opt1_tv.setTypeface(null,(config.getAnswerTextConfig().isBold()? Typeface.BOLD : Typeface.NORMAL));

		opt2_tv.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
		opt2_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
		opt2_tv.setTypeface(null,(config.getAnswerTextConfig().isBold()? Typeface.BOLD : Typeface.NORMAL));

		RadioGroup rgroup = (RadioGroup) v.findViewById(R.id.radios);
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		int checkedPosition = val.getIntValue();
		
		RadioButton rb1 = (RadioButton) v.findViewById(R.id.option1);
		rb1.setBackgroundResource(config.getRadioBtRes());
		rb1.setTag(0);
		RadioButton rb2 = (RadioButton) v.findViewById(R.id.option2);
		rb2.setBackgroundResource(config.getRadioBtRes());
		rb2.setTag(1);

		// The ids are replaced before check() and the listener, as in type 1.
		rgroup.setId(getGlobalID());
		rb1.setId(getGlobalID());
		rb2.setId(getGlobalID());

		switch (checkedPosition) {
			case 0:
				rgroup.check(rb1.getId());
				break;
			case 1:
				rgroup.check(rb2.getId());
				break;
			default:
				break;
		}
		
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton bt = (RadioButton) group.findViewById(checkedId);
				if (bt.isChecked()) {
					val.setIntValue((Integer)bt.getTag());
					val.update();
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Free-text answer, also used as the fallback for unknown types.
	 */
	private View createAnswerType7(Answer a, int position, boolean second_answer){
		View v = inflater.inflate(R.layout.answer_type1_7, null);
		
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		
		if(a.isMandatory()) title = title + " *";
		
		TextView name = (TextView) v.findViewById(R.id.question_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
	
		name.setText(title);
		EditText edit = (EditText) v.findViewById(R.id.answer_et);
		// On releases before Honeycomb, the keyboard's action key is set to Done.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		// The stored text is set before the watcher is attached, so filling the field does not
		// write the text back.
		edit.setText(val.getStringAnswer());
		edit.setId(getGlobalID());
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Every edit stores the whole current text and calls update().
				val.setStringAnswer(editable.toString());
				val.update();
			}
		});
		
		return v;
	}
		
	/**
	 * Time answer; it reuses the date layout. The field shows the stored time, or "-" until a
	 * time is picked.
	 */
	private View createAnswerType14(Answer a, int position, boolean second_answer){
		View v = inflater.inflate(R.layout.answer_type1_13, null);
		
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		
		if(a.isMandatory()) title = title + " *";
		
		TextView name = (TextView) v.findViewById(R.id.question_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
	
		name.setText(title);
		final EditText date = (EditText) v.findViewById(R.id.date);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			date.setImeOptions(EditorInfo.IME_ACTION_DONE);

		
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		date.setText(val.getStringAnswer().equals("") ? "-" : val.getStringAnswer());
		date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The picker opens at the current time, not at the stored time.
				TimePickerFragment d = new TimePickerFragment(new TimeCallback() {
					
					@Override
					public void onTimeSet(int hour, int minute) {
						// Hour and minute are zero-padded, so 9 and 5 give "09:05". The hour runs
						// from 0 to 23 whatever clock format the dialog shows.
						String res = putTwoDigits(hour) + ":" + putTwoDigits(minute); 
						date.setText(res);
						val.setStringAnswer(res);
						val.update();						
					}
				});
				// Uses the child fragment manager, which ties the dialog to this page fragment.
				d.show(getChildFragmentManager(), "timePicker");
			}

		});
		
		return v;
	}
	
	/**
	 * Date answer. The field shows the stored date, or "-" until a date is picked.
	 */
	private View createAnswerType13(Answer a, int position, boolean second_answer){
		View v = inflater.inflate(R.layout.answer_type1_13, null);
		
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		
		if(a.isMandatory()) title = title + " *";
		
		TextView name = (TextView) v.findViewById(R.id.question_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
	
		name.setText(title);
		final EditText date = (EditText) v.findViewById(R.id.date);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			date.setImeOptions(EditorInfo.IME_ACTION_DONE);

		
		final Value val = Data.getInstance().getValue(a.getValue(0).getId());
		date.setText(val.getStringAnswer().equals("") ? "-" : val.getStringAnswer());
		date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The picker opens on today's date, not on the stored date.
				DatePickerFragment d = new DatePickerFragment(new DateCallback() {
					
					@Override
					public void onDateSet(int year, int month, int day) {
						// Day and month arrive one-based and are padded, so day 7 of month 3 gives
						// "07-03-" followed by the year.
						String res = putTwoDigits(day) + "-" + putTwoDigits(month) + "-" + year; 
						date.setText(res);
						val.setStringAnswer(res);
						val.update();
					}
				});
				d.show(getChildFragmentManager(), "datePicker");
			}

		});
		
		return v;
	}
	
	/**
	 * Pads 0 to 9 with a leading zero: 7 gives "07", while 12 stays "12".
	 */
	private String putTwoDigits(int num) {
		return (num >= 10 ? ""+num : "0"+num);
	}
	
	/**
	 * Turns red the titles of the given answer ids that have a view on this page; ids without a
	 * view here are skipped. Each title's current colour is first saved as its tag, and the list
	 * is kept in redQuestions. Must run after onCreateView, which creates tx_views.
	 */
	public void makeRed(ArrayList<Integer> groupAnswered) {
		redQuestions  = groupAnswered;
		for(Integer i : groupAnswered) {
			if (tx_views.containsKey(i)) {
				tx_views.get(i).setTag(tx_views.get(i).getCurrentTextColor());
				tx_views.get(i).setTextColor(Color.RED);
			}
		}
	}
	
	/**
	 * Resets every title to the configured question colour, not to the colour that makeRed saved.
	 * Does nothing if the view was never created.
	 */
	public void makeBlack() {
		if (tx_views != null) {
			for(TextView t: tx_views.values() ) {
				t.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
			}
		}
	}
	
	/**
	 * Second free-text variant using layout answer_type1_12. The EditText tag holds the Value id
	 * as a String.
	 */
	private View createAnswerType12(Answer a, int position, boolean second_answer){
		View v = inflater.inflate(R.layout.answer_type1_12, null);
		
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		if(a.isMandatory()) title = title + " *";
		
		TextView name = (TextView) v.findViewById(R.id.question_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
	
		name.setText(title);
		
		EditText edit = (EditText) v.findViewById(R.id.answer_et);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		
		// The Value comes from the Answer directly, as in types 3 and 11.
		final Value val = a.getValue(0);
		edit.setId(getGlobalID());
		edit.setTag(val.getId()+"");
		edit.setText(val.getStringAnswer());
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				val.setStringAnswer(editable.toString());
				val.update();
			}
		});		
		
		return v;
	}

	/**
	 * One radio button per Value. Each option stores its own boolean through bool_answer_action rather
	 * than an index.
	 */
	private View createAnswerType8(Answer a, int position, boolean second_answer){
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_8, null);
		
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
	
		name.setText(title);
		name.setVisibility( a.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);
		
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.radios);
		// The group gets a page-unique id before any buttons are added to it.
		rg.setId(getGlobalID());
		// One button per Value, in list order. Each button's text is that Value's own text.
		for(Value val : a.getValues()){
			RadioButton rbt = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
			rbt.setId(getGlobalID());
			rbt.setButtonDrawable(config.getRadioBtRes());
			rg.addView(rbt);
			// Stored state is applied before the listener is attached, so restoring it does not
			// write to the Value.
			rbt.setChecked(val.isBoolAnswer());
			rbt.setTag(val.getId());
			rbt.setText(val.getValue());
			rbt.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
			rbt.setTypeface(null, (config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
			rbt.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
			rbt.setOnCheckedChangeListener(bool_answer_action);
		}
		
		return v;
	}


	/**
	 * Same as type 8, but inflates layout answer_type1_9.
	 */
	private View createAnswerType9(Answer a, int position, boolean second_answer){
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix  + a.getQuestion().getQuestionName());
		
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_9, null);
		
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
		name.setText(title);
		name.setVisibility( a.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);
		
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.radios);
		rg.setId(getGlobalID());
		for(Value val : a.getValues()){
			RadioButton rbt = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
			int dim = (int)(getResources().getDisplayMetrics().density * getResources().getDimension(R.dimen.radio_bt_dim));
			rbt.setId(getGlobalID());
			rbt.setButtonDrawable(config.getRadioBtRes());
			rg.addView(rbt);
			rbt.setChecked(val.isBoolAnswer());
			rbt.setTag(val.getId());
			rbt.setText(val.getValue());
			rbt.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
			rbt.setTypeface(null, (config.getAnswerTextConfig().isBold() ?Typeface.BOLD : Typeface.NORMAL));
			rbt.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
			rbt.setOnCheckedChangeListener(bool_answer_action);
		}
		
		return v;
	}
	
	/**
	 * Dropdown from 1 to 5 with a text placeholder at position 0. It shares layout answer_type1_3
	 * with type 3.
	 */
	private View createAnswerType11(Answer a, int position, boolean second_answer){
		String prefix = (second_answer ? "" : position+1+" ");
		String title = (second_answer ? a.getLabel() : prefix + a.getQuestion().getQuestionName());
		
		if(a.isMandatory()) title = title + " *";
		
		View v = inflater.inflate(R.layout.answer_type1_3, null);
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		tx_views.put(a.getAnswerID(), name);
		
		name.setText(title);
		name.setGravity((second_answer ? Gravity.RIGHT : Gravity.LEFT));
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
		name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
		name.setTypeface(null, (config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));
		name.setVisibility( a.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);
		
		Spinner sp = (Spinner) v.findViewById(R.id.spinner);
		sp.setId(getGlobalID());
		String[] items = new String[] { "-Indique op\u00e7\u00e3o-", "1", "2", "3", "4", "5" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		num_spinners++;
		
		final Value val = a.getValue(0);
		int checkedPosition = val.getIntValue();
	
		// As in type 3, stored 0 selects "1" and stored -1 selects the placeholder.
		sp.setSelection(checkedPosition+1);
		sp.setTag(val.getId());
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> arg0, View arg1,
		                        int itemPosition, long arg3) {
		    		// Consumes one of the shared pending initial events before any real change is
		    		// stored. Item position p is stored as p-1.
		    		if (num_spinners > 0) {
		    			num_spinners--;
		    		}else {
		    			val.setIntValue(itemPosition-1);
						val.update();
		    		}
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		});    
		return v;
	}
	
	/**
	 * Pre-increments, so consecutive calls return base+1, base+2 and so on. Ids stay inside this
	 * page's range only while fewer than 100000 are taken.
	 */
	private int getGlobalID() {
		global_id++;
		return global_id;
	}
	
   /**
    * Date dialog that hands its result to a DateCallback. The no-arg constructor serves framework
    * recreation, in which case the callback is null.
    */
   public static class DatePickerFragment extends DialogFragment
	      implements DatePickerDialog.OnDateSetListener {
	 private DateCallback callback;
	 
	 public DatePickerFragment() {

	 }

	 public DatePickerFragment(DateCallback cb) {
		 this.callback = cb;
	 }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // A picker recreated by the framework has lost its callback, so it shows no dialog.
		 setShowsDialog(callback != null);
	 }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months are zero-based, so one is added and the callback receives 1 to 12.
		callback.onDateSet(year, month+1, day);
	}
	  }
   
   /**
    * Time counterpart of DatePickerFragment, with the same rules for the callback and recreation.
    */
   public static class TimePickerFragment extends DialogFragment
	      implements TimePickerDialog.OnTimeSetListener {
	 private TimeCallback callback;
	 
	 public TimePickerFragment() {
		 
	 }
	 
	 public TimePickerFragment(TimeCallback cb) {
		 this.callback = cb;
	 }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // A picker recreated by the framework has lost its callback, so it shows no dialog.
		 setShowsDialog(callback != null);
	 }

    /**
     * Shows a 24-hour clock when the device is set to one. The callback still receives hourOfDay
     * from 0 to 23.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default time in the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Passes hourOfDay through unchanged.
		callback.onTimeSet(hourOfDay, minute);
	}
	  }   
   
   /**
    * Receives the year, a one-based month and the day of the month from DatePickerFragment.
    */
   public static interface DateCallback {
	   	public abstract void onDateSet(int year, int month, int day);
	   }
	   
   /**
    * Receives an hour from 0 to 23 and the minute from TimePickerFragment.
    */
   public static interface TimeCallback {
		public abstract void onTimeSet(int hour, int minute);
	}
}
