/*
 * Splash screen that routes on login state each time it resumes. Logged-out users are sent to the
 * walkthrough after a delay posted on the Handler h, which onPause cancels. Logged-in users get
 * the message service started if it is still in its INIT state, analytics and network auth set up,
 * and are then sent straight to the thread list. Either route finishes this activity, so Back does
 * not return to it. Facebook app-event logging is switched on in onResume and off in onPause.
 */
package com.dornevan.app.activities.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.activities.intro.WalkthroughActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.facebook.AppEventsLogger;

import timber.log.Timber;

public class StartActivity extends Activity {
    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private Context context;
    /**
     * Created along with the activity, so its Runnables run on the main thread.
     */
    private final Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionBar = getActionBar();
        if (null != actionBar)
            actionBar.hide();
        setContentView(R.layout.activity_start);

        context = this;
    }

    @Override
    protected void onResume () {
        super.onResume();
        AppEventsLogger.activateApp(this, FB_APP_ID);
        final AccountManager accountManager = AccountManager.getInstance();

        if (!accountManager.isLoggedIn()) {
            //show the walk through screens
            // Delay of 1500 ms keeps the start screen visible; a new Runnable is posted on every
            // resume while logged out, and onPause removes it.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(StartActivity.this.context, WalkthroughActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }, 1500);
        } else {
            // Relies on the account manager returning a user whenever isLoggedIn is true, because
            // the user is dereferenced right away.
            User currentUser = accountManager.getCurrentUser();
            Timber.d("Logged in ...pubId " + currentUser.pubId);
            Timber.d("User: name=" + currentUser.name + ", phone=" + currentUser.phone + ", cc=" + currentUser.countryCode);
            //set up a service to handle the messages
            if (BryqService.state == BryqService.INIT) {
                Timber.d("starting bryq service");
                Intent i = new Intent(context, BryqService.class);
                context.startService(i);
            } else {
                Timber.d("bryq service has already been started");
            }
            AnalyticsManager.getInstance(context.getApplicationContext()).autoLoggedIn(currentUser);
            AnalyticsManager.getInstance(context.getApplicationContext()).updateProfile(currentUser);
            AnalyticsManager.getInstance(context.getApplicationContext()).trackAppOpened();

            //set the init flag so we know the init process took place
            ThreadManager.getInstance(getApplicationContext()).setInitFlag(true);
            if (currentUser.syncContacts) {
                UserManager.getInstance().setLoadedContactList(true);
            }
            // Hands the user's access token to NetworkManager before the thread list opens.
            NetworkManager.setAuthenticationToken(currentUser.getAccessToken());

            Intent i = new Intent(context, ThreadListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

    }

    @Override
    protected void onPause() {
        AppEventsLogger.deactivateApp(this, FB_APP_ID);
        // A null token removes every pending callback and message, including the delayed
        // walkthrough launch.
        h.removeCallbacksAndMessages(null);
        super.onPause();
    }

}
