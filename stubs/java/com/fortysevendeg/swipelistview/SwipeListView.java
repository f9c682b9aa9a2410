// Stand-in for 47deg's SwipeListView (com.fortysevendeg.swipelistview), which no package registry
// serves. A ListView whose rows have a front view (id R.id.front) over the buttons behind it: a
// horizontal swipe to the left over a row slides that front aside (setTranslationX, three
// quarters of its width) to show the buttons; a swipe to the right over an opened row, or
// closeOpenedItems(), slides it back. Taps, long presses and vertical scrolling go to the
// ListView as usual. Rows without an R.id.front child do not swipe.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.dornevan.app.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeListView extends ListView {
    private static final float OPEN_FRACTION = 0.75f;

    private final List<View> openedFronts = new ArrayList<>();
    private int touchSlop;
    private float downX;
    private float downY;
    private View downFront;     // front view of the row under the last ACTION_DOWN
    private View swipingFront;  // non-null while a horizontal swipe is in progress
    private float startTranslation;

    public SwipeListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Slides every opened front view back over its row. */
    public void closeOpenedItems() {
        for (View front : openedFronts) {
            front.setTranslationX(0);
        }
        openedFronts.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        } else if (action == MotionEvent.ACTION_MOVE && startSwipeIfHorizontal(ev)) {
            return true; // the child gets ACTION_CANCEL, the rest comes to onTouchEvent
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        }
        if (swipingFront == null) {
            if (action != MotionEvent.ACTION_MOVE || !startSwipeIfHorizontal(ev)) {
                return super.onTouchEvent(ev);
            }
            MotionEvent cancel = MotionEvent.obtain(ev); // stop the list's pending press
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        float dx = ev.getX() - downX;
        float openOffset = -swipingFront.getWidth() * OPEN_FRACTION;
        if (action == MotionEvent.ACTION_MOVE) {
            swipingFront.setTranslationX(Math.max(openOffset, Math.min(0, startTranslation + dx)));
        } else if (action == MotionEvent.ACTION_UP) {
            openedFronts.remove(swipingFront);
            if (dx < 0) {
                swipingFront.setTranslationX(openOffset);
                openedFronts.add(swipingFront);
            } else {
                swipingFront.setTranslationX(0);
            }
            swipingFront = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            swipingFront.setTranslationX(startTranslation);
            swipingFront = null;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swipingFront = null;
        int position = pointToPosition((int) downX, (int) downY);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        downFront = row == null ? null : row.findViewById(R.id.front);
    }

    /** Starts a swipe when the finger moved mostly sideways beyond the touch slop. */
    private boolean startSwipeIfHorizontal(MotionEvent ev) {
        if (swipingFront == null && downFront != null) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            boolean opened = openedFronts.contains(downFront);
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 || opened)) {
                swipingFront = downFront;
                startTranslation = downFront.getTranslationX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return swipingFront != null;
    }
}
