package pt.beware.surveys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.beware.mysight.StartApp;
import pt.beware.mysight.app.SurveySetup;
import stubs.StubServer;
import stubs.SurveyServer;

/**
 * The surveys example (mvn -B test -Dtest=SurveysExample): starts the app to Home, does the
 * caller's part through SurveySetup (prepare the surveys, offer one), accepts the offer, answers a
 * survey holding every question type the library knows and submits it; prints what the survey
 * stand-in received and saves a PNG of each page under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveysExample {

    @Test
    public void answerEveryQuestionType() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        SurveySetup.prepareAndShowSurveys(home);
        // The offer is not shown during the call; it appears after the looper runs.
        SurveyScreen.waitFor("the survey offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Offer: " + shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Array holder, because the lambda can only capture an effectively final variable.
        Intent[] started = new Intent[1];
        SurveyScreen.waitFor("the survey screen to start", () -> {
            // Each poll removes the next started intent. Intents for other activities are dropped.
            Intent next = shadowOf(home.getApplication()).getNextStartedActivity();
            if (next != null && SurveysActivity2.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        SurveysActivity2 activity = Robolectric.buildActivity(SurveysActivity2.class, started[0]).setup().get();
        SurveyScreen screen = new SurveyScreen(activity).awaitShown();
        page(screen, "intro");
        screen.forward();
        // Options are 0-based: 2 is the third option.
        screen.choose("Como avalia o passeio?", 2);                  // type 1: 3-point scale
        screen.choose("Como avalia o guia áudio?", 3);               // type 2: 5-point scale
        // Position 0 is the placeholder, so position 9 is the ninth value.
        screen.select("De 1 a 10, recomendaria o passeio?", 9);      // type 3: spinner 1-10
        screen.choose("Já tinha feito este passeio?", 0);            // type 4: yes/no
        page(screen, "group1");
        screen.forward();
        screen.choose("Como chegou ao autocarro?", 1);               // type 8: one of the values
        screen.choose("Com quem viaja?", 1);                         // type 9: one of the values
        screen.select("Quantos dias fica na cidade?", 3);            // type 11: spinner 1-5
        screen.type("Comentários", "Muito bom, obrigado");           // type 7: free text
        page(screen, "group2");
        screen.forward();
        screen.type("País de origem", "Espanha");                    // type 12: text
        // Month 12 is December, since pickDate takes months 1-12.
        screen.pickDate("Data de chegada", 2026, 12, 10);            // type 13: date
        screen.pickTime("Hora de partida", 18, 5);                   // type 14: time
        page(screen, "group3");
        screen.submit();
        System.out.println("== Thanks panel: " + screen.awaitThanks());
        page(screen, "thanks");

        List<SurveyServer.Submission> received = SurveyServer.submissions();
        if (received.isEmpty()) {
            throw new AssertionError("The answer set did not reach the survey stand-in");
        }
        // Only the latest submission is printed.
        System.out.println("== The survey stand-in received: " + received.get(received.size() - 1));
        screen.close();
    }

    /** Prints the page number and saves the page as target/survey-NAME.png. */
    private static void page(SurveyScreen screen, String name) throws IOException {
        View root = screen.root();
        System.out.println("== Survey page " + screen.pageText() + " (" + name + ")");
        // No minimum size here: the page must already be laid out, because createBitmap throws on
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "survey-" + name + ".png");
        // Creates target/ if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
