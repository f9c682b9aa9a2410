/*
 * Robolectric tests that drive ThreadListActivity, BryqService and the notification flow for Al on
 * this device, while other members sign up and send through backend calls. Each test first brings
 * threads into BryqDataSource, then opens the inbox and feeds it synthetic MotionEvents through
 * the window's decor view, as a device would. It then checks views, local rows and
 * realtime-database values. The main looper is idled explicitly so that posted and delayed work
 * runs, and work that the app does off the main thread is awaited with waitFor conditions.
 * openInbox waits for both the stored threads and the rendered rows, so row lookups by child index
 * are reliable once it returns.
 */
package com.dornevan.app.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.services.MessageService;
import com.dornevan.app.tasks.ImageDownloadTask;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.BryqSQLiteHelper;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.views.PlayerView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.device.GalleryStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox with two members, A on this device and B elsewhere, against the backend stand-in.
 */
@Config(qualifiers = "en-rUS")
public class InboxTest extends AppTestSupport {

    /**
     * Al's phone without the leading "1"; every address to Al is built as "1" + a.
     */
    private String a;
    /**
     * Signup responses; the tests read phone_formatted, pubid and authentication_token from them.
     */
    private JsonObject al;
    private JsonObject bea;

    /**
     * Runs before every test, so each test gets freshly generated phones and accounts and does not
     * see messages from other tests.
     */
    @Before
    public void twoMembers() throws Exception {
        BackendStandIn.ensureStarted();
        a = newPhone();
        al = signUpElsewhere(a, "Al");
        bea = signUpElsewhere(newPhone(), "Bea");
    }

    /**
     * Holding a row plays its one unread message; releasing the row restores the inbox, and a
     * second hold finds nothing left to play.
     */
    @Test
    public void holdPlaysUnreadMessageOnceThenMarksItRead() throws Exception {
        // Bea's thread plus the welcome thread give the two threads that openInbox waits for;
        // Bea's thread is the newer one, so it sits at index 0.
        sendElsewhere(bea, "Hi Al", "1" + a);
        ThreadListActivity activity = openInbox(a, 2);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        MessageThread thread = BryqDataSource.getInstance(context()).findAllVisibleMessageThreads().get(0);
        // Captured before playback, because playback marks this message read and it would no
        // longer be found as unread.
        Message message = BryqDataSource.getInstance(context()).findLastUnreadMessage(thread.sqlId);
        PlayerView viewer = PlayerManager.getInstance().getPlayerViewer();

        // Only ACTION_DOWN is sent, so the finger stays down while the viewer plays.
        touch(activity, list.getChildAt(0), MotionEvent.ACTION_DOWN);
        // One second of looper time lets the viewer show and start animating.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(viewer.isShown());
        assertTrue(viewer.isAnimating());
        assertFalse(activity.getActionBar().isShowing());
        // A row built with a null convertView shows no delete button while the viewer is up.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).getVisibility());

        // Ten more seconds of looper time run playback to its end, which sets off the background
        // writes checked below.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // the app writes these one after the other from a background task
        waitFor("played, text cleared and unread count down",
                () -> Boolean.TRUE.equals(realtimeValue(message.firebasePath() + "/played"))
                        && "".equals(realtimeValue(message.firebasePath() + "/text"))
                        && Long.valueOf(0).equals(realtimeValue(thread.firebasePath() + "/unread_count")));

        // Lifting the finger hides the viewer and brings the action bar back.
        touch(activity, list.getChildAt(0), MotionEvent.ACTION_UP);
        assertFalse(viewer.isShown());
        assertTrue(activity.getActionBar().isShowing());
        // The content view is translated back to 0 once the action bar is visible again.
        assertEquals(0f, activity.findViewById(android.R.id.content).getTranslationY(), 0f);
        View row = list.getChildAt(0);
        // After playback the row shows the played text as its subheading.
        assertEquals("Hi Al", ((TextView) row.findViewById(R.id.subheadText)).getText().toString());
        assertTrue(row.findViewById(R.id.messagePreview).isShown());

        // nothing left to play in that thread
        touch(activity, list.getChildAt(0), MotionEvent.ACTION_DOWN);
        // Nothing is unread any more, so this second press leaves the viewer hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(viewer.isShown());
    }

    /**
     * A thread whose displayed user has no stored name shows the formatted number in the name
     * field.
     */
    @Test
    public void rowOfAThreadWhoseUserIsNotStoredShowsTheNumber() throws Exception {
        ThreadListActivity activity = openInbox(a, 1);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        // The user exists only in memory and is assigned straight onto the adapter item, so the
        // row is built from it without a database lookup.
        User stranger = new User();
        stranger.phone = "1" + newPhone();
        stranger.normalDisplay = PhoneUtil.normalDisplay(stranger.phone);
        ((MessageThread) list.getAdapter().getItem(0)).displayedUser = stranger;
        // A fresh row built with a null convertView picks up the replaced user.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(stranger.normalDisplay, ((TextView) row.findViewById(R.id.nameView)).getText().toString());
    }

    /**
     * A single tap opens the thread, a double tap opens the composer, and a swipe reveals the
     * block and delete buttons.
     */
    @Test
    public void rowTapOpensThreadDoubleTapComposesSwipeDeletesAndBlocks() throws Exception {
        sendElsewhere(bea, "Hi Al", "1" + a);
        ThreadListActivity activity = openInbox(a, 2);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        MessageThread withBea = dataSource.findAllVisibleMessageThreads().get(0);
        View front = list.getChildAt(0).findViewById(R.id.front);

        // tap idles one second after the taps, so the single tap is confirmed and the activity is
        // started.
        tap(activity, front, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries the thread's id, not its sqlId.
        assertEquals(withBea.id, opened.getStringExtra("threadId"));

        // Two taps 100 ms apart count as a double tap and open CreateActivity with the same id
        // under "groupId".
        tap(activity, front, 2);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(withBea.id, opened.getStringExtra("groupId"));

        // A leftward swipe moves the front view to a negative translationX, which uncovers the
        // buttons behind it.
        swipe(activity, front);
        assertTrue(front.getTranslationX() < 0);
        list.getChildAt(0).findViewById(R.id.blockButton).performClick();
        waitFor("block toast", () -> activity.getString(R.string.block_user_toast).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the block list from the backend with the current user's token; it must contain
        // Bea's formatted phone.
        String blocked = BackendStandIn.get("/users/me/blocked", AccountManager.getInstance().getCurrentUser().getAccessToken());
        assertTrue(blocked.contains(bea.get("phone_formatted").getAsString()));

        // The row is swiped again to uncover the delete button for the second action.
        swipe(activity, front);
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the confirm dialog starts the delete; idling lets the adapter
        // refresh.
        ShadowLooper.idleMainLooper();
        // Only the welcome thread remains.
        assertEquals(1, list.getAdapter().getCount());
        // Deletion covers both the local messages of the thread and its messages path in the
        // realtime database.
        waitFor("messages removed", () -> dataSource.findMessagesForGroupNoFilter(withBea.sqlId).isEmpty()
                && realtimeValue(withBea.firebaseMessagesPath()) == null);
    }

    /**
     * The sent badge shows once after returning from a send, the two tooltips follow each other,
     * and deleting the last thread shows the empty view.
     */
    @Test
    public void sentBadgeOnceTooltipsAndEmptyInbox() throws Exception {
        // signInHere returns the intent used to open the inbox; a new account starts with only the
        // welcome thread.
        Intent inbox = signInHere(a);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("welcome thread", () -> dataSource.findAllVisibleMessageThreads().size() == 1);
        MessageThread welcome = dataSource.findAllVisibleMessageThreads().get(0);
        // setup() takes the activity through create, start and resume; the controller is kept so
        // that pause and newIntent can be driven later.
        ActivityController<ThreadListActivity> controller = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup();
        ThreadListActivity activity = controller.get();
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        waitFor("row", () -> list.getChildCount() == 1);
        // Two seconds of looper time settle the row before the badge is checked as hidden.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(list.getChildAt(0).findViewById(R.id.sentMsgTextView).isShown());

        // back from sending a message in that thread
        controller.pause().newIntent(new Intent(inbox).putExtra("sentThreadId", welcome.id)).resume();
        // The "sentThreadId" extra on the new intent marks that thread, and its row shows the
        // badge.
        ShadowLooper.idleMainLooper();
        assertTrue(list.getChildAt(0).findViewById(R.id.sentMsgTextView).isShown());
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The next redraw of the same row no longer shows the badge, so it appears only once.
        ShadowLooper.idleMainLooper();
        assertFalse(list.getChildAt(0).findViewById(R.id.sentMsgTextView).isShown());

        View tapHold = activity.findViewById(R.id.tapHoldTooltip);
        View tapToStart = activity.findViewById(R.id.tapToStartTooltip);
        // Only the tap-hold tooltip is visible at first.
        assertTrue(tapHold.isShown());
        assertFalse(tapToStart.isShown());
        // Dismissing it sets the user's seenTapHoldToopTip flag and shows the tap-to-start
        // tooltip.
        tapHold.performClick();
        assertFalse(tapHold.isShown());
        assertTrue(AccountManager.getInstance().getCurrentUser().seenTapHoldToopTip);
        assertTrue(tapToStart.isShown());
        // Dismissing the second tooltip sets seenStartTooltip.
        tapToStart.performClick();
        assertFalse(tapToStart.isShown());
        assertTrue(AccountManager.getInstance().getCurrentUser().seenStartTooltip);

        // The empty view stays hidden while a row exists.
        assertFalse(activity.findViewById(R.id.emptyMessagesView).isShown());
        swipe(activity, list.getChildAt(0).findViewById(R.id.front));
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting the only thread leaves no rows, so the empty view shows.
        assertTrue(activity.findViewById(R.id.emptyMessagesView).isShown());
    }

    /**
     * An image added to the gallery during playback is stored as a pending screenshot warning and
     * sent to the sender later.
     */
    @Test
    public void screenshotDuringPlaybackWarnsTheSender() throws Exception {
        // GalleryStandInProvider is registered under MediaStore.AUTHORITY, so the insert below is
        // served by it.
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(MediaStore.AUTHORITY);
        sendElsewhere(bea, "Hi Al", "1" + a);
        ThreadListActivity activity = openInbox(a, 2);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        MessageThread thread = BryqDataSource.getInstance(context()).findAllVisibleMessageThreads().get(0);

        touch(activity, list.getChildAt(0), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The insert happens while the viewer plays; the next lines show it gets one pending
        // message stored and BryqService started.
        context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        ShadowLooper.idleMainLooper();
        assertEquals(1, BryqDataSource.getInstance(context()).findScreenshotPendingMessages().size());
        assertEquals(BryqService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // the service sends what is pending when it next connects
        restartProcess();
        // After restartProcess, StartActivity starts BryqService again; its started-service intent
        // is passed on to build the service.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Start flags 0 and start id 1.
        Robolectric.buildService(BryqService.class, shadowOf(start).getNextStartedService()).create().startCommand(0, 1);
        // Bea's message list for this thread, keyed by her pubid; the warning must show up there.
        String path = "/messages/" + bea.get("pubid").getAsString() + "/" + thread.id;
        waitFor("warning at the sender", () -> String.valueOf(realtimeValue(path)).contains("is_screenshot_warning=true"));
        // The pending row is cleared once the request has gone out.
        waitFor("pending request sent", () -> BryqDataSource.getInstance(context()).findScreenshotPendingMessages().isEmpty());
    }

    /**
     * Notifications group per sender, count that sender's messages, and start counting again after
     * the notification is dismissed.
     */
    @Test
    public void notificationsCountMessagesFromOthersUntilDismissed() throws Exception {
        // Bea's formatted phone already carries the leading "1", so it can be used as an address
        // as is.
        String b = bea.get("phone_formatted").getAsString();
        // Sent before sign-in, so "zero" arrives with the initial sync and is not counted in the
        // notification.
        sendElsewhere(bea, "zero", "1" + a);
        signInHere(a);
        // Later sends are expected to notify only once the service reports READY.
        waitFor("service ready", () -> BryqService.state == BryqService.READY);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));

        // First live message: "Sent you a bryq."; the second one turns it into "Sent you 2
        // bryqs.".
        sendElsewhere(bea, "one", "1" + a);
        waitFor("notification", () -> notifications.size() == 1);
        Notification first = notifications.getAllNotifications().get(0);
        assertTrue(first.extras.getString(Notification.EXTRA_TITLE).endsWith("(Bea)"));
        assertEquals("Sent you a bryq.", first.extras.getString(Notification.EXTRA_TEXT));
        sendElsewhere(bea, "two", "1" + a);
        waitFor("second count", () -> "Sent you 2 bryqs.".equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        // a new conversation notifies too, and does not take Bea's dismissal from her
        sendElsewhere(signUpElsewhere(newPhone(), "Cy"), "ping", "1" + a);
        // Cy's message adds a second notification; Bea's is not replaced.
        waitFor("new conversation", () -> notifications.size() == 2);

        // Firing the delete intent stands for the user dismissing Bea's notification.
        fromBea(notifications).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // Al writes to Bea from another device; a message from Al himself does not count toward
        // Bea's notification.
        sendElsewhere(al, "mine", b);
        // The thread id is derived from both phones with generateUID2, as the app derives it.
        String group = StringUtil.generateUID2(new ArrayList<>(Arrays.asList("1" + a, b)));
        // Four messages: zero, one, two and mine.
        waitFor("mine", () -> BryqDataSource.getInstance(context()).findMessagesForGroupByFbId(group).size() == 4);
        sendElsewhere(bea, "three", "1" + a);
        // After the dismissal the count starts again at one, and the notification reappears under
        // Bea's title.
        waitFor("count reset", () -> fromBea(notifications) != null
                && "Sent you a bryq.".equals(fromBea(notifications).extras.getString(Notification.EXTRA_TEXT)));
        // Bea's and Cy's notifications, still two in all.
        assertEquals(2, notifications.size());
    }

    /**
     * Returns the first notification whose title ends with "(Bea)", or null when there is none,
     * for example while the dismissed one has not yet come back.
     */
    private static Notification fromBea(ShadowNotificationManager notifications) {
        return notifications.getAllNotifications().stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TITLE).endsWith("(Bea)")).findFirst().orElse(null);
    }

    /**
     * An image message is downloaded into a thumbnail; a broken photo URL leaves the message in
     * IMAGE_DL_FAILED.
     */
    @Test
    public void imageMessagePhotoIsDownloadedOrMarkedFailed() throws Exception {
        signInHere(a);
        File photo = new File(context().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG written to the cache serves as the uploaded photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, String> params = new HashMap<>();
        params.put("start_text", "look");
        params.put("end_text", "look");
        Map<String, List<String>> to = new HashMap<>();
        to.put("to_phones[]", Collections.singletonList("1" + a));
        // Bea posts a multipart message to Al with her auth token; the callback is ignored, and
        // the result is observed through the local database.
        NetworkManager.getInstance().POST(NetworkManager.apiURLForPath("/messages/create"), params, to,
                Collections.singletonList(NetworkManager.MultiPartFile.with("image", "photo.png", photo)), true,
                bea.get("authentication_token").getAsString(), (e, result) -> { });

        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        // Done once some READY message has an image and a stored thumbnail.
        waitFor("image downloaded", () -> {
            List<Message> ready = dataSource.findMessagesByState(Message.READY);
            return ready.stream().anyMatch(m -> m.hasImage() && dataSource.hasMessageThumbnail(m.sqlId));
        });

        // The downloaded message is pointed at a missing photo, reset to IMAGE_DL_INIT and saved,
        // so that the task downloads it again.
        Message broken = dataSource.findMessagesByState(Message.READY).stream().filter(Message::hasImage).findFirst().get();
        broken.photoMobileUrl = BackendStandIn.API + "/photos/missing.jpg";
        broken.state = Message.IMAGE_DL_INIT;
        dataSource.updateMessage(broken);
        // The task is run directly for that sqlId, with null as its second argument.
        new ImageDownloadTask(context(), null).execute(broken.sqlId);
        waitFor("failed download", () -> dataSource.findMessage(broken.sqlId).state == Message.IMAGE_DL_FAILED);
    }

    /**
     * Quick taps on the middle of the view, then the time a single tap needs to be confirmed.
     */
    private static void tap(ThreadListActivity activity, View view, int times) {
        // Coordinates are window-relative, matching the decor view that the events are dispatched
        // to.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Taps start 100 ms apart and each lasts 50 ms; for two taps the events fall at 0/50 and
        // 100/150 ms from now, close enough to form a double tap.
        for (int i = 0; i < times; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now + i * 100, now + i * 100, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now + i * 100, now + i * 100 + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // One second of looper time lets the single-tap confirmation delay run out before callers
        // check started activities.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Drags leftward fast enough to open the row's back view.
     */
    private static void swipe(ThreadListActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        // The drag starts at 80% of the width. Five moves of 40 px follow, then a lift 200 px left
        // within 60 ms; for a 360 px view: start at 288, moves to 248, 208, 168, 128, 88, lift at
        // 88.
        float x = at[0] + view.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Signs the phone in, waits for the given number of stored threads, then opens the inbox.
     */
    private ThreadListActivity openInbox(String phone, int threads) throws Exception {
        Intent inbox = signInHere(phone);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("threads", () -> dataSource.findAllVisibleMessageThreads().size() == threads);
        ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        // Rows are rendered after the data is loaded, so callers can index children only after
        // this second wait.
        waitFor("rows", () -> list.getChildCount() == threads);
        return activity;
    }

    /**
     * A finger on the middle of the view, through the window as the device delivers it.
     */
    private static void touch(ThreadListActivity activity, View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; for a DOWN/UP pair each call gets its own
        // timestamp.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // Runs only work that is already due; longer waits are left to callers.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Synced threads are ordered newest first with formatted names and unread counts, and messages
     * that arrive later update the open list.
     */
    @Test
    public void syncBringsThreadsNewestFirstAndLiveMessagesAppear() throws Exception {
        // Drops the leading "1" to keep ten digits; for "5551234567" the expected name is "+1
        // 555-123-4567\n(Bea)".
        String b = bea.get("phone_formatted").getAsString().substring(1);
        sendElsewhere(bea, "Hi Al", "1" + a);

        ThreadListActivity activity = openInbox(a, 2);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        View first = list.getChildAt(0);
        assertEquals("+1 " + b.substring(0, 3) + "-" + b.substring(3, 6) + "-" + b.substring(6) + "\n(Bea)",
                ((TextView) first.findViewById(R.id.nameView)).getText().toString());
        // Bea's thread has one unread message.
        assertEquals("1", ((TextView) first.findViewById(R.id.unreadCount)).getText().toString());
        // The welcome thread is second and named "Bryq crew".
        assertEquals("Bryq crew", ((TextView) list.getChildAt(1).findViewById(R.id.nameView)).getText().toString());

        sendElsewhere(bea, "Again", "1" + a);
        // A second message raises the open row's count to 2 without reopening the screen.
        waitFor("live message", () -> "2".equals(((TextView) list.getChildAt(0).findViewById(R.id.unreadCount)).getText().toString()));
        sendElsewhere(signUpElsewhere(newPhone(), "Ed"), "Hallo, neu hier", "1" + a);
        // A new sender's thread adds a third row and moves to the top.
        waitFor("new conversation", () -> list.getChildCount() == 3
                && ((TextView) list.getChildAt(0).findViewById(R.id.nameView)).getText().toString().endsWith("(Ed)"));
    }

    /**
     * Starting BryqService again keeps READY, and after MessageService is destroyed it goes
     * through init again and reaches READY.
     */
    @Test
    public void serviceStartedAgainKeepsItsStateAndInitsAgainOverStoredThreads() throws Exception {
        signInHere(a);
        waitFor("service ready", () -> BryqService.state == BryqService.READY);
        // Counts group_users rows whose group has no groups row; there must be none after the
        // sync.
        try (Cursor stray = BryqSQLiteHelper.getHelper(context()).getReadableDatabase()
                .rawQuery("SELECT _id FROM group_users WHERE group_id NOT IN (SELECT _id FROM groups)", null)) {
            assertEquals(0, stray.getCount());
        }
        // A second start with start id 2 while READY leaves the state unchanged.
        Robolectric.buildService(BryqService.class).create().startCommand(0, 2);
        assertEquals(BryqService.READY, BryqService.state);

        // a destroyed MessageService sends BryqService back to INIT; the database is still new to this process
        Robolectric.buildService(MessageService.class).create().destroy();
        // This start happens after the destroy; the service must still reach READY over the
        // threads already stored.
        Robolectric.buildService(BryqService.class).create().startCommand(0, 3);
        waitFor("ready again", () -> BryqService.state == BryqService.READY);
    }

    /**
     * deleteThread reports success through its listener.
     */
    @Test
    public void deletingAThreadReportsBack() throws Exception {
        signInHere(a);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("welcome thread", () -> dataSource.findAllVisibleMessageThreads().size() == 1);
        // Stays null until the callback runs, which is how the wait can tell "no report yet" apart
        // from a false result.
        AtomicReference<Boolean> reported = new AtomicReference<>();
        ThreadManager.getInstance().deleteThread(dataSource.findAllVisibleMessageThreads().get(0).id, new ThreadManager.ThreadManagerListener() {
            @Override
            public void threadOperationCallback(Boolean success, Exception e) {
                reported.set(success);
            }
        });
        waitFor("report", () -> reported.get() != null);
        assertTrue(reported.get());
    }
}
