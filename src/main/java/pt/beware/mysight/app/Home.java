/*
 * Runs the app's home screen: it inflates the layout, binds each image button and its text label
 * to one shared click listener that opens another screen, translates the labels and centres each
 * label under its button once layout has measured them. onResume switches the start button between
 * a static image and a frame animation, depending on routeToResume. displayAudioPopup shows an
 * audio overlay that offers a download needing a ticket. A stored unexpired ticket downloads at
 * once; otherwise a ticket entry field is revealed and checked through TicketManager. A static
 * dialog offers ticket entry to other activities.
 */
package pt.beware.mysight.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.LoadingDialog;

import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.AboutActivity;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.findbus.FindBusActivity;
import pt.beware.mysight.gallery.GalleryListActivity;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.mysight.settings.SettingsActivity;

public class Home extends BaseHome {
    public static final String TAG = CodeUtils.getTag(Home.class);
    private static boolean hasCheckedAudio = false;
    private ImageButton startBtn;
    private ImageButton galleryBtn;
    private ImageButton infoBtn;
    private ImageButton findBusBtn;
    private ImageButton settingsBtn;
    private TextView startTv;
    private TextView galleryTv;
    private TextView infoTv;
    private TextView settingsTv;
    private TextView findBusTv;
    /**
     * Screen width in pixels, stored by positionLabels before any of the layout callbacks read it
     * as the right-hand limit.
     */
    private int widthPixels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupButtons looks up views, and translate and
        // positionLabels both read label fields that setupButtons fills, so this order matters.
        setContentView(R.layout.home_screen_bus);
        checkAudio();
        setupButtons();
        this.translate();
        this.positionLabels();
    }

    private void positionLabels() {
        // Read once here; all four label callbacks use this value.
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        positionLabel(startTv, startBtn);
        positionLabel(galleryTv, galleryBtn);
        positionLabel(infoTv, infoBtn);
        positionLabel(findBusTv, findBusBtn);
    }

    /** Centers the label horizontally under its button, keeping it inside the screen. */
    private void positionLabel(View textView, final View btnView) {
        // Widths and positions are zero until the first layout pass, so the margin is computed in
        // a global-layout callback rather than directly.
        CodeUtils.runOnGlobalLayout(textView, new CodeUtils.RunnableWithView() {
            @Override
            public void run(View v) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                // The label centre is aligned with the button centre, then capped so the label's
                // right edge stays within widthPixels. Example: button left 100, width 80, label
                // width 60 on a 480 px screen gives min(100+40-30, 480-60) = 110; a button at left
                // 440, width 40, with a 100 px label gives min(410, 380) = 380. The cast requires
                // the label's parent to be a FrameLayout.
                lp.leftMargin = Math.min(btnView.getLeft() + btnView.getWidth() / 2 - v.getWidth() / 2, widthPixels - v.getWidth());
                v.setLayoutParams(lp);
            }
        });
    }

    private void translate() {
        tt(startTv, galleryTv, infoTv, settingsTv, findBusTv);
        // This overload takes resource ids, for the audio popup texts that have no fields.
        tt(R.id.audio_popup_t1, R.id.audio_popup_t2, R.id.ticket_popup_t1, R.id.ticket_popup_t2);

        // The image-only settings button gets its spoken description through its content
        // description.
        settingsBtn.setContentDescription(Localization.t("settings_hi"));
    }

    @Override protected void onResume() {
        super.onResume();
        // routeToResume is inherited from BaseHome; any value other than -1 switches the start
        // button to the animated icon.
        if (routeToResume != -1) {
            // The image is cleared so it does not cover the animation, which runs as the
            // background.
            startBtn.setImageDrawable(null);
            startBtn.setBackgroundResource(R.anim.start_icon_anim);
            final AnimationDrawable anim = (AnimationDrawable) startBtn.getBackground();
            // Starting is deferred to the view's message queue, so it runs after the resume pass
            // rather than during it.
            startBtn.post(new Runnable() {
                @Override public void run() {
                    if (anim != null) anim.start();
                }
            });
        } else {
            // Without a route to resume, the animation background is removed and the static start
            // image restored.
            ResourceUtils.setBackground(startBtn, null);
            startBtn.setImageResource(R.drawable.start_bt);
        }
    }

    private void checkAudio() {
    }

    private ViewGroup audioPopupView;
    private View errorView;
    EditText ticketNumberET;

    /**
     * Must run after setContentView because it looks up the overlay views; it also fills
     * audioPopupView and ticketNumberET, which downloadAudios and dismissAudioPopup read, so those
     * listeners work only once this has run.
     */
    final void displayAudioPopup() {
        audioPopupView = (ViewGroup) findViewById(R.id.audio_overlay);

        Button yesBtn = (Button) findViewById(R.id.yes);
        Button noBtn = (Button) findViewById(R.id.no);
        yesBtn.setOnClickListener(downloadAudios);
        noBtn.setOnClickListener(dismissAudioPopup);

        TypeFaceManager.setTypeFace(TypeFaces.OmnesMedium, yesBtn, noBtn);
        TypeFaceManager.setTypeFace(TypeFaces.OmnesMedium, audioPopupView, R.id.audio_popup_t1, R.id.audio_popup_t2);

        // The preference is written as soon as the popup is displayed, whatever the user then
        // picks.
        UserPreferences.setAskedForAudioDownload(true);

        audioPopupView.setVisibility(View.VISIBLE);

        errorView = findViewById(R.id.error);
        ticketNumberET = (EditText) findViewById(R.id.code);
        // The listener treats v as the edit text itself; if its text passes isTicketValid,
        // TicketManager has already stored a new expiry as a side effect.
        CodeUtils.setupNumericEditText(ticketNumberET, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TicketManager.isTicketValid(((EditText) v).getText().toString())) {
                    RouteCoreHelper.downloadAudios();
                    audioPopupView.setVisibility(View.GONE);
                    startBtn.requestFocus();
                    // The keyboard is hidden through the overlay's window token, since the overlay
                    // and the edit text share the activity window.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(audioPopupView.getWindowToken(), 0);
                } else {
                    // An invalid entry only reveals the error view; the overlay stays open for
                    // another try.
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void setupButtons() {
        startBtn = (ImageButton) findViewById(R.id.start_img);
        galleryBtn = (ImageButton) findViewById(R.id.gallery_img);
        infoBtn = (ImageButton) findViewById(R.id.info_img);
        findBusBtn = (ImageButton) findViewById(R.id.find_bus_img);
        settingsBtn = (ImageButton) findViewById(R.id.settings_img);

        startTv = (TextView) findViewById(R.id.start_tv);
        galleryTv = (TextView) findViewById(R.id.gallery_tv);
        infoTv = (TextView) findViewById(R.id.info_tv);
        findBusTv = (TextView) findViewById(R.id.find_bus_tv);

        // Each screen shares one listener between its button and its label, so tapping either one
        // opens the same screen.
        View.OnClickListener startOnClickListener = new OpenNewWithPreCheck(openRouteList);
        startBtn.setOnClickListener(startOnClickListener); startTv.setOnClickListener(startOnClickListener);

        View.OnClickListener galleryOnClickListener = new OpenNewWithPreCheck(new OpenNewActivity(GalleryListActivity.class));
        galleryBtn.setOnClickListener(galleryOnClickListener); galleryTv.setOnClickListener(galleryOnClickListener);

        View.OnClickListener infoOnClickListener = new OpenNewWithPreCheck(new OpenNewActivity(InfoActivity.class));
        infoBtn.setOnClickListener(infoOnClickListener); infoTv.setOnClickListener(infoOnClickListener);

        // Only the find-bus entry passes the extra true flag to OpenNewWithPreCheck.
        View.OnClickListener findABusOnClickListener = new OpenNewWithPreCheck(new OpenNewActivity(FindBusActivity.class), true);
        findBusBtn.setOnClickListener(findABusOnClickListener); findBusTv.setOnClickListener(findABusOnClickListener);

        View.OnClickListener settingsOnClickListener = new OpenNewActivity(SettingsActivity.class);
        settingsBtn.setOnClickListener(settingsOnClickListener);
        // settingsTv is not assigned in this class, so its listener is attached only when it is
        // non-null.
        if (settingsTv != null) settingsTv.setOnClickListener(settingsOnClickListener);

        TypeFaceManager.setTypeFace(TypeFaces.OmnesBold, startTv, galleryTv, infoTv, settingsTv, findBusTv);


        findViewById(R.id.ms_logo).setOnClickListener(new OpenNewActivity(AboutActivity.class));
    }

    View.OnClickListener openFindABus = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if (Utils.checkForInternet()) {
                new OpenNewWithPreCheck(new OpenNewActivity(FindBusActivity.class));
            } else {
                // Without a connection the error goes to the loading dialog of the most recent
                // activity; if none exists yet, the same lookup is repeated in a runnable handed
                // to CFActivity.post.
                LoadingDialog loadingDialog = CFActivity.getDialogOnLatestActivity();
                if (loadingDialog != null) {
                    loadingDialog.showAndDismissError(Localization.tf("no_internet", "You are not connected to the Internet."), null);
                } else {
                    CFActivity.post(new CFActivity.RunnableOnActivity() {
                        @Override public void run(CFActivity activity) {
                            LoadingDialog loadingDialog = CFActivity.getDialogOnLatestActivity();
                            if (loadingDialog != null) loadingDialog.showAndDismissError(Localization.tf("no_internet", "You are not connected to the Internet."), null);
                        }
                    });
                }
            }
        }
    };

    View.OnClickListener downloadAudios = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Child 0 of the overlay holds the question and is hidden in both branches; the
            // indices depend on the overlay layout's child order.
            audioPopupView.getChildAt(0).setVisibility(View.GONE);
            // A stored ticket that has not expired skips ticket entry and starts the download
            // straight away.
            if (TicketManager.hasValidTicket()) {
                RouteCoreHelper.downloadAudios();
                audioPopupView.setVisibility(View.GONE);
            } else {
                // Child 1 is the ticket entry; focus and a forced keyboard let the user type the
                // number immediately.
                audioPopupView.getChildAt(1).setVisibility(View.VISIBLE);

                ticketNumberET.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    };

    View.OnClickListener dismissAudioPopup = new View.OnClickListener() {
        @Override public void onClick(View v) {
            audioPopupView.setVisibility(View.GONE);
        }
    };

    public static void showInsertTicketNumberDialog(final MySightActivity c) {
        AlertDialog alertDialog = createInsertTicketNumberDialog(c, false);
        alertDialog.show();
    }

    public static AlertDialog createInsertTicketNumberDialog(final MySightActivity c, boolean showError) {
        final EditText editText = new EditText(c);
        final DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int length = editText.getText().length();
                // Only the length is tested here. Exactly 18 characters starts the download, with
                // no expiry stored. Any other length, including empty, opens a fresh copy of this
                // dialog with the error message, and that copy repeats the check.
                if (length == 18) {
                    RouteCoreHelper.downloadAudios();
                } else {
                    AlertDialog alertDialog = createInsertTicketNumberDialog(c, true);
                    alertDialog.show();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        if (showError) builder.setMessage(Localization.t("ticket_error missing key"));
        return builder.setTitle(Localization.t("insert_ticket missing key"))
                .setPositiveButton(Localization.t("done "), positiveOnClickListener)
                .setNegativeButton(Localization.t("cancel"), null)
                .setView(editText).create();
    }
}
