/*
 * Shows one photo of a gallery album in a ViewFlipper with its neighbours preloaded, and lets the
 * user step back and forward with wrap-around, move the photo to another route point, share it or
 * delete it. onCreate reads the start position and album id from the intent, then initializations
 * picks the photo list, initImages fills the flipper, initPicker builds a two-page pager of
 * RouteChooser fragments, and setNav adds the share and delete buttons. Route and point indices
 * come in two pairs: routeSelected/pointSelected hold the photo's saved location, and
 * newRouteSelected/newPointSelected hold the picker's pending choice, which resetSelection
 * overwrites and confirmChange commits.
 */
package pt.beware.mysight.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ShareHelper;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.routes.RouteChooser;
import pt.beware.mysight.utils.GalleryObjects;

/**
 * Activity that shows a gallery photo and lets the user browse, relocate, share or delete it.
 */
public class GalleryPhoto extends MySightActivity {

    private static final String TAG = CodeUtils.getTag(GalleryPhoto.class);

    /**
     * current_pos indexes getPhotos() and total_pos is that list's size; bottom_margin keeps the
     * picker's layout margin so it can be restored when the picker slides away.
     */
    private int current_pos,
            current_album,
            bottom_margin,
            total_pos;
    private RouteAlbum album;
    private ViewFlipper flipper;
    private TextView date,
            album_title;
    private Button back_bt,
            forward_bt,
            change_location,
            cancel_bt,
            choose_bt;
    private LinearLayout picker;
    private ViewPager pager;
    /**
     * routeSelected and newRouteSelected index routes, while pointSelected and newPointSelected
     * index rPoints, the point list of the route in use.
     */
    private int routeSelected,
            pointSelected,
            newRouteSelected,
            newPointSelected;
    /**
     * Filled as the adapter creates pages; the code reads index 0 as the route page and index 1 as
     * the point page.
     */
    private ArrayList<RouteChooser> fragments;
    private ArrayList<RoutePoint> rPoints;
    private ArrayList<Route> routes = null;
    /**
     * True while the picker is open, so the back key closes the picker instead of the screen.
     */
    private boolean picker_activated = false;
    /**
     * Only filled when the album's place id is -1; otherwise the album's own list is used.
     */
    private ArrayList<RoutePhoto> allPhotos;
    /**
     * Day-month-year with hours and minutes, used for the caption under the photo.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_photo);
        pager = (ViewPager) findViewById(R.id.pager);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        date = (TextView) findViewById(R.id.date);
        album_title = (TextView) findViewById(R.id.album);
        change_location = (Button) findViewById(R.id.change_location);
        picker = (LinearLayout) findViewById(R.id.picker);
        cancel_bt = (Button) findViewById(R.id.cancel);
        choose_bt = (Button) findViewById(R.id.choose);
        back_bt = (Button) findViewById(R.id.back);
        forward_bt = (Button) findViewById(R.id.forward);

        // Both extras are required; a missing extras bundle makes getExtras() return null and this
        // line throw.
        current_pos = getIntent().getExtras().getInt("position");
        current_album = getIntent().getExtras().getInt("album");

        fragments = new ArrayList<RouteChooser>();

        tt(change_location, choose_bt, cancel_bt);
        tt(R.id.choose_stop_title);

        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        forward_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goForward();
            }
        });

        change_location.setOnClickListener(change_location_action);

        cancel_bt.setOnClickListener(cancel_location_action);

        choose_bt.setOnClickListener(choose_location_action);

        // Read before any animation so the closed position can be restored later.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
        bottom_margin = params.bottomMargin;

        // Order matters: initializations sets album and total_pos, and routes must be loaded
        // before initImages, because setCurrentInfo indexes it.
        initializations();
        routes = RouteCore.getCore().getValidRoutes();
        initImages();
        initPicker();
        setNav();

    }

    private void initializations() {
        Log.v("MySight", "Current photo:" + current_pos);
        album = GalleryObjects.getInstance().getImages().getAlbumFromID(current_album);

        // A place id of -1 means the full photo list from getAllPhotos is browsed instead of one
        // album's photos.
        if (album.getPlaceID() == -1) {
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();
            total_pos = allPhotos.size();
        } else total_pos = album.getPhotos().size();

    }

    private void initPicker() {
        // If the photo's point or its route is unknown, routeSelected and pointSelected keep their
        // previous values (0 on first use).
        RoutePoint rp = RouteCore.getCore().getRoutePointById(getPhotos().get(current_pos).getPointID());

        if (rp != null) {
            Route route = rp.getRoute();
            if (route != null) {
                routeSelected = getRoutePosition(rp.getRoute().getId());
                rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
                pointSelected = getPointPosition(rp.getId());
            }
        }

        // Done before the adapter exists so the pending pair already matches the saved location
        // when the pages are built.
        resetSelection();
        MyPageAdapter adapter = new MyPageAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
    }

    private void cancelPicker() {
        Animation out = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_out);
        // Fill-after keeps the slid-out position until the end listener moves the real margin and
        // clears the animation.
        out.setFillAfter(true);
        picker_activated = false;
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
                params.bottomMargin = bottom_margin;
                picker.setLayoutParams(params);
                picker.clearAnimation();
                // Closing without choosing puts the saved route and point back into both picker
                // pages.
                cancelChange();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        picker.startAnimation(out);
    }

    private void setRightAnimation() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
    }

    private void setLeftAnimation() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
    }

    private ArrayList<RoutePhoto> getPhotos() {
        return album.getPlaceID() == -1 ? allPhotos : album.getPhotos();
    }

    private void initImages() {
        if (flipper != null) flipper.removeAllViews();
        // Clamps the position after a deletion shrank the list, e.g. 4 photos left with
        // current_pos 4 gives 3.
        if (getPhotos().size() <= current_pos) current_pos = getPhotos().size() - 1;
        setFlipperImage(0, getPhotos().get(current_pos));
        // Builds a window of previous, current and next; inserting the previous photo at index 0
        // pushes the current one to index 1, and the next is added after the displayed child. With
        // exactly two photos only the other one is added, since it is both previous and next.
        if (total_pos > 1) {
            if (current_pos == 0) {
                setFlipperImage(0, getPhotos().get(total_pos - 1));
                if (total_pos > 2)
                    setFlipperImage(flipper.getDisplayedChild() + 1, getPhotos().get(current_pos + 1));
            } else if (current_pos == total_pos - 1) {
                setFlipperImage(0, getPhotos().get(current_pos - 1));
                // At the last photo the next neighbour wraps to the first, placed after the
                // current one.
                if (total_pos > 2) setFlipperImage(flipper.getDisplayedChild() + 1, getPhotos().get(0));
            } else {
                setFlipperImage(0, getPhotos().get(current_pos - 1));
                if (total_pos > 2)
                    setFlipperImage(flipper.getDisplayedChild() + 1,
                            getPhotos().get(current_pos + 1));
            }
        }

        setCurrentInfo();
    }

    private void setCurrentInfo() {
        RoutePhoto photo = getPhotos().get(current_pos);
        date.setText(df.format(photo.getDate().getTime()));
        album_title.setText(photo.getPointName());

        // Same lookup as initPicker, so after each step the saved indices follow the photo now
        // shown.
        RoutePoint rp = RouteCore.getCore().getRoutePointById(getPhotos().get(current_pos).getPointID());

        if (rp != null) {
            Route route = rp.getRoute();
            if (route != null) {
                routeSelected = getRoutePosition(rp.getRoute().getId());
                rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
                pointSelected = getPointPosition(rp.getId());
            }
        }
    }

    private void moveLeft() {
        setLeftAnimation();
        // An index of -1 or past the end is wrapped around by the flipper, which is what lets
        // two-photo and one-photo albums cycle.
        flipper.setDisplayedChild(flipper.getDisplayedChild() - 1);
        Log.v("MySight", "Current flipper view: " + flipper.getDisplayedChild());
    }

    private void moveRight() {
        setRightAnimation();
        flipper.setDisplayedChild(flipper.getDisplayedChild() + 1);
        Log.v("MySight", "Current flipper view: " + flipper.getDisplayedChild());
    }

    private void goBack() {
        moveLeft();
        // Wraps to the last photo, e.g. 5 photos at index 0 go to index 4.
        if (current_pos == 0) current_pos = total_pos - 1;
        else current_pos--;

        // After the move the old previous view is shown at 0; removing the old next and inserting
        // a new previous at 0 restores the three-view window with the current photo at index 1.
        if (total_pos > 2) {
            flipper.removeViewAt(2);
            addLeftView();
        }
        setCurrentInfo();
        resetSelection();
    }

    private void addLeftView() {
        // Inserted at the front; the first photo's previous neighbour is the last photo.
        if (current_pos == 0) setFlipperImage(0, getPhotos().get(total_pos - 1));
        else setFlipperImage(0, getPhotos().get(current_pos - 1));
    }

    private void addRightView() {
        // Called with two children left, so index 2 appends the new next; the last photo's next
        // neighbour is the first.
        if (current_pos == total_pos - 1) setFlipperImage(2, getPhotos().get(0));
        else setFlipperImage(2, getPhotos().get(current_pos + 1));
    }

    private void goForward() {
        moveRight();
        if (current_pos == total_pos - 1) current_pos = 0;
        else current_pos++;

        if (total_pos > 2) {
            // Removing the oldest view shifts the shown view down to index 1 before the new next
            // is appended at 2.
            flipper.removeViewAt(0);
            addRightView();
        }
        setCurrentInfo();
        resetSelection();
    }

    private void setFlipperImage(int pos, RoutePhoto photo) {
        ImageView image = new ImageView(getApplicationContext());
        File f = new File(GalleryUtils.getOutputMediaDir(), photo.getFilename());
        // Decodes the file from the shared media directory by its stored filename, asking for
        // about 300dp on each side.
        image.setImageBitmap(UIL.loadSync(f.getAbsolutePath(), ImageUtils.dp2px(300), ImageUtils.dp2px(300)));
        flipper.addView(image, pos);
    }

    private View.OnClickListener change_location_action = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The picker always opens on the route page.
            pager.setCurrentItem(0);
            Animation in = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_in);
            in.setFillAfter(true);
            picker_activated = true;
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker
                            .getLayoutParams();
                    // Once the slide-in ends, the margin is set to 0 so the picker stays visible
                    // after the animation is cleared.
                    params.bottomMargin = 0;
                    picker.setLayoutParams(params);
                    picker.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            picker.startAnimation(in);
        }

    };


    /**
     * Only the pending pair changes: the point page gets the chosen route's points, the pending
     * point resets to the first, and the pager flips to the point page.
     */
    public void routeSelected(int position) {
        rPoints = (ArrayList<RoutePoint>) routes.get(position).getRoutePoints();
        fragments.get(1).setPointList(rPoints);
        newRouteSelected = position;
        newPointSelected = 0;
        fragments.get(1).setSelected(0);
        pager.setCurrentItem(1);
    }

    public void pointSelected(int index) {
        newPointSelected = index;
    }

    public void confirmChange() {
        // Read before the photo's point id is overwritten, so changePhoto can move the photo from
        // the old point to the new one.
        int oldPoint = getPhotos().get(current_pos).getPointID();
        Log.v("MySight", "Changing photo. Old: " + oldPoint + " New: " + newPointSelected);

        // newPointSelected indexes rPoints, which holds the pending route's points after
        // routeSelected or the photo's route after setCurrentInfo.
        RoutePoint newRoutePoint = rPoints.get(newPointSelected);
        newRoutePoint.setKeep(true);
        getPhotos().get(current_pos).setPointID(newRoutePoint.getId());

        GalleryObjects.getInstance().getImages().changePhoto(oldPoint, newRoutePoint.getId(), getPhotos().get(current_pos));

        if (getPhotos().size() > current_pos)
            album_title.setText(getPhotos().get(current_pos).getPointName());

        // The whole collection is rewritten to the config file, then both flags on the shared
        // GalleryObjects are raised.
        GalleryUtils.saveRoutesImages(this, GalleryObjects.getInstance().getImages());
        GalleryObjects.getInstance().gridchanged = true;
        GalleryObjects.getInstance().listchanged = true;
        // Commits the pending pair as the saved location, so a later reset keeps the new choice.
        routeSelected = newRouteSelected;
        pointSelected = newPointSelected;
    }

    public void cancelChange() {
        resetSelection();

        // After the reset newRouteSelected equals the saved route, so rPoints and the point page
        // show that route's points again.
        rPoints = (ArrayList<RoutePoint>) routes.get(newRouteSelected).getRoutePoints();
        if (fragments != null && fragments.size() > 1) {
            fragments.get(0).setSelected(newRouteSelected);
            fragments.get(1).setPointList(rPoints);
            fragments.get(1).setSelected(newPointSelected);
        }
    }

    private void resetSelection() {
        newPointSelected = pointSelected;
        newRouteSelected = routeSelected;

        // The pages may not exist yet, so updating them is skipped until the adapter has made
        // both.
        if (fragments != null && fragments.size() > 1) {
            fragments.get(0).setSelected(routeSelected);
            fragments.get(1).setSelected(pointSelected);
        }
        Log.v("MySight", "Resetting selection. Route selected: " + routeSelected + " Point selected: " + pointSelected);
    }

    private View.OnClickListener cancel_location_action = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelPicker();
        }
    };

    private View.OnClickListener choose_location_action = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The change is committed before the slide-out; unlike cancelPicker, the end of this
            // animation does not restore the old selection.
            confirmChange();

            Animation out = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_out);
            out.setFillAfter(true);
            picker_activated = false;
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker
                            .getLayoutParams();
                    params.bottomMargin = bottom_margin;
                    picker.setLayoutParams(params);
                    picker.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            picker.startAnimation(out);

        }
    };

    /**
     * Linear search; an unknown id falls back to 0, selecting the first route.
     */
    private int getRoutePosition(int routeID) {
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getId() == routeID) return i;
        }
        return 0;
    }

    private int getPointPosition(int pointID) {
        // Loads rPoints lazily from the saved route when no point list has been chosen yet.
        if (rPoints == null)
            rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
        for (int i = 0; i < rPoints.size(); i++) {
            if (rPoints.get(i).getId() == pointID) return i;
        }
        return 0;
    }

    /**
     * Two fixed pages: page 0 lists routes with the saved route marked, page 1 lists the saved
     * route's points with the saved point marked. The adapter calls getItem only when its
     * FragmentManager has no fragment for that page.
     */
    private class MyPageAdapter extends FragmentPagerAdapter {

        public MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                RouteChooser fragment = new RouteChooser();
                fragment.setup(routes, routeSelected);
                fragments.add(fragment);
                return fragment;
            } else {
                rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
                RouteChooser fragment = new RouteChooser();
                fragment.setup(pointSelected, rPoints);
                fragments.add(fragment);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onBackPressed() {
        if (picker_activated) cancelPicker();
        else super.onBackPressed();
    }

    // Private methods
    private boolean canMoveLeft() {
        return current_pos != 0;
    }

    View.OnClickListener postPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shares the current photo's file from the media directory with its custom name as the
            // text, using the app id from BuildConfig.
            RoutePhoto routePhoto = getPhotos().get(current_pos);
            File file = new File(GalleryUtils.getOutputMediaDir(), routePhoto.getFilename());
            ShareHelper.shareTextImage(GalleryPhoto.this, BuildConfig.facebookAppId, routePhoto.getCustomName(), file);
        }
    };

    /**
     * Adds a delete button and a share button, each 50dp wide and full height, to the inherited
     * navBar.
     */
    private void setNav() {
        ImageButton fb = new ImageButton(this);
        fb.setPadding(0, 0, 0, 0);
        fb.setScaleType(ImageView.ScaleType.FIT_XY);
        fb.setImageResource(R.drawable.button_facebook);
        int width = ImageUtils.dp2px(50);
        fb.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton trash = new ImageButton(this);
        trash.setPadding(0, 0, 0, 0);
        trash.setScaleType(ImageView.ScaleType.FIT_XY);
        trash.setImageResource(R.drawable.button_delete);
        trash.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GalleryPhoto.this);
                builder.setTitle(Localization.t("warning"));
                builder.setMessage("Are you sure you want to delete this photo?");
                builder.setNegativeButton(Localization.t("no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setPositiveButton(Localization.t("yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Remove the photo
                        RoutePhoto pho = getPhotos().get(current_pos);
                        // Deletion order: remove from the collection, save it, rebuild the list
                        // and count, then close when nothing is left. Otherwise the flipper and
                        // picker are rebuilt and goBack steps back once; e.g. deleting index 2 of
                        // 5 shows the old index 3 at position 2, then moves to index 1.
                        GalleryObjects.getInstance().getImages().removePhoto(pho);
                        GalleryUtils.saveRoutesImages(GalleryPhoto.this, GalleryObjects.getInstance().getImages());

                        initializations();
                        if (getPhotos().size() == 0) {
                            finish();
                        } else {
                            initImages();
                            initPicker();
                            goBack();
                        }
                    }
                });

                builder.show();
            }
        });



        fb.setOnClickListener(postPhoto);

        navBar.addView(trash);
        navBar.addView(fb);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
