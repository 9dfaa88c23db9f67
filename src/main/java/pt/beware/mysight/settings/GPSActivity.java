/*
 * Lets the user pick a GPS radius from five rows with the stored values 0, 10, 100, 1000 and 3000.
 * A visible icon marks the selected row. onCreate binds the five rows and icons and gives each row
 * a listener that calls checkOption with its position. initGPSSettings then reads the stored
 * radius and marks the matching row. Every checkOption call writes the radius to UserPreferences,
 * so showing the screen also rewrites the stored value, and an unknown value is saved as 0.
 */
package pt.beware.mysight.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.UserPreferences;

public class GPSActivity extends MySightActivity {

	private LinearLayout	first_option, second_option, third_option, fourth_option, fifth_option;
	private ImageView		first_icon, second_icon, third_icon, fourth_icon, fifth_icon;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_activity);

		first_option = (LinearLayout) findViewById(R.id.first_option);
		second_option = (LinearLayout) findViewById(R.id.second_option);
		third_option = (LinearLayout) findViewById(R.id.third_option);
		fourth_option = (LinearLayout) findViewById(R.id.fourth_option);
		fifth_option = (LinearLayout) findViewById(R.id.fifth_option);

		first_icon = (ImageView) findViewById(R.id.icon1);
		second_icon = (ImageView) findViewById(R.id.icon2);
		third_icon = (ImageView) findViewById(R.id.icon3);
		fourth_icon = (ImageView) findViewById(R.id.icon4);
		fifth_icon = (ImageView) findViewById(R.id.icon5);

		first_option.setOnClickListener(option1_action);
		second_option.setOnClickListener(option2_action);
		third_option.setOnClickListener(option3_action);
		fourth_option.setOnClickListener(option4_action);
		fifth_option.setOnClickListener(option5_action);

		// The array passed to tt holds only one label, name1.
		tt(new TextView[] { (TextView) findViewById(R.id.name1) });

		// Runs last because checkOption needs all five icon fields to be assigned.
		initGPSSettings();
	}

	private void initGPSSettings() {
		int radius = UserPreferences.getGPSRadius();
		// default shares the branch with case 0. A radius not in the list, for example 50, selects
		// row 1, and checkOption then stores 0 in its place.
		switch (radius) {
		default:
		case 0:
			checkOption(1);
			break;
		case 10:
			checkOption(2);
			break;
		case 100:
			checkOption(3);
			break;
		case 1000:
			checkOption(4);
			break;
		case 3000:
			checkOption(5);
			break;
		}
	}

	/**
	 * Positions 1 to 4 map to 0, 10, 100 and 1000. Every other value, including 5, falls into the
	 * last branch and stores 3000. Each branch leaves exactly one icon VISIBLE and the other four
	 * INVISIBLE.
	 */
	private void checkOption(int pos) {
		if (pos == 1) {
			// disable
			first_icon.setVisibility(View.VISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.INVISIBLE);
			fourth_icon.setVisibility(View.INVISIBLE);
			fifth_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setGPSRadius(0);
		}
		else if (pos == 2) {
			// 10 metros
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.VISIBLE);
			third_icon.setVisibility(View.INVISIBLE);
			fourth_icon.setVisibility(View.INVISIBLE);
			fifth_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setGPSRadius(10);

		}
		else if (pos == 3) {
			// 100 metros
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.VISIBLE);
			fourth_icon.setVisibility(View.INVISIBLE);
			fifth_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setGPSRadius(100);

		}
		else if (pos == 4) {
			// 1 km
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.INVISIBLE);
			fourth_icon.setVisibility(View.VISIBLE);
			fifth_icon.setVisibility(View.INVISIBLE);

			UserPreferences.setGPSRadius(1000);
		}
		else {
			// 3 km
			first_icon.setVisibility(View.INVISIBLE);
			second_icon.setVisibility(View.INVISIBLE);
			third_icon.setVisibility(View.INVISIBLE);
			fourth_icon.setVisibility(View.INVISIBLE);
			fifth_icon.setVisibility(View.VISIBLE);

			UserPreferences.setGPSRadius(3000);
		}
	}

	/**
	 * These fields are initialised at construction, before onCreate attaches them to the rows.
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

	private View.OnClickListener	option4_action	= new View.OnClickListener() {

												@Override
												public void onClick (View v) {
													checkOption(4);
												}
											};

	private View.OnClickListener	option5_action	= new View.OnClickListener() {

												@Override
												public void onClick (View v) {
													checkOption(5);
												}
											};
}
