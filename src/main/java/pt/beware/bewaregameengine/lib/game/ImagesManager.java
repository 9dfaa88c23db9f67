package pt.beware.bewaregameengine.lib.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;

import pt.beware.bewaregameengine.lib.R;

public class ImagesManager {

    /**
     * This stays null until init runs; every helper reads instance.context, so calling one before
     * init throws a NullPointerException.
     */
    private static ImagesManager instance;
    private Context context;

    /**
     * Initializes the image manager
     *
     * @param thecontext The context used to load the images
     */
    public static void init(final Context thecontext) {
        // A new manager replaces any earlier one, so the most recent context wins.
        instance = new ImagesManager();
        instance.context = thecontext;
    }

    /**
     * Verify if a particular image has been stored in cache
     *
     * @param file the name of the image to verify
     * @return the path of the image in cache
     */
    private static String getImagePath(String file) {
        //The directory that the image is supposed to be
        File cacheDir = instance.context.getDir("PrizesPics", Context.MODE_PRIVATE);

        // The directory is created if needed, so a first lookup on a fresh install still works;
        // lookups never write the image.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        //Create a file to hold the image
        File f = new File(cacheDir, file);

        String path = null;
        // A null path means the image is not cached, and getImage treats that as a signal to
        // download.
        if (f.exists()) {
            path = f.getPath();
        }

        return path;
    }

    /**
     * Stores an image in cache
     *
     * @param bitmap   the bitmap to be saved
     * @param fileName the name of the file
     * @return the absolute path of the file
     */
    private static String storeImage(Bitmap bitmap, String fileName) {
        //The directory that the image will be stored
        File cacheDir = instance.context.getDir("PrizesPics", Context.MODE_PRIVATE);

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        //Create a file to hold the image
        File f = new File(cacheDir, fileName);
        // An existing file is deleted first, so a stale copy is replaced rather than partly
        // overwritten.
        if (f.exists()) {
            f.delete();
        }

        String path = null;

        // Any failure leaves path as null, so callers show nothing instead of a broken file.
        try {
            //Open a stream to write the image to.
            FileOutputStream fos = new FileOutputStream(f);

            //Write the bitmap to the stream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            //Clear off the stream
            fos.flush();
            fos.close();

            System.out.println("Image stored in cache!");
            path = f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error storing image in cache!");
        }

        return path;
    }

    /**
     * Process an image received from cache and puts it in a specified view
     *
     * @param path  the path of the image
     * @param image the ImageView in which the image should be seen
     */
    private static void imageToView(String path, ImageView image) {
        File imgFile = new File(path);
        // A missing file is skipped quietly; the view is also skipped if it is null.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if (image != null) {
                image.setImageBitmap(myBitmap);
            }
        }
    }

    /**
     * Shows an image in a view, using the cached copy if there is one.
     * Otherwise the image is downloaded and cached using an AsyncTask.
     *
     * @param fileName the file name of the image
     * @param url      the url from which the image will be downloaded
     * @param image    the ImageView in which the image should be seen
     */
    public static void getImage(String fileName, String url, ImageView image) {
        System.out.println("GETTING IMAGE " + fileName);
        String imagePath = getImagePath(fileName);

        // The cached copy is used without checking for staleness, so a new image on the server
        // under the same file name is never fetched.
        if (imagePath != null) {
            System.out.println("Image already stored -> " + imagePath + " Using it!");
            imageToView(imagePath, image);
        } else {
            System.out.println("Image doesn't exists. Loading from URL " + url);
            // Downloading runs off the main thread; the view is updated later in onPostExecute.
            new ProcessImage(fileName, url, image).execute();
        }
    }

    /**
     * Downloads an image with Picasso and sets it as the game marker.
     *
     * @param url The url of the image
     * @param oncomplete The runnable to execute on complete
     */
    public static void getImage(final String url, final Runnable oncomplete) {
        // The marker is set in the background, and oncomplete runs on the main thread even when
        // the download failed, in which case the marker is null.
        new GetImageTask(url, oncomplete).execute();
    }

    /**
     * Process the image by downloading/saving to cache before showing it to screen
     */
    private static class ProcessImage extends AsyncTask<String, Void, String> {

        private String path = null;
        private String url, fileName;
        private ImageView image;

        public ProcessImage(String f, String u, ImageView i) {
            url = u;
            image = i;
            fileName = f;
        }

        /**
         * The result is passed through the path field, not the return value; onPostExecute reads
         * the field.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                //Download the image
                Bitmap bitmap = Picasso.with(instance.context).load(url).get();

                //Save to cache
                path = storeImage(bitmap, fileName);

            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }

            return null;
        }

        /**
         * This runs on the main thread, so it is safe to touch the ImageView here.
         */
        @Override
        protected void onPostExecute(String result) {
            //If the image was saved, process it and show it to screen
            if (path != null) {
                ImagesManager.imageToView(path, image);
            }
        }
    }

    /**
     * Downloads the image with Picasso, scaled to the target icon width
     */
    private static class GetImageTask extends AsyncTask<String, Void, String> {

        private String url;
        private Runnable complete;

        public GetImageTask(final String u, final Runnable c) {
            url = u;
            complete = c;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                final Bitmap b = Picasso.with(instance.context).load(url).transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap bitmap) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        // This is the aspect ratio; for example, 200x100 gives 2.0.
                        float scale = (float) width / (float) height;

                        int newwidth = instance.context.getResources().getDimensionPixelSize(R.dimen.target_icon_width);

                        // The height keeps the aspect ratio; for example, a target width of 64 and
                        // a ratio of 2.0 give 32. A zero height earlier would give an infinite
                        // ratio.
                        int newheight = (int) ((float) newwidth / scale);

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false);
                        // The source is recycled only if a new bitmap was made, so the returned
                        // bitmap is never recycled.
                        if (scaledBitmap != bitmap) {
                            bitmap.recycle();
                        }
                        return scaledBitmap;
                    }

                    @Override
                    public String key() {
                        // A null key is left as written; Picasso uses key() to identify the
                        // transformation.
                        return null;
                    }
                }).get();
                // The marker is set from the background thread, before oncomplete runs.
                GameManager.setGameMarker(b);
            } catch (Exception e) {
                e.printStackTrace();
                GameManager.setGameMarker(null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            complete.run();
        }
    }
}
