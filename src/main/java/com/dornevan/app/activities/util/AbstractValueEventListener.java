/*
 * Turns a Firebase value whose children are phone strings into a list of User objects that hold
 * only the normalized phone. It then hands that list to onCompleted, which subclasses override. A
 * cancelled read hands over the list as it currently stands.
 */
package com.dornevan.app.activities.util;

import com.dornevan.app.models.User;
import com.dornevan.app.util.PhoneUtil;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AbstractValueEventListener implements ValueEventListener {
    /**
     * One list instance is reused across callbacks, so a caller holding it from getUsers sees it
     * cleared and refilled.
     */
    List<User> users = new ArrayList<>();

    public List<User> getUsers() {
        return users;
    }

    @Override
    public void onDataChange(DataSnapshot snapshotTop) {
        // Clearing first makes each snapshot replace the previous result instead of extending it.
        users.clear();
        Timber.d("snapshot from crew: " + snapshotTop);
        if (snapshotTop.hasChildren()) {
            for (DataSnapshot snapshot : snapshotTop.getChildren()) {
                Timber.d("called child added: " + snapshot.getValue(String.class));
                String phone = snapshot.getValue(String.class);
                User newUser = new User();
                newUser.phone = PhoneUtil.normalizePhone(phone);
                users.add(newUser);
            }
        }
        else
            Timber.d("no children, no users");
        // onCompleted is also called from onCancelled()
        onCompleted(users);
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        onCompleted(users);
    }

    public void onCompleted(List<User> users) {

    }
}
