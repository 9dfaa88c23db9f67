/*
 * Stores named special dates in the custom_days table and checks dates against Portuguese weekday
 * names. The date is the primary key and the name is indexed. getBaseDays lazily builds a map from
 * the seven weekday names to Calendar constants. getInvertediBaseDays builds the reverse map from
 * it, which lets isValid(List, Date) turn a date into its weekday name and look that name up in a
 * route's allowed days.
 */
package pt.beware.RouteCore;

import android.util.SparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable(tableName = "custom_days")
public class CustomDay extends BaseDaoEnabled {
    public static final String CN_DATE = "date";
    public static final String CN_NAME = "name";

    public CustomDay() {
    }

    public CustomDay(Date day, String name) {
        this.date = day;
        this.name = name;
    }

    @DatabaseField(id = true)
    Date date;

    @DatabaseField(index = true)
    String name;


    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        DateFormat df = new SimpleDateFormat(CalendarManager.DATE_FORMAT, Locale.UK);
        return df.format(date) + ":" + name;
    }

    /**
     * day must be one of the seven base names. Otherwise the lookup returns null, and unboxing it
     * for the == comparison throws NullPointerException.
     */
    public static boolean isValid(String day, Date date) {
        Integer namedWeekDay = getBaseDays().get(day);
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int dateWeekDay = instance.get(Calendar.DAY_OF_WEEK);
        return namedWeekDay == dateWeekDay;
    }


    /**
     * The map is filled on first use by getBaseDays; until then the field is null.
     */
    public static Map<String, Integer> baseDays;
    private static Map<String, Integer> getBaseDays() {
        if (baseDays == null) {
            baseDays = new HashMap<>();
            baseDays.put("domingo", Calendar.SUNDAY);
            baseDays.put("segunda", Calendar.MONDAY);
            baseDays.put("terca", Calendar.TUESDAY);
            baseDays.put("quarta", Calendar.WEDNESDAY);
            baseDays.put("quinta", Calendar.THURSDAY);
            baseDays.put("sexta", Calendar.FRIDAY);
            baseDays.put("sabado", Calendar.SATURDAY);

        }
        return baseDays;

    }

    private static SparseArray<String> iBaseDays;
    private static SparseArray<String> getInvertediBaseDays() {
        if (iBaseDays == null) {
            iBaseDays = new SparseArray<>();
            for (Map.Entry<String, Integer> e : getBaseDays().entrySet()) {
                iBaseDays.put(e.getValue(), e.getKey());
            }
        }
        return iBaseDays;
    }

    /**
     * Converts the date's weekday to its name and checks whether the list contains it. A Wednesday
     * gives DAY_OF_WEEK 4, which maps to "quarta". Custom day names in the list never match here.
     */
    public static boolean isValid(List<String> days, Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int dateWeekDay = instance.get(Calendar.DAY_OF_WEEK);
        return days.contains(getInvertediBaseDays().get(dateWeekDay));
    }
}
