/*
 * Full-screen pager of zoomable images from a list of files, closed by tapping an image. open
 * stores the list both in a static field and as an intent extra. onCreate uses the static list
 * when present, else the extra, and finishes if neither exists. The static list is cleared once
 * the activity is finishing.
 */
package pt.beware.mysight.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.widgets.ZoomableArrayAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

public class ZoomGalleryActivity extends MySightActivity {

    private static List<File> paths;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vp);

        if (paths == null) {
            // The extra comes back as a Serializable, hence the cast; this path covers a launch
            // while the static field is empty.
            paths = (ArrayList<File>) getIntent().getSerializableExtra("paths");
            if (paths == null) {
                finish();
                return;
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        ZoomableArrayAdapter adapter = new ZoomableArrayAdapter(this, paths, new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        pager.setAdapter(adapter);

        CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        // With zero or one file the indicator is hidden.
        if (paths.size() > 1) {
            pagerIndicator.setRadius(ImageUtils.dp2px(4));
            pagerIndicator.setPageColor(Color.GRAY);
            pagerIndicator.setSnap(true);
            pagerIndicator.setFillColor(getResources().getColor(R.color.darker_gray));
            pagerIndicator.setStrokeWidth(0);
            pagerIndicator.setViewPager(pager);
        } else pagerIndicator.setVisibility(View.GONE);
    }

    @Override protected void onStop() {
        super.onStop();
        // Clearing only when finishing keeps the list across ordinary stops, while a later launch
        // without open reads its intent instead of an old list.
        if (isFinishing()) {
            paths = null;
        }
    }

    public static void open(Activity activity, ArrayList<File> paths) {
        ZoomGalleryActivity.paths = paths;
        Intent i = new Intent(activity, ZoomGalleryActivity.class);
        i.putExtra("paths", paths);
        activity.startActivity(i);

    }
}
