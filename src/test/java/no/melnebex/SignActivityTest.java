/*
 * Drives the signature pad through StartApp.touch and confirms it. One test checks that the drawn
 * image is written under the requested file name in the app's files path. The other checks that
 * confirming an untouched pad cancels and writes no file.
 */
package no.melnebex;

import static no.melnebex.hseq.fairwind.StartApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignActivityTest
{
    /**
     * The file name passed as signatureName, under which the activity stores the image in the
     * files path.
     */
    private static final String NAME = "sja1_7.jpg";

    private ActivityController<SignActivity> open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignActivity.class);
        intent.putExtra("signatureName", NAME);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before touches arrive.
        return Robolectric.buildActivity(SignActivity.class, intent).setup();
    }

    @Test
    public void drawnSignatureIsSavedUnderTheGivenName() throws Exception
    {
        SignActivity activity = open().get();
        View pad = activity.findViewById(R.id.signature);
        // One down, two moves and an up make a single stroke from (20, 20) to (200, 70).
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 30);
        touch(pad, MotionEvent.ACTION_UP, 200, 70);

        activity.findViewById(R.id.buttonConfirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        byte[] data = Files.readAllBytes(new File(CommonUtil.getFilesPath(activity), NAME).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertNotNull(saved);
        // The saved bitmap has the pad's width, so view coordinates match image pixels in the
        // checks below.
        assertEquals(pad.getWidth(), saved.getWidth());
        // the stroke's start is dark, the untouched corner stays white
        assertTrue(Color.red(saved.getPixel(20, 20)) < 100);
        assertTrue(Color.red(saved.getPixel(saved.getWidth() - 2, saved.getHeight() - 2)) > 200);
    }

    @Test
    public void confirmOnEmptyPadCancels()
    {
        SignActivity activity = open().get();

        // Confirming with nothing drawn gives RESULT_CANCELED and leaves no file under the name.
        activity.findViewById(R.id.buttonConfirm).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(new File(CommonUtil.getFilesPath(activity), NAME).exists());
    }
}
