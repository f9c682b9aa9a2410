package com.dornevan.app.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.views.PlayerView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The inbox with two members, A on this device and B elsewhere, against the backend stand-in.
 */
@Config(qualifiers = "en-rUS")
public class InboxTest extends AppTestSupport {

    @Before
    public void startBackend() {
        BackendStandIn.ensureStarted();
    }

    @Test
    public void holdPlaysUnreadMessageOnceThenMarksItRead() throws Exception {
        String a = newPhone();
        signUpElsewhere(a, "Al");
        JsonObject bea = signUpElsewhere(newPhone(), "Bea");
        sendElsewhere(bea, "Hi Al", "1" + a);
        ThreadListActivity activity = openInbox(a, 2);
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        MessageThread thread = BryqDataSource.getInstance(context()).findAllVisibleMessageThreads().get(0);
        Message message = BryqDataSource.getInstance(context()).findLastUnreadMessage(thread.sqlId);
        PlayerView viewer = PlayerManager.getInstance().getPlayerViewer();

        touch(activity, list.getChildAt(0), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(viewer.isShown());
        assertTrue(viewer.isAnimating());
        assertFalse(activity.getActionBar().isShowing());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor("played", () -> Boolean.TRUE.equals(realtimeValue(message.firebasePath() + "/played")));
        assertEquals("", realtimeValue(message.firebasePath() + "/text"));
        assertEquals(0L, realtimeValue(thread.firebasePath() + "/unread_count"));

        touch(activity, list.getChildAt(0), MotionEvent.ACTION_UP);
        assertFalse(viewer.isShown());
        assertTrue(activity.getActionBar().isShowing());
        View row = list.getChildAt(0);
        assertEquals("Hi Al", ((TextView) row.findViewById(R.id.subheadText)).getText().toString());
        assertTrue(row.findViewById(R.id.messagePreview).isShown());

        // nothing left to play in that thread
        touch(activity, list.getChildAt(0), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(viewer.isShown());
    }

    private ThreadListActivity openInbox(String phone, int threads) throws Exception {
        Intent inbox = signInHere(phone);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("threads", () -> dataSource.findAllVisibleMessageThreads().size() == threads);
        ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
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
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncBringsThreadsNewestFirstAndLiveMessagesAppear() throws Exception {
        String a = newPhone();
        String b = newPhone();
        signUpElsewhere(a, "Al");
        JsonObject bea = signUpElsewhere(b, "Bea");
        sendElsewhere(bea, "Hi Al", "1" + a);

        Intent inbox = signInHere(a);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("threads", () -> dataSource.findAllVisibleMessageThreads().size() == 2);

        ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        waitFor("rows", () -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("+1 " + b.substring(0, 3) + "-" + b.substring(3, 6) + "-" + b.substring(6) + "\n(Bea)",
                ((TextView) first.findViewById(R.id.nameView)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.unreadCount)).getText().toString());
        assertEquals("Bryq crew", ((TextView) list.getChildAt(1).findViewById(R.id.nameView)).getText().toString());

        sendElsewhere(bea, "Again", "1" + a);
        waitFor("live message", () -> "2".equals(((TextView) list.getChildAt(0).findViewById(R.id.unreadCount)).getText().toString()));
    }
}
