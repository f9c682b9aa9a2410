package com.dornevan.app.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dornevan.app.R;
import com.dornevan.app.lists.SettingsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The settings rows (account, links, logout) under their sticky headers.
 */
public class SettingsActivity extends Activity {

    private SettingsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.listView);
        adapter = new SettingsListAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * The rows read the current user when bound: back from the name screen they show the new name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }
}
