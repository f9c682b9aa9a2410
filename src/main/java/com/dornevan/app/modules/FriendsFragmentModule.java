/*
 * Adds an unscoped FriendsListAdapter to the ServicesModule graph, built from the application
 * Context and UserService. It is used when injecting FriendsFragment and, through inclusion, the
 * contacts screen.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.fragments.contacts.FriendsFragment;
import com.dornevan.app.lists.FriendsListAdapter;
import com.dornevan.app.user.UserService;

import dagger.Module;
import dagger.Provides;

@Module(
    injects = FriendsFragment.class,
    addsTo = ServicesModule.class
)
public class FriendsFragmentModule {

    public FriendsFragmentModule() {
    }

    @Provides
    public FriendsListAdapter providesFriendsAdapter(@ForApplication Context context, UserService userService) {
        return new FriendsListAdapter(context, userService);
    }
}
