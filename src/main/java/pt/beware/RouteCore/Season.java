/*
 * Maps a named date range to the ORMLite "seasons" table, with the name as primary key, and tests
 * whether a date falls within it.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "seasons")
public class Season extends BaseDaoEnabled {

    private static final String TAG = CodeUtils.getTag(Season.class);

    public static final String CN_NAME = "name";
    public static final String CN_START = "startDate";
    public static final String CN_END = "endDate";

    /**
     * The name is the primary key, so two seasons cannot share a name.
     */
    @DatabaseField(id = true)
    String name;

    @DatabaseField(columnName = CN_START)
    Date startDate;

    @DatabaseField(columnName = CN_END)
    Date endDate;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public Season() {
    }

    public Season(String name, Date start, Date end) {
        this.name = name;
        this.startDate = start;
        this.endDate = end;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Checks if the date is inside the season, inclusively
     */
    public boolean dateWithinSeason(Date d) {
        // Both bounds count as inside: a date equal to startDate or endDate passes. The date and
        // both bounds must be non-null.
        return (d.compareTo(startDate) == 0 || d.after(startDate)) && (d.compareTo(endDate) == 0 || d.before(endDate));
    }

    @Override
    public String toString() {
        // Prints the name and both dates as year-month-day, with a colon after the name and ">"
        // between the dates.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        return name + ":" + df.format(startDate) + ">" + df.format(endDate);
    }
}
