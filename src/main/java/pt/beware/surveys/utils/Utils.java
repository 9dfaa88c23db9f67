/*
 * Logging and threading helpers. print writes a verbose line prefixed with the time and the
 * calling file and method, padded to a fixed width. runOnUIThread runs work on the main thread.
 */
package pt.beware.surveys.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {
    private static String TAG = "surveys";

    private static boolean debug = true;

    public static void print(String message) {
        if(!debug)
            return;
        // Element 1 of a fresh stack trace is the direct caller of print, so a call from
        // SurveysManager.getSurveys gives [SurveysManager][getSurveys].
        String className = new Exception().getStackTrace()[1].getFileName().replace(".java", "");
        String methodName = new Exception().getStackTrace()[1].getMethodName();

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");
        String date = df.format(c.getTime());

        String firstPart = "["+date+"] ["+className+"]["+methodName+"]";
        firstPart = rightPad(firstPart, 60);

        String finalString = firstPart+message;

        Log.v(TAG, finalString);
    }

    /**
     * Pads with spaces up to length, so a 50-character string with length 60 gains 10 spaces. A
     * longer string is cut to length - 1 characters, so 65 characters become 59.
     */
    public static String rightPad(String string, int length) {
        if(string.length() > length)
            return string.substring(0, length-1);
        String append = "";
        for(int i = 0 ; i < length - string.length() ; i++)
            append += " ";

        return string + append;
    }

    public static void runOnUIThread(Runnable runnable) {
        // Runs inline when already on the main looper, finishing before this returns; otherwise it
        // is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }
}
