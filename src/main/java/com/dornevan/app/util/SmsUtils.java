package com.dornevan.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.View;

import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.network.NetworkManager;

import java.util.List;

import timber.log.Timber;

/**
 * SmsUtils contains utilities for sending the sms message
 * to non-bryq users
 */
public class SmsUtils {

    private ToastUtil toastUtil;
    private Context context;
    private AnalyticsManager analyticsManager;
    private View hud;

    public SmsUtils(Context context,
                    AnalyticsManager analyticsManager,
                    ToastUtil toastUtil) {
        this(context, analyticsManager, toastUtil, null);
    }

    public SmsUtils(Context context,
                    AnalyticsManager analyticsManager,
                    ToastUtil toastUtil, View hud)
    {
        this.toastUtil = toastUtil;
        // The application context outlives any activity. It holds the result receiver, and it is
        // the reason FLAG_ACTIVITY_NEW_TASK is needed below.
        this.context = context.getApplicationContext();
        this.analyticsManager = analyticsManager;
        this.hud = hud;

    }

    public void sendSmsMessage(final Message m, String number) {
        String SENT = "SMS_SENT_" + m.pubId;

        // The action names the message, so each send has its own PendingIntent and receiver, apart
        // from the invites' "SMS_SENT". The platform sets the result code on delivery.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
            new Intent(SENT), 0);

        // This receiver waits for the message to be sent
        BroadcastReceiver receiver = new BroadcastReceiver() {
            // Unregistering first means this receiver handles only the first SMS_SENT broadcast it
            // gets.
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // unregister the event receiver first so we don't have multiple
                // handlers for the same message
                context.unregisterReceiver(this);

                // Result codes not listed here are ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Timber.d("sent sms message");

                        // analytics
                        analyticsManager.bryqSentToNonBryqUser(m);

                        // go to the thread list screen
                        Class<ThreadListActivity> intentClass = ThreadListActivity.class;

                        // Reset the intent and pass in the sent message bryq data.
                        Intent startIntent = new Intent(context, intentClass);
                        startIntent.putExtra("sentThreadId", m.threadId);
                        // enforce the flags such that you can't go back
                        // with flag single top
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | // clears the stack at that level
                                Intent.FLAG_ACTIVITY_SINGLE_TOP | // reuse the existing top instance
                                Intent.FLAG_ACTIVITY_NEW_TASK); // started from the application context

                        UI.gone(hud);
                        context.startActivity(startIntent);
                        break;
                    // Every failure deletes the stored message, then hides the HUD and shows the
                    // reason.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Timber.d("generic failure");
                        handleSmsMessageFailure("Couldn't send the SMS", m);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Timber.d("no service");
                        handleSmsMessageFailure("Couldn't send the SMS. You don't have SMS Service.", m);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Timber.d("null pdu");
                        handleSmsMessageFailure("Couldn't send the SMS", m);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Timber.d("radio off");
                        handleSmsMessageFailure("Couldn't send the SMS.  Your radio may be off.", m);
                        break;
                }
            }
        };

        context.registerReceiver(receiver,new IntentFilter(SENT));

        //SmsManager used to send the text message
        SmsManager sms = SmsManager.getDefault();

        // send the link to the bryq to a single number
        String webUrl = NetworkManager.WEB_URL + "/" + m.pubId;
        Timber.d("Sending sms to number" + number);
        sms.sendTextMessage(
                number,
                null,
                context.getResources().getString(R.string.watch_bryq_message) + " " + webUrl,
                sentPI,
                null);

    }

    /**
     * Sends the invite text to each number. No receiver is registered here, so send results are
     * not acted on.
     */
    public void sendSmsMessage(List<String> phones)
    {
        String SENT = "SMS_SENT";

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        //SmsManager used to send the text messages
        SmsManager sms = SmsManager.getDefault();

        // send the invite message to each phone number
        for(String phone : phones)
        {
            Timber.d("Sending sms to number" + phone);
            sms.sendTextMessage(
                    phone,
                    null,
                    context.getString(R.string.invite_message),
                    sentPI,
                    null);
        }


    }

    private void handleSmsMessageFailure(final String reason, Message m) {
        ThreadManager threadManager = ThreadManager.getInstance();
        threadManager.deleteMessage(m, new ThreadManager.ThreadManagerListener() {
            // The HUD is hidden and the toast shown whether or not the delete succeeded.
            @Override
            public void threadOperationCallback(Boolean success, Exception e) {
                if(success){
                    Timber.d("deleted sms txt based msg success");
                } else {
                    Timber.d("deleted old message based msg failed");
                }
                UI.gone(hud);
                toastUtil.showToast("Error. " + reason);
            }
        });
    }
}
