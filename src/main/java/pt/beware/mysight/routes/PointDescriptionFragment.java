/*
 * Shows a point's photos and localized description inside the point screen. onCreateView gets the
 * point from the host's MapContentHandler.getPoint and closes the activity if it is missing. It
 * shows a swipeable gallery for several images, a single 4:3 image for one, or nothing for none.
 * An audio button reflects player state: its click listener toggles stop versus play,
 * onEventMainThread mirrors player notifications onto its selected state, and onDestroyView
 * unregisters from those notifications.
 */
package pt.beware.mysight.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.AudioPlayer;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.GalleryWithStuff;
import pt.beware.mysight.utils.ZoomGalleryActivity;

public class PointDescriptionFragment extends MySightFragment {

	public static Enum TYPEFACE;

	private static final String TAG = CodeUtils.getTag(PointDescriptionFragment.class);
	private File audio;
	private ImageButton audioBtn;
	private Point point;
	private ViewGroup view;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated before the point check so that a view is still returned while the activity
		// finishes.
		view = (ViewGroup) inflater.inflate(R.layout.point_fragment, container, false);
		point = ((BaseRouteCoreGoogleMapBridge.MapContentHandler) getActivity()).getPoint();
		if (point == null) {
			Log.w(TAG, "onCreateView: NO POINT");
			getActivity().finish();
		} else {
			setupViews();
		}
		return view;
	}

	private void setupViews () {
		final ImageView imageView = (ImageView) view.findViewById(R.id.image);
		final GalleryWithStuff gallery = (GalleryWithStuff) view.findViewById(R.id.gallery);
		TextView textView = (TextView) view.findViewById(R.id.text);
		TypeFaceManager.setTypeFace(TYPEFACE, textView);

		final ArrayList<File> images = point.getMultimedia().getFiles("gallery");
		// More than one image uses the gallery at screen width minus 60 dp: 1080 px at density 3
		// gives 1080 - 180 = 900 px per image.
		if (images.size() > 1) {
			gallery.setVisibility(View.VISIBLE);

			int w = getResources().getDisplayMetrics().widthPixels;
			gallery.setImageWidth((int) (w - (60f * getResources().getDisplayMetrics().density)));
			gallery.setupWithImageList(images);
			imageView.setVisibility(View.GONE);

			gallery.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick (View v) {
					ZoomGalleryActivity.open(getActivity(), images);
				}
			});
		} else if (images.size() == 1) {
			// Decodes the single image synchronously on the calling thread.
			imageView.setImageBitmap(UIL.loadSync(images.get(0)));
			// The width is known only after layout, so the 3:4 height is set then: a width of 800
			// gives 600.
			CodeUtils.runOnGlobalLayout(imageView, new CodeUtils.RunnableWithView<ImageView>() {
				@Override public void run (ImageView view) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					int w = view.getWidth();
					params.height = w * 3 / 4;
					view.requestLayout();
				}
			});
			gallery.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick (View v) {
					ZoomGalleryActivity.open(getActivity(), images);
				}
			});

		} else {
			imageView.setVisibility(View.GONE);
			gallery.setVisibility(View.GONE);
		}

		// The empty default means desc is never null here. A whitespace-only description hides
		// both the text and the view below it.
		String desc = Localization.tf(point.getCodeDescription(), "");
		if (desc.trim().isEmpty()) {
			textView.setVisibility(View.GONE);
			view.findViewById(R.id.textBottom).setVisibility(View.GONE);
		} else {
			textView.setText(desc);
		}

		audioBtn = (ImageButton) view.findViewById(R.id.audioBtn);
		// Kept for audioExists and the click listener; the button itself is hidden just below
		// whatever this returns.
		audio = point.getMultimedia().getFirstFile("audios");

		audioBtn.setVisibility(View.GONE);
	}

	private boolean audioExists () {
		// Null gives false. Otherwise the file counts if it exists on disk or, by file name, in
		// the package.
		return audio != null && (audio.exists() || UIL.existsOnPackage(audio.getName()));
	}

	private boolean activityCanPlayAudios () {
		// False under any host other than PointActivity.
		return getActivity() instanceof PointActivity && ((PointActivity) getActivity()).canPlayAudios();
	}

	View.OnClickListener audioBtnClick = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			// The selected state means the file is playing; it is set only by onEventMainThread.
			if (v.isSelected()) {
				AudioPlayer.stop();
			} else {
				AudioPlayer.playOrResumeFile(audio);
			}
		}
	};

	/**
	 * PLAY selects the button and PAUSE or STOP deselect it. Any other status throws, so a new
	 * player status needs a case here.
	 */
	public void onEventMainThread (AudioPlayer.AudioPlayerNotification playerNotification) {
		switch (playerNotification.status) {
			case PLAY:
				audioBtn.setSelected(true);
				break;
			case PAUSE:
			case STOP:
				audioBtn.setSelected(false);
				break;
			default:
				throw new RuntimeException("audio status not implemented: " + playerNotification.status);
		}
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		// Stops notifications once the view is gone, so the handler no longer updates an audioBtn
		// from a destroyed layout.
		AudioPlayer.AudioPlayerNotification.unregister(this);
	}
}
