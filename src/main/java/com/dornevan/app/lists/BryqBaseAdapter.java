/*
 * Gives list adapters a helper that plays a sliding hint on a row. The row moves left and comes
 * back, with the distance derived from the screen width read through the window manager.
 */
package com.dornevan.app.lists;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

public abstract class BryqBaseAdapter extends BaseAdapter{
    public void createAnimation(View container) {
        // slide the cell three quarters of the screen to the left and back
        Point screenSize =new Point();
        WindowManager wm = (WindowManager) container.getContext().getSystemService( Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(screenSize);
        // Multiplies before dividing, so a 1080-pixel-wide screen gives an end offset of -810
        // pixels.
        TranslateAnimation transAnimation = new TranslateAnimation(0, - screenSize.x*3/4, 0, 0);
        transAnimation.setRepeatMode(Animation.REVERSE);
        transAnimation.setStartOffset(500);
        // One repeat in reverse mode makes the outward and return legs, each lasting 1000 ms,
        // after a 500 ms delay.
        transAnimation.setRepeatCount(1);
        transAnimation.setDuration(1000);
        transAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        container.startAnimation(transAnimation);
    }
}
