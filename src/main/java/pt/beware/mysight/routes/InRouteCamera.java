/*
 * Launches the system camera to take a photo during a route, then records it in the route image
 * gallery and offers to create a point of interest from it. takeABeautifulPicture stores a pending
 * RoutePhoto in a static field and tags it with the current stop's id when there is one. The host
 * activity must forward its onActivityResult here so the pending photo can be completed. The
 * static images collection is loaded on the first successful result and reused after that, and
 * takeABeautifulPictureAction wraps the launch in a click listener.
 */
package pt.beware.mysight.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.widgets.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.gallery.GalleryUtils;

public class InRouteCamera {

    /**
     * onActivityResult acts only on results carrying this request code, so the host's other
     * requests pass through untouched.
     */
    public static final int TAKE_PHOTO_CODE = 7468;
    private static final String TAG = CodeUtils.getTag(InRouteCamera.class);
    /**
     * Shared between the launch and the result callback; each launch replaces it, so only the
     * latest capture is recorded.
     */
    private static RoutePhoto routePhoto;
    private static RoutesImages images;

    public static void takeABeautifulPicture(final Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes the full image to this file through EXTRA_OUTPUT, but only its name is
        // kept. The result handler rebuilds the path from GalleryUtils.getOutputMediaDir(), so
        // both calls must resolve to the same directory.
        File newfile = GalleryUtils.getOutputMediaFile();
        String filename = newfile.getName();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newfile));

        routePhoto = new RoutePhoto();
        routePhoto.setFilename(filename);

        // When a stop is current, its id is attached to the photo; otherwise the photo carries no
        // point id and goes to the unspecified album.
        RoutePoint p = RoutePositioning.getOrFail().getCurrentStop();
        if (p != null) {
            Log.v("MySight", "Setting photo for point " + p.getName());
            p.setKeep(true);
            routePhoto.setPointID(p.getId());
        } else {
            Log.v("MySight", "Setting photo for the UNSPECIFIED album");
        }

        activity.startActivityForResult(intent, TAKE_PHOTO_CODE);
    }

    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            Log.d("CameraDemo", "Pic saved");

            // The pending photo is null when no launch has set it in this process, so there is
            // nothing to complete.
            if (routePhoto == null) {
                Log.wtf(TAG, new RuntimeException("RoutePhoto is null."));
            } else {

                // The date is the moment the result is handled, not the moment the camera captured
                // the image.
                routePhoto.setDate(Calendar.getInstance());
                if (images == null) {
                    images = GalleryUtils.getRoutesImages(activity);
                }

                if (images == null) {
                    LoadingDialog.ErrorDialog(activity, "Error :(");
                    Log.e(TAG, "IMAGES IS NULL!");
                } else {
                    images.addPhoto(routePhoto);

                    // The file is checked because the thumbnail, save, copy and dialog below all
                    // need the image the camera was meant to write.
                    File f = new File(GalleryUtils.getOutputMediaDir(), routePhoto.getFilename());
                    if (f.exists()) {
                        Log.v("MySight", "File exists!");

                        GalleryUtils.createThumbnail(activity, f, routePhoto.getFilename());

                        // The collection is saved only after the thumbnail exists, and only in
                        // this branch where the file was found.
                        GalleryUtils.saveRoutesImages(activity, images);

                        try {
                            // A failed copy is only logged, so the user is still asked about
                            // creating a point.
                            FileUtils.copy(f, Utils.getFullPath(routePhoto.getFilename()));
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage() + "", e);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(Localization.t("notice"));
                        builder.setMessage(Localization.t("do_you_want_to_create_poi"));
                        builder.setNegativeButton(Localization.t("no"), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setPositiveButton(Localization.t("yes"), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(activity, CreatePOIActivity.class);
                                // The listener reads the static field when tapped, so it uses
                                // whichever photo is pending at that moment.
                                intent.putExtra("filename", routePhoto.getFilename());
                                intent.putExtra("pointID", routePhoto.getPointID());
                                activity.startActivity(intent);
                            }
                        });

                        builder.show();
                    } else {
                        Log.v("MySight", "File does not exists!");
                    }
                }
            }
        }

    }


    public static View.OnClickListener takeABeautifulPictureAction(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InRouteCamera.takeABeautifulPicture(activity);
            }
        };
    }

}
