/*
 * Builds a colour-choice dialog from the fixed COLORS table. The owner passes a listener when
 * constructing it, and onCreate fills the layout's colors row with one equal-width swatch per
 * entry.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import no.melnebex.hseq.fairwind.R;

/**
 * Lets the user pick the stroke colour from a row of swatches; tapping one reports it and closes.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorPickedListener {
		void OnColorChoosed(int color);
	}

	private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};

	private OnColorPickedListener listener;

	public ColorPickerDialog(Context context, OnColorPickedListener listener) {
		super(context);
		this.setTitle(R.string.photo_color);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker_dialog);

		LinearLayout colors = (LinearLayout) findViewById(R.id.colors);
		// Each pass captures its own final color, so every swatch's click handler reports the
		// colour it was painted with. The listener is called before the dialog is dismissed.
		for (final int color : COLORS) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.OnColorChoosed(color);
					ColorPickerDialog.this.dismiss();
				}
			});
			// A width of 0 with weight 1 splits the row evenly: each of the six swatches takes a
			// sixth of the row's width and its full height.
			colors.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
}
