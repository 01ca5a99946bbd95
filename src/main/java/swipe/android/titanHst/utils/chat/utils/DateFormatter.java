package swipe.android.titanHst.utils.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the chat list.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Formats with a SimpleDateFormat pattern in the default locale. A null date gives "".
     */
    public static String format(Date date, String template) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(template, Locale.getDefault()).format(date);
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone, or both are
     * null.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
