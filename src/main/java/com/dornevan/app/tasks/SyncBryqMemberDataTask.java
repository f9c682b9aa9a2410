/*
 * Reads all stored users on a background thread. On the main thread it passes them to
 * UserManager.getMembersFromContacts and turns that reply into the caller's gotResult.
 */
package com.dornevan.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.util.BryqDataSource;

import java.util.List;

/**
 * Asks the server which of the stored users are members; UserManager stores the answer. The
 * callback's gotResult reports whether the request went through.
 */
public class SyncBryqMemberDataTask extends AsyncTask<Void, Void, List<User>> {

    private final Context context;
    private final UserManager.UserManagerCallback callback;

    public SyncBryqMemberDataTask(Context context, UserManager.UserManagerCallback callback) {
        // The context is kept as given and used again on the main thread in onPostExecute.
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<User> doInBackground(Void... params) {
        return BryqDataSource.getInstance(context).findAllUsers();
    }

    @Override
    protected void onPostExecute(List<User> users) {
        UserManager.getInstance(context).getMembersFromContacts(users, context, new UserManager.UserManagerCallback() {
            @Override
            public void gotMembersFromContacts(List<User> members, Exception error) {
                // Success means only that no error came back; the members list itself is not
                // passed on to the caller.
                callback.gotResult(error == null, error);
            }
        });
    }
}
