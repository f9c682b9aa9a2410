/*
 * Backs a list of friend rows, each showing the friend's display name and avatar, with a block
 * button that sends a block request for that friend. A single tap on the row's front area reveals
 * the phone number and a hint for three seconds, and a double tap opens a create screen for that
 * number. The constructor takes friends from UserManager in the order given, while reloadData
 * replaces them with the data source's friends, sorted by name, and tells the list to redraw.
 * getView reads the list by position, so the list must match what getCount last reported.
 */
package com.dornevan.app.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.activities.CreateActivity;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.BlockUserCallback;
import com.dornevan.app.user.UserService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.UI;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class FriendsListAdapter extends BaseAdapter {

  /**
   * Holds the child views found once per inflated row, so a recycled row skips findViewById; the
   * hint and number views are not held here and are looked up on every bind.
   */
  private static class ViewHolder {
    public TextView name;
    public ImageView avatar;
    public Button blockButton;
  }


  private Context context;
  private UserService userService;
  private LayoutInflater inflater;
  private List<User> friends;

  public FriendsListAdapter(Context context, UserService userService) {
    this.context = context;
    this.userService = userService;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    friends = UserManager.getInstance().getFriends();
    Timber.d("The friends size is:" + friends.size());
  }

  public void reloadData() {

    BryqDataSource dataSource = BryqDataSource.getInstance(this.context);
    this.friends = dataSource.findAllFriends();
    // Both names are lower-cased before comparing, so "alice" sorts before "Bob"; a plain
    // compareTo would put "Bob" first because uppercase letters order below lowercase.
    Collections.sort(this.friends, new Comparator<User>() {
        @Override
        public int compare(User object1, User object2) {
          return object1.contactsDisplayName().toLowerCase().compareTo(object2.contactsDisplayName().toLowerCase());
        }
    });
    // Without this the attached list keeps drawing from its old count and rows.
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    int count = 0;
    // A null list yields zero rows rather than an exception.
    if (friends != null) {
      count = friends.size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    return friends.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so ids do not follow a friend across a reload or re-sort.
    return position;
  }

  @Override
  @SuppressWarnings("unchecked")
  public View getView(final int position, View convertView, final ViewGroup parent) {

    ViewHolder holder;
    // Captured as final so this bind's listeners act on the friend now at this position; a
    // recycled row gets new listeners for its new friend.
    final User u = friends.get(position);

    if (convertView == null) {

      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.activity_contacts_friends_list_item, parent, false);

      holder.name = (TextView) convertView.findViewById(R.id.contactName);
      holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
      holder.blockButton = (Button) convertView.findViewById(R.id.blockButton);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.name.setText(u.contactsDisplayName());
    UI.renderAvatar(holder.avatar, this.context, u);

    final TextView hintTV = (TextView) convertView.findViewById(R.id.hintMessage);
    final TextView phone = (TextView) convertView.findViewById(R.id.contactNumber);

    phone.setText(u.normalDisplay);
    // Hidden on every bind so a recycled row that a tap had revealed starts hidden again.
    UI.gone(hintTV);
    UI.gone(phone);

    // A new detector is built per bind. onSingleTapConfirmed fires only once the double-tap
    // timeout passes with no second tap, so a double tap opens the screen without also revealing
    // the number.
    final GestureDetectorCompat compat = new GestureDetectorCompat(this.context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        Timber.d("double tap");
        Intent createIntent = new Intent(context, CreateActivity.class);
        // This flag lets startActivity succeed even when the context is not an Activity.
        createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        createIntent.putExtra("phoneNum", u.phone);
        context.startActivity(createIntent);
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        Timber.d("single tap");
        UI.visible(hintTV);
        UI.visible(phone);

        // Show the hint and number briefly, then hide them again
        Handler handler = new Handler();
        // The Handler is made on the thread handling the tap, and after 3000 ms it hides whichever
        // hint and number views this bind captured.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            UI.gone(hintTV);
            UI.gone(phone);
          }
        }, 3000);
        return true;
      }
    });

    ViewGroup container = (ViewGroup) convertView.findViewById(R.id.front);
    container.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result, so the touch counts as consumed only when the detector
        // handles it.
        return compat.onTouchEvent(event);
      }
    });

    holder.blockButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Timber.d("going to block user name:" + u.name + " number: " + u.phone);
        // The block is keyed by the normalized phone, and the callback receives this row's parent
        // and position along with the context and inflater.
        userService.performBlockUser(u.normalizedPhone(),
                                     new BlockUserCallback(context, inflater, parent, position));
      }
    });

    return convertView;
  }
}
