/*
 * Lets the user draw freehand lines over a JPEG photo and save the result beside it. onCreate
 * reads the path from the intent and wires up the buttons. loadImage then decodes the edited copy
 * if one exists, or else the original, and paints it onto a mutable bitmap shown in the ImageView.
 * onWindowFocusChanged runs after layout and measures how the view scales and centres that bitmap.
 * onTouch uses those offsets and the scale factor fix to map each touch into bitmap pixels before
 * drawing. The picker dialogs call back to change the shared paint, and saving writes the drawn
 * bitmap to the edited path so the next load starts from it.
 */
package com.melnebex.hseq.photoeditor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;

public class PhotoEditor extends BaseHSEQActivity implements View.OnTouchListener,
		ColorPickerDialog.OnColorPickedListener, StrokePickerDialog.OnStrokePickedListener {
	
	private LinearLayout mainLayout;
	private LinearLayout buttonsLayout;
	private Button strokeButton;
	private Button colorButton;
	private Button clearButton;
	private Button saveButton;
	private ImageView imageView;
	
	Bitmap bmp;
	BitmapFactory.Options bmpFactoryOptions;
	/**
	 * Starts at 5, the width that StrokePickerDialog maps to progress 0. It is kept apart from
	 * paint so the dialog can reopen at the last chosen width.
	 */
	private int currentStrokeWidth = 5;

	private String filePath;
	private String editedFilePath;
	
    private int screenWidth;
    private int screenHeight;

    /**
     * Ratios of bitmap pixels to on-screen pixels, where 1 means no scaling; only fix is used when
     * mapping touches.
     */
    private double horizontalFix = 1, verticalFix = 1, fix = 1;
	/**
	 * Gap in view pixels between the ImageView's edge and the drawn image, subtracted from touch
	 * coordinates before scaling.
	 */
	private int horizontalOffset = 0;
	private int verticalOffset = 0;
	
    /**
     * The mutable drawing surface behind canvas; it is what the view shows and what save writes,
     * while bmp holds the decoded photo.
     */
    Bitmap alteredBitmap;
    Canvas canvas;
    Paint paint;
    Matrix matrix;

    /**
     * The last mapped touch point and the newest one; each move draws from the first to the second
     * and then advances the first.
     */
    float downx = 0, downy = 0, upx = 0, upy = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);
		setTopColor();
		
		findViewById(R.id.fingerpaint_commands).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		
		final Button buttonBack = (Button) findViewById(no.melnebex.hseq.fairwind.R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		filePath = this.getIntent().getExtras().getString("filepath");
		// Every ".jpg" in the path gets "_edit" put before it, so photo.jpg is saved as
		// photo_edit.jpg and the original file is left as it is.
		editedFilePath = filePath.replace(".jpg", "_edit.jpg");

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		buttonsLayout = (LinearLayout) findViewById(R.id.fingerpaint_commands);
		strokeButton = (Button) findViewById(R.id.fingerpaint_stroke);
		colorButton = (Button) findViewById(R.id.fingerpaint_color);
		clearButton = (Button) findViewById(R.id.fingerpaint_clear);
		saveButton = (Button) findViewById(R.id.fingerpaint_save);
		
		strokeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new StrokePickerDialog(v.getContext(),
						PhotoEditor.this,
						currentStrokeWidth).show();
			}
		});
		
		colorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ColorPickerDialog(v.getContext(), PhotoEditor.this).show();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the photo by decoding the original file, not the edited copy, and
				// painting it over every stroke, so strokes saved earlier are covered too. canvas
				// is null when loading failed.
				if (canvas != null) {
                    bmp = BitmapFactory.decodeFile(filePath,bmpFactoryOptions);
                    canvas.drawBitmap(bmp, new Matrix(), paint);
                    imageView.invalidate();
				}
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alteredBitmap != null) {
					try {
						File file = new File(editedFilePath);
						OutputStream os = new FileOutputStream(file);
						// Written as JPEG at quality 90. The activity closes only after the file
						// is written, while a failure shows a toast and keeps the drawing open.
						alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
						os.flush();
						os.close();
						finish();
					} catch (final Exception e) {
						e.printStackTrace();
						Toast.makeText(v.getContext(), "Error while saving", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		imageView = (ImageView) findViewById(no.melnebex.hseq.fairwind.R.id.imageView);
		loadImage();
	}
	
	@SuppressLint("NewApi")
	private void loadImage() {
		try {
			bmpFactoryOptions = new BitmapFactory.Options();

			// image dimensions
			bmpFactoryOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass returns null and only fills the size fields
			// of the options. The second pass decodes the full image, with no downsampling since
			// inSampleSize is never set.
			bmp = BitmapFactory.decodeFile(editedFilePath,bmpFactoryOptions);
			bmpFactoryOptions.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(editedFilePath,bmpFactoryOptions);

			// fall back to the original if no edited copy exists yet
			if (bmp == null) {
				bmpFactoryOptions.inJustDecodeBounds = true;
				bmp = BitmapFactory.decodeFile(filePath,bmpFactoryOptions);
				bmpFactoryOptions.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(filePath,bmpFactoryOptions);
			}

			// setup canvas
			alteredBitmap = Bitmap.createBitmap( bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			canvas = new Canvas(alteredBitmap);
			paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(currentStrokeWidth);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			matrix = new Matrix();

			// outputs the bmp
			canvas.drawBitmap(bmp, matrix, paint);
			
			// populate imageview
			imageView.setImageBitmap(alteredBitmap);
			// Registered only after canvas exists, so onTouch never sees a null canvas.
			imageView.setOnTouchListener(this);

            // calculate screen dimensions
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // Display.getSize is missing on old platform versions, where the call throws
            // NoSuchMethodError and the deprecated getters are used instead.
            try {
            	display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } catch (NoSuchMethodError e) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            // first fix for touch coordinates, from the screen; onWindowFocusChanged sets it from
            // the laid-out view
            if (bmp.getWidth() > screenWidth) {
            	// For a 3000-pixel-wide bitmap on a 1080-pixel screen this gives about 2.78; a
            	// bitmap that fits keeps 1.
            	horizontalFix = (double) bmp.getWidth() / screenWidth;
            }
            if (bmp.getHeight() > screenHeight) {
            	verticalFix = (double) bmp.getHeight() / screenHeight;
            }
            fix = horizontalFix > verticalFix ? horizontalFix : verticalFix;

            Log.i("Screen size", screenWidth + " x " + screenHeight);
            Log.i("Fix", horizontalFix + " - " + verticalFix);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Nothing to lay out when loading failed.
		if (bmp == null) return;
		// calculating offset after layout
		int bitmapWidth = bmp.getWidth();
		int bitmapHeight = bmp.getHeight();
		int imageViewWidth = imageView.getWidth();
		int imageViewHeight = imageView.getHeight();
		float bw = (float) bitmapWidth / imageViewWidth;
		float bh = (float) bitmapHeight / imageViewHeight;
		// The view shows the bitmap shrunk by the larger ratio (centerInside), never enlarged, so
		// touches are scaled by it.
		fix = Math.max(1, Math.max(bw, bh));
		// Wider than the view: example with a 1080x1500 view and a 3000x2000 bitmap. The scaled
		// height is 1080*2000/3000 = 720, so verticalOffset is (1500-720)/2 = 390. Integer
		// division truncates.
		if (bw > 1 && bw > bh) {
			imageViewHeight = (imageViewWidth * bitmapHeight) / bitmapWidth;
			verticalOffset = (imageView.getHeight() - imageViewHeight) / 2;
		} else if (bh > 1 && bh > bw) {
			imageViewWidth = (imageViewHeight * bitmapWidth) / bitmapHeight;
			horizontalOffset = (imageView.getWidth() - imageViewWidth) / 2;
		} else if (bw <= 1 && bh <= 1){
			verticalOffset = (imageView.getHeight() - bitmapHeight) / 2;
			horizontalOffset = (imageView.getWidth() - bitmapWidth) / 2;
		}

		Log.i("MainLayout", mainLayout.getWidth() + " x " + mainLayout.getHeight());
		Log.i("ImageView", imageView.getWidth() + " x " + imageView.getHeight());
		Log.i("ButtonsLayout", buttonsLayout.getWidth() + " x " + buttonsLayout.getHeight());
		Log.i("OFFSETS", horizontalOffset + " - " + verticalOffset);
		Log.i("bmp", bmp.getWidth() + " x " + bmp.getHeight());
	}
	
	/**
	 * Draws the finger's path as a chain of short straight segments on the canvas and redraws the
	 * view after each one. Returning true consumes ACTION_DOWN, which makes the view deliver the
	 * MOVE and UP events that follow.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Shifted by the offset, scaled by fix, then truncated to whole pixels.
            downx = (int)((event.getX() - horizontalOffset) * fix);
            downy = (int)((event.getY() - verticalOffset) * fix);
        	break;
        case MotionEvent.ACTION_MOVE:
            // With fix 2 and verticalOffset 390, a touch at (300, 500) maps to bitmap point (600,
            // 220).
            upx = (int)((event.getX() - horizontalOffset) * fix);
            upy = (int)((event.getY() - verticalOffset) * fix);
            canvas.drawLine(downx, downy, upx, upy, paint);
            imageView.invalidate();
            // The next segment starts where this one ended, which keeps the line continuous.
            downx = upx; downy = upy;
            break;
        case MotionEvent.ACTION_UP:
            upx = (int)((event.getX() - horizontalOffset) * fix);
            upy = (int)((event.getY() - verticalOffset) * fix);
            canvas.drawLine(downx, downy, upx, upy, paint);            
            imageView.invalidate();
        	break;
        case MotionEvent.ACTION_CANCEL:
        	break;
        default:
        	break;
        }      
        return true;
	}
	
	@Override
	public void OnColorChoosed(int color) {
		// Applies to later strokes only; pixels already drawn keep their color. paint is null
		// when loading failed.
		if (paint != null) paint.setColor(color);
	}

	@Override
	public void OnStrokeChoosed(int choosedStrokeWidth) {
		// Kept even when paint is null, since the next dialog still reads it.
		currentStrokeWidth = choosedStrokeWidth;
		if (paint != null) paint.setStrokeWidth(choosedStrokeWidth);
	}
	
	/**
	 * Reads the EXIF orientation tag and returns the clockwise rotation in degrees that it asks
	 * for: 90, 180 or 270. Normal, missing, mirrored or unknown values, and any read error, give
	 * 0.
	 */
	public static int getOrientation(String photoPath) {
		int rotate = 0;
		try {
			File imageFile = new File(photoPath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Log.v("", "Exif orientation: " + orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}
	
	/**
	 * Returns a new bitmap holding the bmpWidth by bmpHeight region of src from its top-left
	 * corner, turned by degree with filtering on. For 90 or 270 degrees the result's width and
	 * height are swapped.
	 */
	private Bitmap rotateImage(Bitmap src, int degree, int bmpWidth, int bmpHeight) {

		// create a matrix instance
		Matrix matrix = new Matrix();
		// make rotation by degrees
		matrix.postRotate(degree);
		// obtain the rotating bitmap
		Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, bmpWidth, bmpHeight, matrix, true);

		return rotatedBitmap;
	}
}
