/*
 * Groups photos into albums by route point id, and the album whose placeID is -1 collects photos
 * with no point. Adding a photo looks up the album for the photo's id, or appends one. Removing a
 * photo takes it out and drops its album once that album is empty. The -1 album is the exception:
 * the constructor creates it and both removal paths here skip it.
 */
package pt.beware.mysight.domain;

import android.support.annotation.Nullable;
import android.util.Log;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;

public class RoutesImages {

	private static final String TAG = CodeUtils.getTag(RoutesImages.class);
	private ArrayList<RouteAlbum> albums;

	public RoutesImages() {
		albums = new ArrayList<RouteAlbum>();
		RouteAlbum allAlbum = new RouteAlbum();
		allAlbum.setPlaceID(-1);
		albums.add(allAlbum);
	}

	public ArrayList<RouteAlbum> getAlbums() {
		return albums;
	}

	public void setAlbums(ArrayList<RouteAlbum> albums) {
		this.albums = albums;
	}

	public void addPhoto(RoutePhoto routePhoto) {
		
		if (routePhoto.getPointID() == -1) {
			RouteAlbum allAlbum = getAllAlbum();
			if (allAlbum != null) {
				allAlbum.getPhotos().add(routePhoto);
			} else {
				Log.w(TAG, "AllAlbum is null");
			}
		} else {
			// getAlbumFromID creates the album on a miss, so a photo for a new point starts its
			// own album.
			getAlbumFromID(routePhoto.getPointID()).getPhotos()
					.add(routePhoto);
		}
	}
	
	@Nullable public RouteAlbum getAllAlbum() {
		for (RouteAlbum album : albums) {
			if (album.getPlaceID() == -1) {
				return album;
			}
		}

		return null;
	}

	/**
	 * Returns the first album with this id, or appends and returns a new empty one, so the result
	 * is not null.
	 */
	public RouteAlbum getAlbumFromID(int pointID) {
		for (RouteAlbum album : albums) {
			if (album.getPlaceID() == pointID) {
				return album;
			}
		}

		RouteAlbum album = new RouteAlbum();
		album.setPlaceID(pointID);
		albums.add(album);
		return album;
	}

	/**
	 * Moves a photo from album received to album selectedPointID and leaves the photo's own
	 * pointID as it is.
	 */
	public void changePhoto(int received, int selectedPointID,
			RoutePhoto lastPhoto) {
		removePhotoFromAlbum(received, lastPhoto);
		getOrCreateAlbumFromID(selectedPointID).addPhoto(lastPhoto);
	}

	private RouteAlbum getOrCreateAlbumFromID(int selected) {
		RouteAlbum album = getAlbumFromID(selected);
		if (album == null) {
			album = new RouteAlbum();
			album.setPlaceID(selected);
			albums.add(album);
		}

		return album;
	}

	private void removePhotoFromAlbum(int fromAlbum, RoutePhoto routePhoto) {
		Log.v("MySight", "Removing photo from album " + fromAlbum);
		RouteAlbum album = getAlbumFromID(fromAlbum);
		if (album != null) {
			album.removePhoto(routePhoto);
			
			if (album.getPhotos().size() == 0 && album.getPlaceID() != -1) {
				removeAlbum(album);
			}
		}
	}
	
	private void removeAlbum(RouteAlbum album) {
		int pos = -1;
		for (int i = 0; i < albums.size(); i++) {
			if (albums.get(i).getPlaceID() == album.getPlaceID()) {
				pos = i;
				break;
			}
		}
		
		if (pos != -1) {
			albums.remove(pos);
		}
		
	}

	public int getTotalSize() {
		int total = 0;
		for (RouteAlbum album : albums) {
			total += album.getPhotos().size();
		}
		return total;
	}

	public ArrayList<RoutePhoto> getAllPhotos() {
		ArrayList<RoutePhoto> photos = new ArrayList<RoutePhoto>();

		for (RouteAlbum album : albums) {
			photos.addAll(album.getPhotos());
		}

		return photos;
	}

	public void removePhoto(RoutePhoto routePhoto) {

		// Finds the album by the photo's current pointID. If there is none, one is created and
		// then, being empty, removed again at once.
		RouteAlbum album = getAlbumFromID(routePhoto.getPointID());
		album.removePhoto(routePhoto);
		if (album.getPlaceID() != -1) {
			if (album.getPhotos().size() == 0) {
				removeAlbum(album);
			}
		}

	}

}
