/*
 * Holds a survey screen's look and metadata as mutable fields with getters and setters:
 * backgrounds, margins, button and text styles, messages and identifiers. Several setters also
 * switch the matching BackgroundType, so the type follows whichever color or resource setter ran
 * last. Setting a type directly leaves the paired fields alone. writeToParcel and the Parcel
 * constructor walk one shared field list in the same order, storing enums as ordinals, and CREATOR
 * connects them to Android's Parcelable protocol. Fields that are never set keep their declared
 * defaults or stay null.
 */
package pt.beware.surveys.config;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pt.beware.surveys.R;
import pt.beware.surveys.misc.Margins;
import pt.beware.surveys.misc.TextConfig;

public class SurveyConfig implements Parcelable {
	
	private String thanks_submit_msg;
	/**
	 * Selects which paired field is in use: COLOR means a color string, COLOR_VALUE an int color,
	 * IMAGE a drawable resource id. Ordinals are what go into the parcel, so adding or reordering
	 * constants changes how existing parcels are read back.
	 */
	public static enum BackgroundType {COLOR, COLOR_VALUE, IMAGE, SYSTEM_DEFAULT};

	// Survey background
	private BackgroundType backgroundType = BackgroundType.COLOR;
	private String backgroundColor = "#FFFFFF";
	/**
	 * The value -1 means no resource is set; setBackgroundResource switches to IMAGE only for
	 * values above zero.
	 */
	private int backgroundResource = -1;
	
	/**
	 * Replaced as a whole by setSurveyMargins and when unparceling.
	 */
	private Margins surveyMargins = new Margins(10,10,10,10);
	
	/**
	 * Parsed once when the object is built and kept as an ARGB int, unlike the background colors,
	 * which stay strings.
	 */
	private int borderColor = Color.parseColor("#FFA500");
	
	// Group Container box
	private BackgroundType boxBackgroundType = BackgroundType.COLOR;
	private String boxBackgroundColor = "#FFFFFF";
	private int boxBackgroundResource = -1;
	
	private int closeBtBackgroundResource = R.drawable.surv_close_bt;
	/**
	 * Despite the field name, the default here is a color value (Color.GRAY), not a drawable id.
	 */
	private int circleColorResource = Color.GRAY;
	
	private String thanks_msg = "Thanks!";
	private String thanks_msg_error = "Error!";
	
	private TextConfig surveyMessageConfig = new TextConfig();
	
	private TextConfig surveyTitleConfig = new TextConfig();
	public enum CLOSE_STYLE {BOTTOM_BT, TOP_BT};
	private CLOSE_STYLE closeStyle =  CLOSE_STYLE.TOP_BT;
	
	private BackgroundType groupBackBtBackgroundType = BackgroundType.SYSTEM_DEFAULT;
	/**
	 * Paired with SYSTEM_DEFAULT. Unlike the submit button setters, the group button setters never
	 * change the matching type.
	 */
	private int groupBackBtImageResource = -1;
	private BackgroundType groupForwardBtBackgroundType = BackgroundType.SYSTEM_DEFAULT;
	private int groupForwardBtImageResource = -1;
	
	private TextConfig groupTitleConfig = new TextConfig();
	private TextConfig groupDescriptionConfig = new TextConfig();
	private TextConfig questionTextConfig = new TextConfig();
	private TextConfig answerTextConfig = new TextConfig();
	
	private String date;
	private String appVersion;
	private String IDAsset;
	private String IDType;
	private String IDValidation;
	private String IDCustomer;	
	/**
	 * Identifier and device strings are stored and parceled as given; no format is checked here.
	 */
	private String mac_address;
	
	private String language;
	
	// Submit button configuration
	private BackgroundType submitButtonBackgroundType = BackgroundType.SYSTEM_DEFAULT;
	/**
	 * Holds a drawable id when the type is IMAGE, but an int color once
	 * setSubmitBtBackgroundColor(int) has set COLOR_VALUE.
	 */
	private int submitBtBackgroundResource = -1;
	private String submitBtBackgroundColor = "#000000";
	private String submitBtText = "Submeter";
	private int submitBtTextColor = Color.BLACK;
	
	private int radioBtRes = R.drawable.surv_radio_button;
	
	private String baseURL;
	
	
	/**
	 * @return the thanks_msg_error
	 */
	public String getThanks_msg_error() {
		return thanks_msg_error;
	}

	/**
	 * @param thanks_msg_error the thanks_msg_error to set
	 */
	public void setThanks_msg_error(String thanks_msg_error) {
		this.thanks_msg_error = thanks_msg_error;
	}

	public CLOSE_STYLE getCloseStyle() {
		return closeStyle;
	}

	public void setCloseStyle(CLOSE_STYLE closeStyle) {
		this.closeStyle = closeStyle;
	}
	
	private String cancelBtText = "Cancelar";

	public String getCancelBtText() {
		return cancelBtText;
	}

	public void setCancelBtText(String cancelBtText) {
		this.cancelBtText = cancelBtText;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public int getGroupBackBtImageResource() {
		return groupBackBtImageResource;
	}

	public void setGroupBackBtImageResource(int groupBackBtImageResource) {
		this.groupBackBtImageResource = groupBackBtImageResource;
	}

	public BackgroundType getGroupBackBtBackgroundType() {
		return groupBackBtBackgroundType;
	}

	public void setGroupBackBtBackgroundType(
			BackgroundType groupBackBtBackgroundType) {
		this.groupBackBtBackgroundType = groupBackBtBackgroundType;
	}

	public BackgroundType getGroupForwardBtBackgroundType() {
		return groupForwardBtBackgroundType;
	}

	public void setGroupForwardBtBackgroundType(
			BackgroundType groupForwardBtBackgroundType) {
		this.groupForwardBtBackgroundType = groupForwardBtBackgroundType;
	}

	public int getGroupForwardBtImageResource() {
		return groupForwardBtImageResource;
	}

	public void setGroupForwardBtImageResource(int groupForwardBtImageResource) {
		this.groupForwardBtImageResource = groupForwardBtImageResource;
	}

	
	private String submitConfirmationMessage;
	private String submitConfirmationMessageYes;
	private String submitConfirmationMessageNo;

	public String getSubmitConfirmationMessage() {
		return submitConfirmationMessage;
	}

	public void setSubmitConfirmationMessage(String submitConfirmationMessage) {
		this.submitConfirmationMessage = submitConfirmationMessage;
	}

	public String getSubmitConfirmationMessageYes() {
		return submitConfirmationMessageYes;
	}

	public void setSubmitConfirmationMessageYes(String submitConfirmationMessageYes) {
		this.submitConfirmationMessageYes = submitConfirmationMessageYes;
	}

	public String getSubmitConfirmationMessageNo() {
		return submitConfirmationMessageNo;
	}

	public void setSubmitConfirmationMessageNo(String submitConfirmationMessageNo) {
		this.submitConfirmationMessageNo = submitConfirmationMessageNo;
	}

	/**
	 * Sets defaults in the body rather than at the declarations: an orange bold survey title and
	 * the confirmation dialog texts. The Parcel constructor does not run this body.
	 */
	public SurveyConfig() {
		surveyTitleConfig.setColor("#FFA500");
		surveyTitleConfig.setBold(true);
		
		setSubmitConfirmationMessage("Deseja enviar o inquérito?");
		setSubmitConfirmationMessageYes("Enviar");
		setSubmitConfirmationMessageNo("Não");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
	 * mirrored on the other, or later values are read from the wrong slots. Field initializers
	 * still run first, so fields not read here keep their declared defaults.
	 */
	public SurveyConfig(Parcel in) {
		surveyMargins = in.readParcelable(Margins.class.getClassLoader());
		surveyTitleConfig = in.readParcelable(TextConfig.class.getClassLoader());
		surveyMessageConfig = in.readParcelable(TextConfig.class.getClassLoader());
		groupTitleConfig = in.readParcelable(TextConfig.class.getClassLoader());
		groupDescriptionConfig = in.readParcelable(TextConfig.class.getClassLoader());
		questionTextConfig = in.readParcelable(TextConfig.class.getClassLoader());
		answerTextConfig = in.readParcelable(TextConfig.class.getClassLoader());
		// values()[ordinal] throws ArrayIndexOutOfBoundsException when the stored int is outside
		// the enum; for example, ordinal 3 maps to SYSTEM_DEFAULT only while the constant order
		// stays unchanged.
		backgroundType = BackgroundType.values()[in.readInt()];
		backgroundColor = in.readString();
		backgroundResource = in.readInt();
		borderColor = in.readInt();
		boxBackgroundType = BackgroundType.values()[in.readInt()];
		boxBackgroundColor = in.readString();
		boxBackgroundResource = in.readInt();
		IDAsset = in.readString();
		date = in.readString();
		appVersion = in.readString();
		IDValidation = in.readString();
		IDCustomer = in.readString();
		IDType = in.readString();
		radioBtRes = in.readInt();
		mac_address = in.readString();
		language = in.readString();
		submitButtonBackgroundType = BackgroundType.values()[in.readInt()];
		submitBtBackgroundResource = in.readInt();
		submitBtBackgroundColor = in.readString();		
		submitBtText = in.readString();
		closeBtBackgroundResource = in.readInt();	
		baseURL = in.readString();
		
	}



	/**
	 * Returns the stored object itself, so a caller's changes to it show up in this config.
	 */
	public TextConfig getSurveyTitleConfig() {
		return surveyTitleConfig;
	}

	public void setSurveyTitleConfig(TextConfig surveyTitleConfig) {
		this.surveyTitleConfig = surveyTitleConfig;
	}

	public BackgroundType getSubmitButtonBackgroundType() {
		return submitButtonBackgroundType;
	}

	public void setSubmitButtonBackgroundType(
			BackgroundType submitButtonBackgroundType) {
		this.submitButtonBackgroundType = submitButtonBackgroundType;
	}

	public int getSubmitBtBackgroundResource() {
		return submitBtBackgroundResource;
	}

	/**
	 * Also forces the IMAGE type, so whichever submit background setter runs last decides the
	 * type. The id is not checked.
	 */
	public void setSubmitBtBackgroundResource(int submitBtBackgroundResource) {
		this.submitButtonBackgroundType = BackgroundType.IMAGE;
		this.submitBtBackgroundResource = submitBtBackgroundResource;
	}

	public String getSubmitBtBackgroundColor() {
		return submitBtBackgroundColor;
	}

	public void setSubmitBtBackgroundColor(String submitBtBackgroundColor) {
		// String form: switches to COLOR and stores the string as given, without parsing it.
		this.submitButtonBackgroundType = BackgroundType.COLOR;
		this.submitBtBackgroundColor = submitBtBackgroundColor;
	}

	/**
	 * Int form: reuses submitBtBackgroundResource to hold the color and sets COLOR_VALUE, so this
	 * and setSubmitBtBackgroundResource overwrite each other. For example,
	 * setSubmitBtBackgroundResource(r) followed by setSubmitBtBackgroundColor(Color.BLACK) leaves
	 * type COLOR_VALUE and the field holding the black color int.
	 */
	public void setSubmitBtBackgroundColor(int submitBtBackgroundColor) {
		this.submitButtonBackgroundType = BackgroundType.COLOR_VALUE;
		this.submitBtBackgroundResource = submitBtBackgroundColor;
	}

	public String getSubmitBtText() {
		return submitBtText;
	}

	public void setSubmitBtText(String submitBtText) {
		this.submitBtText = submitBtText;
	}

	
	/**
	 * Changes only the type; the color and resource fields keep whatever they held, including
	 * their defaults.
	 */
	public void setBackgroundType(BackgroundType type) {
		this.backgroundType = type;
	}

	public BackgroundType getBackgroundType() {
		return backgroundType;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public BackgroundType getBoxBackgroundType() {
		return boxBackgroundType;
	}
	
	public void setBoxBackgroundType(BackgroundType boxBackgroundType) {
		this.boxBackgroundType = boxBackgroundType;
	}

	public String getBoxBackgroundColor() {
		return boxBackgroundColor;
	}
	
	public void setBoxBackgroundColor(String boxBackgroundColor) {
		// A null, empty or "null" (any case) value is still stored but leaves boxBackgroundType as
		// it was; for example, "NULL" after setBoxBackgroundResource(5) keeps IMAGE. Any other
		// string switches to COLOR.
		if (boxBackgroundColor == null || boxBackgroundColor.equals("") || boxBackgroundColor.toUpperCase().equals("NULL")) {
		}else{
			this.boxBackgroundType = BackgroundType.COLOR;	
		}
		this.boxBackgroundColor = boxBackgroundColor;
	}

	public int getBoxBackgroundResource() {
		return boxBackgroundResource;
	}
	
	public void setBoxBackgroundResource(int boxBackgroundResource) {
		// Only positive ids switch to IMAGE; 0 or -1 are stored without touching the type.
		if (boxBackgroundResource > 0) {
			this.boxBackgroundType = BackgroundType.IMAGE;
		}
		this.boxBackgroundResource = boxBackgroundResource;
	}

	public void setBackgroundColor(String backgroundColor) {
		// Same rule as the box color: a null, empty or "null" string keeps the current type, and
		// anything else selects COLOR.
		if (backgroundColor == null || backgroundColor.equals("") || backgroundColor.toUpperCase().equals("NULL")) {
		}else{
			this.backgroundType = BackgroundType.COLOR;	
		}
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundResource() {
		return backgroundResource;
	}

	public void setBackgroundResource(int backgroundResource) {
		// A positive id selects IMAGE; non-positive values are stored with the type unchanged.
		if (backgroundResource > 0) {
			this.backgroundType = BackgroundType.IMAGE;
		}
		this.backgroundResource = backgroundResource;
	}

	public Margins getSurveyMargins() {
		return surveyMargins;
	}

	public void setSurveyMargins(Margins margins) {
		this.surveyMargins = margins;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
	
	public void setBorderColor(String borderColor) {
		// Color.parseColor throws IllegalArgumentException for an unknown string, in which case
		// borderColor keeps its old value.
		this.borderColor = Color.parseColor(borderColor);
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setSurveyMessageConfig(TextConfig surveyMessage) {
		this.surveyMessageConfig = surveyMessage;

	}

	public TextConfig getSurveyMessageConfig() {
		return surveyMessageConfig;
	}

	public String getIDAsset() {
		return IDAsset;
	}

	public void setIDAsset(String iDAsset) {
		IDAsset = iDAsset;
	}

	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDate(Calendar date) {
		// The "%20" in the pattern has no pattern letters, so SimpleDateFormat emits it literally:
		// the result has a percent-encoded space between date and time. Formatting uses the
		// default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		setDate(df.format(date.getTime()));
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getIDValidation() {
		return IDValidation;
	}

	public void setIDValidation(String iDValidation) {
		IDValidation = iDValidation;
	}

	public String getIDCustomer() {
		return IDCustomer;
	}

	public void setIDCustomer(String iDCustomer) {
		IDCustomer = iDCustomer;
	}

	public String getIDType() {
		return IDType;
	}

	public void setIDType(String iDType) {
		IDType = iDType;
	}

	/**
	 * Returns 0, declaring no special contents such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	
	/**
	 * The write order here is the format that SurveyConfig(Parcel) reads: nested parcelables
	 * first, then ints, enum ordinals and strings interleaved. Only the fields written here travel
	 * through the parcel.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(surveyMargins, flags);
		out.writeParcelable(surveyTitleConfig, flags);
		out.writeParcelable(surveyMessageConfig, flags);
		out.writeParcelable(groupTitleConfig, flags);
		out.writeParcelable(groupDescriptionConfig, flags);
		out.writeParcelable(questionTextConfig, flags);
		out.writeParcelable(answerTextConfig, flags);
		// ordinal() throws NullPointerException if a type was set to null; the same holds for the
		// other two enum fields below.
		out.writeInt(backgroundType.ordinal());
		out.writeString(backgroundColor);
		out.writeInt(backgroundResource);
		out.writeInt(borderColor);
		out.writeInt(boxBackgroundType.ordinal());
		out.writeString(boxBackgroundColor);
		out.writeInt(boxBackgroundResource);
		out.writeString(IDAsset);
		out.writeString(date);
		out.writeString(appVersion);
		out.writeString(IDValidation);
		out.writeString(IDCustomer);
		out.writeString(IDType);
		out.writeInt(radioBtRes);
		out.writeString(mac_address);
		out.writeString(language);
		out.writeInt(submitButtonBackgroundType.ordinal());
		out.writeInt(submitBtBackgroundResource);
		out.writeString(submitBtBackgroundColor);
		out.writeString(submitBtText);
		out.writeInt(closeBtBackgroundResource);
		out.writeString(baseURL);
	}
	
	/**
	 * Android looks up this static field by name to rebuild SurveyConfig objects from a Parcel.
	 */
	public static final Parcelable.Creator<SurveyConfig> CREATOR
    = new Parcelable.Creator<SurveyConfig>() {
        public SurveyConfig createFromParcel(Parcel in) {
            return new SurveyConfig(in);
        }

        // Only allocates the array; every element starts as null.
        public SurveyConfig[] newArray(int size) {
            return new SurveyConfig[size];
        }
    };



	public void setGroupTitleConfig(TextConfig groupTitle) {
		this.groupTitleConfig = groupTitle;		
	}

	public TextConfig getGroupTitleConfig() {
		return groupTitleConfig;
	}



	public void setQuestionTextConfig(TextConfig questionText) {
		this.questionTextConfig = questionText;		
	}
	
	public TextConfig getQuestionTextConfig() {
		return questionTextConfig;
	}

	public void setRadioBtRes (int resId) {
		radioBtRes = resId;
	}
	
	public int getRadioBtRes() {
		return radioBtRes;
	}

	public void setGroupDescriptionConfig(TextConfig groupDescription) {
		this.groupDescriptionConfig = groupDescription;		
	}

	public TextConfig getGroupDescriptionConfig() {
		return groupDescriptionConfig;
	}

	public TextConfig getAnswerTextConfig() {
		return answerTextConfig;
	}

	public void setAnswerTextConfig(TextConfig answerText) {
		this.answerTextConfig = answerText;
	}

	public void setMacAddress(String macAddress) {
		mac_address = macAddress;
	}
	
	public String getMacAddress() {
		return mac_address;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language;
	}

	
	public void setCloseBtBackgroundResource(int resId) {
		this.closeBtBackgroundResource = resId;		
	}
	
	public int getCloseBtBackgroundResource() {
		return closeBtBackgroundResource;
	}

	public int getCircleColorResource() {
		return circleColorResource;
	}
	
	public void setCircleColorResource(int resId) {
		this.circleColorResource = resId;		
	}

	public int getSubmitBtTextColor() {
		return submitBtTextColor;
	}
	
	public void setSubmitBtTextColor(int submitBtTextColor) {
		this.submitBtTextColor = submitBtTextColor;
	}

	public String getThanks_msg() {
		return thanks_msg;
	}

	public void setThanks_msg(String thanks_msg) {
		this.thanks_msg = thanks_msg;
	}

	/**
	 * Has no declared default, so this returns null until the setter is called.
	 */
	public String getThanks_submit_msg() {
		return thanks_submit_msg;
	}

	public void setThanks_submit_msg(String thanks_submit_msg) {
		this.thanks_submit_msg = thanks_submit_msg;
	}


}
