/*
 * Hosts two fragments in one container and switches between them by showing one and hiding the
 * other. The selected state of the two tab views records which one is in front. Both fragments are
 * added once in onCreate, and every switch or resume refreshes the visible one. The bus
 * subscription that turns a tap on the empty friends view into a switch lives only between
 * onResume and onPause.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dornevan.app.R;
import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.fragments.contacts.ContactsFragment;
import com.dornevan.app.fragments.contacts.EmptyViewClickedEvent;
import com.dornevan.app.fragments.contacts.FriendsFragment;
import com.dornevan.app.fragments.contacts.NonFriendsFragment;
import com.dornevan.app.modules.ContactsActivityModule;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Contacts in two tabs: friends (contacts who are members) and the others, to invite. Tapping the
 * empty friends view switches to the invite tab.
 */
public class ContactsActivity extends BaseActivity {

    @Inject
    FriendsFragment friendsFragment;

    @Inject
    NonFriendsFragment nonFriendsFragment;

    private View friendsTab;
    private View inviteTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        friendsTab = findViewById(R.id.friendsTab);
        inviteTab = findViewById(R.id.inviteTab);
        friendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(friendsFragment);
            }
        });
        inviteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(nonFriendsFragment);
            }
        });

        // Both fragments go into the same container with the invite one hidden, so later switches
        // only show and hide and never re-add.
        getFragmentManager().beginTransaction()
                .add(R.id.contactsContainer, friendsFragment)
                .add(R.id.contactsContainer, nonFriendsFragment)
                .hide(nonFriendsFragment)
                .commit();
        // The friends tab starts selected, matching the fragment left visible; onResume reads this
        // flag to pick which fragment to refresh.
        friendsTab.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
        // The tabs' views exist by now: reload the one shown.
        (friendsTab.isSelected() ? friendsFragment : nonFriendsFragment).refresh();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no bus event reaches the screen once it is paused.
        bus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEmptyViewClicked(EmptyViewClickedEvent event) {
        showTab(nonFriendsFragment);
    }

    private void showTab(ContactsFragment fragment) {
        // Example: for nonFriendsFragment, other is friendsFragment, so friendsFragment is hidden,
        // the invite tab is selected and the friends tab is cleared.
        ContactsFragment other = fragment == friendsFragment ? nonFriendsFragment : friendsFragment;
        getFragmentManager().beginTransaction().show(fragment).hide(other).commit();
        friendsTab.setSelected(fragment == friendsFragment);
        inviteTab.setSelected(fragment == nonFriendsFragment);
        fragment.refresh();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_contacts;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new ContactsActivityModule()};
    }
}
