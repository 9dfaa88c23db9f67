package pt.beware.RouteCore;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.widgets.LoadingDialog;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import pt.beware.common.Localization;

public final class Utils {
	
	private Utils() {}
	

	@Nullable static ArrayList<String> JSONArrayToListString(JSONArray array) {

		// Returns null, not an empty list, for a null or empty array.
		if (array == null || array.length() == 0) return null;

		ArrayList<String> list = new ArrayList<String>(array.length());
		for (int i=0; i < array.length(); i++) {
			 list.add(array.optString(i));
		}
		
		return list;
		
	}

    /**
     * An absolute path is used only if the file exists; otherwise it is resolved under the app's
     * external files directory, which gives a nested path.
     */
    public static File getFullPath(String path) {
        File file;
        if (path.startsWith("/")) { // absolute path
            file = new File(path);
            if (file.exists()) return file;
        }
        return new File(RouteCore.getInstance().context.getExternalFilesDir(null), path);
    }
		
	public static String NO_INTERNET = "no_internet";

	/**
	 * For example, " Café Bar " becomes "Cafe_Bar". Only one doubling is collapsed: three spaces
	 * leave "__".
	 */
	public static String machinify(String n) {
        return ASCIIfy(n.trim().replace(" ", "_").replace("__", "_"));
	}

    private static Pattern ASCIIfyPattern;

	/**
	 * NFD splits accented letters into a base letter plus a combining mark; the pattern then drops
	 * every non-ASCII char, so "é" becomes "e" and letters without an ASCII base disappear.
	 */
	public static String ASCIIfy(String n) {
        String nfdNormalizedString = Normalizer.normalize(n, Normalizer.Form.NFD);

        if (ASCIIfyPattern == null) ASCIIfyPattern = Pattern.compile("[^\\p{ASCII}]");

        Matcher matcher = ASCIIfyPattern.matcher(nfdNormalizedString);
        return matcher.replaceAll("");
	}

	public static String PrintSparseArray(SparseArray<RoutePoint> list) {
		String res = "[";
		for (int i = 0; i < list.size(); i++) {
			res += list.keyAt(i)+":"+list.valueAt(i)+",";
		}
		// Drops the trailing comma. With an empty array this removes the "[" instead, and the
		// result is "]".
		res=res.substring(0, res.length()-1)+"]";
		return res;
	}

    /**
     * Shows a no-connection error on the latest activity's dialog and returns {@code false} if there's no connection.
     * <p>
     * If there's a connection, simply returns {@code true}
     */
    public static boolean checkForInternet() {
        return checkForInternet(null);
    }

    /**
     * Shows a no-connection error on the latest activity's dialog, passing it the {@link Runnable},
     * and returns {@code false} if there's no connection.
     * <p>
     * If there's a connection, simply returns {@code true}
     */
    public static boolean checkForInternet(@Nullable Runnable runnable) {
        if (NetworkingUtils.hasInternet()) {
            return true;
        } else {
            // With no visible dialog nothing is shown, but false is still returned.
            LoadingDialog d = CFActivity.getDialogOnLatestActivity();
            if (d != null) {
                d.showAndDismissError(Localization.tf(NO_INTERNET, TranslationKeys.NO_INTERNET_FALLBACK), runnable);
            }
            return false;
        }
    }
}
