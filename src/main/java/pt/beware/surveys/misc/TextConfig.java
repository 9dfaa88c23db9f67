package pt.beware.surveys.misc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Colour, size (sp) and weight of one kind of survey text; Parcelable so it travels inside
 * SurveyConfig. The colour is a string for Color.parseColor.
 */
public class TextConfig implements Parcelable {

    /**
     * These defaults hold for any field left unset: black, 14 sp, regular weight.
     */
    private String color = "#000000";
    private int size = 14;
    private boolean bold = false;

    public TextConfig() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TextConfig(Parcel in) {
        // A colour written as null comes back as null, not as the default.
        color = in.readString();
        size = in.readInt();
        // The boolean travels as an int. Any non-zero value reads as true.
        bold = in.readInt() != 0;
    }

    public static final Parcelable.Creator<TextConfig> CREATOR = new Parcelable.Creator<TextConfig>() {

        public TextConfig createFromParcel(Parcel in) {
            return new TextConfig(in);
        }

        public TextConfig[] newArray(int size) {
            return new TextConfig[size];
        }
    };

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field goes here and into the Parcel constructor at the same position. A mismatch
        // reads wrong values without any error.
        dest.writeString(color);
        dest.writeInt(size);
        dest.writeInt(bold ? 1 : 0);
    }
}
