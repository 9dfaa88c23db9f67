/*
 * Sets a GregorianCalendar to a date; addDays shifts it in place, returning the same calendar for
 * chaining.
 */
package com.renleren.common.utils;

import java.util.Date;
import java.util.GregorianCalendar;

/** A calendar with chainable date arithmetic. */
public class CFCalendar extends GregorianCalendar {
    public CFCalendar(Date date) {
        setTime(date);
    }

    public CFCalendar addDays(int n) {
        add(DAY_OF_MONTH, n);
        return this;
    }
}
