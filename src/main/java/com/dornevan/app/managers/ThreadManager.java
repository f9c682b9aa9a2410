/*
 * Keeps the user's message groups and their messages in step between a Firebase inbox, a local SQL
 * store reached through BryqDataSource, and an HTTP API used for sending. During startup,
 * firebaseInit reads the whole inbox once. parseAllGroups turns each group into a MessageThread,
 * and addThread stores new ones and reads their messages once through MyValueEventListener, which
 * stores them with addMessage and then attaches a live child listener. When every group has
 * reported back, the threads are sorted, contacts are fetched, init is flagged finished and
 * registerGroupsUpdates starts watching for group changes. Firebase listeners are tracked by path
 * in eventListeners, date-heading flags are kept per thread in dateThreadMap, and callers receive
 * results through updateListener and initListener.
 */
package com.dornevan.app.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;

import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.tasks.ImageDownloadTask;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.StringUtil;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Used as a process-wide singleton in instance: the getInstance overloads build it on the first
 * call and on later calls only swap in the new context and, for one overload, the init listener.
 */
public class ThreadManager extends BaseManager {


    /* START LISTENERS */

    public interface MessageDataUpdateListener {
        /**
         * Called from addMessage once a new message without an image is stored, or once an image
         * download for a message finishes with success; shouldBroadcast carries addMessage's
         * sendNotification flag.
         */
        public void gotNewMessage(MessageThread mt, Message message, boolean shouldBroadcast);
        /**
         * Called by addThread right after a new thread row and its participants are stored, before
         * any of the thread's messages have been read.
         */
        public void gotNewGroup(MessageThread mt);
        /**
         * Called from the live group listener, and only when a group's unread_count differs from
         * the stored value.
         */
        public void updatedGroup(MessageThread mt);
    }

    /**
     * Can be null; each caller checks it before use, and removeUpdateListener and clearData set it
     * back to null.
     */
    MessageDataUpdateListener updateListener;

    /**
     * Gives empty bodies for both send callbacks, so a subclass overrides only the one it needs;
     * it implements the send interface, not MessageDataInitListener.
     */
    public static abstract class AbstractMessageDataInitListener implements MessageDataSentListener {

        @Override
        public void messageSendSuccess(MessageThread mt, Message m, Exception e) {

        }

        @Override
        public void messageSendFailed(MessageThread mt, Exception e) {

        }
    }


    /**
     * startedDataInit fires when the one-time inbox read returns; finishedDataInit fires from
     * parseAllGroups, either for an empty inbox or after the last group is loaded, or from the
     * checkInit timeout.
     */
    public interface MessageDataInitListener {
        public void startedDataInit();
        public void finishedDataInit();
    }

    /**
     * sendMessage reports through this; on success the Exception argument is the one from the HTTP
     * callback, which is null on that path.
     */
    public interface MessageDataSentListener {
        public void messageSendSuccess(MessageThread mt, Message m, Exception e);
        public void messageSendFailed(MessageThread mt, Exception e);
    }

    MessageDataSentListener sendListener;

    /* END LISTENERS */


    public abstract static class ThreadManagerListener {
        /**
         * Both callbacks are empty defaults; deleteThread, deleteMessage and decrementUnreadCount
         * report through threadOperationCallback with a success flag and an optional error.
         */
        public void threadOperationCallback(Boolean success, Exception e) {}
        public void createMessageCallback(Message m, Exception e) {}

    }



    /**
     * Inner, non-static class, so each instance is bound to a ThreadManager; loadedInitData is
     * called by addThread for a thread that is already stored, or by MyValueEventListener after
     * the message read finishes or is cancelled.
     */
    public abstract class NewThreadInitListener {
        public void loadedInitData(MessageThread mt) {};
    }



    // special welcome group / message flags
    boolean gotWelcomeMessage = false; // indicates if user received welcome message


    /**
     * In-memory list that sortThreadList orders and genThreadDateMeta walks; getThreadList answers
     * from the database, not from this list.
     */
    final List<MessageThread> threads = new ArrayList<>();
    /**
     * Maps a thread's Firebase id to a table of message index to true, where true marks an index
     * that needs a date heading above it.
     */
    Hashtable<String, Hashtable> dateThreadMap = new Hashtable<String, Hashtable>();   // thread date meta data

    // loading threads vars
    private boolean initFlag = false;  // the app has populated all the incoming message data from firebase

    /**
     * Read by checkInit; clearData resets it so that a later init can be timed out again.
     */
    private boolean initStarted = false;

    // welcome message vars
    private boolean welcomeMsgAnim = false; // indicates if the welcom message animation has been viewed





    /**
     * Static and created without locking; getInstance() with no arguments returns null until one
     * of the context-taking overloads has run.
     */
    static ThreadManager instance;
    /**
     * Replaced by setContext on each getInstance call that takes a context, so every data-source
     * lookup uses the most recent context.
     */
    Context context;

    /**
     * Can be null; set by the constructor or by getInstance, and cleared by clearData.
     */
    MessageDataInitListener initListener;  // data event listener for update

    /**
     * Counts the groups handled during one init; parseAllGroups compares it with the inbox's group
     * count to decide when init is finished.
     */
    int groupInitSize = 0;
    /**
     * Keyed by Firebase path so that a path gets one child listener; removeAllFirebaseListeners
     * uses the keys to detach each listener from the path it was added at.
     */
    Hashtable<String, ChildEventListener> eventListeners = new Hashtable<>();
    Hashtable<Long, Integer> notificationCount = new Hashtable<>();

    /**
     * Handles the one-time read of a newly stored thread's messages; mt is the stored copy that
     * carries the sqlId, and listener is null when the thread came from addThreadNew.
     */
    public class MyValueEventListener implements ValueEventListener {
        private MessageThread mt;
        private  NewThreadInitListener listener;

        public MyValueEventListener(MessageThread mt, NewThreadInitListener listener){
            this.mt = mt;
            this.listener = listener;
        }

        @Override
        public void onDataChange(final DataSnapshot group) {


            // Storing the messages runs on a background thread, so the listener callback and
            // registerThreadUpdates below are also called from that thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    Timber.d("loading all groups data ");
                } // end onPreExecute


                @Override
                protected Void doInBackground(Void... params) {

                    if (group.hasChildren()) {
                        for (DataSnapshot message : group.getChildren()) {

                            // Passing mt lets snapshotToMessage set groupSqlId from the stored
                            // thread's sqlId.
                            Message m = snapshotToMessage(message, mt);

                            // The init load (with a listener) passes false as shouldBroadcast,
                            // so messages already on the server are stored quietly; a thread
                            // that appears later is broadcast and notified like any new message.
                            addMessage(mt, m, listener == null);
                        }
                    } // end if


                    if (listener != null) {
                        listener.loadedInitData(mt);
                    }

                    // Firebase sends onChildAdded for each child that already exists when a child
                    // listener is attached, so each message just stored comes back through
                    // addMessage; it is then found by fbId, and unless its state is NEW, nothing
                    // changes.
                    registerThreadUpdates(mt);

                    return null;
                }
            }.execute((Void[]) null);




        } // end onDataChange


        /**
         * Called when the one-time read is refused or fails.
         */
        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // Nothing was stored, but the thread is still reported and live updates start.
            if (listener != null) {
                listener.loadedInitData(mt);
            }
            registerThreadUpdates(mt);
        }
    }



    /**
     * Unlike the other constructor, this one does not add the current account user to UserManager.
     */
    public ThreadManager(Context context) {
        super(context);

        this.context = context;

    }

    /**
     * Instantiates a new Thread manager.
     *
     * @param context the context
     */
    public ThreadManager(Context context, MessageDataInitListener listener) {
        // Registers the current account user with UserManager so that later lookups by phone can
        // find them.
        super(context);

        this.initListener = listener;
        this.context = context;

        UserManager.getInstance().addUser(AccountManager.getInstance().getCurrentUser());

    } // end constructor

    /* notification counts */
    public int getNoficationCountForThread(long sqlThreadId) {
        // Reads the thread from the database on each call; the result is not checked for null, so
        // the sqlId must belong to a stored thread.
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThread(sqlThreadId);

        return mt.notificationsSent;
    } // end getNoficationCountForThread

    /**
     * Same lookup as the message count, for the separate counter used by screenshot notifications.
     */
    public int getScreenshotNoficationCountForThread(long sqlThreadId) {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThread(sqlThreadId);

        return mt.screenshotNotificationsSent;
    } // end getScreenshotNoficationCountForThread


    /**
     * A read, change and save on the stored row that returns the new value; a thread at 2 becomes
     * 3, is saved, and 3 is returned.
     */
    public int incrementNoficationCountForThread(long sqlThreadId) {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThread(sqlThreadId);

        mt.notificationsSent++;

        Timber.d("incrementing notification count to " + mt.notificationsSent + " for thread: " + mt.sqlId);

        dataSource.updateMessageThread(mt);

        return mt.notificationsSent;
    } // end incrementNoficationCount


    /**
     * Same read, change and save as incrementNoficationCountForThread, but on the screenshot
     * counter.
     */
    public int incrementScreenshotNoficationCountForThread(long sqlThreadId) {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThread(sqlThreadId);

        mt.screenshotNotificationsSent++;

        Timber.d("incrementing ss notification count to " + mt.screenshotNotificationsSent + " for thread: " + mt.sqlId);

        dataSource.updateMessageThread(mt);

        return mt.screenshotNotificationsSent;
    } // end incrementScreenshotNoficationCountForThread

    /**
     * Resets both counters and removes both kinds of posted notification for the thread, then
     * saves the row.
     */
    public void clearNotificationCountForThread(long sqlThreadId) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThread(sqlThreadId);

        mt.notificationsSent = 0;
        mt.screenshotNotificationsSent = 0;

        // A notification is cancelled by tag and id together, so the sqlId cast to int has to
        // match the id used when it was posted; ids larger than int range are truncated by the
        // cast.
        notificationManager.cancel("bryq.screenshot",  (int) sqlThreadId);
        notificationManager.cancel("bryq.message",  (int) sqlThreadId);

        dataSource.updateMessageThread(mt);
    } // end clearNotificationCountForThread

    /**
     * Answers from the database, not from the gotWelcomeMessage field that snapshotToMessage sets.
     */
    public boolean checkGotWelcomeMessage() {

        BryqDataSource dataSource = BryqDataSource.getInstance(context);
        return dataSource.hasUnreadWelcomeMessage();
    }

    /**
     * Returns the opposite of checkGotWelcomeMessage and writes nothing.
     */
    public boolean readWelcomeMessage() {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);
        return !dataSource.hasUnreadWelcomeMessage();
    }





    // init -- start getter and setters
    public boolean didInit() {
        // Set once parseAllGroups or checkInit has called finishedDataInit; registerThreadUpdates
        // reads it to tell live screenshot warnings from ones loaded at startup.
        return initFlag;
    } // end didInit

    public void setInitFlag(boolean flag) {
        this.initFlag = flag;
    }

    public void resetInitFlag() {
        initFlag = false;
    }

    public void setUpdateListener(MessageDataUpdateListener msgUpdateListener) {
        this.updateListener = msgUpdateListener;
    }

    public void removeUpdateListener() {
        this.updateListener = null;
    }

    public void setInitListener(MessageDataInitListener msgInitListener) {
        this.initListener = msgInitListener;
    }

    /**
     * Detaches each tracked child listener from its path and then empties the table, so a later
     * registerThreadUpdates or registerGroupsUpdates can attach again.
     */
    public void removeAllFirebaseListeners() {
        Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();

        Set<String> keys = eventListeners.keySet();

        for (String key : keys) {
            ChildEventListener listener = eventListeners.get(key);
            firebase.child(key).removeEventListener(listener);
        }

        eventListeners.clear();
    } // end removeAllFirebaseListeners

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public static ThreadManager getInstance(Context context, MessageDataInitListener initListener) {

        // On the first call the two-argument constructor also registers the current user; later
        // calls replace initListener even when the new one is null.
        if (instance == null) {
            instance = new ThreadManager(context, initListener);

        } // end if
        else {
            instance.setContext(context);
            instance.setInitListener(initListener);
        } // end else

        return instance;
    } // end getInstance

    /**
     * Does not create the instance; snapshotToGroup and registerThreadUpdates call this, so they
     * need an instance made by one of the other overloads.
     */
    public static ThreadManager getInstance() {

        return instance;
    } // end getInstance



    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public static ThreadManager getInstance(Context context) {
        // Leaves initListener as it is on an existing instance.
        if (instance == null) {
            instance = new ThreadManager(context);

        } // end if
        else {
            instance.setContext(context);
        } // end else

        return instance;
    } // end getInstance


    /**
     * Get thread list
     *
     * @return the list of threads.  Based on cached results.
     */

    public List<MessageThread> getThreadList() {

        // Reads the threads the data source treats as visible, freshly on each call; the in-memory
        // threads list is not used.
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        return dataSource.findAllVisibleMessageThreads();
    } // end getThreadList


    /**
     * Runs the same query by Firebase id as getThreadByFbId.
     */
    public MessageThread getThreadByUID(String uid) {

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThreadByFbId(uid);

        return mt;

    } // end getThreadByUID

    public MessageThread getThreadByFbId(String id) {

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        MessageThread mt = dataSource.findMessageThreadByFbId(id);

        return mt;

    } // end getThreadByFbId



    /**
     * Defaults sendNotification to true, which is how live listeners and sendMessage call it.
     */
    public void addMessage(MessageThread mt, Message msg) {
        addMessage(mt, msg, true);
    }

    /**
     * Works in three cases keyed by the message's fbId: a stored NEW message (sent locally) is
     * completed from the server copy, an unseen fbId is stored as a new row, and a stored message
     * in any other state is left alone. sendNotification is passed on to
     * updateListener.gotNewMessage and is never read otherwise.
     */
    public void addMessage(MessageThread mt, Message msg, boolean sendNotification) {

        if (msg != null && msg.isValid() == true) {
            BryqDataSource dataSource = BryqDataSource.getInstance(context);

            // Lookup by Firebase id is what ties the server echo of a sent message to the row that
            // sendMessage stored with state NEW.
            Message m = dataSource.findMessageByFbId(msg.fbId);

            // a message that was sent locally and is now echoed back by firebase
            if (m != null && m.state == Message.NEW) {
                Timber.d("message exists " + msg.fbId);
                m.createAt = msg.createAt;  // this value is already saved on the server
                Timber.d("updating new message " + msg.fbId);

                // The server copy carries the photo URLs that the locally sent message did not
                // have yet.
                m.photoMobileUrl = msg.photoMobileUrl;
                m.photoThumbnailUrl = msg.photoThumbnailUrl;
                m.imageUrl = msg.imageUrl;

                dataSource.updateMessage(m);



                // With a mobile photo URL the message is handed to ImageDownloadTask and its state
                // is not changed here; without one it becomes READY at once.
                if (StringUtil.notEmpty(msg.photoMobileUrl)) {

                    ImageDownloadTask downloadTask = new ImageDownloadTask(context, new ImageDownloadTask.ImageDownloadTaskCallback() {
                        @Override
                        public void finishedDownload(boolean success, Message m, Exception exception) {
                            super.finishedDownload(success, m, exception);

                            BryqDataSource dataSource = BryqDataSource.getInstance(context);


                            if (success) {
                                // This callback finds the thread by the message's Firebase thread
                                // id, while the download callback for new messages below uses
                                // groupSqlId.
                                MessageThread mt = dataSource.findMessageThreadByFbId(m.threadId);
                                dataSource.updateMessageThreadMessageDate(mt);

                                if (updateListener != null) {
                                    updateListener.gotNewMessage(mt, m, sendNotification);
                                }
                            } else {
                                Timber.d("DOWNLOAD FAILED: m.sql: " + m.sqlId + " m.fb" + m.fbId + " state: " + m.state);
                            }
                        }
                    });

                    // The task is given the row's sqlId, so it works from the stored message and
                    // not from msg.
                    downloadTask.execute(m.sqlId);
                } else {

                    // A message with no mobile photo needs no download, so it is made READY here
                    // and the thread's latest-message date is refreshed.
                    m.state = Message.READY;
                    dataSource.updateMessage(m);

                    Timber.d("message thread " + m.threadId + " messageid: " + m.fbId + " created: " + m.createAt.getTime());

                    dataSource.updateMessageThreadMessageDate(dataSource.findMessageThread(m.groupSqlId));
                }

            } // end if m != null
            else if (m == null) {
                // Reached only for an unseen fbId; a stored message whose state is not NEW matches
                // neither branch, so repeated snapshots of it change nothing but the date-map
                // check below.
                m = dataSource.createMessage(msg);


                // Uses the incoming msg, so its owner must be set; the tap-and-hold tooltip flag
                // follows whether the crew's message has been read.
                checkNewMessageTapHold(msg);

                dataSource.updateMessageThreadMessageDate(dataSource.findMessageThread(m.groupSqlId));
                Timber.d("new message state is " + m.state + " new msgid: " + m.fbId + " new msg sqlid: " + m.sqlId + " created: " + m.createAt.getTime());

                // snapshotToMessage sets IMAGE_DL_INIT for any message with an image, so this is
                // the image branch for newly stored messages.
                if (m != null && m.state == Message.IMAGE_DL_INIT) {


                    // A thumbnail already stored for this sqlId means there is nothing to
                    // download.
                    boolean hasThumb = dataSource.hasMessageThumbnail(m.sqlId);

                    if (hasThumb == false) {

                        Timber.d("got image message creating download task");

                        ImageDownloadTask downloadTask = new ImageDownloadTask(context, new ImageDownloadTask.ImageDownloadTaskCallback() {
                            @Override
                            public void finishedDownload(boolean success, Message m, Exception exception) {
                                super.finishedDownload(success, m, exception);

                                BryqDataSource dataSource = BryqDataSource.getInstance(context);


                                if (success) {
                                    Timber.d("got final download all good");
                                    // Here the thread is found by groupSqlId, which
                                    // snapshotToMessage copied from the stored thread.
                                    MessageThread mt = dataSource.findMessageThread(m.groupSqlId);
                                    dataSource.updateMessageThreadMessageDate(mt);

                                    if (updateListener != null) {
                                        updateListener.gotNewMessage(mt, m, sendNotification);
                                    }
                                } else {
                                    Timber.d("DOWNLOAD FAILED: m.sql: " + m.sqlId + " m.fb" + m.fbId + " state: " + m.state);
                                }
                            }
                        });

                        downloadTask.execute(m.sqlId);
                    } // end if
                    else if (m != null && m.state != Message.IMAGE_DL_STARTED) {
                        m.state = Message.READY;

                        dataSource.updateMessage(m);
                        dataSource.updateMessageThreadMessageDate(dataSource.findMessageThread(m.groupSqlId));
                    }
                } // ending if task
                else if (updateListener != null) {
                    updateListener.gotNewMessage(mt, m, sendNotification);

                }
            } // end new message





            // Only seeds a table with index 0 when the thread has none; it does not recompute
            // flags for the new message, which genThreadDateMetaForThread does.
            if (dateThreadMap.get(mt.id) == null) {
                // a thread date meta will be a zero from start, and any other numbers afterwards
                Hashtable<Integer, Boolean> dateTitleMetadata = new Hashtable<Integer, Boolean>();
                dateTitleMetadata.put(new Integer(0), true);

                dateThreadMap.put(mt.id, dateTitleMetadata);
            } // end if


        } // end if null check
        else {
            // Null or invalid messages are only logged; nothing is stored and no listener is
            // called.
            Timber.d("Trying to process and invalid message");

            if (msg == null) {
                Timber.d("msg is null");
            } else if (msg.fbId != null) {
                Timber.d("fb id:" + msg.fbId);
            } else {
                Timber.d("no fb id");
            }

            Timber.d("skipping invalid message");
        } // end else


    } // end addMessage


    /**
     * With a null listener, MyValueEventListener stores the thread's messages with notifications
     * on, as for any message that arrives after startup.
     */
    public void addThreadNew(MessageThread mt) {
        addThread(mt, null);
    } // end add thread New

    public void addThread(MessageThread mt, NewThreadInitListener listener) {

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        // Firebase id is the dedupe key for threads, matching getThreadByFbId and snapshotToGroup.
        MessageThread existingThread = dataSource.findMessageThreadByFbId(mt.id);

        // When the fb id is already stored, nothing is stored or read and the listener is told
        // at once, so callers counting loadedInitData get one call per thread.
        if (existingThread == null) {
            // Runs on mt.messages before the row exists; with a null list it only makes sure an
            // entry for mt.id is in dateThreadMap.
            genThreadDateMetaForThread(mt);
            // If the data source returns null, no read is started and the listener is not called.
            MessageThread mtTmp = dataSource.createMessageThread(mt);

            if (mtTmp != null) {

                // setup the new message group participants
                dataSource.addMessageThreadParticipants(mtTmp.sqlId, mt.participants);
                // Copies the new sqlId back onto the caller's object, so code that still holds mt
                // sees the stored id.
                mt.sqlId = mtTmp.sqlId;
                if (updateListener != null) {
                    updateListener.gotNewGroup(mtTmp);
                }
                Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();
                // Given mtTmp, the stored copy, so messages read from Firebase get a groupSqlId.
                MyValueEventListener valEventListener = new MyValueEventListener(mtTmp, listener);
                // A one-time read of the thread's messages. MyValueEventListener stores them and
                // then registers live updates. If the read is cancelled, only the storing is
                // skipped.
                firebase.child(mtTmp.firebaseMessagesPath()).addListenerForSingleValueEvent(valEventListener);

            }
        } // end if existingThread = null
        else if (listener != null) {
            // An already stored thread is not read again, since its live listener is registered
            // separately.
            listener.loadedInitData(existingThread);
        }
    } // end addThread


    /**
     * Adds a live child listener on the thread's messages path, and only the first time for that
     * path; both new and changed messages are passed to addMessage.
     */
    public void registerThreadUpdates(final MessageThread mt) {
        Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();

        Timber.d("registering thread update: " + mt.id);

        ChildEventListener eventListener;

        eventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                Message m = snapshotToMessage(snapshot, mt);
                // Called with notifications on; messages already stored and not in state NEW are
                // ignored by addMessage.
                addMessage(mt, m);

                // a screenshot warning about someone else arriving after init
                // becomes the thread's last read marker


                if (m != null && m.isScreenshotWarning == true && m.youDidTakeScreenshot == false && ThreadManager.getInstance().didInit() == true) {
                    Timber.d("is screenshot.  in nmessage update mode");

                    // Changes only the captured mt object; nothing here writes these fields to the
                    // database.
                    mt.lastRead = m;
                    mt.showLastRead = true;
                } // end if
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A changed message is parsed again, but addMessage only acts on it if it is
                // unseen or still NEW.
                Message m = snapshotToMessage(dataSnapshot, mt);
                addMessage(mt, m);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Timber.d("child message removed" + dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        // When the path is already tracked, the listener built above is dropped and the existing
        // one keeps serving the thread.
        if (eventListeners.containsKey(mt.firebaseMessagesPath()) == false) {
            Timber.d("added new event listener at this path:" + mt.firebaseMessagesPath());
            eventListeners.put(mt.firebaseMessagesPath(), eventListener);
            firebase.child(mt.firebaseMessagesPath()).addChildEventListener(eventListener);
        } // end if not already contains path

    } // end registerThreadUpdates


    /**
     * Comparing mt2 to mt1 reverses the natural order, so the thread with the latest message comes
     * first.
     */
    public void sortThreadList() {

        // sort by latest message first
        Collections.sort(threads, new Comparator<MessageThread>() {
            @Override
            public int compare(MessageThread mt1, MessageThread mt2) {
                return mt2.getLastMessageTime().compareTo(mt1.getLastMessageTime());
            }
        });
    } // end sortThreadList



    /**
     * Rebuilds the date-heading flags for each thread in the in-memory list from that thread's
     * messages.
     */
    public void genThreadDateMeta() {
        for (MessageThread mt : threads) {
            genThreadDateMetaForThread(mt);
        } // end for
    } // end genThreadDateMeta


    public void genThreadDateMetaForThread(MessageThread mt) {
        genThreadDateMetaForThread(mt.id, mt.messages);
    }


    /**
     * Flags index i when message i falls on a different calendar day from message i-1. Example:
     * messages on days A, A, B, B, C flag indexes 0, 2 and 4. An existing table is reused and
     * refilled from the list, so no flag of an older list stays. Every message needs a createAt.
     */
    public Hashtable<Integer, Boolean> genThreadDateMetaForThread(final String id, final List<Message> messages) {

        Hashtable<Integer, Boolean> dateTitleMetadata;

        // Reusing the table keeps the same Hashtable object that callers may already hold from an
        // earlier call.
        if (dateThreadMap.containsKey(id) == true) {
            dateTitleMetadata = dateThreadMap.get(id);
        } // end if
        else {
            dateTitleMetadata = new Hashtable<Integer, Boolean>();


            dateThreadMap.put(id, dateTitleMetadata);

        } // end else

        if (messages != null) {
            // Flags are cleared only when a list is given, so with null messages the old flags
            // stay as they were.
            dateTitleMetadata.clear();

            String lastDay = null;

            // Uses the device's default time zone, so day boundaries follow local time; a new
            // formatter is made on each call.
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");

            for (int i = 0; i < messages.size(); i++) {
                Message m = messages.get(i);

                String msgDay = df.format(m.createAt);

                // A null lastDay makes index 0 always flagged when the list is not empty.
                if (lastDay == null || lastDay.equals(msgDay) == false) {
                    dateTitleMetadata.put(new Integer(i), true); // flag that there should be a date heading
                } // end if

                lastDay = msgDay;
            } // end for

        } // end not null check

        return dateTitleMetadata;
    } // end genThreadDateMetaForThread


    /**
     * Starts the startup load: one read of the whole inbox, with a timer that finishes init if
     * that read never returns.
     */
    public void firebaseInit() {

        // A new init counts its groups from zero.
        groupInitSize = 0;

        Timber.d( "listening for inbox here " + NetworkManager.getFirebaseURL() + "/inboxes/" + AccountManager.getInstance().getCurrentUser().pubId);


        NetworkManager networkManager = NetworkManager.getInstance();

        Firebase firebase = networkManager.getFirebaseInstance();

        // The inbox is keyed by the current user's pubId; parseAllGroups looks for a groups child
        // under it.
        String fbPath = "/inboxes/" + AccountManager.getInstance().getCurrentUser().pubId;

        // A single-value read delivers the inbox once and does not keep listening; live group
        // changes come later from registerGroupsUpdates.
        firebase.child(fbPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                Timber.d( "got data change event");

                // Set when the inbox read returns, so checkInit acts only when it never does.
                initStarted = true;

                if (initListener != null) {
                    initListener.startedDataInit();
                }

                // The inbox snapshot is handed to a background task, so this callback returns at
                // once.
                parseAllGroups(snapshot, context);
            }


            @Override
            public void onCancelled(FirebaseError error) {
                // initStarted stays false here, so checkInit will end init after the timeout.
                Timber.d( "error: " + error.getMessage());
            }
        }); // end firebase child


        // time out for the loading bar
        Handler mHandler = new Handler();

        // new Handler() binds to the looper of the calling thread, so firebaseInit must run on a
        // thread that has one; the delay is 20000 ms, 20 seconds.
        mHandler.postDelayed(checkInit, 20000);


    } // end firebaseInit


    /**
     * Ends init only if the inbox read never returned and init is not done yet; initFlag is set
     * only when a listener is there to be told.
     */
    private Runnable checkInit = new Runnable() {
        @Override
        public void run() {
            if (!initStarted && !initFlag) {
                Timber.d("didn't init from firebase initing");
                if (initListener != null) {
                    initListener.finishedDataInit();
                    initFlag = true;
                }
            }
        } // end run
    };

    /**
     * Watches the current user's groups node; started from parseAllGroups once startup loading is
     * finished.
     */
    public void registerGroupsUpdates(final Context context) {
        Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();

        Timber.d("is connected: " + NetworkManager.getInstance().isFirebaseConnected());

        String fbPath = "/inboxes/" + AccountManager.getInstance().getCurrentUser().pubId + "/groups";

        Timber.d("listening for group updates at: " + fbPath);

        ChildEventListener eventListener;

        eventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                final String tmpGroupId = dataSnapshot.getKey();
                // Firebase first sends onChildAdded for each existing group, and those are already
                // stored by init, so only groups not yet in the database go on.
                MessageThread existingThread = dataSource.findMessageThreadByFbId(tmpGroupId);

                if (existingThread == null) {

                    // snapshotToGroup also stores a user for each unknown phone in the group.
                    final MessageThread mt = snapshotToGroup(dataSnapshot);


                    // Stores the thread and reads its messages with notifications on.
                    addThreadNew(mt);

                    if (mt.participants != null && mt.participants.size() > 0) {
                        List<User> newUsers = new ArrayList<User>();
                        for (User u : mt.participants) {


                            // The current user is skipped, since their own details are not looked
                            // up in contacts.
                            if (AccountManager.isCurrentUser(u) == false) {
                                User existingUser = UserManager.getInstance().getUserByPhone(u.normalizedPhone());

                                // Participants with no stored user or with an empty name are sent
                                // to the contacts lookup so names can be filled in.
                                if (existingUser == null || (existingUser != null && StringUtil.empty(existingUser.name))) {
                                    newUsers.add(u);
                                }
                            }
                        }

                        if (newUsers.size() > 0) {
                            UserManager.getInstance().getMembersFromContacts(newUsers, context, new UserManager.UserManagerCallback() {
                                @Override
                                public void gotMembersFromContacts(List<User> nonFriends, Exception e) {
                                    super.gotMembersFromContacts(nonFriends, e);
                                }
                            });
                        }

                    }
                }



            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {

                // snapshotToGroup is run on each change, so it can create users and start contact
                // lookups even when only the unread count changed.
                MessageThread mt = snapshotToGroup(snapshot);
                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                MessageThread existingThread = dataSource.findMessageThreadByFbId(mt.id);

                if (existingThread != null) {

                    // unreadCount is the one field copied from a changed group; other changes are
                    // not saved here.
                    if (mt.unreadCount != existingThread.unreadCount) {
                        existingThread.unreadCount = mt.unreadCount;

                        dataSource.updateMessageThread(existingThread);

                        if (updateListener != null) {
                            updateListener.updatedGroup(existingThread);
                        }
                    } // end if

                } // end if


            } // end onChildChanged()

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };


        // Same path dedupe as registerThreadUpdates, so calling this again after init attaches no
        // second listener.
        if (eventListeners.containsKey(fbPath) == false) {
            eventListeners.put(fbPath, eventListener);
            firebase.child(fbPath).addChildEventListener(eventListener);
        } // end if

    } // end registerGroupUpdates


    /**
     * Parses the inbox on a background thread; each group with participants goes through
     * addThread, and the final loadedInitData callback finishes init.
     */
    private void parseAllGroups(final DataSnapshot snapshot, final Context context) {


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                Timber.d("loading all groups data ");
            } // end onPreExecute


            @Override
            protected Void doInBackground(Void... params) {

                DataSnapshot groupsSnapShot;

                long totalGroupsCount = 0;

                // An empty inbox finishes init at once, with no groups to count.
                if (snapshot.hasChildren() == false) {
                    Timber.d("no children");

                    genThreadDateMeta();

                    initFlag = true;
                    if (initListener != null) {
                        initListener.finishedDataInit();
                    }

                } // end if
                else {


                    // Accepts either the inbox node, whose groups are under a groups child, or a
                    // snapshot that is already the groups node itself.
                    groupsSnapShot = snapshot.child("groups");


                    String tmpKey = snapshot.getKey();

                    if (tmpKey.equals("groups")) {
                        groupsSnapShot = snapshot;
                    }

                    if (groupsSnapShot.hasChildren() == true) {
                        totalGroupsCount = groupsSnapShot.getChildrenCount();
                    } // end if groups snapshot


                    if (groupsSnapShot.hasChildren()) {
                        int i = 0;
                        // Copied into a final local so the anonymous callback below can compare
                        // against it.
                        final long totalCount = totalGroupsCount;
                        for (DataSnapshot group : groupsSnapShot.getChildren()) {

                            i++;
                            Timber.d("parsing group num: " + i);
                            MessageThread mt = snapshotToGroup(group);

                            // Groups with no group_phones give an empty participant list and are
                            // not stored.
                            if (mt.participants != null && mt.participants.size() != 0) {
                                addThread(mt, new NewThreadInitListener() {
                                    @Override
                                    public void loadedInitData(MessageThread mt) {
                                        // Each thread reports here once it is loaded or already
                                        // stored, adding to the count that the loop starts for
                                        // groups without participants.
                                        groupInitSize++;

                                        Timber.d("got callback threadsize: " + groupInitSize + " of total: " + totalCount);

                                        genThreadDateMetaForThread(mt);

                                        // Groups without participants are counted in the loop and
                                        // loaded groups are counted here. Example: with 3 groups,
                                        // one without phones, the loop brings the count to 1 and
                                        // the two loads bring it to 2 and 3. The call that reaches
                                        // 3 finishes init. groupInitSize is reset by firebaseInit
                                        // and clearData.
                                        if (groupInitSize == totalCount) {
                                            Timber.d("sort threads inialization");

                                            sortThreadList();

                                            Timber.d("get all users data initialization");

                                            // Every known user is sent to the contacts lookup, and
                                            // init is finished only in its callback.
                                            Collection<User> users = UserManager.getInstance().getUserList();

                                            UserManager.getInstance().getMembersFromContacts(new ArrayList<User>(users), context, new UserManager.UserManagerCallback() {
                                                @Override
                                                public void gotMembersFromContacts(List<User> nonFriends, Exception e) {
                                                    Timber.d("finishedDataInit inialization");


                                                    initFlag = true;
                                                    if (initListener != null) {
                                                        initListener.finishedDataInit();
                                                    } // end if

                                                    // Live group updates start after init, so groups
                                                    // loaded at startup are already in the database when
                                                    // the listener's first onChildAdded calls arrive.
                                                    registerGroupsUpdates(context);
                                                }
                                            }); // end getMembersFromContacts


                                        } // end if i = totalcount
                                    } // end loadedInitData
                                });

                            } else {
                                // Counted at once, because a group that is not stored will never
                                // call loadedInitData.
                                groupInitSize++;
                                Timber.d("Not adding thread. no participants " + groupInitSize + " of total: " + totalGroupsCount);
                            }


                        } // end for

                        Timber.d("already iterated through the list of groups");

                    } // end groups snapshot check
                }

                return null;
            }

        }.execute((Void[]) null);

    } // end parseAllGroups


    /**
     * Builds a MessageThread from a group snapshot, reusing the stored thread when its Firebase id
     * is known, and replaces its participants with users for the group's phones, creating any
     * users that are missing.
     */
    private MessageThread snapshotToGroup(DataSnapshot group) {
        Timber.d("group id is: " + group.getKey());

        String groupId = group.getKey();

        // Goes through the singleton instead of this, so an instance must already exist.
        MessageThread mt = ThreadManager.getInstance().getThreadByFbId(groupId);

        boolean welcomeCrewGroup = false;

        ArrayList<User> newGroupUsers = new ArrayList<User>();
        ArrayList<User> unknownUsers = new ArrayList<User>();

        // add all the participants in the group
        if (group.hasChild("group_phones")) {
            DataSnapshot phones = group.child("group_phones");



            for (DataSnapshot phone : phones.getChildren()) {

                // Phones are normalized before lookup so stored users match whatever format the
                // server sent.
                String participantPhone = PhoneUtil.normalizePhone(phone.getValue(String.class));
                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                User existingUser = dataSource.findUserByPhone(participantPhone);

                // for each user who doesn't exist see if they're in the address book
                if (existingUser == null) {


                    User newUser = new User();
                    newUser.phone = PhoneUtil.normalizePhone(phone.getValue(String.class));

                    newUser.normalDisplay = PhoneUtil.normalDisplay(newUser.phone);
                    newUser.shortDisplay = PhoneUtil.shortDisplay(newUser.phone);


                    // a two member group with the crew phone is the welcome group

                    if (newUser.normalizedPhone().equals(UserManager.BRYQ_CREW_PHONE)) {

                        // The crew check sits in the unknown-user branch, so it only runs when the
                        // crew phone has no stored user yet; otherwise welcomeCrewGroup stays
                        // false.
                        if (phones.getChildrenCount() == 2) {
                            welcomeCrewGroup = true;
                        }

                        newUser.name = UserManager.BRYQ_CREW_NAME;
                    }

                    newUser.isMember = true;


                    // The user returned by the data source, not newUser, is kept so the
                    // participant list holds the stored object.
                    existingUser = dataSource.createUser(newUser);
                    unknownUsers.add(existingUser);
                }

                newGroupUsers.add(existingUser);
            } // end for children
        } // end has group_phones


        if (unknownUsers.size() > 0) {

            // Unknown phones are matched against contacts in the background; the callback does
            // nothing with the result.
            UserManager.getInstance().getMembersFromContacts(unknownUsers, context, new UserManager.UserManagerCallback() {
                        @Override
                        public void gotMembersFromContacts(List<User> nonFriends, Exception e) {

                        }
                    });

        } // end if

        if (mt == null) {
            mt = new MessageThread();
            mt.id = groupId;
        }


        // set the special welcome message flag
        mt.isBryqCrew = welcomeCrewGroup;

        // The stored participant list is replaced, not merged, with the users for this snapshot's
        // phones.
        mt.participants = newGroupUsers;

        // A UID is generated only when missing, so a reused stored thread keeps its UID.
        if (mt.UID == null || mt.UID.length() == 0) {
            mt.generateUID();
        } // end if

        if (group.hasChild("unread_count")) {
            // The value is turned to text and parsed, so a Long 3 from Firebase becomes "3" and
            // then 3; text that is not an integer throws NumberFormatException.
            mt.unreadCount = new Integer(group.child("unread_count").getValue().toString());
        } // end if unread_count

        return mt;
    } // end snapshotToGroup


    /**
     * Copies one message snapshot's fields into a new Message; nothing is stored here, which is
     * left to addMessage.
     */
    private Message snapshotToMessage(DataSnapshot message, MessageThread mt) {


        // Parses created_at as a UTC timestamp with milliseconds and a literal Z suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Message m = new Message();

        m.fbId = message.getKey();
        m.threadId = message.child("group_id").getValue(String.class);
        // Ties the message to the local thread row; for a thread not yet stored, mt.sqlId is
        // whatever MessageThread holds by default.
        m.groupSqlId = mt.sqlId;
        m.text = message.child("text").getValue(String.class);

        // A missing end_state becomes an empty string, so finalText is not null.
        m.finalText = message.child("end_state").getValue(String.class);

        if (m.finalText == null) {
            m.finalText = "";
        } // end if

        if (message.hasChild("image_url")) {
            m.imageUrl = message.child("image_url").getValue(String.class);
        } // end has child image_url

        if (message.hasChild("you_did_take_screenshot")) {
            m.youDidTakeScreenshot = message.child("you_did_take_screenshot").getValue(Boolean.class);
        } // end has child you_did_take_screenshot

        if (message.hasChild("is_screenshot_warning")) {
            m.isScreenshotWarning = message.child("is_screenshot_warning").getValue(Boolean.class);
        }

        if (message.hasChild("is_screenshot_warning")) {
            m.isScreenshotWarning = message.child("is_screenshot_warning").getValue(Boolean.class);
        }

        if (message.hasChild("is_welcome_msg")) {
            m.isWelcomeMessage = message.child("is_welcome_msg").getValue(Boolean.class);
        }


        if (message.hasChild("photo_url_thumb")) {
            m.photoThumbnailUrl = message.child("photo_url_thumb").getValue(String.class);
        } // end if thumb nail check


        if (message.hasChild("message_pubid")) {
            m.pubId = message.child("message_pubid").getValue(String.class);
        } // end if

        if (message.hasChild("photo_url_full_mobile")) {
            m.photoMobileUrl = message.child("photo_url_full_mobile").getValue(String.class);
        } // end if full mobile url

        // A missing or unparsable created_at leaves createAt as Message sets it;
        // genThreadDateMetaForThread and addMessage's logging need it set.
        try {
            if (message.hasChild("created_at")) {
                m.createAt = sdf.parse(message.child("created_at").getValue(String.class));
            } // end if
        } catch (Exception e) {
            e.printStackTrace();
        } // end catch


        // The played flag is read into read.
        m.read = message.child("played").getValue(Boolean.class);

        String senderPhone = message.child("sender_phone").getValue(String.class);
        String senderId = message.child("sender_id").getValue(String.class);

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        // The sender is found by normalized phone; if no user is stored the owner is null, which
        // addMessage's tap-hold check does not allow.
        User sender = dataSource.findUserByPhone(PhoneUtil.normalizePhone(senderPhone));

        if (sender == null) {
            Timber.d("error occurred should never be null");
        }

        m.owner = sender;

        // a message could be read or unread
        if (m.read == false && m.isWelcomeMessage == true) {
            // Once set, this flag is reset only by clearData.
            gotWelcomeMessage = true;
        } // end if

        // Any message with an image starts as IMAGE_DL_INIT, which sends it into addMessage's
        // download branch.
        if (m.hasImage()) {
            m.state = Message.IMAGE_DL_INIT;
        } else {
            m.state = Message.READY;
        }

        return m;

    } // end snapshotToMessage

    /**
     * Marks a message as played on the device and in Firebase, wipes its text and image URLs in
     * both places and lowers the thread's unread count; the result goes to callbackListener, which
     * must not be null.
     */
    public void markMessageRead(final Message m, final RemoteCallbackListener<Boolean> callbackListener) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Timber.d("mark message read task started ");
            }


            @Override
            protected Void doInBackground(Void... params) {

                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                MessageThread mt = getThreadByFbId(m.threadId);

                // Without a stored thread nothing is changed, and failure is reported.
                if (mt == null) {
                    Timber.d("couldn't find message thread");
                    callbackListener.gotSuccess(false, null);
                    return null;
                } // end if


                // The local copy loses its text and image paths, and the full photo is deleted,
                // once the message is read.
                m.read = true;
                m.text = "";

                // cleanup photo urls
                m.imageUrl = "";
                m.photoMobileUrl = "";

                dataSource.updateMessage(m);

                // also cleanup any full photos
                dataSource.deleteFullPhotoForMessage(m.sqlId);

                // A local decrement that the server read below overwrites when the server count is
                // above zero; if it is zero or missing, this decremented value is what stays.
                mt.unreadCount--;


                dataSource.updateMessageThread(mt);

                Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();

                // clear the text
                firebase.child(m.firebasePath() + "/played").setValue(true);
                // Firebase gets the same wipe: played is set and the text is emptied.
                firebase.child(m.firebasePath() + "/text").setValue("");

                // clear the image
                if (m.hasImage()) {
                    // The image fields are wiped in Firebase only when hasImage is true for this
                    // message.
                    firebase.child(m.firebasePath() + "/image_url").setValue("");
                    firebase.child(m.firebasePath() + "/photo_url_full_mobile").setValue("");
                } // end if message has an image


                // decrement the unread count



                final String threadPath = mt.firebasePath() + "/unread_count";
                // Reads the count once and writes back one less; a server value of 4 becomes 3,
                // locally and remotely.
                firebase.child(threadPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        BryqDataSource dataSource = BryqDataSource.getInstance(context);
                        Integer unreadCount = snapshot.getValue(Integer.class);

                        if (unreadCount != null && unreadCount > 0) {
                            Timber.d("unread count is" + unreadCount);

                            firebase.child(threadPath).setValue(unreadCount - 1);

                            mt.unreadCount = unreadCount - 1;

                            dataSource.updateMessageThread(mt);
                        } // end if unreadCount
                        else {
                            Timber.d("unread count is null");
                        }

                        // Success is reported even when the server count was missing or zero and
                        // nothing was written.
                        callbackListener.gotSuccess(true, null);
                    }


                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                        Timber.d("error updating message count: " + firebaseError.getMessage() + " code: " + firebaseError.getCode());
                        callbackListener.gotSuccess(false, null);

                    }
                });


                // Returns before the unread-count read completes, so callbackListener is called
                // later from the Firebase callback.
                return null;


            } // end doInBackground


        }.execute((Void[]) null);
    } // end markMessageRead


    /**
     * Posts a message to the API, then stores it locally with the Firebase id the server returns
     * and state NEW, so the Firebase echo completes it through addMessage.
     */
    public void sendMessage(final MessageThread mt, final Message m, final Context context, final MessageDataSentListener listener) {

        ArrayList<String> toPhones = new ArrayList<>();

        HashMap<String, String> params = new HashMap<String, String>();

        String id = mt.id;

        // Recipients are all participants except the current user, by normalized phone.
        for (User u : mt.participants) {
            if (AccountManager.isCurrentUser(u.phone) == false) {

                String norm = PhoneUtil.normalizePhone(u.phone);

                toPhones.add(norm.substring(0, norm.length()));
            }
        }

        // send local message
        // when the current user is the only participant, send to self
        if (toPhones.size() == 0 && mt.participants.size() > 0) {
            // A thread whose only participant is the current user sends to that user's own phone.
            Timber.d("sending message to myself");
            String myNormPhone = AccountManager.getInstance().getCurrentUser().normalizedPhone();
            toPhones.add(myNormPhone.substring(0, myNormPhone.length()));
        }

        HashMap<String, List<String>> listParams = new HashMap<String, List<String>>();
        // to_phones[] is posted as a list parameter, one value per recipient.
        listParams.put("to_phones[]", toPhones);

        params.put("start_text", m.text);
        // end_text is the final form that PlaybackUtil builds from the start text.
        params.put("end_text", PlaybackUtil.getInstance(context).getFinalMessage(m.text));

        List<NetworkManager.MultiPartFile> files = null;

        // the image goes up as a multipart form upload
        if (m.hasImage()) {
            files = new ArrayList<NetworkManager.MultiPartFile>();

            // For an image message, imageUrl is read as a local file path and uploaded in a part
            // named image.
            files.add(NetworkManager.MultiPartFile.with("image", "message-image", new File(m.imageUrl)));
        } // end if

        NetworkManager networkManager = NetworkManager.getInstance();
        String url = NetworkManager.apiURLForPath("/messages/create");


        // The multipart flag is true only when an image file is attached; the current user's
        // access token authorizes the call.
        networkManager.POST(url, params, listParams, files, files != null, AccountManager.getInstance().getCurrentUser().getAccessToken(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {

                    Timber.d("got response " + result.toString());

                    // The status code is read from response.status.code; a value of -1 logs the
                    // user out instead of storing anything.
                    JsonElement statusCodeJson = result.getAsJsonObject("response").getAsJsonObject("status").get("code");

                    if (statusCodeJson.getAsInt() == -1) {

                        Timber.d("got status code neg one");
                        // something is wrong user is not logged in so kick them out

                        AccountUtil.getInstance().logout(context, true, (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

                    } // end if
                    else {

                        BryqDataSource dataSource = BryqDataSource.getInstance(context);


                        // A thread the server created with this send is not stored yet, so its
                        // users and the thread itself are created first.
                        MessageThread existingThread = dataSource.findMessageThreadByFbId(mt.id);


                        // no matching thread, must be a new thread
                        if (existingThread == null) {

                            ArrayList<User> newUsers = new ArrayList<User>();
                            // first create the users if needed
                            for (User u : mt.participants) {
                                User existingUser = dataSource.findUserByPhone(u.normalizedPhone());

                                // no user, create a new user in our system
                                if (existingUser == null) {

                                    existingUser = new User();
                                    existingUser.phone = PhoneUtil.normalizePhone(u.phone);

                                    existingUser.normalDisplay = PhoneUtil.normalDisplay(u.phone);
                                    existingUser.shortDisplay = PhoneUtil.shortDisplay(u.phone);

                                    dataSource.createUser(existingUser);

                                    newUsers.add(existingUser);
                                }

                                // This call sits inside the loop, so it runs once per participant
                                // with the list gathered so far; three participants give three
                                // calls.
                                UserManager.getInstance().getMembersFromContacts(newUsers, context, null);
                            } // end for


                            addThreadNew(mt);// add the thread to our local cache
                            // Read again from the database because addThreadNew stores a new row,
                            // and the message needs that row's sqlId.
                            existingThread = dataSource.findMessageThreadByFbId(mt.id); // get the thread from cache
                        } // end if new thread
                        else {
                            Timber.d("there is an existing thread");
                        }

                        Timber.d("create result is:" + result);

                        JsonObject msgResult = result.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("message");


                        String fbId = msgResult.getAsJsonPrimitive("firebase_id").getAsString();
                        String pubId = msgResult.getAsJsonPrimitive("pubid").getAsString();

                        m.fbId = fbId;
                        // NEW marks a message sent from this device, so when Firebase echoes it,
                        // addMessage updates this row instead of making a second one.
                        m.state = Message.NEW;
                        m.groupSqlId = existingThread.sqlId;
                        m.threadId = existingThread.id;
                        m.pubId = pubId;


                        Timber.d("trying to add message from network response");
                        // The fbId is not stored yet, so addMessage creates the row and, since the
                        // state is NEW and not an image-download state, announces it to
                        // updateListener.
                        addMessage(existingThread, m);


                        if (listener != null) {
                            listener.messageSendSuccess(mt, m, e);
                        } // end if listener
                    } // end else issue with statuss cood
                } // end if exception
                else {
                    e.printStackTrace();

                    if (listener != null) {
                        listener.messageSendFailed(mt, e);
                    } // end if listener
                } // end else exception
            }
        });


    } // end sendMessage


    /**
     * Clears a thread's notifications and counters and deletes each of its messages; a null
     * threadId does nothing and calls no callback.
     */
    public void deleteThread(final String threadId, final ThreadManagerListener callback) {
        if (threadId != null) {

            final NetworkManager networkManager = NetworkManager.getInstance(context);
            User currentUser = AccountManager.getInstance(context).getCurrentUser();

            MessageThread mt = getThreadByFbId(threadId);
            String fbPath = String.format("/messages/%s/%s", currentUser.pubId, threadId);


            // In a two-person thread the other person is whichever participant is not the current
            // user.
            if (mt.participants.size() == 2) {
                User otherUser = null;


                if (AccountManager.isCurrentUser(mt.participants.get(0))) {
                    otherUser = mt.participants.get(1);
                } // end if
                else {
                    otherUser = mt.participants.get(0);
                } // end else

                // Deleting the crew thread counts as having seen the tap-and-hold tooltip.
                if (otherUser != null && otherUser.normalizedPhone().equals(UserManager.BRYQ_CREW_PHONE)) {
                    Timber.d("saving brew phone for tap and hold");
                    AccountManager.getInstance().setSeenTapHoldTooltip();
                }


            } // end if


            BryqDataSource dataSource = BryqDataSource.getInstance(context);

            mt.notificationsSent = 0;
            // Zeroing the latest-message date on the stored row goes along with the thread losing
            // its messages.
            mt.mostRecentMessageDate = 0;

            dataSource.updateMessageThread(mt);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel("bryq.screenshot",  (int) mt.sqlId);
            notificationManager.cancel("bryq.message",  (int) mt.sqlId);

            // All messages are fetched, not filtered, but deleteMessage only acts on READY or NEW
            // ones.
            List<Message> allMsgs = dataSource.findMessagesForGroupNoFilter(mt.sqlId);

            for (Message m : allMsgs) {
                // Deletes are not waited for; the callback below reports success before any
                // Firebase removal finishes.
                deleteMessage(m, null);
            } // end for

            if (callback != null) {
                callback.threadOperationCallback(true, null);
            }
        }
    } // end deleteThread



    /**
     * Sets the tooltip flag from a crew message's read state: a read crew message marks it seen,
     * an unread one marks it not seen.
     */
    private void checkNewMessageTapHold(Message m) {
        if (m.read == true && m.owner.phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            AccountManager.getInstance().setSeenTapHoldTooltip();
        }
        else if (m.read == false && m.owner.phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            AccountManager.getInstance().setNotSeenTapHoldTooltip();
        }
    }




    /* Only ready or new messages are deleted:
       1. set message state to delete pending
       2. remove the message from firebase
       3. if successful remove it from the database
       4. report the result to the callback
    */
    public void deleteMessage(final Message m, final ThreadManagerListener callback) {

        if (m != null) {
            final NetworkManager networkManager = NetworkManager.getInstance(context);
            final BryqDataSource dataSource = BryqDataSource.getInstance(context);

            // Any other state, including DELETED_PENDING, is refused, so the same message cannot
            // be deleted twice at once.
            if (m.state == Message.READY || m.state == Message.NEW) {

                MessageThread mt;

                // Saved before the Firebase call, so the row is already out of READY and NEW while
                // the removal is pending.
                m.state = Message.DELETED_PENDING;
                dataSource.updateMessage(m);

                if (m.isWelcomeMessage) {
                    AccountManager.getInstance().setSeenTapHoldTooltip();
                }




                mt = dataSource.findMessageThreadByFbId(m.threadId);
                // The thread's latest-message date is refreshed now, since this message no longer
                // counts.
                dataSource.updateMessageThreadMessageDate(mt);

                if (m.read == false) {
                } // end if

                Firebase firebaseRef = networkManager.getFirebaseInstance();
                // The message's own Firebase path is removed, not the whole thread.
                Firebase node = firebaseRef.child(m.firebasePath());

                node.removeValue(new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                        BryqDataSource dataSource = BryqDataSource.getInstance(context);

                        Boolean success =  (firebaseError == null);

                        if (success == true) {
                            // The local row is deleted only after Firebase confirms; on error it
                            // stays in DELETED_PENDING.
                            dataSource.deleteMessage(m.sqlId);
                            Timber.d("deleted message from db and firebase" + m.sqlId);
                        } // end if successful operation
                        else {
                            Timber.d("firebase error is: " + firebaseError.getMessage());
                        }

                        if (callback != null) {
                            callback.threadOperationCallback(success, firebaseError != null ? firebaseError.toException() : null);
                        } // end if callback
                    } // end if onComplete
                });
            } // end if message status
            else {
                Timber.d("returning because message not in ready state in state: " + m.state);

                if (callback != null) {
                    callback.threadOperationCallback(false, null);
                }
            } // end else
        } // end if null check

    } // end deleteMessage

    /**
     * Lowers a thread's unread count in Firebase and locally, based on the server's current value;
     * an unknown thread id reports failure.
     */
    public void decrementUnreadCount(String threadId, final ThreadManagerListener callback) {
        final MessageThread mt = getThreadByFbId(threadId);

        if (mt != null) {
            NetworkManager networkManager = NetworkManager.getInstance(context);
            User currentUser = AccountManager.getInstance(context).getCurrentUser();

            final String threadPath = mt.firebasePath() + "/unread_count";

            final Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();

            ValueEventListener updateListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Integer unreadCount = snapshot.getValue(Integer.class);
                    Timber.d("unread count is" + unreadCount);

                    // Nothing is written when the server count is missing or already zero.
                    if (unreadCount != null && unreadCount > 0) {


                        // A server count of 2 is written back as 1 and copied to the stored
                        // thread.
                        firebase.child(threadPath).setValue(unreadCount - 1);

                        mt.unreadCount = unreadCount - 1;
                        BryqDataSource dataSource = BryqDataSource.getInstance(context);

                        dataSource.updateMessageThread(mt);
                    } // end if

                    // Success is reported whether or not the count was lowered.
                    if (callback != null) {
                        callback.threadOperationCallback(true, null);
                    } // end if callback
                } // end onDataChanges

                // A cancelled read calls no callback.
                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            };


            firebase.child(threadPath).addListenerForSingleValueEvent(updateListener);
        } // end if thread is not null
        else {
            if (callback != null) {
                callback.threadOperationCallback(false, null);
            } // end if
        }

    } // end decrementUnreadCount

    /**
     * Stores a local-only screenshot warning owned by the current user, with no Firebase id and
     * already marked read; groupSqlId is not set here.
     */
    public void createPendingScreenshotRequest(String groupId) {
        Message m = new Message();

        m.isScreenshotWarning = true;
        m.state = Message.SCREENSHOT_PENDING;
        m.youDidTakeScreenshot = true;
        m.threadId = groupId;
        m.owner = AccountManager.getInstance().getCurrentUser();
        m.read = true;
        m.text = "";
        m.finalText = "";
        m.createAt = new Date();

        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        Message newMsg = dataSource.createMessage(m);

        if (newMsg != null) {
            Timber.d("pending screenshot message created");
        } // end if
    } // end createPendingScreenshotRequest


    /**
     * Clears the flag on the objects that getThreadList returns; nothing is saved to the database
     * here.
     */
    public void clearShowUnread() {
        List<MessageThread> threads = getThreadList();

        for (MessageThread mt : threads) {
            mt.showLastRead = false;
        }
    } // end clearShowUnread


    /**
     * Resets all in-memory state and detaches every tracked Firebase listener, so a later
     * firebaseInit starts over; database rows are left alone.
     */
    public void clearData() {
        threads.clear();
        dateThreadMap.clear();
        gotWelcomeMessage = false; // indicates if user received welcome message
        initListener = null;
        updateListener = null;
        sendListener = null;
        // loading threads vars
        initFlag = false;  // the app has populated all the incoming message data from firebase
        initStarted = false;
        // welcome message vars
        welcomeMsgAnim = false; // indicates if the welcom message animation has been viewed
        groupInitSize = 0;
        removeAllFirebaseListeners();
    } // end clearData

    /**
     * Synchronized on the manager, so two callers cannot write photos for messages at the same
     * time.
     */
    public synchronized void savePhotos(final long id, final byte[] fullPhoto, final byte[] thumbnailPhoto) {

        final BryqDataSource dataSource = BryqDataSource.getInstance(context);

        dataSource.createMessagePhotos(id, fullPhoto, thumbnailPhoto);

        // The check is only logged; the result is not returned.
        boolean hasThumbnail = dataSource.hasMessageThumbnail(id);

        Timber.d("insert thumbnail but does it exist: " + hasThumbnail);
    } // end savePhotos


}  // end ThreadManager
