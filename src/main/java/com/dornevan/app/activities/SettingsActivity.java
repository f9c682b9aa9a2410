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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.listView);
        listView.setAdapter(new SettingsListAdapter(this));
    }
}
