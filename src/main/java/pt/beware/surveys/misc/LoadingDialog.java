package pt.beware.surveys.misc;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner shown while survey data loads.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        // Back cannot dismiss it, so the code that showed it must dismiss it.
        setCancelable(false);
    }
}
