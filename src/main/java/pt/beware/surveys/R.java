package pt.beware.surveys;

public final class R {
	public static final class styleable {
		/**
		 * Attributes that can be used with a CompoundButton.     <p>Includes
		 * the following attributes:</p>     <table>     <colgroup
		 * align="left" />     <colgroup align="left" />     <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #CompoundButton_android_button pt.beware.surveys:android_button}</code></td><td>Drawable used for the button graphic (check mark).</td></tr>
		 * </table>     @see #CompoundButton_android_button
		 */
		public static final int[] CompoundButton = {
				0x01010107
		};
		/**
		 * <p>This symbol is the offset where the {@link
		 * android.R.attr#button}     attribute's value can be found in the {@link #CompoundButton} array.
		 *
		 * @attr name android:button
		 */
		public static final int CompoundButton_android_button = 0;
	};
	public static final class bool {
		public static final int isTablet = 2131296258;
	};
	public static final class color {
		public static final int Transparent = 2131427465;
	};
	public static final class dimen {
		public static final int radio_bt_dim = 2131165289;
	};
	public static final class drawable {
		public static final int surv_border_box_black = 2130837804;
		public static final int surv_check = 2130837805;
		public static final int surv_circle = 2130837806;
		public static final int surv_close_bt = 2130837807;
		public static final int surv_cross = 2130837808;
		public static final int surv_ic_action_search = 2130837809;
		public static final int surv_radio_button = 2130837810;
		public static final int surv_radio_off = 2130837811;
		public static final int surv_radio_off2 = 2130837812;
		public static final int surv_radio_on = 2130837813;
		public static final int surv_radio_on2 = 2130837814;
		public static final int surv_round_rect_button = 2130837815;
	};
	public static final class id {
		public static final int answer_content = 2131492955;
		public static final int answer_et = 2131492967;
		public static final int answer_label = 2131492957;
		public static final int answer_name = 2131492956;
		public static final int answer_radios = 2131492961;
		public static final int bottom_buttons = 2131493220;
		public static final int cancel_bt = 2131493012;
		public static final int close_bt = 2131493219;
		public static final int container = 2131492997;
		public static final int content_bg = 2131493197;
		public static final int current_page_text = 2131493222;
		public static final int date = 2131492968;
		public static final int description = 2131493017;
		public static final int g_layout = 2131493068;
		public static final int goBack = 2131493221;
		public static final int goForward = 2131493223;
		public static final int group_border = 2131493196;
		public static final int group_content = 2131493198;
		public static final int group_description = 2131493200;
		public static final int group_layout = 2131493195;
		public static final int group_questions_content = 2131493201;
		public static final int group_title = 2131493199;
		public static final int image = 2131492914;
		public static final int label = 2131493028;
		public static final int loadimage = 2131492999;
		public static final int loading_message = 2131493000;
		public static final int no_rb = 2131492975;
		public static final int option1 = 2131492963;
		public static final int option2 = 2131492964;
		public static final int option3 = 2131492965;
		public static final int option4 = 2131492971;
		public static final int option5 = 2131492972;
		public static final int pager = 2131493048;
		public static final int progress = 2131493169;
		public static final int progressBar1 = 2131492998;
		public static final int question_layout = 2131493170;
		public static final int question_name = 2131492966;
		public static final int radios = 2131492962;
		public static final int shape1 = 2131492958;
		public static final int shape2 = 2131492959;
		public static final int shape3 = 2131492960;
		public static final int shape4 = 2131492969;
		public static final int shape5 = 2131492970;
		public static final int spinner = 2131492973;
		public static final int submit_bt = 2131493224;
		public static final int survey_content = 2131493218;
		public static final int survey_layout = 2131493216;
		public static final int survey_message = 2131493203;
		public static final int survey_scroll = 2131493217;
		public static final int survey_title = 2131493202;
		public static final int thanks_message = 2131493225;
		public static final int thanks_submit = 2131493226;
		public static final int title = 2131492918;
		public static final int yes_rb = 2131492974;
	};
	public static final class layout {
		public static final int answer_type1_1 = 2130903066;
		public static final int answer_type1_12 = 2130903067;
		public static final int answer_type1_13 = 2130903068;
		public static final int answer_type1_2 = 2130903069;
		public static final int answer_type1_3 = 2130903070;
		public static final int answer_type1_4 = 2130903071;
		public static final int answer_type1_7 = 2130903072;
		public static final int answer_type1_8 = 2130903073;
		public static final int answer_type1_9 = 2130903074;
		public static final int custom_radio_button = 2130903090;
		public static final int group_fragment = 2130903106;
		public static final int loading_dialog = 2130903124;
		public static final int main = 2130903127;
		public static final int question = 2130903148;
		public static final int radio_item = 2130903149;
		public static final int radio_item2 = 2130903150;
		public static final int radio_item3 = 2130903151;
		public static final int s_group = 2130903164;
		public static final int s_header = 2130903165;
		public static final int survey_dialog = 2130903175;
		public static final int survey_dialog2 = 2130903176;
		public static final int survey_intro = 2130903177;
		public static final int test_layout = 2130903179;
		public static final int thanks_content = 2130903180;
	};
	public static final class string {
		public static final int rne_cancel_confirmation = 2131099768;
		public static final int rne_cancel_confirmation_no = 2131099769;
		public static final int rne_cancel_confirmation_yes = 2131099770;
		public static final int rne_surveys_cancel = 2131099771;
		public static final int rne_surveys_submit = 2131099772;
		public static final int rne_surveys_thanks_e = 2131099773;
		public static final int rne_surveys_thanks_m = 2131099774;
		public static final int rne_surveys_thanks_s = 2131099775;
		public static final int submit_confirmation = 2131099776;
		public static final int submit_confirmation_no = 2131099777;
		public static final int submit_confirmation_yes = 2131099778;
		public static final int survey_error_dialog_message = 2131099779;
		public static final int survey_error_dialog_title = 2131099780;
	};
	public static final class style {
		public static final int AppTheme = 2131230845;
		public static final int DialogTranslucent = 2131230746;
		public static final int RadioButtonWOText = 2131230906;
		public static final int RadioButtonWText = 2131230907;
		public static final int SurveysTheme = 2131230909;
	};
}
