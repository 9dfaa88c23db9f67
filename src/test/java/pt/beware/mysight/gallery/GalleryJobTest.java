package pt.beware.mysight.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RouteCore;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.routes.CreatePoiJobTest;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: photos taken from the gallery, browsed, moved to a stop's album, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryJobTest.RealViewAnimator.class)
public class GalleryJobTest {

    /**
     * Lets the viewer's ViewFlipper run its own code: Robolectric's shadow keeps the shown child
     * apart from the real field that addView and removeViewAt adjust, so removing the view before
     * the shown one shows the wrong photo, which a device doesn't.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * One channel at 200 and the others at 0, so shown() can still tell the colours apart after
     * JPEG compression: above 150 for the lit channel and under 60 for the rest leaves room for
     * drift.
     */
    private static final int RED = Color.rgb(200, 0, 0);
    private static final int GREEN = Color.rgb(0, 200, 0);
    private static final int BLUE = Color.rgb(0, 0, 200);

    @Test
    public void photosAreBrowsedMovedToAStopSharedAndDeleted() throws Exception {
        StubServer.start();
        // The device's media provider, which Android asks about a camera's file:// output.
        Robolectric.setupContentProvider(CreatePoiJobTest.MediaProvider.class, MediaStore.AUTHORITY);
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.gallery_img).performClick();
        GalleryListActivity gallery = (GalleryListActivity) StartApp.next(home);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.empty_image).getVisibility());

        // The photos are taken in the order red, green, blue, and the album keeps that order. So
        // position 1 is green and position 2 is blue, which the asserts below depend on.
        for (int colour : new int[]{RED, GREEN, BLUE}) takePhoto(gallery, colour);
        assertEquals(List.of("All (3)"), albumNames(gallery));

        // The album's grid, then its second photo.
        ListView albums = gallery.findViewById(R.id.list);
        albums.getChildAt(0).performClick();
        Activity grid = StartApp.next(gallery);
        GridView cells = grid.findViewById(R.id.gridview);
        StartApp.run(200);
        assertEquals(3, cells.getAdapter().getCount());
        cells.getAdapter().getView(1, null, cells).performClick();
        GalleryPhoto viewer = (GalleryPhoto) StartApp.next(grid);
        assertEquals(GREEN, shown(viewer));

        // Next, then previous past the first one wraps to the last.
        viewer.findViewById(R.id.forward).performClick();
        assertEquals(BLUE, shown(viewer));
        // Forward from green reached blue. Back twice goes green, then red, the first photo; one
        // more back wraps to blue, the last.
        viewer.findViewById(R.id.back).performClick();
        viewer.findViewById(R.id.back).performClick();
        assertEquals(RED, shown(viewer));
        viewer.findViewById(R.id.back).performClick();
        assertEquals(BLUE, shown(viewer));

        // Moves the blue photo to the second stop of the first route.
        viewer.findViewById(R.id.change_location).performClick();
        StartApp.run(300);
        ViewGroup pager = viewer.findViewById(R.id.pager);
        // Page 0's list must be the routes and page 1's the stops, as found depth-first in the
        // pager. If either page isn't built yet, this throws IndexOutOfBoundsException.
        ListView routeList = chooserList(pager, 0);
        routeList.getAdapter().getView(0, null, routeList).performClick();
        ListView stopList = chooserList(pager, 1);
        stopList.getAdapter().getView(1, null, stopList).performClick();
        viewer.findViewById(R.id.choose).performClick();
        // Matches the click at position 1 of the stop list only while that list shows the first
        // valid route's stops in route order.
        RoutePoint stop = RouteCore.getCore().getValidRoutes().get(0).getRoutePoints().get(1);
        assertEquals(stop.getName(), ((TextView) viewer.findViewById(R.id.album)).getText().toString());
        RoutesImages saved = GalleryUtils.getRoutesImages(viewer);
        assertEquals(1, saved.getAlbumFromID(stop.getId()).getPhotos().size());

        // Share offers the photo's file to other apps.
        ViewGroup navBar = viewer.findViewById(R.id.navbar);
        // Share is the last child of the nav bar and delete the one before it. Reordering the bar
        // changes which button these taps press.
        navBar.getChildAt(navBar.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared path must end with the file name of the one photo now in the stop's album.
        assertTrue(stream.getPath(), stream.getPath().endsWith(saved.getAlbumFromID(stop.getId()).getPhotos().get(0).getFilename()));

        // Delete, confirmed, takes the shown photo (red, after blue) out; the previous one shows.
        viewer.findViewById(R.id.forward).performClick();
        assertEquals(RED, shown(viewer));
        navBar.getChildAt(navBar.getChildCount() - 2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(200);
        // Red was first, so the previous photo wraps to blue, the last.
        assertEquals(BLUE, shown(viewer));
        // Three photos taken, one deleted.
        assertEquals(2, GalleryUtils.getRoutesImages(viewer).getTotalSize());

        // The gallery, opened again, shows the stop's album beside all photos.
        home.findViewById(R.id.gallery_img).performClick();
        // "All" comes first and still counts the blue photo that was moved to the stop's album.
        assertEquals(List.of("All (2)", stop.getName() + " (1)"), albumNames((GalleryListActivity) StartApp.next(home)));
    }

    /**
     * A photos' file left empty by a save cut short, and a screen rebuilt while the camera app was
     * open, still keep each new photo; the viewer opened on the last photo browses both ways.
     */
    @Test
    public void photosAreKeptThroughARebuiltScreenAndBrowsedFromTheLast() throws Exception {
        StubServer.start();
        Robolectric.setupContentProvider(CreatePoiJobTest.MediaProvider.class, MediaStore.AUTHORITY);
        Activity home = StartApp.launchToHome(false);
        // A zero-length photos.cfg, standing for a save cut short, is written before the gallery
        // first reads it.
        new FileOutputStream(new File(GalleryUtils.getPhotosDir(home), "photos.cfg")).close();
        home.findViewById(R.id.gallery_img).performClick();
        StartApp.run(300);
        // The gallery is built from its intent by hand, not through StartApp.next, so its
        // controller can destroy it and rebuild it later.
        Intent intent = shadowOf(home.getApplication()).getNextStartedActivity();
        ActivityController<GalleryListActivity> screen = Robolectric.buildActivity(GalleryListActivity.class, intent).setup();
        takePhoto(screen.get(), RED);

        // The camera is started before the screen is torn down. The rebuilt screen must learn the
        // output file from the saved state alone, since the result intent below is empty.
        Intent camera = takePhotoWithoutResult(screen.get(), GREEN);
        Bundle state = new Bundle();
        screen.pause().stop().saveInstanceState(state).destroy();
        screen = Robolectric.buildActivity(GalleryListActivity.class, intent).create(state).start();
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        screen.resume().visible();
        takePhoto(screen.get(), BLUE);
        assertEquals(List.of("All (3)"), albumNames(screen.get()));

        ListView albums = screen.get().findViewById(R.id.list);
        albums.getAdapter().getView(0, null, albums).performClick();
        Activity grid = StartApp.next(screen.get());
        GridView cells = grid.findViewById(R.id.gridview);
        StartApp.run(200);
        // Position 2 is the last photo, blue.
        cells.getAdapter().getView(2, null, cells).performClick();
        GalleryPhoto viewer = (GalleryPhoto) StartApp.next(grid);
        assertEquals(BLUE, shown(viewer));
        // Forward from the last photo wraps to red, the first.
        viewer.findViewById(R.id.forward).performClick();
        assertEquals(RED, shown(viewer));
        viewer.findViewById(R.id.back).performClick();
        viewer.findViewById(R.id.back).performClick();
        assertEquals(GREEN, shown(viewer));
    }

    /** Presses the camera button; the camera app writes a photo of one colour where asked. */
    private static void takePhoto(GalleryListActivity gallery, int colour) throws Exception {
        Intent camera = takePhotoWithoutResult(gallery, colour);
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** As takePhoto, up to the camera app's return; gives the camera's intent. */
    private static Intent takePhotoWithoutResult(GalleryListActivity gallery, int colour) throws Exception {
        StartApp.run(1100);
        gallery.findViewById(R.id.camera_bt).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return camera.intent;
    }

    private static List<String> albumNames(GalleryListActivity gallery) {
        ListView list = gallery.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The colour at the middle of the photo the viewer shows. */
    private static int shown(GalleryPhoto viewer) {
        ViewFlipper flipper = viewer.findViewById(R.id.flipper);
        Bitmap b = ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap();
        // If no colour matches, the raw pixel is returned, so a failed assert shows the colour
        // actually seen.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        if (Color.red(c) > 150 && Color.green(c) < 60 && Color.blue(c) < 60) return RED;
        if (Color.green(c) > 150 && Color.red(c) < 60 && Color.blue(c) < 60) return GREEN;
        if (Color.blue(c) > 150 && Color.red(c) < 60 && Color.green(c) < 60) return BLUE;
        return c;
    }

    /** The list of the picker's page (0 routes, 1 stops). */
    private static ListView chooserList(ViewGroup pager, int page) {
        List<ListView> lists = new ArrayList<>();
        collect(pager, lists);
        return lists.get(page);
    }

    private static void collect(View v, List<ListView> out) {
        // A ListView's own children are not searched; lists are collected in depth-first order.
        if (v instanceof ListView) out.add((ListView) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
