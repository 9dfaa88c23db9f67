/*
 * Lists photo albums, one per place, and lets the user add photos with the camera app. Each
 * onResume reloads the saved RoutesImages through GalleryUtils, shows its albums with
 * PhotosAdapter, and swaps in an empty-state image when there are no photos. The camera button
 * reserves an output file and a RoutePhoto named after it. onActivityResult dates that photo, adds
 * it to the images, and when the file exists writes a thumbnail and saves the images. The pending
 * file name survives activity recreation under the "photo" key. Tapping an album publishes the
 * images through GalleryObjects and opens GalleryGridActivity with the album's place ID.
 */
package pt.beware.mysight.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.utils.GalleryObjects;

public class GalleryListActivity extends MySightActivity {

    /**
     * The request code that onActivityResult matches to recognise a camera result.
     */
    int TAKE_PHOTO_CODE = 123;

    private ListView list;
    private RoutesImages images;
    private ArrayList<RouteAlbum> albums;
    private LinearLayout camera_bt;
    /**
     * The photo waiting for the camera result. It is set by camera_action or restored from saved
     * state in onCreate.
     */
    private RoutePhoto rp;
    private ImageView empty_image;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);

        camera_bt = (LinearLayout) findViewById(R.id.camera_bt);
        camera_bt.setOnClickListener(camera_action);

        empty_image = (ImageView) findViewById(R.id.empty_image);

        // Rebuilt while the camera was open: the photo it is writing is taken back.
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null) {
            rp = new RoutePhoto();
            rp.setFilename(savedInstanceState.getString("photo"));
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so changes made on the grid or photo screens show up here.
        initRoutesImages();

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(new PhotosAdapter(this, albums));


        //show empty image view if no photos
        checkIfExistingPhotos();
    }

    private void checkIfExistingPhotos() {
        // Exactly one album with zero photos counts as empty. Any other shape, including an empty
        // album list, shows the list.
        if (albums.size()==1 && albums.get(0).getPhotos().size()==0) {
            empty_image.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        else {
            empty_image.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }


    private void initRoutesImages() {
        images = GalleryUtils.getRoutesImages(this);
        // An unreadable config counts as no saved images, so a new photo still has a place.
        if (images == null) images = new RoutesImages();
        albums = new ArrayList<>();

        if (images!=null)
            albums = images.getAlbums();

        Log.v("MySight","Nr of albuns to show: "+albums.size());
    }



    private View.OnClickListener camera_action = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Calendar.getInstance().getTimeInMillis();
            File newfile = GalleryUtils.getOutputMediaFile();
            // Only the name is kept. onActivityResult rebuilds the path from
            // GalleryUtils.getOutputMediaDir() and this name, so the file has to be created in
            // that directory.
            String filename = newfile.getName();

            // The camera app writes the full-size image to this file URI instead of returning it
            // in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newfile));

            rp = new RoutePhoto();
            rp.setFilename(filename);

            startActivityForResult(intent, TAKE_PHOTO_CODE);
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed capture leaves rp set but adds nothing.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            Log.d("CameraDemo", "Pic saved");




            // The date recorded is when the result arrives, not when the picture was taken.
            rp.setDate(Calendar.getInstance());
            // A screen rebuilt while the camera was open gets here before onResume loads them.
            if (images == null) initRoutesImages();
            // The photo is added to the in-memory images whether or not its file exists. It
            // reaches storage only through the save in the file-exists branch.
            images.addPhoto(rp);

            File f = new File(GalleryUtils.getOutputMediaDir(), rp.getFilename());

            if (f.exists()) {
                Log.v("MySight", "File exists!");

                // The thumbnail is stored under the photo's file name, which is the name both
                // adapters look up in the thumbs directory.
                GalleryUtils.createThumbnail(this, f, rp.getFilename());


                GalleryUtils.saveRoutesImages(this, images);
                // onResume runs after this callback and rebuilds the adapter from the saved
                // images, so this refresh only covers the time in between.
                if (list != null) ((PhotosAdapter) list.getAdapter()).notifyDataSetChanged();
            } else {
                Log.v("MySight", "File does not exists!");
            }

            // Without a list yet, onResume, which follows, shows it.
            if (list != null) checkIfExistingPhotos();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rp != null) outState.putString("photo", rp.getFilename());
    }

    public class PhotosAdapter extends ArrayAdapter<RouteAlbum> {
        Context context;
        int layoutResourceId = R.layout.gallery_item;
        /**
         * A copy of the list passed in, made at construction. getView reads rows from this copy.
         */
        ArrayList<RouteAlbum> values;

        public PhotosAdapter(Context context, List<RouteAlbum> items) {
            super(context, R.layout.gallery_item, items);
            this.context = context;
            values = new ArrayList<RouteAlbum>();
            values.addAll(items);
        }


        public void update() {
            notifyDataSetChanged();

        }

        /**
         * Returning a view representing the item on position index
         * @param position Item index
         * @param convertView  Item view
         * @param parent  Item parent
         * @return Returns a view representing the item on position index
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final RouteAlbum item = values.get(position);

            if (row == null) {
                LayoutInflater inflater = GalleryListActivity.this.getLayoutInflater();

                row = inflater.inflate(layoutResourceId, parent, false);
            }


            TextView name = (TextView) row.findViewById(R.id.name);
            ImageView image = (ImageView) row.findViewById(R.id.thumb);

            // The "all" row counts every photo in the images, while a place row counts only its
            // own photos.
            int nItems = item.getPlaceID() == -1 ? images.getTotalSize() : item.getPhotos().size();

            if (item.getPlaceID() == -1) {
                name.setText(Localization.t("all") + " (" + nItems + ")");
                image.setImageResource(R.drawable.all);

            } else {
                // A place album's thumbnail is its first photo, so this relies on every non-"all"
                // album holding at least one photo.
                File f = new File(GalleryUtils.getThumbsDir(GalleryListActivity.this), item.getPhotos().get(0).getFilename());
                Log.v("MySight", "Loading place " + item.getPlaceID());

                RouteCore.getCore();
                RoutePoint poi = RouteCore.getRoutePointById(item.getPlaceID());

                if (poi != null) {
                    name.setText(poi.getName() + " (" + nItems + ")");
                } else {
                    name.setText("Point " + item.getPlaceID() + " (" + nItems + ")");
                }

                image.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));

                image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }

            // A final copy so the click listener below can read the count.
            final int itemCount = nItems;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Albums with no photos show a toast instead of opening an empty grid.
                    if (itemCount > 0) {
                        // GalleryGridActivity reads its album from GalleryObjects, so the images
                        // must be published before it starts.
                        GalleryObjects.getInstance().setImages(images);

                        Intent i = new Intent(GalleryListActivity.this, GalleryGridActivity.class);
                        // The place ID is sent under "position", which GalleryGridActivity reads
                        // back as its place ID.
                        i.putExtra("position", item.getPlaceID());
                        startActivity(i);
                    } else {
                        Toast.makeText(GalleryListActivity.this, "There are no images to show", Toast.LENGTH_SHORT).show();
                    }
                }

            });

            return row;
        }
    }


}
