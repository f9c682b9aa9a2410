/*
 * Handles two broadcast actions. A dismissed notification resets its thread's notification count,
 * and a new message is loaded with its thread from BryqDataSource and turned into a system
 * notification. When the sender has no name, the sender is first looked up in the contacts through
 * UserManager, and may have an avatar downloaded first; every branch of that callback ends in
 * sendNotification. sendNotification reads and advances per-thread counters in ThreadManager. It
 * also attaches a delete intent aimed back at this receiver with the cancel action, which is what
 * later resets those counters.
 */
package com.dornevan.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.tasks.AvatarDownloadTask;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MyNotificationReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if(action.equals(BryqService.NOTIFICATION_CANCELLED)){

            // Retrieve the thread Id that the user cancelled
            long threadSqlId = intent.getLongExtra("threadSqlId", -1);
            // The -1 default marks a missing extra, so only broadcasts that carry a real thread id
            // reset a count.
            if (threadSqlId >= 0) {

                // reset the notification count
                ThreadManager.getInstance().clearNotificationCountForThread(threadSqlId);
            }
        }

        else if(action.equals(BryqService.NEW_MESSAGE_ACTION)){
            final BryqDataSource dataSource = BryqDataSource.getInstance(context);
            // The 0 default together with the msgId > 0 check means a broadcast without a message
            // id does no lookup and posts nothing.
            long msgId = intent.getLongExtra("messageSqlId", 0);

            Message msg = null;
            MessageThread mt = null;
            if(msgId > 0){
                msg = dataSource.findMessage(msgId);
                if (msg != null) {
                    // The thread is found through the message's threadId with the Fb-id lookup,
                    // not by SQL id; if either lookup returns null, no notification is posted.
                    mt = dataSource.findMessageThreadByFbId(msg.threadId);
                }
            }

            // create a final variable to allow access from the callbacks
            final Message finalMsg = msg;
            final MessageThread finalMt = mt;
            // The current-user check runs before the thread check, so the user's own messages
            // never notify, even when the thread resolves.
            if (msg != null && AccountManager.isCurrentUser(msg.owner.phone)) {

                // ignore messages from current user
                Timber.d("not sending notification my own message");
            }
            else if(msg != null && mt != null){

                // if the name is not resolved go get it
                if (StringUtil.empty(msg.owner.name)) {
                    // The contacts lookup takes a list, so the single owner is wrapped in one.
                    ArrayList<User> users = new ArrayList<>();
                    users.add(finalMsg.owner);
                    UserManager.getInstance().getMembersFromContacts(users,
                            context,
                            new UserManager.UserManagerCallback() {
                                @Override
                                public void gotMembersFromContacts(List<User> nonFriends, Exception e) {
                                    if (e == null) {
                                        if (nonFriends.size() > 0) {
                                            Timber.d("got user response for lookup for a user with no info in notifications");
                                            User u = nonFriends.get(0);
                                            // The avatar is downloaded only when the user has no
                                            // avatar, has no updated profile photo, and has a
                                            // non-blank photo URL; otherwise the notification goes
                                            // out at once.
                                            if (!u.hasAvatar && !u.profilePhotoUpdated
                                                    && StringUtil.notEmpty(u.profilePhotoUrl)) {
                                                AvatarDownloadTask downloadTask = new AvatarDownloadTask(u, context, new AvatarDownloadTask.AvatarDownloadTaskCallback() {
                                                    @Override
                                                    public void finishedDownload(boolean success, User u, Exception e) {
                                                        // The notification is sent whether or not the
                                                        // download succeeded, so a failed download still
                                                        // produces a notification.
                                                        sendNotification(context, finalMt, finalMsg);
                                                    }
                                                });
                                                downloadTask.execute();
                                            }
                                            else {
                                                sendNotification(context, finalMt, finalMsg);
                                            }
                                        }
                                        else {
                                            sendNotification(context, finalMt, finalMsg);
                                        }
                                    }
                                    else {
                                        // A lookup error is logged and the notification still goes
                                        // out, with the owner's name left unresolved.
                                        e.printStackTrace();
                                        sendNotification(context, finalMt, finalMsg);
                                    }
                                }
                            }
                    );
                }
                else {
                    sendNotification(context, mt, msg);
                }
            }
        }
    }

    /**
     * Expects non-null mt, m and m.owner. Welcome messages return before any counter is touched.
     */
    private void sendNotification(Context context, MessageThread mt, Message m) {
        BryqDataSource.getInstance(context);
        // Both counts are read before this call increments them, so they hold the notifications
        // already shown for the thread since its last reset.
        int count = ThreadManager.getInstance().getNoficationCountForThread(mt.sqlId);
        int ssCount = ThreadManager.getInstance().getScreenshotNoficationCountForThread(mt.sqlId);
        String notificationCopy = context.getResources().getString(R.string.notification_message_sent);
        if(m.isWelcomeMessage){
            Timber.d("skipping notification for the welcome message");
        } else {
            if(m.isScreenshotWarning){
                notificationCopy = context.getResources().getString(R.string.notification_screenshot_sent);
                // Both branches increment; they differ only in the copy. With ssCount 0 the
                // default string stays, and with ssCount 2 the text becomes "Took 3 screenshots."
                // The plain-message branch works the same way: count 1 gives "Sent you 2 bryqs."
                if(ssCount >= 1){
                    ThreadManager.getInstance().incrementScreenshotNoficationCountForThread(mt.sqlId);
                    notificationCopy = "Took " + (ssCount+1) + " screenshots.";
                } else {
                    ThreadManager.getInstance().incrementScreenshotNoficationCountForThread(mt.sqlId);
                }

            } else {

                if(count >=1){
                    ThreadManager.getInstance().incrementNoficationCountForThread(mt.sqlId);
                    notificationCopy = "Sent you " + (count+1) + " bryqs.";
                } else {
                    ThreadManager.getInstance().incrementNoficationCountForThread(mt.sqlId);
                }
            }

            // Use the friend name instead of the phone number
            String notificationTitle;
            // Contacts are titled with their contacts name. Other senders get shortDisplay, with
            // the contacts name appended in parentheses when one exists.
            if (m.owner.isContact)
            {
                notificationTitle = m.owner.contactsDisplayName();
            }
            else
            {
                notificationTitle = m.owner.shortDisplay;
                if (m.owner.hasContactsDisplayName()) {
                    notificationTitle += " (" + m.owner.contactsDisplayName() + ")";
                }
            }

            // Auto-cancel removes the notification on tap, and the defaults add the system sound
            // and vibration.
            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.bryq_notification_icon)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationCopy)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);

            // set the large icon to the user's avatar
            // calculate the scaled large icon size
            Resources res = context.getResources();
            // The dimensions are truncated to whole pixels for the createScaledBitmap call further
            // down.
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

            // handle the delete intent so we can reset the notification count when the user dismisses the notification
            Intent cancelIntent = new Intent(context, MyNotificationReceiver.class);
            cancelIntent.putExtra("threadSqlId", mt.sqlId);
            cancelIntent.setAction(BryqService.NOTIFICATION_CANCELLED);

            // Each thread has its own request code, so FLAG_CANCEL_CURRENT cancels only this
            // thread's earlier delete PendingIntent and issues one carrying its id.
            int MY_REQUEST_CODE = (int) mt.sqlId;
            PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context, MY_REQUEST_CODE, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setDeleteIntent(pendingCancelIntent);

            // handle the single notification case
            Intent resultIntent = new Intent(context, ThreadActivity.class);
            resultIntent.putExtra("threadIdNotification", mt.id);
            // Extras are not part of PendingIntent matching, so this per-thread data URI keeps
            // each thread's tap intent distinct under the fixed request code 1111. Without it,
            // FLAG_CANCEL_CURRENT would cancel the previous thread's tap target.
            Uri uri = new Uri.Builder().scheme("data")
                    .appendQueryParameter("threadid", Long.toString(mt.sqlId))
                    .build();
            resultIntent.setData(uri);

            if(m.isScreenshotWarning){
                resultIntent.putExtra("isScreenshot", true);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adding the parent stack makes Back from the opened ThreadActivity go to its declared
            // parent instead of leaving the app.
            stackBuilder.addParentStack(ThreadActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1111, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mBuilder.setLargeIcon(
                    Bitmap.createScaledBitmap(
                            UI.getAvatarBitmap(context, m.owner), width, height, false));

            Notification notification = mBuilder.build();

            if(m.isScreenshotWarning) {
                // A tag plus the thread's id lets a thread hold one screenshot and one message
                // notification side by side, while each new post replaces the earlier one of the
                // same kind.
                mNotificationManager.notify("bryq.screenshot",(int)mt.sqlId, notification);

            } else {
                mNotificationManager.notify("bryq.message", (int)mt.sqlId, notification);
            }

        }
    }
}
