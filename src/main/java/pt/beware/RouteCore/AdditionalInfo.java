/*
 * Holds a serializable record of extra details, with an id, localization codes for the name and
 * description, and optional multimedia and icon strings. The codes are looked up through
 * Localization.t on every call.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;

public class AdditionalInfo implements Serializable {
    private String descriptionCode;

    @Nullable
    private String multimedia;

    @Nullable
    private String icon;

    private int id;

    private String nameCode;



    public String getName() {
        return Localization.t(nameCode);
    }

    public String getDescription() {
        return Localization.t(descriptionCode);
    }

    @Nullable
    public String getMultimedia() {
        return multimedia;
    }

    @Nullable
    public String getIcon() {
        // stripToNull trims the icon and returns null when it is null or only whitespace, so
        // callers need one null check.
        return StringUtils.stripToNull(icon);
    }

}
