/*
 * Holds a timestamp as year, day of year, hour, minute, second and millisecond, together with a
 * matching millisecond count from the start of 2000. Every leap test treats a year as leap when
 * its offset from 2000 divides by 4. decode, setms and advanceBy each set the fields and epoch_ms
 * together. copyFrom copies both, and the two string methods render the fields through a single
 * shared formatter.
 */
package welledex;

public class isual_time {
    public double epoch_ms = 0;
    public int year = 2002;
    public int day_of_year = 1;
    public int hour = 0;
    public int minute = 0;
    public int second = 0;
    public int millisecond = 0;

    public void copyFrom(isual_time f) {
        year = f.year;
        day_of_year = f.day_of_year;
        hour = f.hour;
        minute = f.minute;
        second = f.second;
        millisecond = f.millisecond;
        epoch_ms = f.epoch_ms;
    }

    /**
     * Reads 9 bytes starting at ptr, all big-endian and unsigned. These are 2 for the year, 2 for
     * the day of year, 1 each for hour, minute and second, and 2 for a binary fraction of a
     * second.
     */
    public void decode(byte[] buff, int ptr) {
        year = isual.cvb(buff, ptr, 2);
        ptr += 2;
        day_of_year = isual.cvb(buff, ptr, 2);
        ptr += 2;
        hour = isual.cvb(buff, ptr, 1);
        ptr += 1;
        minute = isual.cvb(buff, ptr, 1);
        ptr += 1;
        second = isual.cvb(buff, ptr, 1);
        ptr += 1;
        // The 16-bit fraction scales to whole milliseconds by truncation, so 0x8000 gives 500 and
        // 0xFFFF gives 999.
        millisecond = 1000 * isual.cvb(buff, ptr, 2) / 65536;

        epoch_ms = dt();
    }

    /**
     * Counts whole days since day 1 of 2000 and then folds in the hour, minute, second and
     * millisecond through the long. For example, 2001 day 1 at midnight gives 366 days, or
     * 31622400000 ms. A year before 2000 adds no whole years.
     */
    public double dt() {
        int y = year - 2000;
        long ema_ms;
        long jday;
        int i;
        jday = 0;
        for (i = 0; i < y; ++i) {
            if (i % 4 == 0) {
                jday += 366;
            } else {
                jday += 365;
            }
        }

        // day_of_year is 1-based, so day 1 adds no days.
        jday += day_of_year - 1;
        ema_ms = jday;
        ema_ms = 24 * ema_ms + hour;
        ema_ms = 60 * ema_ms + minute;
        ema_ms = 60 * ema_ms + second;
        ema_ms = 1000 * ema_ms + millisecond;
        return ema_ms;
    }

    /**
     * Same result as a % b for long operands. The remainder takes the sign of a.
     */
    private long lmod(long a, int b) {
        return a - (a / b) * b;
    }

    public void setms(double epoch_ms) {
        // "distance" past January 1, 2000, 0h

        long l_ms = (long) (epoch_ms + .0005);

        // Each step takes the remainder for one unit and passes the quotient on to the next larger
        // unit.
        millisecond = (int) lmod(l_ms, 1000);

        long l_s = l_ms / 1000;
        second = (int) lmod(l_s, 60);

        long l_m = l_s / 60;
        minute = (int) lmod(l_m, 60);

        long l_h = l_m / 60;
        hour = (int) lmod(l_h, 24);

        long l_d = l_h / 24;
        year = 2000;

        // Subtracts whole year lengths starting from 2000, leaving l_d as the 0-based day inside
        // the final year.
        while (l_d >= ((year % 4 == 0) ? 366 : 365)) {
            if (year % 4 == 0) {
                l_d -= 366;
            } else {
                l_d -= 365;
            }
            ++year;
        }
        day_of_year = (int) (l_d + 1);

        // Keeps the caller's unrounded value, while the fields come from the rounded long.
        this.epoch_ms = epoch_ms;
    }

    /**
     * Each year stepped into or out of counts with its own length.
     */
    public void advanceBy(int ms) {
        // dpy starts as the length of the current year. The forward loop recomputes it after each
        // increment of year.
        int dpy = 365;
        if ((year - 2000) % 4 == 0) dpy = 366;

        // The negative path borrows one unit at a time, so any size of step settles. A negative
        // day_of_year takes the length of the year it steps back into.
        if (ms < 0) {
            millisecond += ms;
            while (millisecond < 0) {
                --second;
                millisecond += 1000;
            }
            while (second < 0) {
                --minute;
                second += 60;
            }
            while (minute < 0) {
                --hour;
                minute += 60;
            }
            while (hour < 0) {
                --day_of_year;
                hour += 24;
            }
            while (day_of_year < 1) {
                --year;
                day_of_year += ((year - 2000) % 4 == 0) ? 366 : 365;
            }
        } else {
            // The forward path carries by division. For example, 2003 day 365 at 23:59:59.999 plus
            // 1 ms reaches day 366, which is past 365, so the result is 2004 day 1 at
            // 00:00:00.000.
            millisecond += ms;
            second += millisecond / 1000;
            millisecond = millisecond % 1000;
            minute += second / 60;
            second = second % 60;
            hour += minute / 60;
            minute = minute % 60;
            day_of_year += hour / 24;
            hour = hour % 24;
            while (day_of_year > dpy) {
                day_of_year -= dpy;
                ++year;
                dpy = ((year - 2000) % 4 == 0) ? 366 : 365;
            }
        }

        // Recomputes epoch_ms so it matches the adjusted fields.
        epoch_ms = dt();
    }

    /**
     * display and istp_string share this formatter and each applies its own pattern before
     * formatting. A call that skips that step would inherit whatever pattern was used last.
     */
    private java.text.NumberFormat nf =
        java.text.NumberFormat.getNumberInstance(java.util.Locale.US);

    /**
     * Produces a string of the form YYYY DDD/HH:MM:SS.mmm, for example "2004 300/02:59:06.908".
     */
    public String display() {
        String s = "";
        java.text.DecimalFormat df = (java.text.DecimalFormat) nf;

        df.applyPattern("0000");
        s = s + df.format(year);
        df.applyPattern("000");
        s = s + " " + df.format(day_of_year);
        df.applyPattern("00");
        s = s + "/" + df.format(hour);
        s = s + ":" + df.format(minute);
        s = s + ":" + df.format(second);
        df.applyPattern("000");
        s = s + "." + df.format(millisecond);

        return s;
    }

    private int month;
    private int day;
    private int[] dpm = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Turns day_of_year into a month and day using the table. February is reset to 28 or 29 on
     * each call, because the table is kept between calls.
     */
    private void moday() {
        if ((year - 2000) % 4 == 0) {
            dpm[1] = 29;
        } else {
            dpm[1] = 28;
        }
        int y = 0;
        int rday = day_of_year;
        // Subtracts month lengths until the remainder fits inside the current month. For example,
        // 2004 day 300 strips nine months totalling 274 days and leaves October 26.
        while (rday > dpm[y]) {
            rday -= dpm[y];
            ++y;
        }
        month = y + 1;
        day = rday;
    }

    /**
     * Produces YYYYMMDD with no separators, for example "20041026" for 2004 day 300.
     */
    public String istp_string() {
        String s = "";
        java.text.DecimalFormat df = (java.text.DecimalFormat) nf;

        df.applyPattern("0000");
        s = df.format(year);

        df.applyPattern("00");

        moday();

        s = s + df.format(month);
        s = s + df.format(day);

        return s;
    }
}
