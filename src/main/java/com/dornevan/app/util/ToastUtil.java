/*
 * Shows short-duration toasts through the context given at construction; showInviteToast shows a
 * fixed string resource.
 */
package com.dornevan.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.dornevan.app.R;

/**
 * Short messages to the user.
 */
public class ToastUtil {

    private final Context context;
    private final LayoutInflater inflater;

    public ToastUtil(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void showInviteToast() {
        showToast(context.getString(R.string.invite_sent_toast));
    }
}
