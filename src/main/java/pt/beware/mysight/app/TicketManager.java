/*
 * Keeps ticket validity as an expiry time in UserPreferences: isTicketValid accepts an
 * 18-character number and stores an expiry, and hasValidTicket compares the current time against
 * it.
 */
package pt.beware.mysight.app;

import com.renleren.common.CFApp;

import org.joda.time.LocalDate;

import pt.beware.mysight.UserPreferences;

public class TicketManager {
    public static boolean hasValidTicket() {
        return System.currentTimeMillis() < UserPreferences.getValidTicketUntil();
    }

    public static boolean isTicketValid(final String text) {
        boolean hasValidTicket = (text.length() == 18 || (CFApp.isTestDevice() && text.equals("18")));
        if (hasValidTicket) {
            try {
                Long.parseLong(text);
                // The expiry is the start of the day two days after today: a ticket entered on day
                // D holds until the midnight that starts D+2.
                UserPreferences.setValidTicketUntil(new LocalDate().plusDays(2).toDate().getTime());
            } catch (Exception e) { hasValidTicket = false; }
        }
        return hasValidTicket;
    }
}
