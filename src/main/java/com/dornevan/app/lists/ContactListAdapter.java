/*
 * Feeds a sticky-header list for picking message recipients. Rows fall into four sections in a
 * fixed order: crew, recents, friends and phone contacts. When the current user does not sync
 * contacts, one trailing row holds a SyncContactsView. Every method maps a flat list position onto
 * those sections using the running sizes of the lists. Selection lives in two places: selected
 * maps flat positions of checked rows to true, and selectedUsers holds the normalized phones of
 * chosen users. Row clicks go through addUser and removeUser, which mark each row where the same
 * phone appears and notify the SelectionChangeListener.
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
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.SyncContactsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

@SuppressWarnings("unused")
public class ContactListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The sections in display order. reloadContactList removes crew from recents, crew and recents
     * from friends, and all three from contacts, so a user shows in the earliest section that
     * holds them.
     */
    private List<User> crew;
    private List<User> recent;
    private List<User> contacts;
    private List<User> friends;
    private final int CONTACT_TYPE_VIEW = 1;
    /**
     * Keys are flat positions and values are only ever true. A row counts as checked when its key
     * is present, and removeUser deletes the key rather than storing false.
     */
    private HashMap<Integer, Boolean> selected;
    private SelectionChangeListener selectionChangeListener;
    private SyncContactsView syncContactsView = null;
    /**
     * Normalized phones of chosen users, each held at most once because every add path checks
     * contains first or starts from an empty list.
     */
    ArrayList<String> selectedUsers = new ArrayList<String>();

    public interface SelectionChangeListener {
        public void selectionChanged(String message);

        public void selectionRemoved(User u);

        public void selectionAdded(User u);
    }

    /**
     * When UserManager reports the contact list as loaded, the sections are filled now; otherwise
     * they stay empty until reloadContactList is called.
     */
    public ContactListAdapter(Context context) {
        this.context = context;
        UserManager manager = UserManager.getInstance();
        if (manager.isLoadedContactList()) {
            this.reloadContactList();
        } else {
            this.crew = new ArrayList<User>();
            this.recent = new ArrayList<User>();
            this.contacts = new ArrayList<User>();
            this.friends = new ArrayList<User>();
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = new HashMap<Integer, Boolean>();
    }

    public List<User> getFriends() {
        return this.friends;
    }

    public List<User> getContacts() {
        return this.contacts;
    }

    public void setSyncContactsView(SyncContactsView syncContactsView) {
        this.syncContactsView = syncContactsView;
    }

    public void setSelectionChangeListener(SelectionChangeListener listener) {
        selectionChangeListener = listener;
    }

    /**
     * Rebuilds the sections from BryqDataSource, drops the overlaps, then sorts each section by
     * contacts display name. With syncContacts off, friends and contacts are left empty, so only
     * crew, recents and the sync row show. Positions already stored in selected are not remapped.
     */
    public void reloadContactList() {
        BryqDataSource dataSource = BryqDataSource.getInstance(this.context);
        crew = new ArrayList<User>(dataSource.findAllCrewUsers());
        recent = new ArrayList<User>(dataSource.findAllRecentUsers());
        // Someone in both crew and recents is listed under crew only.
        recent.removeAll(this.crew);
        if (AccountManager.getInstance().getCurrentUser().syncContacts) {
            contacts = new ArrayList<User>(dataSource.findAllContacts());
            this.friends = new ArrayList<User>(dataSource.findAllFriends());
            this.friends.removeAll(this.crew); // Remove crew from friends
            this.friends.removeAll(this.recent); //Remove recents from friends
            this.contacts.removeAll(this.friends); // remove friends from contacts
            this.contacts.removeAll(this.crew); // remove crew from contacts
            this.contacts.removeAll(this.recent); // remove recents from contacts
        } else {
            this.contacts = new ArrayList<User>();
            this.friends = new ArrayList<User>();
        }

        // Comparison ignores case, so "anna" sorts before "Bob". Ties keep their data source order
        // because Collections.sort is stable.
        Collections.sort(crew, new Comparator<User>() {
            @Override
            public int compare(final User object1, final User object2) {
                return object1.contactsDisplayName().toLowerCase().compareTo(object2.contactsDisplayName().toLowerCase());
            }
        });
        Collections.sort(recent, new Comparator<User>() {
            @Override
            public int compare(final User object1, final User object2) {
                return object1.contactsDisplayName().toLowerCase().compareTo(object2.contactsDisplayName().toLowerCase());
            }
        });
        Collections.sort(contacts, new Comparator<User>() {
            @Override
            public int compare(final User object1, final User object2) {
                return object1.contactsDisplayName().toLowerCase().compareTo(object2.contactsDisplayName().toLowerCase());
            }
        });
        Collections.sort(friends, new Comparator<User>() {
            @Override
            public int compare(final User object1, final User object2) {
                return object1.contactsDisplayName().toLowerCase().compareTo(object2.contactsDisplayName().toLowerCase());
            }
        });

        Timber.d("contact size is before: " + this.contacts.size());

        boolean success = this.contacts.removeAll(this.crew);
        Timber.d("did remove crew from contacts: " + success);

        success = this.contacts.removeAll(this.recent);
        Timber.d("did remove recent from contacts: " + success);

        Timber.d("contact size is after: " + this.contacts.size());
        Timber.d("friends size is after: " + this.friends.size());
    }

    /**
     * For each given user other than the current one, searches every section for the user's
     * normalized phone and stores the flat position of the first match per section in selected.
     * The phone is then recorded in selectedUsers.
     */
    public void setSelectedUsers(List<User> users) {
        for (User u : users) {
            // Make sure user is not already in list or current user is not added.
            if (!AccountManager.isCurrentUser(u.phone) && u != null) {
                Timber.d("set selected add " + u.normalizedPhone());
                for (int i = 0; i < this.contacts.size(); i++) {
                    if (this.contacts.get(i).normalizedPhone() != null && this.contacts.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                        // Contacts start after the other three sections: with 2 crew, 3 recents
                        // and 4 friends, contacts index 0 is stored as position 9.
                        this.selected.put(new Integer(recent.size() + i + crew.size() + friends.size()), true);
                        break;
                    }
                }
                for (int i = 0; i < this.crew.size(); i++) {
                    if (this.crew.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                        this.selected.put(new Integer(i), true);
                        break;
                    }
                }
                for (int i = 0; i < this.recent.size(); i++) {
                    if (this.recent.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                        this.selected.put(new Integer(crew.size() + i), true);
                        break;
                    }
                }
                for (int i = 0; i < this.friends.size(); i++) {
                    if (this.friends.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                        // Friends start after crew and recents: with 2 crew and 3 recents, friends
                        // index 1 becomes position 6.
                        this.selected.put(new Integer(recent.size() + i + crew.size()), true);
                        break;
                    }
                }
                if (!this.selectedUsers.contains(u.normalizedPhone())) {
                    this.selectedUsers.add(u.normalizedPhone());
                }
            }
        }
        // Runs when users were given but selectedUsers is still empty. Starting from an empty
        // list, that means every given user was the current user, so the current user's phone is
        // recorded and its rows are marked instead.
        if (users != null && users.size() > 0 && selectedUsers.size() == 0) {
            String myphone = AccountManager.getInstance().getCurrentUser().normalizedPhone();
            selectedUsers.add(myphone);
            for (int i = 0; i < this.contacts.size(); i++) {
                if (this.contacts.get(i).normalizedPhone() != null && this.contacts.get(i).normalizedPhone().equals(myphone)) {
                    this.selected.put(new Integer(recent.size() + i + crew.size() + friends.size()), true);
                }
            }
            for (int i = 0; i < this.crew.size(); i++) {
                if (this.crew.get(i).normalizedPhone().equals(myphone)) {
                    this.selected.put(new Integer(i), true);
                    break;
                }
            }
            for (int i = 0; i < this.recent.size(); i++) {
                if (this.recent.get(i).normalizedPhone().equals(myphone)) {
                    this.selected.put(new Integer(crew.size() + i), true);
                    break;
                }
            }
            for (int i = 0; i < this.friends.size(); i++) {
                if (this.friends.get(i).normalizedPhone().equals(myphone)) {
                    this.selected.put(new Integer(recent.size() + i + crew.size()), true);
                    break;
                }
            }
        }
    }

    /**
     * Collects the flat position of the first row per section whose normalized phone matches u, in
     * the order contacts, crew, recents, friends. The result is empty when u appears nowhere and
     * holds at most four entries.
     */
    private ArrayList<Integer> findAllUserPos(User u) {
        ArrayList<Integer> poss = new ArrayList<Integer>();
        for (int i = 0; i < this.contacts.size(); i++) {
            String normalizedPhone = this.contacts.get(i).normalizedPhone();
            if (normalizedPhone != null && normalizedPhone.equals(u.normalizedPhone())) {
                poss.add(new Integer(crew.size() + i + recent.size() + friends.size()));
                break;
            }
        }
        for (int i = 0; i < this.crew.size(); i++) {
            if (this.crew.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                poss.add(new Integer(i));
                break;
            }
        }
        for (int i = 0; i < this.recent.size(); i++) {
            if (this.recent.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                poss.add(new Integer(crew.size() + i));
                break;
            }
        }
        for (int i = 0; i < this.friends.size(); i++) {
            if (this.friends.get(i).normalizedPhone().equals(u.normalizedPhone())) {
                poss.add(new Integer(crew.size() + i + recent.size()));
                break;
            }
        }
        return poss;
    }

    /**
     * Redraws on each call, so addUser(User) causes one notifyDataSetChanged per matching row.
     */
    public void addUser(int position, User u) {
        selected.put(new Integer(position), new Boolean(true));
        if (!this.selectedUsers.contains(u.normalizedPhone())) {
            this.selectedUsers.add(u.normalizedPhone());
        }
        notifyDataSetChanged();
    }

    /**
     * Returns false when u matches no row; nothing is recorded then, not even the phone in
     * selectedUsers.
     */
    public boolean addUser(User u) {
        boolean flag = false;
        ArrayList<Integer> allPos = findAllUserPos(u);
        for (Integer pos : allPos) {
            if (pos >= 0) {
                addUser(pos, u);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The first call already deletes the single stored copy of u's phone, so later calls for other
     * rows of the same user only clear their keys.
     */
    public void removeUser(int position, User u) {
        Timber.d("calling remove user from this position " + position);
        selected.remove(new Integer(position));
        this.selectedUsers.remove(u.normalizedPhone());
        notifyDataSetChanged();
    }

    /**
     * Returns false and changes nothing when u matches no row.
     */
    public boolean removeUser(User u) {
        boolean flag = false;
        ArrayList<Integer> allPos = findAllUserPos(u);
        for (Integer pos : allPos) {
            if (pos >= 0) {
                removeUser(pos, u);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * With syncContacts off, an extra last row holds the sync view: 2 crew and 3 recents give a
     * count of 6, with the sync row at position 5.
     */
    @Override
    public int getCount() {
        int count = crew.size();
        count += recent.size();
        count += friends.size();
        count += contacts.size();
        if (!AccountManager.getInstance().getCurrentUser().syncContacts) {
            count++;
        }
        return count;
    }

    /**
     * Sections are tried in display order. The size checks skip an empty section, so with no crew,
     * position 0 falls to recents.
     */
    @Override
    public Object getItem(int position) {
        // The sync row yields the SyncContactsView itself rather than a User, so callers must
        // check the type before casting.
        if (!AccountManager.getInstance().getCurrentUser().syncContacts && position == getCount() - 1) {
            return this.syncContactsView;
        } else {
            if (crew.size() != 0 && position < crew.size()) {
                return crew.get(position);
            } else if (recent.size() != 0 && position < (recent.size() + crew.size())) {
                return recent.get(position - crew.size());
            } else if (friends.size() != 0 && position < (recent.size() + crew.size() + friends.size())) {
                return friends.get(position - crew.size() - recent.size());
            } else {
                return contacts.get(position - crew.size() - recent.size() - friends.size());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 1 marks the sync row and 0 every contact row, so ListView recycles each kind of view
     * only for rows of the same kind.
     */
    @Override
    public int getItemViewType(int position) {
        int syncing = 0;
        if (AccountManager.getInstance().getCurrentUser().syncContacts) {
            syncing = 0;
        } else {
            // change to text view
            if (position == getCount() - 1) {
                syncing = 1;
            }
        }
        return syncing;
    }

    /**
     * Must cover every value getItemViewType returns: one type when syncing, two when the sync row
     * exists.
     */
    @Override
    public int getViewTypeCount() {
        return AccountManager.getInstance().getCurrentUser().syncContacts ? 1 : 2;
    }

    static private class ContactViewHolder {
        TextView name;
        TextView phone;
        CheckBox checkbox;
        ImageView avatar;
        ViewGroup container;
    }

    static private class HeaderViewHolder {
        TextView text;
    }

    /**
     * The sync row ignores convertView and returns the single shared syncContactsView, which must
     * have been set through setSyncContactsView. Contact rows reuse a recycled row's
     * ContactViewHolder or inflate a new one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int view_type = CONTACT_TYPE_VIEW;
        if (!AccountManager.getInstance().getCurrentUser().syncContacts && position == getCount() - 1) {
            UI.visible(syncContactsView);
            convertView = this.syncContactsView;
        } else {
            User u;
            if (crew.size() != 0 && position < crew.size()) {
                u = crew.get(position);
            } else if (recent.size() != 0 && position < (recent.size() + crew.size())) {
                u = recent.get(position - crew.size());
            } else if (friends.size() != 0 && position < (recent.size() + crew.size() + friends.size())) {
                u = friends.get(position - crew.size() - recent.size());
            } else {
                u = contacts.get(position - crew.size() - recent.size() - friends.size());
            }

            if (view_type == CONTACT_TYPE_VIEW) {
                ContactViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.select_recipients_list_item, null);
                    holder = new ContactViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.contactName);
                    holder.phone = (TextView) convertView.findViewById(R.id.contactNumber);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                    holder.container = (ViewGroup) convertView.findViewById(R.id.container);
                    convertView.setTag(holder);
                } else {
                    holder = (ContactViewHolder) convertView.getTag();
                }
                // Rows are recycled, so the phone line is shown or hidden on every bind rather
                // than left as the previous user had it.
                if (u.hasContactsDisplayName()) {
                    // show name and phone
                    holder.name.setText(u.contactsDisplayName());
                    holder.phone.setText(u.normalDisplay);
                    UI.visible(holder.phone);
                } else {
                    // just show phone
                    holder.name.setText(u.normalDisplay);
                    UI.gone(holder.phone);
                }
                UI.renderAvatar(holder.avatar, this.context, u);
                // members get an orange name and no phone line
                if (u.isMember == true) {
                    holder.name.setTextColor(this.context.getResources().getColorStateList(R.color.bryq_orange));
                    UI.gone(holder.phone);
                } else {
                    holder.name.setTextColor(this.context.getResources().getColorStateList(R.color.dark_grey_text));
                    if (u.hasContactsDisplayName()) {
                        UI.visible(holder.phone);
                    }
                }

                // Check state is looked up by flat position, so it matches the right user only
                // while the sections are unchanged since the selection was stored.
                if (selected.get(new Integer(position)) != null) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
                // Listeners are replaced on each bind so they capture the user this row now shows.
                final User user = u;
                holder.checkbox.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // The CheckBox has already toggled itself when onClick runs, so isChecked
                        // gives the new state.
                        if (((CheckBox) view).isChecked()) {
                            addUser(user);
                            selectionChangeListener.selectionAdded(user);
                        } else {
                            removeUser(user);
                            if (selectionChangeListener != null) {
                                selectionChangeListener.selectionRemoved(user);
                            }
                        }
                    }
                });
                final ContactViewHolder holder1 = holder;
                holder.container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // For taps on the row's container the checkbox is toggled here by hand,
                        // then the same add or remove path runs.
                        holder1.checkbox.setChecked(!holder1.checkbox.isChecked());
                        if (holder1.checkbox.isChecked()) {
                            addUser(user);
                            selectionChangeListener.selectionAdded(user);
                        } else {
                            removeUser(user);
                            selectionChangeListener.selectionRemoved(user);
                        }
                    }
                });
            } else {
                Timber.d("here but your never be here.");
            }
        }
        return convertView;
    }

    /**
     * Picks the label using the same section ranges as getItem. With syncContacts off, the last
     * row falls in the contacts range and is relabelled "Add Friends".
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.activity_select_recip_alpha_menu_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.textHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        holder.text.setText("Recents");
        if (crew.size() != 0 && position < crew.size()) {
            holder.text.setText("My Crew");
        } else if (recent.size() != 0 && position < (recent.size() + crew.size())) {
            holder.text.setText("Recents");
        } else if (friends.size() != 0 && position < (recent.size() + crew.size() + friends.size())) {
            holder.text.setText("Friends on Bryq");
        } else {
            holder.text.setText("Friends in your contacts");
        }
        if (AccountManager.getInstance().getCurrentUser().syncContacts) {
            UI.visible(holder.text);
        } else {
            if (position == getCount() - 1) {
                holder.text.setText("Add Friends");
            }
        }
        return convertView;
    }

    /**
     * StickyListHeaders shows one header per run of rows sharing an id, so these ranges must match
     * getHeaderView. The sync row gets id 3, and with syncContacts off the contacts section is
     * empty, so it heads its own group.
     */
    @Override
    public long getHeaderId(int position) {
        if (crew.size() != 0 && position < crew.size()) {
            return 0;
        } else if (recent.size() != 0 && position < (recent.size() + crew.size())) {
            return 1;
        } else if (friends.size() != 0 && position < (recent.size() + crew.size() + friends.size())) {
            return 2;
        } else {
            return 3;
        }
    }
}
