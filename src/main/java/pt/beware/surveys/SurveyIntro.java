/*
 * Intro page fragment that shows the survey's name and message, styled from the shared
 * SurveyConfig: title and message each get their configured color, size and bold flag, and a
 * border view gets the configured color.
 */
package pt.beware.surveys;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveyIntro extends Fragment {

	private SurveyConfig config;
	private Survey survey;
	
	//UI elements
	private TextView title;
	private TextView description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.survey_intro, container, false);
		
		// The host activity must be a SurveysActivity2, or this cast fails; the survey comes from
		// it rather than from arguments.
		survey = ((SurveysActivity2)getActivity()).getSurvey();
        config = SurveysManager.getConfig();
        
        title = (TextView) rootView.findViewById(R.id.title);
        description = (TextView) rootView.findViewById(R.id.description);
        
        title.setText(survey.getName());
        // parseColor throws IllegalArgumentException if the configured color string cannot be
        // parsed; the size is in scaled pixels.
        title.setTextColor(Color.parseColor(config.getSurveyTitleConfig().getColor()));
        title.setTextSize(config.getSurveyTitleConfig().getSize());
        // A null typeface keeps the default family and applies only the bold or normal style.
        title.setTypeface(null, config.getSurveyTitleConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);

        description.setTextColor(Color.parseColor(config.getSurveyMessageConfig().getColor()));
        description.setTextSize(config.getSurveyMessageConfig().getSize());
        description.setTypeface(null, config.getSurveyMessageConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);

        Utils.print("Description: "+survey.getMessage());
        description.setText(survey.getMessage());
        
        // The border color is already an int, unlike the title and message colors, which are
        // parsed strings.
        rootView.findViewById(R.id.group_border).setBackgroundColor(config.getBorderColor());
        
		return rootView;
	}
}
