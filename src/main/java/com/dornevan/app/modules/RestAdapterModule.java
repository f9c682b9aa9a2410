/*
 * Builds the app's single RestAdapter. It points at NetworkManager.BASE_URL, routes every call
 * through the injected interceptor and has Retrofit's request logging switched off.
 */
package com.dornevan.app.modules;

import com.dornevan.app.network.NetworkManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

@Module(complete = false, library = true, includes = RequestInterceptorModule.class)
public class RestAdapterModule {

	@Provides
	@Singleton
	public RestAdapter providesRestAdapter(RequestInterceptor interceptor) {
		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setEndpoint(NetworkManager.BASE_URL)
				.setRequestInterceptor(interceptor)
				.setLogLevel(RestAdapter.LogLevel.NONE);

		return builder.build();
	}

}
