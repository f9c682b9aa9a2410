package com.dornevan.app.network;

import android.content.Context;

import retrofit.Callback;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Callback for the API requests that answer with a user. Subclasses handle success; a failure is
 * logged here, and subclasses that tell the user call this first.
 */
public abstract class UserCallback implements Callback<UserResponse> {

    protected final Context context;

    public UserCallback(Context context) {
        this.context = context;
    }

    @Override
    public void failure(RetrofitError error) {
        Timber.e(error, "request to " + error.getUrl() + " failed");
    }
}
