/*
 * Shows a drawing area where the user signs and, on confirm, writes the drawing to an image file
 * named by the "signatureName" extra of the launching intent. The file goes into the directory
 * from CommonUtil.getFilesPath and replaces any file of that name, and the activity then finishes
 * with RESULT_OK. With nothing drawn it writes no file and finishes with RESULT_CANCELED. The
 * returned intent carries no data, so the caller finds the image by the name it sent. The drawing
 * area is sized from the screen width on creation and again on each configuration change.
 */
package no.melnebex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;

public class SignActivity extends BaseHSEQActivity {


    private FingerView fv;
    private Button confirmButton;
    private ImageButton removeButton;
    /**
     * Holds a file name only; createSignatureFile joins it to the files directory.
     */
    private String signatureName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_activity);
        setTopColor();
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SignActivity.this.finish();


            }
        });
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; this value is used only when confirm is pressed,
        // as the image file name.
        signatureName = (String) extras.get("signatureName");


        confirmButton = (Button) findViewById(R.id.buttonConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent returnIntent = new Intent();
                // Only save a signature if the user has drawn something
                if(fv.hasCustomerDraw()) {
                    try {
                        // If this throws, the stack trace is printed and the result set below is
                        // still RESULT_OK.
                        createSignatureFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    setResult(RESULT_OK, returnIntent);
                } else {
                    setResult(RESULT_CANCELED, returnIntent);
                }


                SignActivity.this.finish();
            }
        });

        removeButton = (ImageButton) findViewById(R.id.buttonX);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                fv.clear();

            }
        });
        // Must be assigned before setSignsSize, which sets its layout params; the click listeners
        // above only reach it when pressed.
        fv = (FingerView) findViewById(R.id.signature);
        setSignsSize();
    }

    /**
     * Deletes any existing file first so createNewFile can succeed and the bitmap is written
     * fresh; if createNewFile still returns false, no bitmap is saved. The caller does not use the
     * returned File.
     */
    private File createSignatureFile() throws IOException {
        File folder =new File (CommonUtil.getFilesPath(this));

        if(!folder.exists()) {
            folder.mkdirs();
        }
        // Create image file
        File image = new File(folder.getPath(),signatureName);
        if(image.exists()) {

            image.delete();
        }
        if(image.createNewFile()) {
            fv.saveBitmap(image);
        }
        return image;
    }

    private void setSignsSize() {
        // The box is 16 pixels narrower than the screen and three times as wide as it is tall: a
        // 1080-pixel-wide screen gives 1064 by 354 (1064/3 rounded down).
        int widthForSigns = getResources().getDisplayMetrics().widthPixels-16;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthForSigns, (widthForSigns/3));

        params.addRule(RelativeLayout.BELOW, R.id.Top);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fv.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes widthPixels, so the box is resized to the new width.
        setSignsSize();
    }
}
