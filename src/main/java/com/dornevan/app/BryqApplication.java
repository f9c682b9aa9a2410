package com.dornevan.app;

import android.app.Application;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.modules.ApplicationModule;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.PlaybackUtil;

import dagger.ObjectGraph;

import timber.log.Timber;

/**
 * Holds the application object graph that the activities and services extend, and creates with
 * this Context the singletons that later code reaches without one. Runs on the main thread.
 */
public class BryqApplication extends Application {

    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());

        objectGraph = ObjectGraph.create(new ApplicationModule(this));
        objectGraph.inject(this);

        AccountManager.getInstance(this);
        NetworkManager.getInstance(this);
        UserManager.getInstance(this);
        ThreadManager.getInstance(this);
        PlayerManager.getInstance(this);
        AnalyticsManager.getInstance(this);
        PlaybackUtil.getInstance(this);
    }

    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }
}
