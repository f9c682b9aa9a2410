/*
 * Keeps a list of User objects, supplied by the caller, in step with a Firebase child list whose
 * values are phone strings. A changed child adds the matching user, and creates and registers one
 * with UserManager when none exists under the normalized phone. A removed child drops that user.
 * Additions and moves do nothing, and cancellations only log.
 */
package com.dornevan.app.activities.util;

import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.util.PhoneUtil;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;

import java.util.List;

import timber.log.Timber;

public abstract class AbstractChildEventListener implements ChildEventListener {
    private static final String LOG_TAG = "BRYQ:AbstractChildEventListener";

    List<User> userList;
    String tag;

    /**
     * Stores the list reference itself, so every change made here is visible to the caller holding
     * that list.
     */
    public AbstractChildEventListener(List<User> userList, String tag) {
        this.userList = userList;
        this.tag = tag;
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String s) {
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String s) {
        Timber.tag(tag).d("called child changed: " + snapshot.getValue(String.class));
        String phone = snapshot.getValue(String.class);
        User u = UserManager.getInstance().getUser(PhoneUtil.normalizePhone(phone));
        if (u != null)  {
            // Skips users already in the list, as judged by List.contains.
            if (!userList.contains(u))
                userList.add(u);
        }
        else {
            // For an unknown phone, builds a member user from the phone and registers it before
            // adding it to the list.
            u = new User();
            u.phone = PhoneUtil.normalizePhone(phone);
            u.normalDisplay = PhoneUtil.normalDisplay(phone);
            u.shortDisplay = PhoneUtil.shortDisplay(phone);
            u.isMember = true;
            UserManager.getInstance().addUser(u);
            userList.add(u);
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        String phone = snapshot.getValue(String.class);
        User u = UserManager.getInstance().getUser(PhoneUtil.normalizePhone(phone));
        if (u != null)  {
            userList.remove(u);
        }
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String s) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        Timber.d(firebaseError.toString());
    }
}
