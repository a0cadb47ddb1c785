// Stand-in for com.lai.library.ButtonStyle: a Button drawn on a rounded background of its
// "normal" colour, given as a colour resource id or as a "#RRGGBB" string.
package com.lai.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonStyle extends Button {

    private final GradientDrawable background = new GradientDrawable();

    public ButtonStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }

    public void setNormalColor(int colorRes) {
        background.setColor(getContext().getColor(colorRes));
    }

    public void setNormalColor(String color) {
        background.setColor(Color.parseColor(color));
    }
}
