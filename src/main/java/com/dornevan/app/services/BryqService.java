/*
 * Long-running service that connects to Firebase, registers listeners for every locally stored
 * message thread, and turns thread events into app broadcasts. Its progress is kept in the static
 * state field: INIT, then STARTING inside onStartCommand, then READY once data is set up. A fresh
 * database waits for ThreadManager to call finishedDataInit. An existing database goes through
 * checkfireConnected, which runs startup, loadUserData and finishedDataInit in that order. It also
 * runs a member-data sync at most once per six hours and schedules its own restart when the app's
 * task is removed.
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
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.BryqServiceModule;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.tasks.SyncBryqMemberDataTask;
import com.dornevan.app.util.BryqDataSource;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class BryqService extends BaseService implements ThreadManager.MessageDataInitListener, ThreadManager.MessageDataUpdateListener {

    /**
     * Static, so other classes can tell whether an instance has been started. It is set in
     * onStartCommand and cleared in onDestroy.
     */
    public static boolean startedService = false;
    /**
     * Static flag set when a Firebase connect succeeds and cleared when one fails.
     * checkfireConnected only attempts a new connect while it is false.
     */
    public static boolean firebaseConnected = false;

    /**
     * Startup phases stored in state: INIT before start or after a connect error, STARTING during
     * setup, READY once threads are registered.
     */
    public static int INIT = 1;
    public static int STARTING = 2;
    public static int READY = 3;

    public static String NEW_MESSAGE_ACTION = "new_message";
    public static String NOTIFICATION_CANCELLED = "notification_cancelled";
    public static String INIT_COMPLETE_ACTION = "init_complete_action";
    public static String UPDATED_GROUP_ACTION = "updated_group";

    /**
     * Public and static, so it is shared by all instances and can be changed elsewhere;
     * MessageService.onDestroy resets it to INIT.
     */
    public static int state = INIT;
    private Date lastSync = null;
    /**
     * Six hours: 1000 * 60 * 60 * 6 = 21,600,000 ms, held as a long.
     */
    private long UPDATE_INTERVAL_IN_MILLIS = 1000l * 60 * 60 * 6;
    /**
     * True while a sync task is running, so that a second task is not started alongside it.
     */
    private boolean syncingMembers = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new BryqServiceModule()};
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first so the injected fields are set before the pending-screenshot checks further
        // down can use threadService.
        super.onStartCommand(intent, flags, startId);

        // A repeated start while READY leaves the existing registrations untouched.
        if (state == READY) {
            Timber.d("already in ready start not restarting");
        } else {
            state = STARTING;
            startedService = true;

            Timber.d("started the Bryq service");

            final BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());
            // A newly created database has no threads yet. The service registers as init listener
            // and waits for ThreadManager to call finishedDataInit, which sets READY.
            if (dataSource.didCreateDatabase()) {
                ThreadManager.getInstance().setInitListener(this);
                Timber.d("created database so initize all data");

                User currentUser = AccountManager.getInstance(getApplicationContext()).getCurrentUser();

                // Without a current user that has a pubId, no init starts and state stays
                // STARTING.
                if (currentUser != null && currentUser.pubId != null) {
                    ThreadManager.getInstance(getApplicationContext()).firebaseInit();
                }
            } else {
                // With an existing database, the service connects or reuses the connection and
                // registers for updates straight away.
                checkfireConnected();
                Timber.d("did not create datbase probably exists, registering group updates");

            }

            Timber.d("end of start service call");

        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Both ways to READY run the same three steps. startup registers listeners and flushes pending
     * messages, loadUserData starts member sync and contact loading, and finishedDataInit
     * registers threads and broadcasts INIT_COMPLETE_ACTION.
     */
    public void checkfireConnected() {
        if (NetworkManager.getInstance().isFirebaseConnected()) {
            state = READY;
            firebaseConnected = true;

            startup();
            loadUserData();
            finishedDataInit();
        } else if (!firebaseConnected) {
            Timber.d("trying to connect to firebase");
            // Captured so the error callback can send its broadcast through this service.
            final BryqService service = this;
            User currentUser = AccountManager.getInstance(getApplicationContext()).getCurrentUser();

            // With no current user, no connect is attempted.
            if (currentUser != null) {
                NetworkManager.getInstance().firebaseConnect(currentUser.firebaseToken, new NetworkManager.FirebaseCallback() {
                    @Override
                    public void gotSuccess() {
                        state = READY;
                        Timber.d("got success callback. listening fore new messages");
                        firebaseConnected = true;
                        startup();
                        loadUserData();
                        finishedDataInit();
                    }

                    @Override
                    public void gotError() {
                        // On failure state drops back to INIT, so the next start tries again.
                        // Pending screenshot requests and deletions are still processed, and
                        // INIT_COMPLETE_ACTION is broadcast on failure just as on success.
                        state = INIT;
                        firebaseConnected = false;
                        Timber.d("ERROR connecting to firebase in service");
                        checkPendingScreenshots();
                        checkPendingDeletedMessages();
                        Intent i = new Intent(BryqService.INIT_COMPLETE_ACTION);
                        service.sendBroadcast(i);
                    }
                });
            }

        }
    }

    /**
     * Starts a throttled member sync, loads crew and recent recipients, and registers a contact
     * observer when the current user's syncContacts flag is true.
     */
    private void loadUserData() {
        Timber.d("listening for user related updates");
        checkSyncMemberData();

        final UserManager uman = UserManager.getInstance(getApplicationContext());

        BryqDataSource.getInstance(getApplicationContext());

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
        if (accountManager.getCurrentUser().syncContacts) {
            uman.registerContactChangeObserver();
        }

    }

    /**
     * Returns at once if a sync is running or the last one ended within the interval. For example,
     * with lastSync 5 hours ago, 18,000,000 ms is no more than 21,600,000, so nothing runs; at 7
     * hours, 25,200,000 ms exceeds it and a new task starts.
     */
    public void checkSyncMemberData() {
        if (syncingMembers || (lastSync != null && ((new Date().getTime() - lastSync.getTime()) <= UPDATE_INTERVAL_IN_MILLIS))) {
            return;
        } else {
            Timber.d("syncing member data");

            syncingMembers = true;
            SyncBryqMemberDataTask memberDataTask = new SyncBryqMemberDataTask(BryqService.this, new UserManager.UserManagerCallback() {
                @Override
                public void gotResult(boolean success, Exception e) {
                    // Success and failure both stamp lastSync, so after a failed sync the next
                    // attempt also waits six hours.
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
            // Starts the task with no parameters; the callback above clears syncingMembers when it
            // reports back.
            memberDataTask.execute((Void[]) null);
        }
    }

    /**
     * Steps run in this order: group updates, then each stored thread, then the update listener,
     * and last the pending screenshot and deletion checks.
     */
    private void startup() {
        BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());

        ThreadManager threadManager = ThreadManager.getInstance(getApplicationContext());
        threadManager.registerGroupsUpdates(BryqService.this);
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
     * Called by ThreadManager as the init listener after a fresh database load, and called
     * directly by checkfireConnected after startup. In the second case every stored thread goes
     * through registerThreadUpdates again.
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

        // READY is set before the broadcast, so a receiver that reads state sees that setup has
        // finished.
        state = READY;
        Intent i = new Intent(INIT_COMPLETE_ACTION);
        sendBroadcast(i);
        ThreadManager.getInstance().setUpdateListener(this);

    }

    /**
     * Deletes locally every message reported as screenshot-deleted. No server call is made, and a
     * null list does nothing.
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
        super.onDestroy();
        // Cleared after super.onDestroy has released the service's object graph.
        startedService = false;
    }

    @Override
    public void gotNewMessage(MessageThread mt, Message m, boolean showNotification) {
        if (!showNotification) {
            Timber.d("not sending notifications for this new message");
        } else {

            Intent i = new Intent(NEW_MESSAGE_ACTION);
            i.putExtra("messageSqlId", m.sqlId);
            i.putExtra("messageFbId", m.fbId);

            // Only messages owned by someone other than the current user are tracked as received.
            if (!AccountManager.isCurrentUser(m.owner)) {
                analyticsManager.trackReceivedMessages(m);
            }

            // An ordered broadcast reaches receivers one at a time by priority, and any receiver
            // can abort it before later ones run.
            sendOrderedBroadcast(i, null);
        }

    }

    /**
     * Sends the same action and extras as updatedGroup, so receivers cannot tell a new group from
     * a changed one.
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
     * When the user removes the app's task, this schedules a fresh start of the same service class
     * five seconds later.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        //schedule the start of the service after the delay
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed android


        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot but does not wake the device, so the restart can wait
        // until the device is awake.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePI);
    }

    /**
     * Handed out by onBind. It is built when the service object is constructed, before any bind
     * can happen.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets clients bound in the same process call this service instance directly.
     */
    public class LocalBinder extends Binder {
        public BryqService getService() {
            return BryqService.this;
        }
    }
}
