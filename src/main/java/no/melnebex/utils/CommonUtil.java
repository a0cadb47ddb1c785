/*
 * Static helpers for the app's storage paths, a connectivity check, a blocking progress dialog,
 * reading a stream fully, toasts and making text usable as a file name. Each method stands alone
 * and keeps no state.
 */
package no.melnebex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil
{
    /** The app's files directory, ending in a separator; signatures, photos and PDFs go here. */
    public static String getFilesPath(Context context)
    {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * The camera and base image paths both resolve to the same files directory.
     */
    public static String getDefaultCaremaPath(Context context)
    {
        return getFilesPath(context);
    }

    public static String getBaseImagesPath(Context context)
    {
        return getFilesPath(context);
    }

    public static boolean isConnecting(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A spinner dialog titled with the message; the caller shows and dismisses it. */
    public static AlertDialog loadProgressDialog(Context context, String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).setView(new ProgressBar(context)).create();
        dialog.setTitle(message);
        // Not cancelable, so the back key does not dismiss it; the caller has to.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Reads to end of stream in 8 KB chunks and closes the stream in every case, including when a
     * read throws.
     */
    public static byte[] inputStream2Byte(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    public static void showToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Replaces the characters a file name cannot hold with "_". */
    public static String filenameFilter(String name)
    {
        // Null gives ""; each listed character becomes "_", so "a/b:c" becomes "a_b_c", and the
        // result is trimmed.
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
    }

    public static String filterFileName(String name)
    {
        // Same result as filenameFilter.
        return filenameFilter(name);
    }
}
