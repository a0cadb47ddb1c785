/*
 * Loads photos from the camera's file or a gallery URI at a reduced size and colours the status
 * bar. Both loaders decode twice: a bounds-only pass reads the image size, sampleSize picks a
 * power-of-two step that brings the longest side to MAX_SIZE or less, and a second pass decodes
 * the pixels at that step. Camera photos are also turned upright from their EXIF orientation,
 * while gallery images are returned as decoded.
 */
package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class DisplayUtils
{
    // longest side of a loaded photo, in pixels
    private static final int MAX_SIZE = 1280;

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static DisplayUtils instance;

    public static DisplayUtils getInstance()
    {
        if (instance == null) instance = new DisplayUtils();
        return instance;
    }

    /** Colours the status bar with the app's main colour. */
    public static void configSystemBarTint(Activity activity)
    {
        // The stored colour string must be in a form Color.parseColor accepts, such as "#5bcaf8".
        activity.getWindow().setStatusBarColor(Color.parseColor(AppConfiguration.getMainColor(activity)));
    }

    /** The photo the camera wrote, scaled down and turned upright; null if it cannot be read. */
    public Bitmap getBitmapFromCameraFile(File file)
    {
        if (file == null || !file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        int degrees = 0;
        try
        {
            // A photo without an orientation tag reads as normal and is not rotated; an EXIF read
            // error is logged and also leaves it unrotated.
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a rotated copy of the full bitmap, with filtering turned on.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The picked gallery image, scaled down; null if it cannot be read. */
    public Bitmap getBitmapFromGalleryUri(Context context, Uri uri)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes the first one.
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        }
        catch (Exception e)
        {
            // Any failure, such as a URI that cannot be opened, returns null.
            e.printStackTrace();
            return null;
        }
    }

    private static int sampleSize(BitmapFactory.Options options)
    {
        int size = 1;
        while (Math.max(options.outWidth, options.outHeight) / size > MAX_SIZE) size *= 2;
        return size;
    }
}
