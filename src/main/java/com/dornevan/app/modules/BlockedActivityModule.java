/*
 * Adds a binding to the ServicesModule graph that builds a fresh BlockedListAdapter from the
 * application Context and UserService for each request. BlockedActivity is the injection target
 * that uses it.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.activities.BlockedActivity;
import com.dornevan.app.lists.BlockedListAdapter;
import com.dornevan.app.user.UserService;

import dagger.Module;
import dagger.Provides;

@Module(
    injects = {
        BlockedActivity.class
    },
    addsTo = ServicesModule.class
)
public class BlockedActivityModule {

    public BlockedActivityModule() {
    }

    @Provides
    public BlockedListAdapter providesBlockListAdapter(@ForApplication Context context, UserService userService) {
        return new BlockedListAdapter(context, userService);
    }
}
