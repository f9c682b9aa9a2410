/*
 * Gives ThreadActivity a fresh ThreadAdapter on each injection. The adapter is tied to the
 * Activity this module was built with and to the shared UserService from the services graph.
 */
package com.dornevan.app.modules;

import android.app.Activity;

import com.dornevan.app.activities.ThreadActivity;
import com.dornevan.app.lists.ThreadAdapter;
import com.dornevan.app.user.UserService;

import dagger.Module;
import dagger.Provides;

@Module(
        injects = ThreadActivity.class,
        addsTo = ServicesModule.class
)

public class ThreadActivityModule {

    /**
     * Held for the module's lifetime and passed to every adapter it creates.
     */
    private Activity activity;

    public ThreadActivityModule(Activity activity) {
       this.activity = activity;
    }

    @Provides
    public ThreadAdapter providesThreadAdapter(UserService userService) {
        return new ThreadAdapter(activity,userService);
    }
}
