/*
 * Holds four integer margins (left, right, top and bottom) and lets Android pass them between
 * components as a Parcelable. writeToParcel writes them in that order, and the Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package pt.beware.surveys.misc;

import android.os.Parcel;
import android.os.Parcelable;

public class Margins implements Parcelable {

	private int mLeft;
	private int mRight;
	private int mTop;
	private int mBottom;

	public Margins(int left, int right, int top, int bottom) {
		setMarginLeft(left);
		setMarginRight(right);
		setMarginTop(top);
		setMarginBottom(bottom);
	}

	/**
	 * Reads must follow the exact order used in writeToParcel; swapping two lines would silently
	 * exchange two margins.
	 */
	public Margins(Parcel in) {
		mLeft = in.readInt();
		mRight = in.readInt();
		mTop = in.readInt();
		mBottom = in.readInt();
	}

	/**
	 * Android looks up this static field by name to rebuild Margins objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Margins> CREATOR = new Parcelable.Creator<Margins>() {

		public Margins createFromParcel(Parcel in) {
			return new Margins(in);
		}

		public Margins[] newArray(int size) {
			return new Margins[size];
		}

	};

	public void setMarginLeft(int mLeft) {
		this.mLeft = mLeft;
	}

	public int getMarginLeft() {
		return mLeft;
	}

	public void setMarginRight(int mRight) {
		this.mRight = mRight;
	}

	public int getMarginRight() {
		return mRight;
	}

	public void setMarginTop(int mTop) {
		this.mTop = mTop;
	}

	public int getMarginTop() {
		return mTop;
	}

	public void setMarginBottom(int mBottom) {
		this.mBottom = mBottom;
	}

	public int getMarginBottom() {
		return mBottom;
	}

	/**
	 * Returns 0 because only plain ints are written and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLeft);
		dest.writeInt(mRight);
		dest.writeInt(mTop);
		dest.writeInt(mBottom);
	}
}
