/*
 * Tells the graph how BaseActivity gets an AccountManagerService. The single provider method turns
 * the RestAdapter from the included RestAdapterModule into a Retrofit implementation of the
 * interface. @Singleton keeps that implementation once per graph.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.network.AccountManagerService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RestAdapter;

@Module(
    injects = {
        BaseActivity.class
    },
    addsTo = ApplicationModule.class,
    includes = RestAdapterModule.class,
    complete = false,
    library = true
)

public class AccountManagerServiceModule {

    public AccountManagerServiceModule() {
    }

    @Provides @Singleton
    public AccountManagerService providesAccountManagerService(final RestAdapter adapter) {
        return adapter.create(AccountManagerService.class);
    }
}
