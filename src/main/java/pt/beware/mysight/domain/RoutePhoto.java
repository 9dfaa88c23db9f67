/*
 * Describes one photo by filename and date and links it to a route point. The point's display name
 * is looked up through RouteCore and cached in pointName, unless a custom name overrides it.
 */
package pt.beware.mysight.domain;

import java.util.Calendar;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;

public class RoutePhoto {
	private String filename;
	private Calendar date;
	private int pointID = -1;
	private String pointName = null;
	private String customName = null;
	
	/**
	 * A custom name wins. Otherwise the point name is resolved once and cached: id -1 gives the
	 * localized not_specific text, and an unknown point gives an empty string.
	 */
	public String getPointName() {
		if (customName == null) {
			if (pointName == null) {
				if (pointID == -1) {
					pointName = Localization.t("not_specific");
				}
				else {
					RoutePoint rp = RouteCore.getRoutePointById(pointID);
					if (rp != null) pointName = rp.getName();
				}
				if (pointName == null) pointName = "";
			}		
			return pointName;
		} else {
			return customName;
		}
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public Calendar getDate() {
		return date;
	}
	public void setDate(Calendar date) {
		this.date = date;
	}
	public int getPointID() {
		return pointID;
	}
	public void setPointID(int pointID) {
		this.pointID = pointID;
		// An id of -1, or one RouteCore cannot find, stores the name Unspecified, and an unknown
		// id is reset to -1. For example, setPointID(7) with no point 7 leaves pointID at -1.
		if (pointID == -1) pointName = "Unspecified";
		else {
			RoutePoint rp = RouteCore.getRoutePointById(pointID);
			pointName = rp != null ? rp.getName() : null;
		}
		
		if (pointName == null) { 
			pointName = "Unspecified";
			this.pointID = -1;
		}
	}
	public String getCustomName() {
		return customName;
	}
	public void setCustomName(String customName) {
		this.customName = customName;
	}
	
	
}
