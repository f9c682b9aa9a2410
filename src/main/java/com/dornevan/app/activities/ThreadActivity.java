/*
 * Picks one thread from the starting intent, clears its notification count and titles the screen
 * after its displayed user, then lists its messages through the injected adapter. The messages
 * reload on every resume, on each group-change or new-message broadcast, and when the viewer is
 * lifted. The receivers and the adapter's viewer animation listener are attached in onResume and
 * taken off in onPause, so updates only arrive while the screen is in front.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.dornevan.app.R;
import com.dornevan.app.lists.ThreadAdapter;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.modules.ThreadActivityModule;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.UI;

import javax.inject.Inject;

/**
 * One thread's messages, oldest first. Touch and hold on an unread message plays it once in the
 * shared viewer; lifting the finger hides the viewer. Messages that arrive meanwhile appear.
 */
public class ThreadActivity extends ViewerActivity {

    @Inject
    ThreadAdapter adapter;

    private MessageThread thread;

    /**
     * New messages come as ordered broadcasts, the group changes as plain ones: each kind has its
     * own receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = (ListView) findViewById(R.id.listView);

        ThreadManager threadManager = ThreadManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        // Extras are tried in this order: threadId, then threadIdNotification (both looked up by
        // Fb id), then threadUID; if none is present, thread stays null.
        if (intent.hasExtra("threadId")) {
            thread = threadManager.getThreadByFbId(intent.getStringExtra("threadId"));
        } else if (intent.hasExtra("threadIdNotification")) {
            thread = threadManager.getThreadByFbId(intent.getStringExtra("threadIdNotification"));
        } else if (intent.hasExtra("threadUID")) {
            thread = threadManager.getThreadByUID(intent.getStringExtra("threadUID"));
        }
        // With no thread, the count and title steps are skipped, but the adapter still receives
        // the null thread below.
        if (thread != null) {
            threadManager.clearNotificationCountForThread(thread.sqlId);
            if (thread.displayedUser() != null) {
                setTitle(thread.displayedUser().threadDetailDisplayName());
            }
        }

        // onResume loads the messages
        adapter.setThread(thread);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter follows the shared viewer's animation only while the screen is in front.
        viewer.addAnimationListener(adapter);
        registerReceiver(receiver, new IntentFilter(BryqService.UPDATED_GROUP_ACTION));
        registerReceiver(messageReceiver, new IntentFilter(BryqService.NEW_MESSAGE_ACTION));
        reloadMessages();
    }

    @Override
    protected void onPause() {
        // Each unregister matches one registration in onResume; unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(receiver);
        unregisterReceiver(messageReceiver);
        viewer.removeAnimationListener(adapter);
        super.onPause();
    }

    private void reloadMessages() {
        // The adapter rereads the messages itself; notifyDataSetChanged then redraws the list with
        // them.
        adapter.loadMessages();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_thread;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new ThreadActivityModule(this)};
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.threadRoot;
    }

    @Override
    protected void onViewerLifted() {
        UI.gone(viewer);
        reloadMessages();
    }

    public void markSeenTapHoldTooltip() {
        AccountManager.getInstance().setSeenTapHoldTooltip();
    }
}
