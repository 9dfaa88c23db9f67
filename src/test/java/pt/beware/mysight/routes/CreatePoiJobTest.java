package pt.beware.mysight.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bolts.Task;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UserPoint;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.gallery.GalleryUtils;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a photo taken during a route becomes a point of interest of the user, kept across syncs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePoiJobTest {

    /**
     * The device's media provider, which Robolectric lacks: Android hands it the file:// output of
     * a camera intent (app target below 30) to index and puts the uri it answers in its place.
     * This one answers with the same file, where the camera then writes.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The other operations answer null or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photoDuringRouteBecomesAUserPoiThatOutlivesTheNextSync() throws Exception {
        StubServer.start();
        // Registered before the camera button is clicked, because the camera intent's output goes
        // through this provider when the intent is sent.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        ListView routes = list.findViewById(R.id.list);
        // The first route in the list.
        routes.getChildAt(0).performClick();
        Activity route = StartApp.next(list);
        assertTrue(String.valueOf(route), route instanceof RouteActivity);

        // The camera button asks the camera app for a photo written to a file of the app's choice.
        route.findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(route).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written straight to this uri's path below, which only works for a file uri.
        assertEquals("file", output.getScheme());

        // The camera app writes the photo there and returns OK.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A single colour over 64x48 pixels is enough for a real JPEG that the point's screen can
        // decode.
        photo.eraseColor(Color.rgb(0, 119, 190));
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries an empty Intent, so the app has to find the photo in the file it
        // chose, not in the result's data.
        shadowOf(route).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        StartApp.run(300);

        // Receiving the photo asks whether to make a point of it; the positive button opens the
        // new point's screen.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity create = StartApp.next(route);
        assertTrue(String.valueOf(create), create instanceof CreatePOIActivity);
        StartApp.run(300);

        // A point needs a name: saving without one only says so.
        create.findViewById(R.id.save).performClick();
        // The screen stays open so the name can still be typed.
        assertFalse(create.isFinishing());
        assertEquals(Localization.t("new_point_needs_name"), ShadowToast.getTextOfLatestToast());
        // A save that was refused stores no point.
        assertEquals(List.of(), userPoiNames());

        ((EditText) create.findViewById(R.id.poi_title)).setText("Our picnic spot");
        ((EditText) create.findViewById(R.id.description)).setText("Shade under the pines");
        create.findViewById(R.id.save).performClick();
        assertTrue(create.isFinishing());
        assertEquals(List.of("Our picnic spot"), userPoiNames());

        // The next sync keeps the user's point.
        Task<Void> sync = RouteCore.getCore().fullRouteSync();
        // Waits at most 60 seconds of wall time, running queued work in 100 ms steps, so a sync
        // that never ends fails the assertion below instead of hanging the test.
        long end = System.currentTimeMillis() + 60000;
        while (!sync.isCompleted() && System.currentTimeMillis() < end) StartApp.run(100);
        assertTrue("synced", sync.isCompleted());
        // The sync must not replace or drop the point made on the device.
        assertEquals(List.of("Our picnic spot"), userPoiNames());
    }

    @Test
    public void aUserPoiWhoseStopIsGoneStaysWhenTheNextOneIsSaved() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        // A point the user made earlier on a stop that the content no longer has, reloaded as
        // after a sync. The points' file path is static: forget an earlier test's.
        Field path = UserPoint.Manager.class.getDeclaredField("mPath");
        path.setAccessible(true);
        path.set(null, null);
        // Stop 9999 stands for a stop that the content does not have; the point has to survive
        // being saved over.
        Files.writeString(Utils.getFullPath("UserPoints.json").toPath(),
                "[{\"id\":1,\"name\":\"Old bench\",\"image\":\"old.jpg\",\"stop\":9999}]");
        UserPoint.Manager.reload();
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        ((ListView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        Activity route = StartApp.next(list);

        // The route screen opens the new point's screen for a photo taken on the route.
        File photo = new File(GalleryUtils.getOutputMediaDir(), "bench.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera step is skipped here; the new point's screen gets only the file's name and
        // looks for it in the output media directory, which is why the photo is written there.
        route.startActivity(new Intent(route, CreatePOIActivity.class).putExtra(CreatePOIActivity.FILENAME_KEY, photo.getName()));
        Activity create = StartApp.next(route);
        StartApp.run(300);
        ((EditText) create.findViewById(R.id.poi_title)).setText("Bench by the river");
        create.findViewById(R.id.save).performClick();

        assertTrue(create.isFinishing());
        // Compared as a set, because the order of the saved points is not part of the rule.
        assertEquals(Set.of("Old bench", "Bench by the river"), new HashSet<>(userPoiNames()));
    }

    /** A photo that the camera app left unreadable still opens the new point's screen, which saves the point. */
    @Test
    public void anUnreadablePhotoStillMakesAPoint() throws Exception {
        StubServer.start();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        ((ListView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        Activity route = StartApp.next(list);

        route.findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(route).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A zero-byte file: the camera returned OK but left nothing to decode.
        new FileOutputStream(output.getPath()).close();
        shadowOf(route).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        StartApp.run(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity create = StartApp.next(route);
        StartApp.run(300);

        ((EditText) create.findViewById(R.id.poi_title)).setText("Blank photo spot");
        create.findViewById(R.id.save).performClick();
        assertTrue(create.isFinishing());
        // Only checks that the new name is among the user's points.
        assertTrue(userPoiNames().toString(), userPoiNames().contains("Blank photo spot"));
    }

    /**
     * Names come from getCodeName of every point of type user, in the order RouteCore returns
     * them.
     */
    private static List<String> userPoiNames() {
        List<String> names = new ArrayList<>();
        for (Point p : RouteCore.getPoisOfType(Point.PointType.user)) names.add(p.getCodeName());
        return names;
    }
}
