/*
 * Shows the blocked users in a list. onCreate binds the injected adapter to the list, then asks
 * userService for the blocked users and hands the reply's user list to the adapter.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.dornevan.app.R;
import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.lists.BlockedListAdapter;
import com.dornevan.app.modules.BlockedActivityModule;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;

import javax.inject.Inject;

import retrofit.client.Response;

/**
 * The people this account has blocked, as the server lists them; each row can unblock.
 */
public class BlockedActivity extends BaseActivity {

    @Inject
    BlockedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The empty view stays up while the adapter is empty, including until the server's reply
        // arrives.
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setAdapter(adapter);

        userService.getBlockedUsers(new UserCallback(this) {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // The whole list is replaced, then the list is told to redraw.
                adapter.setBlocked(userResponse.getResponse().getData().getUsers());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_blocked;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        // Supplies this screen's module for injection of the adapter.
        return new Object[]{new BlockedActivityModule()};
    }
}
