/*
 * Service that listens for message threads through ThreadManager and Firebase and turns thread
 * events into app broadcasts. Unlike BryqService, it keeps a per-instance two-phase state that is
 * exposed through getState. A fresh database waits for ThreadManager to call finishedDataInit. An
 * existing database is marked READY immediately and then connects or reuses the connection before
 * running startup. It also schedules its own restart when the app's task is removed.
 */
package com.dornevan.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.modules.MessageServiceModule;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.BryqDataSource;

import java.util.List;

import timber.log.Timber;

public class MessageService extends BaseService implements ThreadManager.MessageDataInitListener, ThreadManager.MessageDataUpdateListener {
    /**
     * Only two phases here, and READY is 2, whereas BryqService uses 3 for READY.
     */
    public static int INIT = 1;
    public static int READY = 2;

    public static String NEW_MESSAGE_ACTION = "new_message";
    public static String INIT_COMPLETE_ACTION = "init_complete_action";
    public static String UPDATED_GROUP_ACTION = "updated_group";

    /**
     * Per-instance, not static, so only callers holding this service, for example through
     * LocalBinder, can read it.
     */
    private int state = INIT;

    public int getState() {
        return state;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("started the message service");

        final BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());
        // A newly created database leaves the service in INIT until ThreadManager calls
        // finishedDataInit.
        if (dataSource.didCreateDatabase()) {
            ThreadManager.getInstance().setInitListener(this);
            Timber.d("did create database so init");
            ThreadManager.getInstance(getApplicationContext()).firebaseInit();


        } else {
            // READY is set before the connection attempt, so getState reports READY even if the
            // connect then fails.
            state = READY;

            if (NetworkManager.getInstance().isFirebaseConnected()) {
                startup();
            } else {
                // Uses the current user's Firebase token for the connect.
                NetworkManager.getInstance().firebaseConnect(AccountManager.getInstance().getCurrentUser().firebaseToken, new NetworkManager.FirebaseCallback() {
                    @Override
                    public void gotSuccess() {
                        startup();
                    }

                    @Override
                    public void gotError() {
                        // On a connect error only local pending work runs; no thread listeners are
                        // registered.
                        checkPendingScreenshots();
                        checkPendingDeletedMessages();

                    }
                });
            }
            Timber.d("did not create datbase probably exists, registering group updates");
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Steps run in this order: group updates, then each stored thread, then the update listener,
     * and last the pending screenshot and deletion checks.
     */
    private void startup() {
        BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());

        ThreadManager threadManager = ThreadManager.getInstance(getApplicationContext());
        threadManager.registerGroupsUpdates(MessageService.this);
        List<MessageThread> threads = dataSource.findAllMessageThreads();

        for (MessageThread thread : threads) {
            threadManager.registerThreadUpdates(thread);
        }
        threadManager.setUpdateListener(this);

        //lets check to see if there are any screenshot pending messages
        checkPendingScreenshots();
        //we also have to check for pending deleted screenshot messages
        checkPendingDeletedMessages();
    }


    @Override
    public void startedDataInit() {
        Timber.d("firebase started initializing");
    }

    /**
     * Runs as the ThreadManager init listener after a fresh database load. It registers every
     * stored thread, sets READY before broadcasting INIT_COMPLETE_ACTION, and then becomes the
     * update listener.
     */
    @Override
    public void finishedDataInit() {
        Timber.d("firebase finished initializing");

        BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());

        List<MessageThread> threads ;
        threads = dataSource.findAllMessageThreads();

                Timber.d("thread size is: " + threads.size());
        for (MessageThread thread : threads) {
            ThreadManager.getInstance().registerThreadUpdates(thread);
        }

        state = READY;
        Intent i = new Intent(INIT_COMPLETE_ACTION);
        sendBroadcast(i);
        ThreadManager.getInstance().setUpdateListener(this);

    }

    /**
     * Deletes locally every message reported as screenshot-deleted; a null list does nothing.
     */
    public void checkPendingDeletedMessages() {
        final BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());
        List<Message> messages = dataSource.findScreenshotDeletedMessages();

        if (messages == null) return;

        for (final Message m : messages) {
            // now we delete the message from the local database
            dataSource.deleteMessage(m.sqlId);
        }
    }

    @Override
    public void onDestroy() {
        Timber.d("message service was destroyed");
        // Resets BryqService's static state, not this instance's, so a later BryqService start
        // runs its full setup again.
        BryqService.state = BryqService.INIT;
        super.onDestroy();
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new MessageServiceModule()};
    }

    @Override
    public void gotNewMessage(MessageThread mt, Message m, boolean showNotification) {
        if (!showNotification) {
            Timber.d("not sending notifications for this new message");
        } else {

            Intent i = new Intent(NEW_MESSAGE_ACTION);
            i.putExtra("messageSqlId", m.sqlId);
            i.putExtra("messageFbId", m.fbId);

            // Takes the analytics manager from its singleton and tracks every notified message,
            // including the current user's own.
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getApplicationContext());
            analyticsManager.trackReceivedMessages(m);

            // An ordered broadcast reaches receivers one at a time by priority, and any of them
            // can abort it.
            sendOrderedBroadcast(i, null);
        }

    }

    /**
     * Sends the same action and extras as updatedGroup.
     */
    @Override
    public void gotNewGroup(MessageThread mt) {
        Timber.d("new group but calling updated callback");
        Timber.d("new group callback");

        Intent i = new Intent(UPDATED_GROUP_ACTION);
        i.putExtra("messageThreadSqlId", mt.sqlId);
        i.putExtra("messageThreadFbId", mt.id);

        sendBroadcast(i);
    }

    @Override
    public void updatedGroup(MessageThread mt) {
        Timber.d("updated group callback");

        Intent i = new Intent(UPDATED_GROUP_ACTION);
        i.putExtra("messageThreadSqlId", mt.sqlId);
        i.putExtra("messageThreadFbId", mt.id);

        sendBroadcast(i);
    }


    /**
     * When the app's task is removed, this schedules MessageService to start again five seconds
     * later through a one-shot pending intent with request code 1.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        //schedule the start of the service after the delay
        Intent restartService = new Intent(getApplicationContext(),
                MessageService.class);
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed android


        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart can be delayed while it
        // sleeps.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePI);
    }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }
}
