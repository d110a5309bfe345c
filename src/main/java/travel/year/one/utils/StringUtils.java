/*
 * Offers stream helpers (read text, copy, read all bytes) and builds a localized label for how
 * many days ahead something is expected. The stream methods loop over read until it returns -1.
 * getETAString picks a label for today, tomorrow, a weekday within the week, or "N days" from app
 * resources.
 */
package travel.year.one.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import travel.year.one.R;
import travel.year.one.activities.Application;

public class StringUtils {
    /**
     * Lines are joined with their line breaks dropped; returns null if reading fails, and leaves
     * the stream open.
     */
    public static String fromStream(InputStream inputStream) {
        String ret = null;

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            final StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            ret = out.toString();
        } catch (IOException ignored) {
        }

        return ret;
    }

    /**
     * Both streams are closed only after the copy finishes; an IOException from read or write
     * propagates before the closes run.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] bytes = new byte[4096];
        int count = 0;
        while (count != -1) {
            count = is.read(bytes);
            if (count != -1)
                os.write(bytes, 0, count);
        }
        os.flush();
        is.close();
        os.close();
    }

    /**
     * Reads until end of stream in 64 KB chunks and leaves the input stream open for the caller.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buffer = new byte[0xFFFF];
        int count = 0;
        while (count != -1) {
            count = is.read(buffer);
            if (count != -1)
                os.write(buffer, 0, count);
        }
        os.flush();
        return os.toByteArray();
    }

    public static String getETAString(Integer eta, boolean addPrefix) {
        String res;
        final String[] days = Application.getContext().getResources().getStringArray(R.array.poi_weekday);
        final Calendar cal = Calendar.getInstance();
        // Does not change DAY_OF_WEEK numbering, which stays Sunday=1 through Saturday=7.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.setTime(new Date());
        cal.add(Calendar.DATE, eta);
        if (eta == 0)
            res = Application.getContext().getString(R.string.poi_today);
        else if (eta == 1)
            res = Application.getContext().getString(R.string.poi_tomorrow);
        else if (eta < 7) {
            // DAY_OF_WEEK is used directly as the index, so poi_weekday is read at indices 1 to 7
            // and must hold at least 8 entries. Example: eta 3 from a Thursday gives Sunday, index
            // 1.
            res = days[cal.get(Calendar.DAY_OF_WEEK)];
            if (addPrefix)
                res = Application.getContext().getString(R.string.map_eta_weekday_prefix) + " " + res;
        } else {
            // getQuantityString picks the plural form that matches eta for the current locale.
            res = eta + " " + Application.getContext().getResources().getQuantityString(R.plurals.poi_days, eta);
            if (addPrefix)
                res = Application.getContext().getString(R.string.map_eta_days_prefix) + " " + res;
        }
        return res;

    }
}
