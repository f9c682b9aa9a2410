/*
 * Plain Android service, with no injection, that keeps user data current. Each start runs a
 * member-data sync, throttled to once per six hours; loads crew and recent recipients through
 * UserManager; and registers a contact-change observer when the current user has syncContacts set.
 * lastSync and syncingMembers belong to the instance, so a recreated service syncs again at once.
 * It schedules its own restart five seconds after the app's task is removed.
 */
package com.dornevan.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.tasks.SyncBryqMemberDataTask;
import com.dornevan.app.util.BryqDataSource;

import java.util.Date;

import timber.log.Timber;

public class UserService extends Service {

    private Date lastSync = null;
    /**
     * Six hours: 1000 * 60 * 60 * 6 = 21,600,000 ms.
     */
    private long UPDATE_INTERVAL_IN_MILLIS = 1000l * 60 * 60 * 6;
    /**
     * True while a sync task is running, so that a repeated start does not launch a second task.
     */
    private boolean syncingMembers = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Timber.d("started the user service");

        // Every start calls this, but the guard inside keeps syncs at least six hours apart.
        checkSyncMemberData();

        final UserManager uman = UserManager.getInstance(getApplicationContext());

        BryqDataSource.getInstance(getApplicationContext());

        // When the combined load finishes, crew and recent recipients are each loaded again on
        // their own.
        uman.loadAllCrewAndRecents(new UserManager.OnLoadContactsListener() {
            @Override
            public void onTaskStarted() {

            }

            @Override
            public void onTaskCompleted() {
                Timber.d("Loaded all crew and recentse");
                uman.loadCrew();
                uman.loadRecentRecipients();
            }
        });

        final AccountManager accountManager = AccountManager.getInstance();
        // The observer is registered only when the current user has contact syncing switched on.
        if(accountManager.getCurrentUser().syncContacts){
            uman.registerContactChangeObserver();
        }


        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void checkSyncMemberData() {
        // Returns if a sync is running or the last one ended within the interval. For example,
        // lastSync 2 hours ago gives 7,200,000 ms, which is within 21,600,000, so no task runs.
        if (syncingMembers || (lastSync != null && ((new Date().getTime() - lastSync.getTime()) <= UPDATE_INTERVAL_IN_MILLIS))) {
            return;
        } else {
            Timber.d("syncing member data");

            syncingMembers = true;
            SyncBryqMemberDataTask memberDataTask = new SyncBryqMemberDataTask(getApplicationContext(), new UserManager.UserManagerCallback() {
                @Override
                public void gotResult(boolean success, Exception e) {
                    // Both outcomes stamp lastSync and clear the flag, so a failed sync also waits
                    // six hours before the next try.
                    if (success) {
                        lastSync = new Date();
                        syncingMembers = false;
                        Timber.d("sync was success");
                    } else {
                        lastSync = new Date();
                        syncingMembers = false;
                        Timber.d("sync was failure");
                    }
                }
            });
            // Starts the task with no parameters.
            memberDataTask.execute((Void[]) null);
        }
    }


    @Override
    public void onDestroy() {
        Timber.d("user service was destroyed");
        super.onDestroy();
    }

    /**
     * When the app's task is removed, this schedules the same service class to start again five
     * seconds later, using a one-shot pending intent and ELAPSED_REALTIME, which does not wake the
     * device.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        //schedule the start of the service after the delay
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed android


        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePI);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets clients bound in the same process reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public UserService getService() {
            return UserService.this;
        }
    }
}
