package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils
{
    /** The directory the camera writes photos to. */
    public static String getFileDir(Context context)
    {
        return CommonUtil.getFilesPath(context);
    }

    /** A content URI other apps may open, served by the manifest's "<package>.fileprovider". */
    public static Uri getUriForFile(Context context, File file)
    {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Opens the camera, which writes its photo to the file. */
    public static void startActionCapture(Activity activity, File file, int requestCode)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
