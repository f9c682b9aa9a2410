package com.dornevan.app.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.util.ToastUtil;
import com.fortysevendeg.swipelistview.SwipeListView;

import retrofit.client.Response;

import timber.log.Timber;

/**
 * Answer to blocking a user from a list row (thread list, thread, friends): records that the
 * account has blocked someone, tells the user, and closes the row's opened buttons.
 */
public class BlockUserCallback extends UserCallback {

    private final LayoutInflater inflater;
    private final ViewGroup parent;
    private final int position;

    public BlockUserCallback(Context context, LayoutInflater inflater, ViewGroup parent, int position) {
        super(context);
        this.inflater = inflater;
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void success(UserResponse userResponse, Response response) {
        Timber.d("blocked the user of row " + position);
        AccountManager.getInstance().setHasBlockedUser();
        closeRow();
        new ToastUtil(context, inflater).showToast(context.getString(R.string.block_user_toast));
    }

    private void closeRow() {
        if (parent instanceof SwipeListView) {
            ((SwipeListView) parent).closeOpenedItems();
        }
    }
}
