/*
 * Supplies ThreadListActivity with a new ThreadListAdapter on every injection. The adapter is
 * built from the Activity given to the constructor and the UserService inherited from the services
 * graph.
 */
package com.dornevan.app.modules;

import android.app.Activity;

import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.lists.ThreadListAdapter;
import com.dornevan.app.user.UserService;

import dagger.Module;
import dagger.Provides;

@Module(
        injects = ThreadListActivity.class,
        addsTo = ServicesModule.class
)

public class ThreadListActivityModule {

    private Activity activity;

    public ThreadListActivityModule(Activity activity) {
       this.activity = activity;
    }

    @Provides
    public ThreadListAdapter providesThreadListAdapter(UserService userService) {
        return new ThreadListAdapter(activity,userService);
    }
}
