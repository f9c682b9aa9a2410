/*
 * Holds one shared PlayerView that other code can fetch or replace. The first getInstance(Context)
 * builds a default view with the viewer background.
 */
package com.dornevan.app.managers;

import android.content.Context;

import com.dornevan.app.R;
import com.dornevan.app.views.PlayerView;

import timber.log.Timber;

/**
 * Holds the shared player view used for playback.
 *
 */
public class PlayerManager extends BaseManager {

    PlayerView viewer;

    public PlayerManager(Context context) {
        super(context);

        this.viewer = new PlayerView(context);
        this.viewer.setBackgroundResource(R.drawable.viewer_bg);
    }


    /**
     * Accepts null, after which getPlayerViewer returns null until another view is set.
     */
    public void setPlayerView(PlayerView v) {
        if (v != null) {
            Timber.d("SETTING THE PLAYER:" + v.hashCode());

        } else {
            Timber.d("viewer is null");
        }
        this.viewer = v;
    }

    public PlayerView getPlayerViewer() {
        return this.viewer;
    }


    /**
     * The Context only matters on first creation; later calls ignore it.
     */
    public static PlayerManager getInstance(Context context) {
        if (null == instance) {
            instance = new PlayerManager(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static PlayerManager getInstance() {
        return instance;
    }

    static PlayerManager instance;

}
