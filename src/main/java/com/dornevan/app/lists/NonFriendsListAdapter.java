/*
 * Backs a multi-select list of phone contacts who are not already friends, recent users or crew
 * users, sorted by name. Selection lives in a map from row position to User, handed out by
 * getSelected and replaceable through setSelected. Ticking the checkbox or tapping anywhere on the
 * row toggles the entry and then notifies the optional listener. Because the keys are positions,
 * the map only matches the list order in place when it was filled, and reloadData leaves it
 * untouched.
 */
package com.dornevan.app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.models.User;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.UI;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class NonFriendsListAdapter extends BaseAdapter  {

  private static class ViewHolder {
    public TextView name;
    public TextView phone;
    public ImageView avatar;
  }

  /**
   * Keys are positions in nonFriends, not user ids; a row draws checked exactly when its position
   * maps to a non-null User.
   */
  HashMap<Integer, User> selected = new HashMap<>();
  private Context context;
  private LayoutInflater inflater;

  /**
   * Called after each toggle from a checkbox or row tap, but not from clearSelected or
   * setSelected.
   */
  public interface UserSelectionChangeListener {
    public void userSelectionChanged();
  }
  private UserSelectionChangeListener listener;

  private List<User> nonFriends;

  public NonFriendsListAdapter(Context context) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Loading here means nonFriends is set before the first getCount or getView.
    reloadData();
    Timber.d("The friends size is:" + nonFriends.size());
  }

  public void reloadData() {
    BryqDataSource dataSource = BryqDataSource.getInstance(this.context);
    // Contacts that are not already friends, recent users or crew members
    this.nonFriends = dataSource.findAllContacts();
    // removeAll matches entries with User.equals across separately fetched lists, and removeAll
    // and sort change the returned list in place, so findAllContacts must return a mutable list.
    this.nonFriends.removeAll(dataSource.findAllFriends());
    this.nonFriends.removeAll(dataSource.findAllRecentUsers());
    this.nonFriends.removeAll(dataSource.findAllCrewUsers());
    Collections.sort(this.nonFriends, new Comparator<User>() {
        @Override
        public int compare(User object1, User object2) {
          return object1.contactsDisplayName().toLowerCase()
              .compareTo(object2.contactsDisplayName().toLowerCase());
        }
    });
    this.notifyDataSetChanged();
  }

  /**
   * Returns the live map, not a copy, so later toggles show up in the caller's reference.
   */
  public HashMap<Integer, User> getSelected() { return this.selected; }
  public void setListener(UserSelectionChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public int getCount() {
    int count = 0;
    if (nonFriends != null) {
      count = nonFriends.size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    return nonFriends.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  @SuppressWarnings("unchecked")
  public View getView(final int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    final User u = nonFriends.get(position);

    if (convertView == null) {

      holder = new ViewHolder();

      convertView = inflater.inflate(R.layout.activity_contacts_non_friends_list_item, parent, false);

      holder.name = (TextView) convertView.findViewById(R.id.contactName);
      holder.phone = (TextView) convertView.findViewById(R.id.contactNumber);
      holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

      convertView.setTag(holder);
    } else {
      holder= (ViewHolder) convertView.getTag();
    }

    holder.name.setText(u.contactsDisplayName());
    // The phone text is formatted from the raw number on every bind.
    holder.phone.setText(PhoneUtil.normalDisplay(u.phone));
    UI.renderAvatar(holder.avatar, this.context, u);

    final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

    // The checked state is set on every bind because a recycled row keeps the previous row's check
    // mark.
    if (selected.get(new Integer(position)) != null) {
      checkbox.setChecked(true);
    } else {
      checkbox.setChecked(false);
    }

    checkbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CheckBox b = (CheckBox) view;
        // By the time OnClickListener runs, the widget has already flipped its own state, so
        // isChecked gives the new value.
        if (b.isChecked()) {
          selected.put(new Integer(position), nonFriends.get(position));
        } else {
          selected.remove(new Integer(position));
        }

        if (listener != null) {
          listener.userSelectionChanged();
        }
      }
    });

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Timber.d("clicked row");
        // The row tap flips the checkbox itself; calling setChecked does not fire the checkbox's
        // OnClickListener, so the map update is repeated here.
        checkbox.setChecked(!checkbox.isChecked());
        if (checkbox.isChecked()) {
          selected.put(new Integer(position), nonFriends.get(position));
        } else {
          selected.remove(new Integer(position));
        }

        if (listener != null) {
          listener.userSelectionChanged();
        }
      }
    });

    return convertView;
  }

  public void clearSelected() {
    // Clears in place, so a map taken earlier from getSelected also empties, and the redraw
    // unchecks every row.
    this.selected.clear();
    notifyDataSetChanged();
  }

  public void setSelected(HashMap<Integer, User> selectedRows) {
    // Adopts the caller's map itself. Its keys must be positions in the current sorted list for
    // the right rows to show checked.
    this.selected = selectedRows;
    notifyDataSetChanged();
  }

}
