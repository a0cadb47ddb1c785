/*
 * Wraps one private preferences file behind typed getters and setters keyed by the public
 * constants. Setters write with apply(), so they return at once. For unset keys, getters return ""
 * for text, 0 for numbers, or the caller's default for booleans. alreadySetup, the logo decoder
 * and the per-form image slot cleanup are built on these same reads and editors.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The app's stored settings. Each write reaches the shared in-memory store at once, so every
 * helper instance sees it; commit() then writes the store to disk.
 */
public class SharedPreferencesHelper
{
    /**
     * Name of the preferences file; a different name would open a separate file without the values
     * stored so far.
     */
    private static final String PREFS_NAME = "hseq";

    // login and account
    public static final String LOGIN = "LOGIN";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_SUBUID = "USER_SUBUID";
    public static final String USER_FULLNAME = "USER_FULLNAME";
    public static final String USER_LOGO = "USER_LOGO";
    public static final String USER_SPLASH = "USER_SPLASH";
    public static final String USER_APP_SEND_TYPE = "USER_APP_SEND_TYPE";
    public static final String USER_LANGUAGES = "USER_LANGUAGES";
    public static final String APP_USERNAME = "APP_USERNAME";
    public static final String APP_PASSWORD = "APP_PASSWORD";
    public static final String DATE_FORMAT = "DATE_FORMAT";
    public static final String UGROUP = "UGROUP";
    public static final String MODULES = "MODULES";
    public static final String DEFAULT_MODULE = "DEFAULT_MODULE";
    public static final String IA_EDITOR_VERSION = "IA_EDITOR_VERSION";
    public static final String CD_LINK = "CD_LINK";
    public static final String CD_LINK2 = "CD_LINK2";
    public static final String CHECK_CONNECTED_DROPDOWN_ID = "CHECK_CONNECTED_DROPDOWN_ID";
    public static final String MAIN_COLOR_FROMDB = "MAIN_COLOR_FROMDB";
    public static final String REPORT_AS_ANONYMOUS = "REPORT_AS_ANONYMOUS";
    public static final String EMAILS_JSON = "EMAILS_JSON";
    public static final String PLAYER_ID = "PLAYER_ID";

    // side menu modules (the plist's visiblePrefKey names these values)
    public static final String TAB_QUICKREPORTS = "TAB_QUICKREPORTS";
    public static final String TAB_IA = "TAB_IA";
    public static final String TAB_NEW_IA = "TAB_NEW_IA";
    public static final String TAB_SJA = "TAB_SJA";
    public static final String TAB_CHECK = "TAB_CHECK";
    public static final String TAB_TIMESHEETS = "TAB_TIMESHEETS";
    public static final String TAB_INFO = "TAB_INFO";
    public static final String TAB_DOC = "TAB_DOC";
    public static final String TAB_SHA = "TAB_SHA";
    public static final String TAB_CD = "TAB_CD";

    // user settings; SETTINGn is "setting" + n, as SettingsFragment builds the key
    public static final String SETTING1 = "setting1";
    public static final String SETTING2 = "setting2";
    public static final String SETTING3 = "setting3";
    public static final String SETTING4 = "setting4";
    public static final String SETTING5 = "setting5";
    public static final String SETTING6 = "setting6";
    public static final String SETTING8 = "setting8";
    public static final String SETTING9 = "setting9";
    public static final String SETTING10 = "setting10";
    public static final String SETTING11 = "setting11";
    public static final String SETTING201 = "setting201";
    public static final String SETTING202 = "setting202";
    public static final String SETTING203 = "setting203";
    public static final String SETTINGREGION = "settingregion";
    public static final String SETTINGPROJECTID = "settingprojectid";
    public static final String SETTING_COUNTRY = "setting_country";
    public static final String SETTING_COUNTRY_INT = "setting_country_int";
    public static final String SETTING_LOGO = "setting_logo";
    public static final String SETTING_CHECKLIST = "setting_checklist";
    /**
     * Its key is "setting61", so it follows the SETTINGn key scheme even though its constant name
     * does not.
     */
    public static final String PREFERENCE_YOUR_EMAIL = "setting61";
    public static final String PREFERENCE_RECEIVER = "PREFERENCE_RECEIVER";
    public static final String PREFERENCE_RECEIVER_IA = "PREFERENCE_RECEIVER_IA";

    // timesheet schedule, in minutes
    public static final String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";
    public static final String SETTING_SCHEDULE_SET = "setting_schedule_set";
    public static final String SETTING_REGULAR_MONFRI = "setting_regular_monfri";
    public static final String SETTING_REGULAR_SAT = "setting_regular_sat";
    public static final String SETTING_REGULAR_SUN = "setting_regular_sun";
    public static final String SETTING_OVERTIME50_MONFRI = "setting_overtime50_monfri";
    public static final String SETTING_OVERTIME50_SAT = "setting_overtime50_sat";
    public static final String SETTING_OVERTIME50_SUN = "setting_overtime50_sun";
    public static final String SETTING_LUNCH_MONFRI = "setting_lunch_monfri";
    public static final String SETTING_LUNCH_SAT = "setting_lunch_sat";
    public static final String SETTING_LUNCH_SUN = "setting_lunch_sun";

    // quick report image slots (+ form index) and dialogs not to show again
    public static final String PIC_PATH1 = "PIC_PATH1_";
    public static final String PIC_PATH2 = "PIC_PATH2_";
    public static final String PIC_PATH3 = "PIC_PATH3_";
    public static final String IA_VERSION_NEVERSHOWAGAIN = "IA_VERSION_NEVERSHOWAGAIN";
    public static final String QR_HELPDIALOG_NEVERSHOWAGAIN = "QR_HELPDIALOG_NEVERSHOWAGAIN";

    /**
     * Set once in the constructor; all reads and writes of this helper go through this file.
     */
    private final SharedPreferences prefs;

    public SharedPreferencesHelper(Context context)
    {
        // MODE_PRIVATE limits access to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored text, "" when the key is unset. */
    public String getValue(String key)
    {
        // A key holding a non-text value, such as one written by putInt, makes getString throw
        // ClassCastException.
        return prefs.getString(key, "");
    }

    /** A null value removes the key. */
    public void putValue(String key, String value)
    {
        // After removal getValue returns "" again, so a cleared value and an empty one read the
        // same.
        if (value == null) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key)
    {
        // Unset keys read as 0, so a stored 0 and a missing value look the same to callers.
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public void commit()
    {
        // Commits an editor with no changes on the calling thread; the boolean success result is
        // dropped.
        prefs.edit().commit();
    }

    public void apply()
    {
        // Like commit() but asynchronous; no result reports whether the write succeeded.
        prefs.edit().apply();
    }

    /** Settings count as done once the user's first and last name are known. */
    public boolean alreadySetup()
    {
        // A name of only spaces counts as set, because isEmpty checks only null and length.
        return !StringUtils.isEmpty(getValue(SETTING1)) && !StringUtils.isEmpty(getValue(SETTING2));
    }

    /** The logo stored as Base64 under SETTING_LOGO, null when there is none. */
    public byte[] getSettingLogo()
    {
        String logo = getValue(SETTING_LOGO);
        // An empty string gives null, never an empty array; malformed Base64 makes decode throw
        // IllegalArgumentException, which is not caught here.
        return logo.length() == 0 ? null : Base64.decode(logo, Base64.DEFAULT);
    }

    /** Clears the image slots of the quick report form with this index. */
    public void removeAll(int index)
    {
        // One editor removes all three slots and applies them together, so a reader never sees a
        // partly cleared form.
        prefs.edit().remove(PIC_PATH1 + index).remove(PIC_PATH2 + index).remove(PIC_PATH3 + index).apply();
    }
}
