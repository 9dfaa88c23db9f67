/*
 * Keeps an ordered list of photos for one place id; a new album starts with an empty list and id
 * -1.
 */
package pt.beware.mysight.domain;

import android.util.Log;

import java.util.ArrayList;

public class RouteAlbum {

	private ArrayList<RoutePhoto> photos;
	private int placeID;
	
	public RouteAlbum() {
		photos = new ArrayList<RoutePhoto>();
		placeID = -1;
	}
	
	public ArrayList<RoutePhoto> getPhotos() {
		return photos;
	}
	public void setPhotos(ArrayList<RoutePhoto> photos) {
		this.photos = photos;
	}
	public int getPlaceID() {
		return placeID;
	}
	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}
	
	/**
	 * Matches by filename, not by object identity, and removes only the first photo with an equal
	 * filename. With no match, the list stays unchanged and only a log line is written.
	 */
	public void removePhoto(RoutePhoto photo) {
		int pos = -1;
		for (int i = 0; i < photos.size(); i++) {
			if (photos.get(i).getFilename().equals(photo.getFilename())) {
				pos = i;
				break;
			}
		}
		
		if (pos != -1) {
			Log.v("MySight", "Photo removed");
			photos.remove(pos);
		} else {
			Log.v("MySight", "Couldn't remove Photo");
		}
	}
	
	public void addPhoto(RoutePhoto photo) {
		photos.add(photo);
	}
	
	
}
