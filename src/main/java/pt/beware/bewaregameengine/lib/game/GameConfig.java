/*
 * Static, mutable settings shared across the app. getBaseURL picks one of two request endpoints by
 * the production flag, so with production left false every request goes to the staging endpoint.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameConfig {
	
	public static String dev_url = "https://staging.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";
	public static String prod_url = "https://api.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";
	
	public static boolean debug = true;
	public static String TAG = "MyRNE";
	public static boolean production = false;
	public static String APP_VERSION = "1.2.3";
	
	public static String getBaseURL()
	{
		return production ? prod_url : dev_url;
	}

}
