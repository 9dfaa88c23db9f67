/*
 * Shows three auto-stop choices (30, 60 and 120 minutes), puts a visible icon on the chosen row
 * and stores the choice through UserPreferences. onCreate binds the rows and icons and gives each
 * row a listener that calls checkOption. It then reads the stored value to mark the current row.
 * checkOption both sets the icons and writes the preference, so opening the screen also writes the
 * value back; a stored 0 or any unlisted value ends up saved as 30.
 */
package pt.beware.mysight.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.UserPreferences;

public class AutoStopTimeActivity extends MySightActivity {

	private LinearLayout first_option, second_option, third_option;
	private ImageView first_icon, second_icon, third_icon;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_time_activity);

		first_option = (LinearLayout) findViewById(R.id.first_option);
		second_option = (LinearLayout) findViewById(R.id.second_option);
		third_option = (LinearLayout) findViewById(R.id.third_option);

		first_icon = (ImageView) findViewById(R.id.icon1);
		second_icon = (ImageView) findViewById(R.id.icon2);
		third_icon = (ImageView) findViewById(R.id.icon3);

		first_option.setOnClickListener(option1_action);
		second_option.setOnClickListener(option2_action);
		third_option.setOnClickListener(option3_action);

		// Must come after the icon lookups, because checkOption sets the visibility of all three
		// icons.
		initStopTime();
	}

	private void initStopTime() {
		int minutes = UserPreferences.getStopTime();
		// 0 and any unlisted value, such as 45, take option 1. That row then shows and stores 30.
		switch (minutes) {
		case 0:
		default:
			checkOption(1);
			break;
		case 30:
			checkOption(1);
			break;
		case 60:
			checkOption(2);
			break;
		case 120:
			checkOption(3);
			break;
		}
	}

	/**
	 * pos 1 maps to 30 and pos 2 to 60; any other pos, not just 3, maps to 120. Exactly one icon
	 * ends up VISIBLE, and INVISIBLE keeps the hidden icons' space so the rows do not shift.
	 */
	private void checkOption(int pos) {
		if (pos == 1) {
			first_icon.setVisibility(View.VISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setStopTime(30);
		}
		else if (pos == 2) {
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.VISIBLE);
			third_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setStopTime(60);
		}
		else {
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.VISIBLE);

			UserPreferences.setStopTime(120);
		}
	}

	/**
	 * Listener fields are set when the instance is constructed, so they already exist when
	 * onCreate registers them.
	 */
	private View.OnClickListener	option1_action	= new View.OnClickListener() {

												@Override
												public void onClick (View v) {
													checkOption(1);
												}
											};

	private View.OnClickListener	option2_action	= new View.OnClickListener() {

												@Override
												public void onClick (View v) {
													checkOption(2);
												}
											};

	private View.OnClickListener	option3_action	= new View.OnClickListener() {

												@Override
												public void onClick (View v) {
													checkOption(3);
												}
											};
}
