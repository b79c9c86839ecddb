// Stand-in for mobi.upod:time-duration-picker (not served by any registry): splits a duration in milliseconds.
package mobi.upod.timedurationpicker;

public final class TimeDurationUtil {
    private TimeDurationUtil() { }

    public static long hoursOf(long duration) {
        return duration / 3_600_000L;
    }

    public static long minutesInHourOf(long duration) {
        return duration / 60_000L % 60;
    }

    public static long secondsInMinuteOf(long duration) {
        return duration / 1000L % 60;
    }
}
