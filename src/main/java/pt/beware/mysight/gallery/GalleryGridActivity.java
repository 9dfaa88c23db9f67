/*
 * Shows the photos of one album as a grid of thumbnails and opens a single-photo screen when one
 * is tapped. onCreate reads the "position" extra as a place ID and takes that album from the
 * images shared through GalleryObjects. Place ID -1 means the "all" album: it shows every photo
 * rather than the album's own list, and ImageAdapter and onResume test for -1 in the same way.
 * Cell height is computed only after the grid has been laid out, and the adapter is installed at
 * that point. onResume reloads the album each time, finishes when there is nothing to show, and
 * installs a fresh adapter.
 */
package pt.beware.mysight.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renleren.common.utils.CodeUtils;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.utils.GalleryObjects;
import pt.beware.mysight.utils.GridImageView;

public class GalleryGridActivity extends MySightActivity {



    /**
     * Reloaded in onResume. A place ID of -1 selects the all-photos branch, and a placeholder with
     * ID -2 stands in when no album is found.
     */
    private RouteAlbum album;
    /**
     * Cell height in pixels. It stays 0 until the global-layout callback has run.
     */
    private int max_height;
    private GridView gridview;
    /**
     * Filled only when the album's place ID is -1; the other branches never read it.
     */
    private ArrayList<RoutePhoto> allPhotos;
    private int placeID;
    private String albumName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_grid);

        // This holds a place ID, not a list index: GalleryListActivity puts item.getPlaceID()
        // under this key.
        placeID = getIntent().getExtras().getInt("position");

        album = GalleryObjects.getInstance().getImages().getAlbumFromID(placeID);
        if (album.getPlaceID()==-1) {
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();
        }
        Log.v("MySight", "Album has " + album.getPhotos().size() + " photos.");



        gridview = (GridView) findViewById(R.id.gridview);
        // cell height depends on the grid width, so wait for the first layout pass
        CodeUtils.runOnGlobalLayout(gridview, new Runnable() {
            @Override
            public void run() {
                int nc = 3;
                Log.v("MySight", "Grid size: " + gridview.getWidth());
                // The column width is floored, then three horizontal offsets are subtracted. For
                // example, a 1080 px grid gives 1080/3 = 360; with a 4 px offset, 360 - 12 = 348
                // px per cell.
                max_height = (int) (
                        Math.floor((float)gridview.getWidth() / nc)
                        - 3*getResources().getDimension(R.dimen.grid_horizontal_offset)
                );

                Log.v("MySight", "Max height: " + max_height);


                gridview.setAdapter(new ImageAdapter(GalleryGridActivity.this));
            }
        });

        RoutePoint poi;
        RouteCore.getCore();
        poi = RouteCore.getRoutePointById(album.getPlaceID());

        // The title is the localized "all" label for ID -1. Otherwise it is the route point's
        // name, or "Point <id>" when RouteCore has no point with that ID.
        albumName = album.getPlaceID() == -1 ? Localization.t("all") : poi != null ? poi.getName() : "Point "+album.getPlaceID();

        navBar.setTitle(albumName);


    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // This must pick the same list that getView indexes, or positions would run past its
            // end.
            return album.getPlaceID() == -1 ? allPhotos.size() : album.getPhotos().size();
        }

        @Nullable
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridImageView imageView;
            String s ;
            // A recycled view already has its background and layout params. Only the bitmap and
            // the click listener are rebound for the new position.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new GridImageView(mContext);

                imageView.setBackgroundColor(0xff000000);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, max_height));
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (GridImageView) convertView;
            }

            s = album.getPlaceID()== -1 ? allPhotos.get(position).getFilename() : album.getPhotos().get(position).getFilename();

            // The thumbnail has the same file name as the photo and is read from the thumbs
            // directory that GalleryListActivity writes into.
            File f = new File(GalleryUtils.getThumbsDir(GalleryGridActivity.this),s);

            imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GalleryGridActivity.this, GalleryPhoto.class);
                    // For the "all" album, position indexes allPhotos; otherwise it indexes the
                    // album's own photo list. The album ID sent alongside tells GalleryPhoto which
                    // list applies.
                    i.putExtra("position", position);
                    i.putExtra("album",album.getPlaceID());

                    startActivity(i);
                }
            });
            return imageView;
        }

    }

    @Override
    public void onResume () {
        super.onResume();

        // The album is fetched again because the photo screen may have changed the shared images
        // while this screen was paused.
        album = GalleryObjects.getInstance().getImages().getAlbumFromID(placeID);
        if (album==null) {
            album = new RouteAlbum();
            // The placeholder ID -2 sends a missing album through the else branch below, so its
            // photo count decides whether the screen closes.
            album.setPlaceID(-2);
        }

        if (album.getPlaceID()==-1) {
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();

            if (allPhotos==null || allPhotos.size()==0) {
                finish();
            }
        }

        else {
            if (album.getPhotos().size()==0) {
                finish();
            }
        }

        gridview.setAdapter(new ImageAdapter(this));
        // The shared gridchanged flag is cleared only after the new adapter is in place.
        GalleryObjects.getInstance().gridchanged=false;


    }
}
