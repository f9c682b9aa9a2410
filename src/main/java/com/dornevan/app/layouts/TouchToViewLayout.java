/*
 * Reports every touch passing through this RelativeLayout to one TouchListenerCallback, and tracks
 * whether a press is in progress and whether a viewer is shown. onInterceptTouchEvent sees each
 * event first. It reports downs and moves as allTouchDown and ups or cancels as allTouchUp. While
 * viewerShowing is set, it claims the gesture so that onTouchEvent receives the rest. An up that
 * arrives while the viewer is shown also fires gotTouchUp and clears both flags, so
 * setViewerShowing(true) must be called again before another gesture is claimed.
 */
package com.dornevan.app.layouts;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class TouchToViewLayout extends RelativeLayout {

    private Handler mHandler = new Handler();
    private boolean viewerShowing = false;
    private boolean pressedDown = false;
    private long downX = 0;
    /**
     * Set only by the two-argument constructor; the other constructors leave it at 0.
     */
    private int slop = 0;
    private TouchListenerCallback listener;

    /**
     * True from the first event that is neither an up nor a cancel until an up or a cancel reaches
     * either handler.
     */
    public boolean isPressedDown() {
        return pressedDown;
    }

    public void setViewerShowing(boolean viewerShowing) {
        this.viewerShowing = viewerShowing;
    }

    public boolean isViewerShowing() {
        return viewerShowing;
    }

    public void setListener(TouchListenerCallback listener) {
        this.listener = listener;
    }

    /**
     * Empty defaults let a subclass override only what it needs. allTouchDown fires for every
     * action that is not an up or a cancel, moves included; a cancel ends the gesture as an up
     * does. gotTouchUp fires only on ups seen while the viewer is shown, or on ups and cancels
     * that reach onTouchEvent.
     */
    public static abstract class TouchListenerCallback {
        public void gotTouchUp(MotionEvent e) {
        }

        public void allTouchUp(MotionEvent e) {
        }

        public void allTouchDown(MotionEvent me) {
        }
    }

    public TouchToViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchToViewLayout(Context context) {
        super(context);
    }

    public TouchToViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration vc = ViewConfiguration.get(context);
        slop = vc.getScaledTouchSlop();
    }

    /**
     * Returns viewerShowing for downs and moves, so with the viewer shown the first such event
     * diverts the gesture from the children to onTouchEvent. Ups and cancels are never
     * intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        boolean intercept = false;

        if (action == MotionEvent.ACTION_UP && viewerShowing) {
            // fire the listener
            if (listener != null) {
                listener.allTouchUp(ev);
                listener.gotTouchUp(ev);
            }
            // clean up
            pressedDown = false;
            viewerShowing = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // just fire all touch up
            if (listener != null) {
                listener.allTouchUp(ev);
            }
            pressedDown = false;
        } else {
            // just fire all touch
            if (listener != null) {
                listener.allTouchDown(ev);
            }
            pressedDown = true;
            intercept = viewerShowing;
        }
        return intercept;
    }

    /**
     * Returns false except for an up while the viewer is shown. Under Android dispatch, returning
     * false for a down means later events of that gesture arrive here only if
     * onInterceptTouchEvent claims them.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        boolean intercept = true;
        // Mirrors the viewer-up branch of onInterceptTouchEvent, because once a gesture is claimed
        // Android stops calling the intercept method for its remaining events.
        if (viewerShowing && action == MotionEvent.ACTION_UP) {
            intercept = true;
            if (listener != null) {
                listener.allTouchUp(ev);
                listener.gotTouchUp(ev);
            }
            // clean up
            pressedDown = false;
            viewerShowing = false;
        } else {
            if (action == MotionEvent.ACTION_DOWN) {
                if (listener != null) {
                    listener.allTouchDown(ev);
                }
                intercept = false;
                pressedDown = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                intercept = false;
                if (listener != null) {
                    listener.allTouchUp(ev);
                    listener.gotTouchUp(ev);
                }
                pressedDown = false;
            } else {
                intercept = false;
                // just fire all touch
                if (listener != null) {
                    listener.allTouchDown(ev);
                }
                pressedDown = true;
            }
        }
        return intercept;
    }
}
