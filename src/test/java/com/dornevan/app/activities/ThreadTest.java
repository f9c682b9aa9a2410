/*
 * Drives ThreadActivity, the screen for one thread, under Robolectric. The device's user has
 * number a, and messages for it are produced through BackendStandIn by two members signed up
 * elsewhere. Each test follows the same path: twoMembers creates the accounts, the test sends
 * messages, signInAndWait signs this device in and blocks until the local database holds the
 * thread with Bea at an exact message count, and open builds the screen. The tests then check the
 * rows, touch-and-hold playback, deleting, blocking and image downloads. Rows are read through
 * shownText and poked through touch, and both idle the main looper so posted work runs before the
 * assertions.
 */
package com.dornevan.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.views.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One thread's screen, with A on this device and B elsewhere, against the backend stand-in.
 */
@Config(qualifiers = "en-rUS")
public class ThreadTest extends AppTestSupport {

    /**
     * The number used by this device's user, set fresh for every test by twoMembers.
     */
    private String a;
    /**
     * Account JSON returned by signUpElsewhere, read for phone_formatted, pubid and
     * authentication_token.
     */
    private JsonObject al;
    private JsonObject bea;

    @Before
    public void twoMembers() throws Exception {
        // The backend has to be running before any sign-up request goes out.
        BackendStandIn.ensureStarted();
        a = newPhone();
        // Al is signed up with this device's own number, so messages sent as al arrive here as the
        // user's own and show "You" as author.
        al = signUpElsewhere(a, "Al");
        bea = signUpElsewhere(newPhone(), "Bea");
    }

    @Test
    public void rowsShowDaysAuthorsUnreadScreenshotsAndEmptyMessages() throws Exception {
        // The anonymous subclass sets UTC inside its initializer, so the literal 'Z' in the
        // pattern is accurate; 26 hours back gives the created_at for the older message.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date(System.currentTimeMillis() - 26L * 3600 * 1000));
        // Prefixing "1" addresses the device's number with its country code; this first message
        // creates the thread with Bea.
        sendElsewhere(bea, "one", "1" + a);
        MessageThread thread = signInAndWait(1);
        // an older message, as the server keeps it
        Map<String, Object> old = new HashMap<>();
        // Empty text with played true is a message already viewed, sent by Bea, dated yesterday.
        old.put("group_id", thread.id);
        old.put("text", "");
        old.put("end_state", "old");
        old.put("created_at", yesterday);
        old.put("played", true);
        old.put("sender_phone", bea.get("phone_formatted").getAsString());
        old.put("sender_id", bea.get("pubid").getAsString());
        // It is written straight into the realtime database under the thread's messages path, so
        // the app learns of it through the database rather than through a send.
        NetworkManager.getInstance().getFirebaseInstance().child(thread.firebaseMessagesPath() + "/0old").setValue(old);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("old message", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 2);
        // one at a time: each new message is an ordered broadcast to the same receiver
        sendElsewhere(bea, "two", "1" + a);
        waitFor("two", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 3);
        // Al sends to Bea's formatted number, which places the message in the same thread,
        // authored by this device's user.
        sendElsewhere(al, "mine", bea.get("phone_formatted").getAsString());
        waitFor("mine", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 4);
        // The row for this message is expected to show the empty_message_text string (texts[4]).
        sendElsewhere(al, "[1]", bea.get("phone_formatted").getAsString());
        waitFor("empty", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 5);
        // A screenshot notice posted with Bea's token becomes the sixth entry, shown as
        // "Screenshot" by Bea.
        BackendStandIn.post("/threads/screenshot", "group_id=" + thread.id, bea.get("authentication_token").getAsString());
        waitFor("screenshot", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 6);

        // Each of the three extra keys must open the same thread with all six rows.
        for (String extra : new String[]{"threadUID", "threadIdNotification", "threadId"}) {
            ThreadActivity screen = Robolectric.buildActivity(ThreadActivity.class,
                    new Intent(context(), ThreadActivity.class).putExtra(extra, thread.id)).setup().get();
            assertEquals(6, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        }
        ThreadActivity screen = Robolectric.buildActivity(ThreadActivity.class,
                new Intent(context(), ThreadActivity.class).putExtra("threadId", thread.id)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Expected per row. A date header appears only where the day changes (rows 0 and 1). An
        // author appears only where the sender differs from the row above within the same day.
        // Unread rows show the hold prompt instead of text.
        String[] headers = {"Yesterday", "Today", null, null, null, null};
        String[] authors = {"Bea", null, null, "You", null, "Bea"};
        String[] texts = {"old", "tap & hold to view", "tap & hold to view", "mine", screen.getString(R.string.empty_message_text), "Screenshot"};
        for (int i = 0; i < 6; i++) {
            // A null convertView makes the adapter build a fresh row, so nothing is recycled from
            // an earlier position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(headers[i], shownText(row, R.id.dateText));
            assertEquals(authors[i], shownText(row, R.id.authorName));
            String text = shownText(row, R.id.subheadText);
            // When subheadText is hidden, the row is unread and its visible text sits in
            // newMsgTitle.
            assertEquals(texts[i], text != null ? text : shownText(row, R.id.newMsgTitle));
        }

        // without the oldest, the one header left stands where the day changes, also on reopening
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete updates the list through posted work, which runs only when the
        // looper idles.
        ShadowLooper.idleMainLooper();
        assertOneHeaderToday(list);
        // The local row is removed asynchronously, after the list has already changed.
        waitFor("deleted", () -> dataSource.findMessagesForGroupByFbId(thread.id).size() == 5);
        // A reopened screen rebuilds its rows from the database and must place the header the same
        // way.
        assertOneHeaderToday((ListView) open(thread).findViewById(R.id.listView));
    }

    /**
     * The five remaining rows are all from today, so only row 0 may carry a header, and it must
     * read "Today".
     */
    private static void assertOneHeaderToday(ListView list) {
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 0 ? "Today" : null, shownText(list.getAdapter().getView(i, null, list), R.id.dateText));
        }
    }

    @Test
    public void holdPlaysOneMessageOnceWhileTheOthersWait() throws Exception {
        sendElsewhere(bea, "first[1][1][1]", "1" + a);
        sendElsewhere(bea, "second", "1" + a);
        MessageThread thread = signInAndWait(2);
        ThreadActivity screen = open(thread);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The same PlayerView instance serves every row, so its state after the first hold affects
        // the second.
        PlayerView viewer = PlayerManager.getInstance().getPlayerViewer();
        // Index 0 of the stored messages is taken to be the message in row 0 of the list.
        Message first = BryqDataSource.getInstance(context()).findMessagesForGroupByFbId(thread.id).get(0);

        // The press goes to the row's message container; after 600 ms of held time the viewer must
        // be showing.
        touch(screen, list.getChildAt(0).findViewById(R.id.newMsgContainer), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(viewer.isShown());
        // Releasing over the row hides the viewer, but its closing animation is still running.
        touch(screen, list.getChildAt(0), MotionEvent.ACTION_UP);
        assertFalse(viewer.isShown());
        assertTrue(viewer.isAnimating());

        // A second hold while that animation runs must not bring the viewer back.
        touch(screen, list.getChildAt(1).findViewById(R.id.newMsgContainer), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(viewer.isShown());
        touch(screen, list.getChildAt(1), MotionEvent.ACTION_UP);

        // Ten simulated seconds let the delayed work after viewing run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // the app writes these one after the other from a background task
        waitFor("first played and its text cleared",
                () -> Boolean.TRUE.equals(realtimeValue(first.firebasePath() + "/played"))
                        && "".equals(realtimeValue(first.firebasePath() + "/text")));
        // The local copy's text is cleared as well as the remote one.
        assertEquals("", BryqDataSource.getInstance(context()).findMessage(first.sqlId).text);
        waitFor("row shows it read", () -> "first".equals(shownText(list.getChildAt(0), R.id.subheadText)));
        // The second message was never played, so it still shows the prompt.
        assertEquals("tap & hold to view", shownText(list.getChildAt(1), R.id.newMsgTitle));
    }

    @Test
    public void deleteAndBlockFromRowsAndNewMessagesAppear() throws Exception {
        sendElsewhere(bea, "hello", "1" + a);
        sendElsewhere(al, "mine", bea.get("phone_formatted").getAsString());
        MessageThread thread = signInAndWait(2);
        ThreadActivity screen = open(thread);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Index 1 is the message Al sent, i.e. the user's own.
        Message mine = BryqDataSource.getInstance(context()).findMessagesForGroupByFbId(thread.id).get(1);

        // The user's own row hides the block button; Bea's row at index 0 has one.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.blockButton).getVisibility());
        list.getChildAt(0).findViewById(R.id.blockButton).performClick();
        waitFor("block toast", () -> screen.getString(R.string.block_user_toast).equals(ShadowToast.getTextOfLatestToast()));
        // The server's blocked list for the current user must now include Bea's number.
        String blocked = BackendStandIn.get("/users/me/blocked", AccountManager.getInstance().getCurrentUser().getAccessToken());
        assertTrue(blocked.contains(bea.get("phone_formatted").getAsString()));

        list.getChildAt(1).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row disappears as soon as the looper idles; the local and remote deletions finish
        // later.
        assertEquals(1, list.getAdapter().getCount());
        waitFor("deleted everywhere", () -> BryqDataSource.getInstance(context()).findMessage(mine.sqlId) == null
                && realtimeValue(mine.firebasePath()) == null);

        // A message arriving while the screen is open is added to the live list without reopening
        // it.
        sendElsewhere(al, "again", bea.get("phone_formatted").getAsString());
        waitFor("new message", () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void failedImageDownloadIsRetriedByATouch() throws Exception {
        sendElsewhere(bea, "hello", "1" + a);
        MessageThread thread = signInAndWait(1);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        Message message = dataSource.findMessagesForGroupByFbId(thread.id).get(0);
        // an image message whose download failed; its photo is one the server has
        message.imageUrl = uploadPhoto();
        message.photoMobileUrl = message.imageUrl;
        message.state = Message.IMAGE_DL_FAILED;
        dataSource.updateMessage(message);

        ThreadActivity screen = open(thread);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // A failed image row shows the retry prompt in its title; a single press starts the retry.
        assertEquals("message download failed.\r\ntap to retry.", shownText(list.getChildAt(0), R.id.newMsgTitle));
        touch(screen, list.getChildAt(0).findViewById(R.id.newMsgContainer), MotionEvent.ACTION_DOWN);
        waitFor("downloaded", () -> dataSource.hasMessageThumbnail(message.sqlId));
        waitFor("row ready", () -> "tap & hold to view".equals(shownText(list.getChildAt(0), R.id.newMsgTitle)));
        // After the retried download the stored state goes from IMAGE_DL_FAILED to READY.
        assertEquals(Message.READY, dataSource.findMessage(message.sqlId).state);
    }

    @Test
    public void imageMessageWithoutAStoredPhotoPlaysByItsOnlyUrl() throws Exception {
        sendElsewhere(bea, "hello", "1" + a);
        MessageThread thread = signInAndWait(1);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        Message message = dataSource.findMessagesForGroupByFbId(thread.id).get(0);
        // an image message known by its full image URL alone, its photo not stored
        message.imageUrl = BackendStandIn.API + "/photos/p.png";
        dataSource.updateMessage(message);

        ThreadActivity screen = open(thread);
        touch(screen, ((ListView) screen.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.newMsgContainer), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        PlayerView viewer = PlayerManager.getInstance().getPlayerViewer();
        assertTrue(viewer.isShown());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.image).getVisibility());
    }

    /**
     * Writes a 20x20 PNG to the cache directory and uploads it as Bea's profile photo in a
     * multipart POST. Returns profile_photo_url from response.data.user. The AtomicReference
     * carries the URL out of the callback for waitFor to poll.
     */
    private String uploadPhoto() throws Exception {
        java.io.File file = new java.io.File(context().getCacheDir(), "p.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        java.util.concurrent.atomic.AtomicReference<String> url = new java.util.concurrent.atomic.AtomicReference<>();
        NetworkManager.getInstance().POST(NetworkManager.apiURLForPath("/users/me/photo"), new HashMap<>(), new HashMap<>(),
                java.util.Collections.singletonList(NetworkManager.MultiPartFile.with("photo", "p.png", file)), true,
                bea.get("authentication_token").getAsString(), (e, result) -> url.set(result.getAsJsonObject("response")
                        .getAsJsonObject("data").getAsJsonObject("user").get("profile_photo_url").getAsString()));
        waitFor("upload", () -> url.get() != null);
        return url.get();
    }

    /**
     * The count is matched with equality, so the wait ends only at exactly that many stored
     * messages.
     */
    private MessageThread signInAndWait(int messages) throws Exception {
        signInHere(a);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("thread with Bea", () -> threadWithBea(dataSource) != null
                && dataSource.findMessagesForGroupByFbId(threadWithBea(dataSource).id).size() == messages);
        return threadWithBea(dataSource);
    }

    /**
     * Scans every thread's participants and returns the first thread that includes Bea's formatted
     * number, or null when none does.
     */
    private MessageThread threadWithBea(BryqDataSource dataSource) {
        for (MessageThread mt : dataSource.findAllMessageThreads()) {
            List<com.dornevan.app.models.User> users = dataSource.findMessageThreadParticipants(mt.sqlId);
            for (com.dornevan.app.models.User u : users) {
                if (bea.get("phone_formatted").getAsString().equals(u.phone)) {
                    return mt;
                }
            }
        }
        return null;
    }

    private ThreadActivity open(MessageThread thread) {
        ThreadActivity screen = Robolectric.buildActivity(ThreadActivity.class,
                new Intent(context(), ThreadActivity.class).putExtra("threadId", thread.id)).setup().get();
        // Idling runs the work the activity posted while setting up, so rows exist before the
        // caller inspects them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Returns null when the view is absent, or when it or any ancestor below row is not VISIBLE.
     * That lets expected arrays use null for hidden text. The row's own visibility is not checked.
     */
    private static String shownText(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        if (view == null) {
            return null;
        }
        for (View v = view; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return view.getText().toString();
    }

    /**
     * Sends one event at the view's centre in window coordinates, with equal down and event times,
     * through the decor view so normal dispatch finds the target; the looper is then idled so
     * handlers and posted work run.
     */
    private static void touch(ThreadActivity activity, View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }
}
