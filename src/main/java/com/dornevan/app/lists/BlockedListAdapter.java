/*
 * Backs a list of blocked users, and each row shows the user's name, avatar and an unblock button.
 * The caller hands in the list through setBlocked. Pressing a row's button asks UserService to
 * unblock that user's normalized phone. On success the user is removed from that same list, a
 * toast is shown and the list redraws.
 */
package com.dornevan.app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.models.User;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.user.UserService;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;

import java.util.List;

import retrofit.client.Response;

import timber.log.Timber;

public class BlockedListAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Stored by reference in setBlocked, so a successful unblock also removes the user from the
     * list the caller passed in.
     */
    private List<User> blocked;
    private final UserService userService;

    public BlockedListAdapter(Context context, final UserService userService) {
        this.context = context;
        this.userService = userService;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Timber.d(userService.toString());
    }

    public void setBlocked(List<User> blocked) {
        this.blocked = blocked;
    }

    @Override
    public int getCount() {
        // Zero until setBlocked supplies a list.
        int count = 0;
        if (blocked != null) {
            count = blocked.size();
        }
        return count;
    }

    @Override
    public User getItem(int position) {
        return blocked.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static private class ViewHolder {
        TextView name;
        ImageView avatar;
        Button unblock;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Timber.d("rendering blocked list item");
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_blocked_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contactName);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.unblock = (Button) convertView.findViewById(R.id.unblockButton);
            // The listener is attached once per inflated row and kept when the row is recycled, so
            // it reads the row's position from the button tag rather than capturing the position
            // argument.
            holder.unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the button carries the position of the row it currently shows
                    final User u = getItem((Integer) view.getTag());
                    userService.performUnblockUser(u.normalizedPhone(), new UserCallback(context) {
                        @Override
                        public void success(UserResponse userResponse, Response response) {
                            Timber.d("user unblocked");
                            // Removes the User captured at click time, matched by equals, so the
                            // right entry goes even if positions shifted while the request was
                            // pending.
                            blocked.remove(u);
                            ToastUtil tu = new ToastUtil(context, inflater);
                            tu.showToast(context.getString(R.string.unblock_alert));
                            // Redraws with the shortened list, so getCount is one lower.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind, recycled rows included; a row reused for position 4 then
        // unblocks item 4.
        holder.unblock.setTag(position);
        holder.name.setText(getItem(position).contactsDisplayName());
        UI.renderAvatar(holder.avatar, context, getItem(position));
        return convertView;
    }
}
