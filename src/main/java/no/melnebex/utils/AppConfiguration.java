package no.melnebex.utils;

import android.content.Context;

/**
 * The app's build-time switches and the values derived from the stored login. The server root
 * comes from the system property "hseq.baseDomain", so a run can point it at any server.
 */
public class AppConfiguration
{
    private static final String DEFAULT_MAIN_COLOR = "#5bcaf8";

    private static AppConfiguration instance;

    public static String BASE_DOMAIN = System.getProperty("hseq.baseDomain", "http://localhost:8080/");

    public static String APP_NAME = "HSEQ";
    public static String CUSTOMER_NAME = "Fairwind";
    public static String DEFAULT_LANG = "en";
    // uid posted with timesheets; init() sets it to the logged-in user
    public static String UID = "0";

    public static boolean LOGIN_BY_HSEQREPORTS = true;
    public static boolean LOGIN_ENABLED = false;
    public static String LOGIN_USERNAME = "hseq";
    public static String LOGIN_PASSWORD = "hseq";

    public static boolean SEND_TO_DB = true;
    public static boolean SYNC = true;
    public static boolean EMAIL_ENABLED = true;
    public static boolean AUTOMAIL_ENABLED = true;
    public static boolean AUTO_MAIL_BY_MODULES = false;
    public static boolean AUTO_MAIL_BY_REPORTTYPE = false;
    public static boolean CUSTOM_MAIL_PDF = false;
    public static boolean ENCLOSED_XML_TO_MAIL = true;
    public static boolean PUSH_ENABLED = true;
    public static boolean HAS_MULTIPLE_LANGS = true;
    public static boolean USA_DATEFORMAT = false;

    public static boolean IA_CATEGORY = true;
    public static boolean CREATE_QUICKRPORT_FROMSJAIA = true;
    public static boolean SJA_PRINT_LANDVIEW = false;
    public static boolean CHECK_ENABLED = true;
    public static boolean CHECK_SJAIA_ENABLED = true;
    public static boolean CHECK_CONNECTED_DROPDOWN = true;
    public static String CHECK_CONNECTED_DROPDOWN_ID = "1";
    public static boolean TIMESHEETS_ENABLED = true;

    // editor column marks
    public static String LOCATION = "location";
    public static String REPORTBY_ID = "report_by";

    public static int QR_MAX_ENCLOSUREIMAGE_SIZE = 3;

    public static AppConfiguration getInstance()
    {
        if (instance == null) instance = new AppConfiguration();
        return instance;
    }

    public void init(Context context)
    {
        BASE_DOMAIN = System.getProperty("hseq.baseDomain", BASE_DOMAIN);
        UID = getUserId(context);
    }

    /** The colour the server sent at login, else the default. */
    public static String getMainColor(Context context)
    {
        String color = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB);
        return StringUtils.isEmpty(color) ? DEFAULT_MAIN_COLOR : color;
    }

    /** The logged-in user's id, "0" when nobody is logged in. */
    public static String getUserId(Context context)
    {
        String uid = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.USER_ID);
        return StringUtils.isEmpty(uid) ? "0" : uid;
    }
}
