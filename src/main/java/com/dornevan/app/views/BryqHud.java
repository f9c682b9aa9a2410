package com.dornevan.app.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The loading view that screens show over their content while a request runs: a spinner on a dim
 * background that takes the touches meant for the screen below.
 */
public class BryqHud extends FrameLayout {

    public BryqHud(Context context) {
        this(context, null);
    }

    public BryqHud(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(120, 0, 0, 0));
        setClickable(true);
        ProgressBar spinner = new ProgressBar(context);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
