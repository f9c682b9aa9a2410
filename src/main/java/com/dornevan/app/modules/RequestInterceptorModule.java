/*
 * Supplies one shared RequestInterceptor that stamps the device type, API version, auth token and
 * an auth signature onto every request made through a RestAdapter it is installed in.
 */
package com.dornevan.app.modules;

import com.dornevan.app.network.NetworkManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RequestInterceptor;

@Module(library = true)
public class RequestInterceptorModule {

	@Provides
	@Singleton
	public RequestInterceptor providesRequestInterceptor() {
		return new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// Add an extra header for all requests.
				request.addHeader("X-BRYQ-Device-Type", "android-phone");
				request.addHeader("Accept", "application/com.dornevan.server.v1");
				// The token is read on every request rather than once when the singleton is built,
				// so later requests carry a changed token, and the signature below is computed
				// from the token as read at that time.
				request.addHeader("X-BRYQ-Auth-Token",
						NetworkManager.getAuthenticationToken());
                String signature = NetworkManager.getInstance().getAuthenticationSignature(NetworkManager.getAuthenticationToken());
                request.addHeader("X-BRYQ-Auth-Signature", signature);
			}
		};
	}

}
