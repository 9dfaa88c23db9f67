package pt.beware.mysight;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.card4b.mysight.ericeirabus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ericeirabus";
  public static final String SURVEY_CUSTOMER = "YOUR_SURVEY_CUSTOMER_ID";
  public static final String GAME_CUSTOMER = "YOUR_GAME_CUSTOMER_ID";
  public static final String VERSION_NAME = "2.2.1";
  public static final int VERSION_CODE = 152;
  public static final int APPID = 4;
  public static final boolean PROD = true;
  public static final boolean SHOWS_BUS_COLORS = true;
  public static final boolean SHOWS_BUSES = true;
  public static final boolean SHOWS_ROUTES_PIN = false;
  public static final boolean TICKET_DIALOGS = true;
  public static final boolean AUDIOS = false;
  public static final boolean GAME = false;
  public static final boolean GAME_PRODUCTION = true;
  public static final boolean SURVEY = false;
  public static final String ANALYTICS = "YOUR_ANALYTICS_TRACKING_ID";
  public static final String CustomerId = "YOUR_CUSTOMER_ID";
  public static final String CURRENCY_LOCALE = "pt_PT";
  // Fields from build type: release
  public static final String GIT = "d9f6524";
  // Fields from product flavor: ericeirabus
  public static final String GCM_PROJECT_NUMBER = null;
  public static final String facebookAppId = null;
}
