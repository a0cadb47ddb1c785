/*
 * Static helpers used by the screens. They convert dates between the display pattern chosen by
 * AppConfiguration.USA_DATEFORMAT and the server's yyyy-MM-dd, and turn minute counts into clock
 * or decimal text. They also crop bitmaps and query density, app version and Wi-Fi state. Dates
 * are parsed and formatted with Locale.US, so digits and separators stay fixed whatever locale
 * LanguageUtil sets.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils
{
    // each name ends in a separator character that callers strip
    public static String[] months = {"January,", "February,", "March,", "April,", "May,", "June,",
            "July,", "August,", "September,", "October,", "November,", "December,"};

    /**
     * Server date pattern: the output of formatDate for an empty lang, and of getDBDateFormat.
     */
    private static final String DB_DATE = "yyyy-MM-dd";

    private static String displayDatePattern()
    {
        // Read on each call, so a change to the flag applies to the next conversion.
        return AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy" : "dd.MM.yyyy";
    }

    /** The date as the server takes it for lang "", else as the screens show it. */
    public static String formatDate(String lang, Date date)
    {
        // Only the empty string selects the server pattern; null or any code gives the display
        // pattern. For example, "" with 3 Feb 2024 gives "2024-02-03", and "en" gives "03.02.2024"
        // or "02/03/2024".
        String pattern = lang != null && lang.length() == 0 ? DB_DATE : displayDatePattern();
        // A new SimpleDateFormat per call, since instances of that class must not be shared across
        // threads.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** A shown date, or date and time ("... HH:mm"), in the server's format; other text is kept. */
    public static String getDBDateFormat(String displayDate)
    {
        if (StringUtils.isEmpty(displayDate)) return displayDate;
        String text = displayDate.trim();
        // A space after the first character marks a time part: "03.02.2024 14:30" becomes
        // "2024-02-03 14:30".
        boolean withTime = text.indexOf(' ') > 0;
        String time = withTime ? " HH:mm" : "";
        try
        {
            SimpleDateFormat in = new SimpleDateFormat(displayDatePattern() + time, Locale.US);
            // Strict parsing rejects dates such as "31.02.2024"; the catch then returns the input
            // unchanged.
            in.setLenient(false);
            return new SimpleDateFormat(DB_DATE + time, Locale.US).format(in.parse(text));
        }
        catch (ParseException e)
        {
            return displayDate;
        }
    }

    /** "7:05" for 425 minutes. */
    public static String getHoursAndMinutesString(int minutes)
    {
        // 425 / 60 = 7 hours and 425 % 60 = 5 minutes, padded to two digits.
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** "07:05" for 425 minutes; "" when unset. */
    public static String getHoursAndMinutesStringClock(Integer minutes)
    {
        if (minutes == null) return "";
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** Decimal hours, "7.08" for 425 minutes. */
    public static String getHoursString(int minutes)
    {
        // Formatter rounds half-up to two decimals: 425 / 60 = 7.0833 gives "7.08", and 10 minutes
        // gives "0.17".
        return String.format(Locale.US, "%.2f", minutes / 60f);
    }

    /** True when the required field is empty. */
    public static boolean badReportField(EditText editText)
    {
        return editText == null || editText.getText().toString().trim().length() == 0;
    }

    /**
     * Parameters come as height, then width.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth)
    {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // The larger ratio makes the scaled image cover both target sides. For example, 400x300
        // into 100x100 uses max(0.25, 0.333) = 0.333, giving 133.3x100 with left = -16.7, so 16.7
        // px are cut from each side.
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        // getConfig can return null for some bitmaps, so ARGB_8888 is used then.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }

    public static float dpFromPx(Context context, float px)
    {
        // 300 px at density 2.0 is 150 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    private static PackageInfo packageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception e)
        {
            // Any lookup failure yields null, which the two version getters turn into "" or 0.
            return null;
        }
    }

    public static String getAppVersionString(Context context)
    {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionInt(Context context)
    {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static boolean isWifiNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as no Wi-Fi.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Mobile data, other network types and an unconnected Wi-Fi network all return false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
