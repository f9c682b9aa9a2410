/*
 * Shows the friends list through an injected adapter. When that list is empty, its placeholder
 * view becomes a tap target that posts EmptyViewClickedEvent on the injected bus.
 */
package com.dornevan.app.fragments.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dornevan.app.R;
import com.dornevan.app.lists.FriendsListAdapter;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import timber.log.Timber;

public class FriendsFragment extends ContactsFragment implements View.OnClickListener {

    @Inject
    protected FriendsListAdapter adapter;

    @Inject
    protected Bus bus;

    private ListView lv;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        Timber.d("created");
        View v = inflater.inflate(R.layout.fragment_contacts_friends, container, false);
        lv = (ListView)v.findViewById(R.id.listView);
        lv.setAdapter(adapter);
        View emptyView = v.findViewById(R.id.no_bryq_friends_imageview);
        // The ListView shows this view in place of rows whenever the adapter reports no items.
        lv.setEmptyView(emptyView);

        // Runs before onCreateView returns, so getView() is still null; refresh reaches the empty
        // view through lv instead.
        refresh();
        return v;
    }

    @Override
    public void refresh() {
        adapter.reloadData();
        // lv is null until onCreateView has run, so a refresh before that only reloads data. The
        // click listener is attached only when the reloaded adapter is empty.
        if (adapter.isEmpty() && lv != null)
            lv.getEmptyView().setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Fragment has been destroyed");
    }

    @Override
    public void onClick(View v) {
        bus.post(new EmptyViewClickedEvent());
    }
}
