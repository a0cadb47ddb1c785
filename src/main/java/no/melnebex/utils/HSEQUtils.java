/*
 * Two small static helpers: one escapes text for embedding inside a JSON string literal, and one
 * focuses an EditText and asks the window to keep the soft keyboard shown.
 */
package no.melnebex.utils;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.EditText;

public class HSEQUtils
{
    /** Escapes text for use inside a JSON string; null gives "". */
    public static String string2Json(String s)
    {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void showSoftInputFromWindow(Activity activity, EditText editText)
    {
        // Making the field focusable first lets requestFocus succeed, and the soft input mode
        // keeps the keyboard shown while this window has focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
