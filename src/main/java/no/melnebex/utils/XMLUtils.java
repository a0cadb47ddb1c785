package no.melnebex.utils;

import android.util.Base64;

import java.io.FileInputStream;

public class XMLUtils
{
    /** The file's bytes as Base64, "" when it cannot be read. */
    public static String getImageBase64Str(String path)
    {
        try
        {
            return Base64.encodeToString(CommonUtil.inputStream2Byte(new FileInputStream(path)), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** One element per field; the tag is the title in camel case, the value is escaped. */
    public static String getFieldXML(String tag, String value)
    {
        String name = toCamelCase(tag == null ? "" : tag.replaceAll("[^\\p{L}\\p{N} ]", " "));
        if (name.length() == 0 || !Character.isLetter(name.charAt(0))) name = "F" + name;
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">\n";
    }

    /** "report by" gives "ReportBy". */
    public static String toCamelCase(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (String word : s.split(" "))
        {
            if (word.length() == 0) continue;
            sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }
}
