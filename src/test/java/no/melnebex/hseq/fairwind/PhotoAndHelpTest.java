/*
 * Exercises the photo editor, the two help dialogs and the HTML viewer under native graphics, so
 * that drawn strokes produce real pixels. The photo tests write a white JPEG to the files path and
 * open the editor on it. They draw with StartApp.touch, save, and then read the _edit copy written
 * beside the original. Because JPEG compression shifts colours, the pixel checks use colour bands
 * and a low-bit mask rather than exact values.
 */
package no.melnebex.hseq.fairwind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.ia.IAHelpDialog;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QRHelpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.utils.CommonUtil;

import static no.melnebex.hseq.fairwind.StartApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndHelpTest {

    /**
     * Bands rather than exact equality, because JPEG compression moves pure blue slightly in every
     * channel.
     */
    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 180 && Color.red(pixel) < 80 && Color.green(pixel) < 80;
    }

    @Test
    public void aStrokeInTheChosenWidthAndColourIsSavedAsTheEditCopy() throws Exception {
        // A 200 by 150 white photo. Its size is checked against the saved copy, which shows the
        // copy keeps the photo's resolution.
        File photo = new File(CommonUtil.getFilesPath(RuntimeEnvironment.getApplication()), "qr11.jpg");
        Bitmap white = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(photo);
        white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditor.class);
        intent.putExtra("filepath", photo.getAbsolutePath());
        // setup() does not deliver window focus; the test sends it before any dialog or touch.
        Activity editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().windowFocusChanged(true).get();

        // Choosing the widest setting in the stroke dialog gives the stroke width 25 that the
        // pixel checks depend on.
        editor.findViewById(R.id.fingerpaint_stroke).performClick();
        Dialog stroke = ShadowDialog.getLatestDialog();
        ((SeekBar) stroke.findViewById(R.id.seekBar)).setProgress(100);
        stroke.findViewById(R.id.ok).performClick();

        editor.findViewById(R.id.fingerpaint_color).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        ViewGroup swatches = (ViewGroup) colors.findViewById(R.id.colors);
        // Clicks the swatch whose background is exactly Color.BLUE; the colour and stroke dialogs
        // must both be closed afterwards.
        for (int i = 0; i < swatches.getChildCount(); i++) {
            if (((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor() == Color.BLUE) {
                swatches.getChildAt(i).performClick();
            }
        }
        assertTrue(!colors.isShowing() && !stroke.isShowing());

        // a horizontal stroke through the middle of the shown photo
        View image = editor.findViewById(R.id.imageView);
        float y = image.getHeight() / 2f;
        // A 160-pixel horizontal stroke centred in the view, through the middle of the shown
        // photo.
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f - 80, y);
        touch(image, MotionEvent.ACTION_MOVE, image.getWidth() / 2f, y);
        touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f + 80, y);
        editor.findViewById(R.id.fingerpaint_save).performClick();

        assertTrue(editor.isFinishing());
        // The edited image is written as a copy with _edit before the extension.
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath().replace(".jpg", "_edit.jpg"));
        assertEquals(200, saved.getWidth());
        // width 25 (seek bar at 100): blue 10 px above and below the line, white far from it
        assertTrue(isBlue(saved.getPixel(100, 75)));
        assertTrue(isBlue(saved.getPixel(100, 65)) && isBlue(saved.getPixel(100, 85)));
        // OR-ing 0x0f0f0f sets the low four bits of each channel, so any channel of at least 0xF0
        // reads as white. For example, 0xFFF8FAF9 | 0x0f0f0f gives 0xFFFFFFFF, which equals
        // Color.WHITE.
        assertEquals(Color.WHITE, saved.getPixel(100, 20) | 0x0f0f0f);
    }

    /** Draws a short blue stroke over the point (x, y) of a white width x height photo and returns the saved copy. */
    private static Bitmap strokeOver(int width, int height, int x, int y) throws Exception {
        // The name includes the width, so the two calls in one test write different files.
        File photo = new File(CommonUtil.getFilesPath(RuntimeEnvironment.getApplication()), "big" + width + ".jpg");
        Bitmap white = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditor.class);
        intent.putExtra("filepath", photo.getAbsolutePath());
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().windowFocusChanged(true).get();
        // Calls the colour and stroke callbacks directly instead of going through the dialogs.
        editor.OnColorChoosed(Color.BLUE);
        editor.OnStrokeChoosed(25);
        // the view shows the photo shrunk to fit and centred
        View image = editor.findViewById(R.id.imageView);
        // The larger of the two ratios shrinks the photo until it fits both sides of the view.
        float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
        // Maps the photo point into view coordinates as the centring offset plus the point divided
        // by the scale. For a 480 by 400 view, a 960 by 300 photo gives scale 2, a shown size of
        // 480 by 150 and a vertical offset of 125, so (600, 200) maps to (300, 225).
        float vx = (image.getWidth() - width / scale) / 2 + x / scale, vy = (image.getHeight() - height / scale) / 2 + y / scale;
        // A 4-pixel stroke centred on the mapped point, short enough to land only where the finger
        // is.
        touch(image, MotionEvent.ACTION_DOWN, vx - 2, vy);
        touch(image, MotionEvent.ACTION_UP, vx + 2, vy);
        editor.findViewById(R.id.fingerpaint_save).performClick();
        return BitmapFactory.decodeFile(photo.getAbsolutePath().replace(".jpg", "_edit.jpg"));
    }

    @Test
    public void onAPhotoLargerThanTheViewTheStrokeLandsUnderTheFinger() throws Exception {
        // A wide photo and a tall photo, so that each side of the scale's max is exercised.
        assertTrue(isBlue(strokeOver(960, 300, 600, 200).getPixel(600, 200)));
        assertTrue(isBlue(strokeOver(300, 1200, 200, 900).getPixel(200, 900)));
    }

    @Test
    public void aMissingPhotoLeavesTheEditorOpenAndItsButtonsHarmless() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditor.class);
        intent.putExtra("filepath", new File(CommonUtil.getFilesPath(RuntimeEnvironment.getApplication()), "gone.jpg").getAbsolutePath());
        Activity editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().windowFocusChanged(true).get();

        editor.findViewById(R.id.fingerpaint_stroke).performClick();
        // The stroke dialog's OK and the first colour swatch are used with no photo loaded.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        editor.findViewById(R.id.fingerpaint_color).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colors)).getChildAt(0).performClick();
        editor.findViewById(R.id.fingerpaint_save).performClick();
        // Saving without a photo must not finish the editor.
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void theHelpDialogsShowTheirTextUntilNeverAgainIsTapped() {
        // The activity that StartApp.launch returns hosts both help dialogs.
        Activity host = StartApp.launch();
        // The yesno type makes the IA help end with the yesno text after the general content.
        IACheckpointType yesno = new IACheckpointType();
        yesno.setValue("yesno");

        QRHelpDialog.showIfNeeded(host);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.gdpr_help_title), ((TextView) qr.findViewById(R.id.header)).getText().toString());
        assertEquals(host.getString(R.string.gdpr_help_content), ((TextView) qr.findViewById(R.id.title)).getText().toString());
        // Never again is tapped on each dialog before the next one is asked for.
        qr.findViewById(R.id.buttonNeverAgain).performClick();

        IAHelpDialog.showIfNeeded(host, yesno);
        Dialog ia = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.ia_help_title), ((TextView) ia.findViewById(R.id.header)).getText().toString());
        String text = ((TextView) ia.findViewById(R.id.title)).getText().toString();
        assertTrue(text.startsWith(host.getString(R.string.ia_help_content)) && text.endsWith(host.getString(R.string.ia_help_yesno)));
        ia.findViewById(R.id.buttonNeverAgain).performClick();

        // After never again, neither call opens a new dialog, so the latest dialog is still the IA
        // one and both are closed.
        QRHelpDialog.showIfNeeded(host);
        IAHelpDialog.showIfNeeded(host);
        assertSame(ia, ShadowDialog.getLatestDialog());
        assertTrue(!qr.isShowing() && !ia.isShowing());
    }

    @Test
    public void webActivityShowsTheGivenPageUnderItsTitle() {
        String html = "<h1>Fire exits</h1><p>Check that every exit is free.</p>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", "Exits");
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("Exits", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // The given HTML is loaded unchanged through loadDataWithBaseURL.
        assertEquals(html, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        // The back button finishes the viewer.
        web.findViewById(R.id.buttonBack).performClick();
        assertTrue(web.isFinishing());
    }
}
