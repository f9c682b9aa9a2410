package com.dornevan.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Token field whose chips are User objects. Typed text that matches no suggestion becomes a
 * non-member User built from the raw text, so a phone number can be entered directly; such a
 * number is then looked up with the server and the answer handed to the MemberLookupListener.
 */
public class ContactsCompletionView extends TokenCompleteTextView {

    private static final String LOG_TAG = "BRYQ:ContactsCompletionView";

    Context context = null;
    private MemberLookupListener listener = null;

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setMemberLookupListener(MemberLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected View getViewForObject(Object object) {
        // Every token object must be a User, or this cast throws ClassCastException.
        User user = (User)object;
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the chip's layout params resolve; attachToRoot is false
        // because the token library places the view itself.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.chips_contact_token, (ViewGroup)getParent(), false);
        TextView nameView = (TextView)view.findViewById(R.id.name);
        // A contacts name wins over shortDisplay. Member chips are orange, others dark grey.
        if ( user.hasContactsDisplayName() ) {
            nameView.setText(user.contactsDisplayName());
        } else {
            nameView.setText(user.shortDisplay);
        }

        if ( user.isMember ) {
            nameView.setTextColor(context.getResources().getColorStateList(R.color.bryq_orange));
        } else {
            nameView.setTextColor(context.getResources().getColorStateList(R.color.dark_grey_text));
        }

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // A null completionText yields null, so no token is created.
        Object result = null;
        if (completionText != null) {
            User tmpUser = new User();
            if ( tmpUser == null ) {
                tmpUser = new User();
            }
            tmpUser.phone = completionText;
            tmpUser.normalDisplay = PhoneUtil.normalDisplay(completionText);
            tmpUser.shortDisplay = PhoneUtil.shortDisplay(completionText);

            // If PhoneUtil gives blank display text, the raw text is used for both displays so the
            // chip never renders empty.
            if ( tmpUser.normalDisplay.trim().length() == 0 ) {
                tmpUser.normalDisplay = tmpUser.phone;
                tmpUser.shortDisplay = tmpUser.phone;
            }
            tmpUser.isMember = false;
            tmpUser.isContact = false;
            result = tmpUser;
            lookUpMembership(tmpUser.normalizedPhone(), completionText);
        }
        return result;
    }

    /**
     * Asks the server whether a typed number belongs to a member, and hands the answer to the
     * listener; nothing is stored, as the number is not from the address book. A number already
     * stored as a member's is not asked about: its token was counted as a member's when it was
     * added.
     */
    private void lookUpMembership(String normalizedPhone, final String phone) {
        User known = UserManager.getInstance().getUser(normalizedPhone);
        if (listener == null || StringUtil.empty(normalizedPhone) || (known != null && known.isMember)) {
            return;
        }
        Map<String, List<String>> phones = new HashMap<String, List<String>>();
        phones.put("phones[]", Collections.singletonList(normalizedPhone));
        NetworkManager.getInstance().POST(NetworkManager.apiURLForPath("/users/me/find_friends_from_phones"),
                new HashMap<String, String>(), phones, null, false, AccountManager.getInstance().getCurrentUser().getAccessToken(),
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        JsonArray users = e == null ? json.getAsJsonObject("response").getAsJsonObject("data").getAsJsonArray("users") : null;
                        if (users != null && users.size() > 0) {
                            listener.gotMembershipLookup(new Gson().fromJson(users.get(0), User.class).isMember, phone);
                        }
                    }
                });
    }

    public interface MemberLookupListener {
        public void gotMembershipLookup(boolean isMember, String phoneNumber);
    }
}
