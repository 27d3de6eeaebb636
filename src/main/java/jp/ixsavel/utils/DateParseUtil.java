/*
 * Formats timestamps as short relative or absolute labels, mixing Japanese month/day text with
 * string resources. The constants count seconds (HOUR is 3600, DAY 86400, WEEK 604800), so the
 * helpers compare times only after dividing milliseconds by MILLISECONDS. Most public methods take
 * milliseconds, and the overloads that take nowMillis compute the result against a given clock
 * instead of the current one. getCheckedDayOfWeek sorts a target against local midnight of "now"
 * into today/yesterday, this week or older buckets, while toTimeOrDay sorts by elapsed seconds.
 */
package jp.ixsavel.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ixsavel.R;

public class DateParseUtil {

    public static final int MILLISECONDS = 1000;
    public static final int MINUTES = 60;
    /**
     * Seconds per hour, 60 * 60 = 3600, reusing MINUTES as seconds per minute.
     */
    public static final int HOUR = MINUTES * MINUTES;
    public static final int DAY = 24 * HOUR;
    public static final int WEEK = 7 * DAY;

    /**
     * 表示処理1を行う
     *
     * @param context
     * @param unixTime
     */
    public static String toDayOrWeekOfDayOrMonthFromUnixTime(Context context, long unixTime) {
        // unixTime is in seconds and is scaled to milliseconds before it is compared with the
        // current clock.
        return toDayOrWeekOfDayOrMonth(context, Calendar.getInstance().getTimeInMillis(),
          unixTime * MILLISECONDS);
    }

    public static String toDayOrWeekOfDayOrMonth(Context context, long targetTime) {
        return toDayOrWeekOfDayOrMonth(context, Calendar.getInstance().getTimeInMillis(),
          targetTime);
    }

    public static String toDayOrWeekOfDayOrMonth(Context context, long nowMillis, long targetTime) {
        Calendar nowCalendar = makeCalendar(nowMillis);
        Calendar targetCalendar = makeCalendar(targetTime);
        return getCheckedDayOfWeek(context, nowCalendar, targetCalendar);
    }

    private static Calendar makeCalendar(long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Builds local midnight of nowCalendar's date and returns it in seconds; dividing by
     * MILLISECONDS also drops the millisecond field, which set() leaves at the current value.
     */
    private static long getTodayStart(Calendar nowCalendar) {
        final Calendar todayStart = Calendar.getInstance();
        todayStart
          .set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH),
            nowCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long todayStartTime = todayStart.getTimeInMillis() / MILLISECONDS;
        return todayStartTime;
    }

    /**
     * Calendar.MONTH is zero-based, hence +1: the 5th of March (MONTH 2) gives 3月5日.
     */
    private static StringBuilder getDate(Calendar targetCalendar) {
        return new StringBuilder().append(targetCalendar.get(Calendar.MONTH) + 1)
          .append("月")
          .append(targetCalendar.get(Calendar.DAY_OF_MONTH))
          .append("日");
    }

    private static String getCheckedDayOfWeek(Context context, Calendar nowCalendar,
      Calendar targetCalendar) {
        long todayStartTime = getTodayStart(nowCalendar);
        long targetTime = targetCalendar.getTimeInMillis() / MILLISECONDS;

        int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
        int targetDay = targetCalendar.get(Calendar.DAY_OF_MONTH);
        // Same-day targets (at or after midnight and with the same day of month) and targets in
        // the 86400 seconds before midnight show H:mm, with the minute zero-padded and the hour
        // not, e.g. 9:05.
        if (isToday(todayStartTime, targetTime) && nowDay - targetDay == 0
          || isYesterday(todayStartTime, targetTime)) {
            int hour = targetCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = targetCalendar.get(Calendar.MINUTE);
            return hour + ":" + String.format(Locale.getDefault(), "%02d", minute);
        } else if (isWithinOneWeek(todayStartTime, targetTime)) {
            final String day = getDayOfWeek(context, targetCalendar, true);
            return day + context.getResources().getString(R.string.label_day);
        } else if (isOverOneWeek(todayStartTime, targetTime)) {
            StringBuilder date = getDate(targetCalendar);
            return date.toString();
        } else {
            return "";
        }
    }

    /**
     * kana picks the _ja resource for each weekday, otherwise the plain one; a DAY_OF_WEEK outside
     * SUNDAY to SATURDAY throws IllegalStateException.
     */
    public static String getDayOfWeek(Context context, Calendar targetCalendar, boolean kana) {
        String result;
        switch (targetCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_sunday_ja : R.string.label_sunday);
                break;
            case Calendar.MONDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_monday_ja : R.string.label_monday);
                break;
            case Calendar.TUESDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_tuesday_ja : R.string.label_tuesday);
                break;
            case Calendar.WEDNESDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_wednesday_ja : R.string.label_wednesday);
                break;
            case Calendar.THURSDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_thursday_ja : R.string.label_thursday);
                break;
            case Calendar.FRIDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_friday_ja : R.string.label_friday);
                break;
            case Calendar.SATURDAY:
                result = context.getResources().getString(
                  kana ? R.string.label_saturday_ja : R.string.label_saturday);
                break;
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * 表示処理２を行う
     *
     * @param context
     * @param targetTime
     */
    public static String toTimeOrDay(Context context, long targetTime) {
        return toTimeOrDay(context, Calendar.getInstance().getTimeInMillis(), targetTime);
    }

    public static String toTimeOrDay(Context context, long nowMillis, long targetTime) {
        // Elapsed seconds; future targets are clamped to 0 so they read as 0 seconds ago.
        long dateDiff = (nowMillis - targetTime) / MILLISECONDS;
        if(dateDiff < 0) {
            dateDiff = 0;
        }
        StringBuilder date = null;
        // Buckets by elapsed seconds, truncating: 45 gives 45 plus label_seconds_ago, 150 gives 2
        // minutes, 7200 gives 2 hours, 100000 gives the yesterday label, and 172800 or more gives
        // the target's date as M月D日.
        if (dateDiff < MINUTES) {
            return dateDiff + context.getResources().getString(R.string.label_seconds_ago);
        } else if (dateDiff >= MINUTES && dateDiff < HOUR) {
            return (dateDiff / MINUTES) + context.getResources().getString(
              R.string.label_minutes_ago);
        } else if (dateDiff >= HOUR && dateDiff < DAY) {
            return (dateDiff / HOUR) + context.getResources()
              .getString(R.string.label_hour_ago);
        } else if (dateDiff >= DAY && dateDiff < 2 * DAY) {
            //yesterday
            return context.getResources()
              .getString(R.string.label_common_yesterday);
        } else if (dateDiff >= 2 * DAY) {
            Calendar targetCalendar1 = makeCalendar(targetTime);
            date = new StringBuilder().append(targetCalendar1.get(Calendar.MONTH) + 1)
              .append("月")
              .append(targetCalendar1.get(Calendar.DAY_OF_MONTH))
              .append("日");
            return date.toString();
        } else {
            return null;
        }
    }

    /**
     * 投稿などの上部に表示する年月日（曜日）
     *
     * @param context
     * @param targetTime
     */
    public static String toMonthDayWeekDay(Context context, long targetTime) {
        Calendar calendar = makeCalendar(targetTime);
        // Year/month/day followed by the non-kana weekday resource, with no zero padding on month
        // or day.
        StringBuilder date = new StringBuilder()
          .append(calendar.get(Calendar.YEAR))
          .append("/")
          .append(calendar.get(Calendar.MONTH) + 1)
          .append("/")
          .append(calendar.get(Calendar.DAY_OF_MONTH))
          .append(" ")
          .append(getDayOfWeek(context, calendar, false));
        return date.toString();
    }

    /**
     * 細かい時間（YYYY/MM/DD hh:mm）
     *
     * @param targetTime
     */
    public static String toDetailTime(long targetTime) {
        Calendar calendar = makeCalendar(targetTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Only the minute is zero-padded: 9 hours 5 minutes gives 9:05.
        final StringBuilder result = new StringBuilder()
          .append(calendar.get(Calendar.YEAR))
          .append("/")
          .append(calendar.get(Calendar.MONTH) + 1)
          .append("/")
          .append(calendar.get(Calendar.DAY_OF_MONTH))
          .append(" ")
          .append(hour)
          .append(":")
          .append(String.format(Locale.getDefault(), "%02d", minute));
        return result.toString();
    }


    /**
     * 投稿のセパレータ
     *
     * @param currentMillis
     * @param targetCreateAt
     */
    public static boolean isDisplayDate(final long currentMillis, final long targetCreateAt) {
        Calendar calendar1 = makeCalendar(currentMillis);
        Calendar calendar2 = makeCalendar(targetCreateAt);
        // True when the two times fall on different day-of-month numbers; month and year are not
        // compared.
        int day = calendar1.get(Calendar.DAY_OF_MONTH) - calendar2.get(Calendar.DAY_OF_MONTH);
        if (day != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int getYearMonthDay(final long targetTime){
        final Calendar calendar = makeCalendar(targetTime);
        // Packs the date into one int as year*10000 + MONTH*100 + day, with MONTH zero-based, so
        // the 5th of March gives year*10000 + 205. Later dates give larger values, so the results
        // can be compared numerically.
        return calendar.get(Calendar.YEAR)*10000+calendar.get(Calendar.MONTH)*100+calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getLapsedDaysCountFromNow(final long targetTime) {
        final Calendar startCalendar = makeCalendar(targetTime);
        final Calendar endCalendar = makeCalendar(System.currentTimeMillis());
        // Difference between the two local midnights in seconds, divided by DAY and rounded so a
        // 23- or 25-hour day across a clock change still counts as one; a target from two days ago
        // gives 172800 / 86400 = 2.
        return (int) Math.round((double) (getTodayStart(endCalendar) - getTodayStart(startCalendar)) / DAY);
    }

    public static boolean withinAnHourAgo(final long targetTime) {
        final Calendar startCalendar = makeCalendar(targetTime);
        final Calendar endCalendar = makeCalendar(System.currentTimeMillis());
        long lapsedMillis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
        // True only for targets from 0 up to, but not including, 3,600,000 ms in the past; future
        // targets give false.
        if(lapsedMillis>=0 && lapsedMillis<(long) HOUR * MILLISECONDS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 同日かを判定する
     *
     * @param curr
     * @param pre
     * @return true: 同日
     */
    public static boolean isSameDay(Date curr, Date pre) {

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTimeInMillis(curr.getTime()*1000L);
        calendar2.setTimeInMillis(pre.getTime()*1000L);

        // Equal YEAR and DAY_OF_YEAR are required, so the same day number in different years does
        // not match.
        return  calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
          calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isOverOneWeek(final long todayStartTime, final long targetTime) {
        // Both arguments are in seconds; true only strictly before midnight minus 604800.
        return targetTime < todayStartTime - WEEK;
    }

    /**
     * Any time at or after today's midnight counts, future times included; both arguments are in
     * seconds.
     */
    public static boolean isToday(long todayStartTime, long targetTime) {
        return todayStartTime <= targetTime;
    }

    private static boolean isWithinOneWeek(final long todayStartTime, final long targetTime) {
        return todayStartTime - WEEK <= targetTime && targetTime < todayStartTime - DAY;
    }

    public static boolean isYesterday(final long todayStartTime, final long targetTime) {
        // The 86400 seconds before today's midnight, inclusive of the start and exclusive of
        // midnight itself.
        return todayStartTime - DAY <= targetTime && targetTime < todayStartTime;
    }
}
