/*
 * Provides three Retrofit-backed services. Each is built once by calling create on the shared
 * RestAdapter, which returns an implementation of the interface whose method calls become HTTP
 * requests. BaseActivity and BaseService are the injection roots.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.network.AccountService;
import com.dornevan.app.network.ThreadService;
import com.dornevan.app.services.BaseService;
import com.dornevan.app.user.UserService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RestAdapter;

/**
 * addsTo ApplicationModule means the graph built from this module is an extension of the
 * application graph, made by adding to it.
 */
@Module(
		addsTo = ApplicationModule.class,
		includes = RestAdapterModule.class,
		injects = {
				BaseActivity.class,
                BaseService.class
		},
		complete = false
)
public class ServicesModule {

	@Provides
	@Singleton
	public AccountService providesAccountService(RestAdapter adapter) {
		return adapter.create(AccountService.class);
	}

    @Provides
    @Singleton
    public UserService providesUserService(RestAdapter restAdapter) { return restAdapter.create(UserService.class); }

    @Provides
    @Singleton
    public ThreadService providesThreadService(RestAdapter restAdapter) {
        return restAdapter.create(ThreadService.class);
    }

}
