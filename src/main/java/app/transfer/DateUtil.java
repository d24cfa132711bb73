package app.transfer;

import java.util.Calendar;

/** Day keys for history grouping and the time figures of the transfer screens. */
public class DateUtil {

    /** Midnight (local time) of the day holding the given moment, used as a day key. */
    public static Long getDayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Seconds in the unit formatDuration names: seconds under a minute, minutes under an hour,
     * else hours; one decimal.
     */
    public static float toDisplayUnit(long seconds) {
        if (seconds < 60) return seconds;
        if (seconds < 3600) return Math.round(seconds / 6f) / 10f;
        return Math.round(seconds / 360f) / 10f;
    }

    /** The unit label for toDisplayUnit's figure. */
    public static String formatDuration(long seconds) {
        if (seconds < 60) return "s";
        if (seconds < 3600) return "min";
        return "h";
    }
}
