/*
 * Lazily creates one shared instance whose logout tears the session down in a fixed order. It
 * stops the services and resets BryqService's static flags, then clears the managers, the realtime
 * auth and the token. It clears the stored user data, closes and deletes the database, cancels
 * notifications, optionally shows a toast, and starts StartActivity as a new task.
 */
package com.dornevan.app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import com.dornevan.app.R;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.services.MessageService;
import com.dornevan.app.services.UserService;

import timber.log.Timber;

/**
 * Ends the session on this device: the stored user and preferences, the account's local
 * database, the managers' state and realtime listeners, the services, then back to the start.
 */
public class AccountUtil {

    private static AccountUtil instance;

    public static AccountUtil getInstance() {
        if (instance == null) {
            instance = new AccountUtil();
        }
        return instance;
    }

    public void logout(Context context) {
        // The plain logout shows no toast.
        logout(context, false, null);
    }

    /**
     * sessionExpired is set when the server no longer accepts the session; the user is told so.
     */
    public void logout(Context context, boolean sessionExpired, LayoutInflater inflater) {
        Timber.d("logging out");
        Context appContext = context.getApplicationContext();

        appContext.stopService(new Intent(appContext, BryqService.class));
        appContext.stopService(new Intent(appContext, MessageService.class));
        appContext.stopService(new Intent(appContext, UserService.class));
        // Static fields outlive the stopped services, so they are reset here; a later sign-in in
        // the same process would otherwise see the old state.
        BryqService.state = BryqService.INIT;
        BryqService.firebaseConnected = false;

        ThreadManager.getInstance(appContext).clearData();
        UserManager.getInstance(appContext).clearData();
        NetworkManager.getInstance(appContext).getFirebaseInstance().unauth();
        NetworkManager.setAuthenticationToken(null);

        AccountManager.getInstance(appContext).clearUserData();
        // The helper is closed before its file is deleted; getHelper then finds the file gone and
        // builds a new helper, so the next open creates the tables again.
        BryqSQLiteHelper.getHelper(appContext).close();
        appContext.deleteDatabase(BryqSQLiteHelper.DATABASE_NAME);
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // The toast needs both the flag and an inflater; with a null inflater it is skipped
        // without notice.
        if (sessionExpired && inflater != null) {
            new ToastUtil(appContext, inflater).showToast(appContext.getString(R.string.session_expired_toast));
        }

        Intent start = new Intent(appContext, StartActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // removes the signed-in screens from the back stack.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(start);
    }
}
