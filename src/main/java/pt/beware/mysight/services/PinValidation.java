/*
 * Checks and caches whether a route-access PIN grants access today. validatePin asks the server
 * through API.checkPin, stores the returned date range under a per-route metadata key and reports
 * whether today falls inside it. isValidToday later answers from that stored range without a
 * network call. Ranges are kept as "start;end" strings, where an empty side means that side is
 * open.
 */
package pt.beware.mysight.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFCalendar;
import com.renleren.common.utils.JSONDeserializable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pt.beware.RouteCore.Metadata;

public class PinValidation {

    private final int mRouteId;

    public enum State {
        VALID, INVALID, NEED_PIN
    }

    public PinValidation(int routeId) {
        this.mRouteId = routeId;
    }

    public State isValidToday() {
        Data data = Storage.get(mRouteId);

        // No stored range, or one that failed to parse in Storage.get, gives NEED_PIN; otherwise
        // today's date decides between VALID and INVALID.
        return (data != null ? data.isValidToday() ? State.VALID : State.INVALID : State.NEED_PIN);
    }

    public Task<Boolean> validatePin(String pin) {
        return validatePin(pin, mRouteId);
    }

    static Task<Boolean> validatePin(String pin, final int routeId) {
        return API.checkPin(pin, routeId).onSuccess(new Continuation<Data, Boolean>() {
            @Override
            public Boolean then(Task<Data> task) throws Exception {
                Data data = task.getResult();
                // The result is stored before it is evaluated, so a later isValidToday reads the
                // same range; a null result is passed to the metadata store as null.
                Storage.put(routeId, data);
                return data != null ? data.isValidToday() : false;
            }
        });
    }

    private static class Storage {

        @NonNull
        private static String key(int routeId) {
            // For example, route 7 maps to "PIN-Route-7", so each route keeps its own entry.
            return "PIN-Route-" + routeId;
        }

        private static void put(int routeId, @Nullable Data data) {
            Metadata.getMetadata().put(key(routeId), data != null ? data.toString() : null);
        }

        @Nullable
        private static Data get(int routeId) {
            String str = (String) Metadata.getMetadata().get(key(routeId));
            Data data = null;
            if (str != null) {
                try {
                    // A date that cannot be parsed is swallowed, leaving data null, which callers
                    // treat as no stored PIN.
                    data = new Data(str);
                } catch (ParseException ignored) {
                }
            }
            return data;
        }

    }

    public static class Data implements JSONDeserializable {

        final static String sep = ";";

        final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String StartDate;
        String EndDate;

        Date start;
        Date end;

        public Data(String s) throws ParseException {
            // keep trailing empty fields so an empty end date still yields two parts
            String[] d = s.split(sep, -1);
            // The string must contain the separator: without it, split returns one part and d[1]
            // throws ArrayIndexOutOfBoundsException, not ParseException.
            setStartDate(d[0]);
            setEndDate(d[1]);
        }

        @Override
        public String toString() {
            return StartDate + sep + EndDate;
        }

        public String getStartDate() {
            return StartDate;
        }

        public void setStartDate(String startDate) throws ParseException {
            StartDate = startDate;
            // An empty start leaves start null, so isValidOnDate treats the range as open from the
            // beginning.
            if (!startDate.isEmpty()) this.start = simpleDateFormat.parse(startDate);
        }

        public String getEndDate() {
            return EndDate;
        }

        public void setEndDate(String endDate) throws ParseException {
            EndDate = endDate;
            if (!endDate.isEmpty()) {
                this.end = simpleDateFormat.parse(endDate);
                // The end is moved to midnight of the following day, so a range ending on day D
                // still accepts any time during D.
                this.end = new CFCalendar(end).addDays(1).getTime(); // para incluir o dia todo
            }
        }

        public boolean isValidToday() {
            return isValidOnDate(new Date());
        }

        private boolean isValidOnDate(Date date) {
            // Both bounds are inclusive and a null bound is unbounded, so a range with empty start
            // and end is valid on every date.
            return (start == null || !start.after(date)) && (end == null || !end.before(date));
        }

        @Override
        public void afterDeserialization() {
            try {
                setStartDate(StartDate);
                setEndDate(EndDate);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
