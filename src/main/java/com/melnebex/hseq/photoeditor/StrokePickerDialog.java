/*
 * Dialog with a seek bar for choosing line width. It reports the choice through
 * OnStrokePickedListener when OK is pressed, and Cancel only closes it.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import no.melnebex.hseq.fairwind.R;

public class StrokePickerDialog extends Dialog {

	public interface OnStrokePickedListener {
		void OnStrokeChoosed(int value);
	}

	private OnStrokePickedListener listener;
    private int currentStroke;

	public StrokePickerDialog(Context activity, OnStrokePickedListener listener, int currentStroke) {
		super(activity);
		this.setTitle("StrokePickerDialog");
		this.listener = listener;
		this.currentStroke = currentStroke;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fingerpaint_stroke_dialog);
		
		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setProgress(getPercentageFromStrokeWidth(currentStroke));

		Button buttonOK = (Button) findViewById(R.id.ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		listener.OnStrokeChoosed(
        				getStrokeWidthFromPercentage(seekBar.getProgress()));
				StrokePickerDialog.this.dismiss();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StrokePickerDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Integer division adds one pixel of width for every five progress steps above a minimum of 5,
	 * so progress 0 gives 5 and 52 gives 15.
	 */
	private int getStrokeWidthFromPercentage(int progress) {
		return 5 + progress / 5;
	}
	
	/**
	 * Inverse of the mapping above, landing on a multiple of five: width 15 gives progress 50, so
	 * a saved 52 reopens at 50.
	 */
	private int getPercentageFromStrokeWidth(int strokeWidth) {
		return (strokeWidth - 5) * 5;
	}
}
