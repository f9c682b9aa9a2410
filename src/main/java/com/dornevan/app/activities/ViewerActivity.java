package com.dornevan.app.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.layouts.TouchToViewLayout;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.PlayerView;

/**
 * A screen whose messages play in the shared viewer (PlayerManager) shown over its content. The
 * viewer goes into the screen's root TouchToViewLayout, which tells whether a finger is down and
 * hands the lift of the finger that holds a message to onViewerLifted.
 */
public abstract class ViewerActivity extends BaseActivity {

    protected TouchToViewLayout rootLayout;
    protected PlayerView viewer;
    private boolean touching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = (TouchToViewLayout) findViewById(getRootLayoutId());
        viewer = PlayerManager.getInstance(getApplicationContext()).getPlayerViewer();
        if (viewer.getParent() != null) {
            ((ViewGroup) viewer.getParent()).removeView(viewer);
        }
        rootLayout.addView(viewer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        UI.gone(viewer);

        rootLayout.setListener(new TouchToViewLayout.TouchListenerCallback() {
            @Override
            public void allTouchDown(MotionEvent me) {
                touching = true;
            }

            @Override
            public void allTouchUp(MotionEvent e) {
                touching = false;
            }

            @Override
            public void gotTouchUp(MotionEvent e) {
                onViewerLifted();
                getActionBar().show();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // the bar's hide animation took the content up with it, and the layout-stable
                // flag kept the bar from bringing it back
                findViewById(android.R.id.content).setTranslationY(0);
            }
        });
    }

    protected abstract int getRootLayoutId();

    /**
     * Hides the viewer; the message may still be playing behind the screen.
     */
    protected abstract void onViewerLifted();

    public boolean isTouching() {
        return touching;
    }

    public boolean isViewerShowing() {
        return rootLayout.isViewerShowing();
    }

    public void setViewerShowing() {
        rootLayout.setViewerShowing(true);
    }
}
