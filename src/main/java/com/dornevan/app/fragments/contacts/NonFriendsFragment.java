/*
 * Lists contacts who are not yet friends, lets the user select several, and sends them an SMS
 * invite. The adapter reports selection changes through userSelectionChanged, which swaps between
 * an active and an inactive next button. The active button passes the selected numbers to
 * SmsUtils. Send results arrive as a broadcast under the "SMS_SENT" action and are caught by a
 * receiver that is registered only between onResume and onPause. The receiver shows a toast and,
 * on success, records the invite and clears the selection.
 */
package com.dornevan.app.fragments.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dornevan.app.R;
import com.dornevan.app.lists.NonFriendsListAdapter;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.models.User;
import com.dornevan.app.util.SmsUtils;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;

import java.util.ArrayList;

import javax.inject.Inject;

import timber.log.Timber;

public class NonFriendsFragment extends ContactsFragment implements NonFriendsListAdapter.UserSelectionChangeListener {

    private Button nextButton;
    private Button nextButtonOff;
    private NonFriendsListAdapter adapter;
    private SmsUtils smsUtils;
    private ToastUtil toastUtil;

    @Inject
    protected AnalyticsManager analyticsManager;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultCode reports the outcome set for the broadcast; codes not matched below are
            // ignored silently.
            int result = getResultCode();
            switch (result) {
                case Activity.RESULT_OK:
                    Timber.d("sent sms message");
                    toastUtil.showInviteToast();
                    analyticsManager.trackSentInvite();
                    adapter.clearSelected();
                    // Called right after clearing, so the buttons match the now empty selection.
                    userSelectionChanged();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Timber.d("generic failure");
                    toastUtil.showToast("Couldn't send the SMS");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Timber.d("radio off");
                    toastUtil.showToast("Couldn't send the SMS.  Your radio may be off.");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Timber.d("null pdu");
                    toastUtil.showToast("Couldn't send the SMS");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Timber.d("no service");
                    toastUtil.showToast("Couldn't send the SMS. You don't have SMS Service.");
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so results that arrive while the fragment
        // is paused are missed.
        getActivity().registerReceiver(receiver, new IntentFilter("SMS_SENT"));

    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        Timber.d("created");
        View v = inflater.inflate(R.layout.fragment_contacts_non_friends, container, false);
        // toastUtil serves the receiver, while SmsUtils gets its own ToastUtil instance.
        toastUtil = new ToastUtil(getActivity().getApplicationContext(), getActivity().getLayoutInflater());

        smsUtils = new SmsUtils(getActivity().getApplicationContext(), analyticsManager, new ToastUtil(getActivity().getApplicationContext(), getActivity().getLayoutInflater()));

        adapter = new NonFriendsListAdapter(getActivity());
        ListView lv = (ListView)v.findViewById(R.id.listView);
        lv.setAdapter(adapter);
        // From here on, selection callbacks reach userSelectionChanged on this fragment.
        adapter.setListener(this);

        nextButton = (Button)v.findViewById(R.id.nextButton);
        nextButtonOff = (Button)v.findViewById(R.id.nextButtonOff);

        nextButtonOff.setOnClickListener(
            new View.OnClickListener() {
                // Empty listener: the inactive button takes taps but does nothing.
                public void onClick(View v) { }
            });

        nextButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing is sent when no contact is selected.
                    if (adapter.getSelected().keySet().size() > 0) {
                        ArrayList<String> nums = new ArrayList<String>();
                        for (User user : adapter.getSelected().values()) {
                            // Each number gets a leading plus; for example, a normalized phone of
                            // 15551234567 becomes +15551234567.
                            nums.add("+" + user.normalizedPhone());
                        }
                        smsUtils.sendSmsMessage(nums);
                    }
                }
            });

        return v;
    }

    @Override
    public void userSelectionChanged() {
        // After this runs, exactly one of the two buttons is visible.
        if (adapter.getSelected().keySet().size() > 0) {
            UI.visible(nextButton);
            UI.gone(nextButtonOff);
        }
        else {
            UI.gone(nextButton);
            UI.visible(nextButtonOff);
        }

    }

    @Override
    public void refresh() {
        // adapter is created in onCreateView, so a refresh before the view exists does nothing.
        if (adapter != null)
            adapter.reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Fragment has been destroyed");
    }

}
