/*
 * Shows the thread list through the injected adapter and keeps it current. reloadThreads fetches
 * the list from ThreadManager, then re-evaluates the empty view and two onboarding tooltips. It
 * runs on resume, on each broadcast, when a played message finishes and when the viewer is lifted.
 * Receivers and the viewer animation listener exist only between onResume and onPause. Separately,
 * registerScreenshotListener watches the media store while a thread's message plays and turns each
 * newly added image into a pending screenshot request, then starts BryqService.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dornevan.app.R;
import com.dornevan.app.lists.ThreadListAdapter;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.ThreadListActivityModule;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.PlayerView;
import com.fortysevendeg.swipelistview.SwipeListView;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The inbox: the threads, newest first, kept in step with BryqService's broadcasts. Touch and hold
 * on a row plays its unread message once in the shared viewer shown over the list; lifting the
 * finger hides the viewer. From here the user composes, opens contacts and settings.
 */
public class ThreadListActivity extends ViewerActivity {

    @Inject
    ThreadListAdapter adapter;

    private SwipeListView listView;
    private View emptyMessagesView;
    private View tapHoldTooltip;
    private View tapToStartTooltip;

    /**
     * The observer, the thread it reports on and the highest image id already seen;
     * registerScreenshotListener sets all three together.
     */
    private ContentObserver screenshotObserver;
    private String screenshotThreadId;
    private long lastImageId;

    /**
     * onTick redraws the countdown on each viewer tick; finished shows the last-played preview and
     * reloads the list.
     */
    private final PlayerView.AnimationListener animationListener = new PlayerView.AnimationListener() {
        @Override
        public void onTick(String secondsRemaining) {
            adapter.updateCountDownView();
        }

        @Override
        public void finished(String endMessage) {
            adapter.showPreviewLastPlayed();
            reloadThreads();
        }
    };

    /**
     * New messages come as ordered broadcasts, the group changes as plain ones: each kind has its
     * own receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("inbox got " + intent.getAction());
            reloadThreads();
        }
    };
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadThreads();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = (SwipeListView) findViewById(R.id.listView);
        emptyMessagesView = findViewById(R.id.emptyMessagesView);
        tapHoldTooltip = findViewById(R.id.tapHoldTooltip);
        tapToStartTooltip = findViewById(R.id.tapToStartTooltip);

        listView.setAdapter(adapter);

        tapHoldTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSeenTapHoldTooltip();
                // Marks the first tooltip seen, then re-evaluates the second one, which only shows
                // once the first has been seen.
                checkShowTapToStartTooltip();
            }
        });
        tapToStartTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.getInstance().setSeenTapToStartTooltip();
                UI.gone(tapToStartTooltip);
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the first intent here, so the new one is handled directly.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An intent without sentThreadId leaves the adapter's sent message id as it was.
        if (intent.hasExtra("sentThreadId")) {
            adapter.setSentMessageId(intent.getStringExtra("sentThreadId"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // INIT_COMPLETE and UPDATED_GROUP share one receiver; NEW_MESSAGE has its own.
        IntentFilter filter = new IntentFilter(BryqService.INIT_COMPLETE_ACTION);
        filter.addAction(BryqService.UPDATED_GROUP_ACTION);
        registerReceiver(receiver, filter);
        registerReceiver(messageReceiver, new IntentFilter(BryqService.NEW_MESSAGE_ACTION));
        viewer.addAnimationListener(animationListener);
        reloadThreads();
    }

    @Override
    protected void onPause() {
        // Each unregister pairs with a registration in onResume; unregistering one that is not
        // registered throws.
        unregisterReceiver(receiver);
        unregisterReceiver(messageReceiver);
        viewer.removeAnimationListener(animationListener);
        super.onPause();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_thread_list;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new ThreadListActivityModule(this)};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thread_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_create) {
            startActivity(new Intent(this, CreateActivity.class));
            return true;
        } else if (id == R.id.action_contacts) {
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items other than create, contacts and settings fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void reloadThreads() {
        // The adapter gets the new list and is notified first, because the empty view and
        // tap-and-hold checks below read adapter.getCount().
        adapter.setThreads(ThreadManager.getInstance(getApplicationContext()).getThreadList());
        adapter.notifyDataSetChanged();
        evalEmptyMessagesView();
        checkShowTapAndHoldTooltip();
        checkShowTapToStartTooltip();
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.threadListRoot;
    }

    @Override
    protected void onViewerLifted() {
        adapter.hidePlayer();
        reloadThreads();
    }

    public void evalEmptyMessagesView() {
        // Example: zero threads shows the empty view; one or more hides it.
        if (adapter.getCount() == 0) {
            UI.visible(emptyMessagesView);
        } else {
            UI.gone(emptyMessagesView);
        }
    }

    /**
     * Shown until the user has played a message by touch and hold.
     */
    public void checkShowTapAndHoldTooltip() {
        User user = AccountManager.getInstance().getCurrentUser();
        // Visible only when a current user exists, has not seen it yet and at least one thread is
        // listed; otherwise hidden.
        if (user != null && !user.seenTapHoldToopTip && adapter.getCount() > 0) {
            UI.visible(tapHoldTooltip);
        } else {
            UI.gone(tapHoldTooltip);
        }
    }

    /**
     * After touch and hold is learnt, shown until the user has started a message.
     */
    public void checkShowTapToStartTooltip() {
        User user = AccountManager.getInstance().getCurrentUser();
        // Example: seenTapHoldToopTip true, seenStartTooltip false and the viewer hidden shows it;
        // the same user with the viewer showing hides it.
        if (user != null && user.seenTapHoldToopTip && !user.seenStartTooltip && !isViewerShowing()) {
            UI.visible(tapToStartTooltip);
        } else {
            UI.gone(tapToStartTooltip);
        }
    }

    public void markSeenTapHoldTooltip() {
        AccountManager.getInstance().setSeenTapHoldTooltip();
        UI.gone(tapHoldTooltip);
    }

    @Override
    public void setViewerShowing() {
        // While the viewer shows, neither tooltip is visible; the next reload re-evaluates them.
        super.setViewerShowing();
        UI.gone(tapHoldTooltip);
        UI.gone(tapToStartTooltip);
    }

    /**
     * Forgets the images seen so far, so only a screenshot taken from now on counts.
     */
    public void clearScreenshotPreview() {
        lastImageId = newestImageId();
    }

    /**
     * While a message of the thread plays, a new image in the media store is taken as a
     * screenshot of it: a pending screenshot message is stored and BryqService sends it.
     */
    public void registerScreenshotListener(String threadId) {
        // At most one observer is registered: any earlier one is removed first.
        unRegisterScreenshotListener();
        screenshotThreadId = threadId;
        // The newest image now becomes the baseline, so images already on the device never count.
        lastImageId = newestImageId();
        // The Handler binds to the calling thread's looper, so onChange runs on that thread.
        screenshotObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                long newest = newestImageId();
                // Example: the baseline is 120 and a new image gets id 121. Since 121 > 120, a
                // request is stored and the baseline moves to 121. A second notification for the
                // same image finds 121, which is not greater, and is ignored.
                if (newest > lastImageId && screenshotThreadId != null) {
                    lastImageId = newest;
                    Timber.d("screenshot taken of thread " + screenshotThreadId);
                    ThreadManager.getInstance(getApplicationContext()).createPendingScreenshotRequest(screenshotThreadId);
                    startService(new Intent(ThreadListActivity.this, BryqService.class));
                }
            }
        };
        // The true flag also reports changes under descendant URIs of the external images table.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver);
    }

    public void unRegisterScreenshotListener() {
        if (screenshotObserver != null) {
            getContentResolver().unregisterContentObserver(screenshotObserver);
            screenshotObserver = null;
        }
        // Clearing the thread id makes any notification still queued after unregistering do
        // nothing, through the null check in onChange.
        screenshotThreadId = null;
    }

    private long newestImageId() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Sorting by _ID descending puts the newest image first; only the first row is read.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media._ID + " DESC");
        // 0 stands for no image: a null cursor or an empty table returns it, so any positive image
        // id exceeds it.
        long id = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }
}
