/*
 * Lets the user pick message recipients through a token autocomplete field and a sticky-header
 * contact list, then sends the pending message to them. The list adapter and the token view mirror
 * each other through listener callbacks, and nonMemberCount enforces the rule that a non-member
 * may only be the single recipient. onCreate wires the views, may show the contact sync prompt and
 * preselects recipients from the intent. onResume rebuilds the list and completion data. The send
 * button checks connectivity and rechecks a lone non-member's membership; sendMessageToServer then
 * resolves local users, derives the thread id and hands off to ThreadManager, ending in the thread
 * list or an SMS.
 */
package com.dornevan.app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.lists.ContactListAdapter;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.ThreadManager.AbstractMessageDataInitListener;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.managers.UserManager.UserManagerCallback;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.SelectRecipientsActivityModule;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.SmsUtils;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.BryqHud;
import com.dornevan.app.views.ContactsCompletionView;
import com.dornevan.app.views.SyncContactsView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

/**
 * The contact list adapter, the sync view and the token view each call back into this activity
 * through the four implemented interfaces.
 */
public class SelectRecipientsActivity extends BaseActivity implements
        SyncContactsView.SyncContactViewListener, ContactListAdapter.SelectionChangeListener, TokenCompleteTextView.TokenListener,
        ContactsCompletionView.MemberLookupListener {

	/**
	 * Set once the sync prompt has auto-opened a second time; stored, like the other flags, in the
	 * "bryq_data" preferences.
	 */
	public final static String DIALOG_AUTO_OPEN_AGAIN = "dialog_auto_open_again";
	/**
	 * Set once the sync prompt has auto-opened the first time; hideContent also sets it when
	 * contacts are loaded or loading.
	 */
	public final static String DIALOG_AUTO_OPEN = "dialog_auto_open";
    /**
     * Preference key that makes the non-member screenshot tooltip appear at most once across
     * launches.
     */
    private static final String SEEN_NON_MEMBER_SCREENSHOT_TOOLTIP = "seen_non_member_screenshot_tooltip";

	/**
	 * Replaced by the "text" extra whenever the intent carries extras, so it can become whatever
	 * getString returns for a missing key.
	 */
	private String text = "";
	/**
	 * When non-null at send time it is copied into the message's imageUrl.
	 */
	private String imageUploadPath = "";
	/**
	 * groupId, groupUID and phoneNum are checked in that order, and only the first non-null one
	 * preselects recipients.
	 */
	private String groupId = null;
    private String groupUID = null;
	private String phoneNum = null;
	private Context context;

	private ViewGroup nonBryqScreenshotTooltip = null;
	
	private BryqHud hud;
	private SmsUtils smsUtils;

	// views
	private ImageButton sendButton;
	private StickyListHeadersListView userListView;
	private SyncContactsView syncContactsView;
	private ContactsCompletionView completionView;

	// utilities and managers
	private ToastUtil toastUtil;

	/**
	 * Non-member tokens currently counted. While it is above zero, onTokenAdded rejects members
	 * and further non-members; gotMembershipLookup and onTokenRemoved lower it.
	 */
	private int nonMemberCount = 0;
	/**
	 * Starts true, but onCreate overwrites it from preferences before any token can be added.
	 */
	private boolean seenNonBryqScreenshotTooltip = true;

	// adapters
	ArrayAdapter<User> completionAdapter;
	private ContactListAdapter adapter;

	@Inject
	protected AnalyticsManager analyticsManager;


	Dialog dialog;


	boolean getAdapter = false;
	/**
	 * Used by the send-success callback to keep the sent-message counter.
	 */
	private SharedPreferences prefs;

	@Override
	protected int getContentView() {
		return R.layout.activity_select_recipients;
	}

	@Override
	protected Object[] getModules() {
		return new Object[] { new SelectRecipientsActivityModule() };
	}

	@Override
	protected Activity getActivity() {
		return this;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		prefs = context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);

		toastUtil = new ToastUtil(context, getLayoutInflater());

		hud = (BryqHud) findViewById(R.id.loadingHud);
		smsUtils = new SmsUtils(this, analyticsManager, toastUtil, hud);

		syncContactsView = (SyncContactsView) this
				.findViewById(R.id.syncContactView);

		syncContactsView.setSyncContactViewListener(this);

		sendButton = (ImageButton) findViewById(R.id.sendButton);

		// The adapter needs the sync view and the selection listener before setupList attaches it
		// to the list view.
		adapter = new ContactListAdapter(this);
		adapter.setSyncContactsView(syncContactsView);
		adapter.setSelectionChangeListener(this);
		setupList();


		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sync_contacts);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		nonBryqScreenshotTooltip = (ViewGroup) findViewById(R.id.nonBryqScreenshotTooltip);

        // Tapping the tooltip anywhere dismisses it.
        nonBryqScreenshotTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.gone(nonBryqScreenshotTooltip);
            }
        });



		// prompt the user to sync the contacts, at most twice
		SharedPreferences prefs = context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
		seenNonBryqScreenshotTooltip = prefs.getBoolean(SEEN_NON_MEMBER_SCREENSHOT_TOOLTIP, false);

		boolean dialogAutoOpen = prefs.getBoolean(DIALOG_AUTO_OPEN, false);
		boolean dialogAutoOpenAgain = prefs.getBoolean(DIALOG_AUTO_OPEN_AGAIN, false);
		// Shows the prompt only while contacts aren't loaded. First launch: DIALOG_AUTO_OPEN is
		// false, so it is set and the prompt shows. Second launch: only DIALOG_AUTO_OPEN_AGAIN is
		// false, so it is set and the prompt shows again. Third launch: both flags are true and
		// nothing opens.
		if (!UserManager.getInstance().isLoadedContactList() && !dialogAutoOpen)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(DIALOG_AUTO_OPEN, true);
			prefsEditor.apply();
			this.syncContactsView.showDialog();
		} else if (!UserManager.getInstance().isLoadedContactList() && !dialogAutoOpenAgain) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(DIALOG_AUTO_OPEN_AGAIN, true);
			prefsEditor.apply();
			this.syncContactsView.showDialog();
		}


		// token view
		completionView = (ContactsCompletionView) findViewById(R.id.searchView);
		completionView.setMemberLookupListener(this);

		// Keeps the layout from resizing or panning when the keyboard opens; the keyboard overlays
		// the screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Only the size of this list is used, for the log line below.
		ArrayList<User> users = (ArrayList<User>) UserManager.getInstance()
				.getContacts();
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Disabled to stop repeated sends. The no-connection, lookup-error, empty-phone
				// and send-failure paths all re-enable it, while success leaves the screen or
				// hands off to SMS.
				sendButton.setEnabled(false);

				final Message nm = new Message();
				nm.text = text;
				// The raw text is kept alongside the final text that PlaybackUtil derives from it.
				nm.finalText = PlaybackUtil.getInstance(context).getFinalMessage(text);
				nm.createAt = new Date();
				nm.owner = AccountManager.getInstance().getCurrentUser();
				nm.read = true;

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Online only when an active network exists and reports both available and
				// connected.
				boolean hasNetworkConnection = ((conMgr.getActiveNetworkInfo() != null && conMgr
						.getActiveNetworkInfo().isAvailable()) && (conMgr
						.getActiveNetworkInfo().isConnected()));


				Timber.d("is member: "
						+ ((User) completionView.getObjects().get(0)).isMember);
				Timber.d("is member: "
						+ ((User) completionView.getObjects().get(0)).phone);
				if (!hasNetworkConnection)
				{
					// show error
					toastUtil
							.showToast(context
									.getString(R.string.error_no_connection_message));
					sendButton.setEnabled(true);
				} else if (completionView.getObjects().size() == 1
						&& !((User) completionView.getObjects().get(0)).isMember)
				{
					/* make sure we still don't know the user */
					UI.visible(hud);
					// A single recipient flagged as non-member is looked up again on the server,
					// because their local flag may be stale.
					final ArrayList<User> memberCheck = new ArrayList<User>();
					memberCheck.add((User) completionView.getObjects().get(0));
					UserManager.getInstance().getMembersFromContacts(
							memberCheck, context,
							new UserManagerCallback()
							{
								@Override
								public void gotMembersFromContacts(
										List<User> nonFriends,
										Exception e
										)
								{
									super.gotMembersFromContacts(
											nonFriends, e);
									if (e != null)
									{
										toastUtil
                                                .showToast("An error occurred.");
										UI.gone(hud);
										sendButton
                                                .setEnabled(true);
									} else
									{
										if (e == null)
										{
											// If the server now reports the recipient as a member,
											// the message goes through the app (sendSms false); an
											// empty or non-member result sends it by SMS.
											if (nonFriends != null && nonFriends.size() > 0 && nonFriends.get(0).isMember)
											{
												UI.visible(hud);
												sendMessageToServer(
														nm, false);
											} else
											{
												sendMessageToServer(
														nm, true);
											}
										} else
										{
											sendMessageToServer(nm,
													true);
										}
									}
								}
							});
				} else
				{
					// everything is ok lets save it
					UI.visible(hud);
					// Members, groups and any case other than a lone non-member send without SMS.
					sendMessageToServer(nm, false);
				}
			}
		});

		Timber.d("the user size is: " + users.size());
		// set all the user info for the text view
		completionAdapter = getNewCompletionAdapter();
		completionView.setAdapter(completionAdapter);

		// preselect the recipients of a group thread,
		// otherwise if its a single person we only need their phone number
		if (getIntent().getExtras() != null)
		{
			// Each extra is read without a default, so missing keys leave the field null rather
			// than its initial value.
			text = getIntent().getExtras().getString("text");
            imageUploadPath = getIntent().getExtras().getString("imageUploadPath");
			Timber.d("got image upload path" + imageUploadPath);
			// The file check only logs; sending goes ahead whether or not the file exists.
			if (imageUploadPath != null)
			{
				File f = new File(imageUploadPath);
				if (f.exists())
				{
					Timber.d("upload file exists");
				}

			}
			groupId = getIntent().getExtras().getString("groupId");
            groupUID = getIntent().getExtras().getString("groupUID");
			phoneNum = getIntent().getExtras().getString("phoneNum");

			Timber.d("group id: " + groupId);
            Timber.d("group uid: " + groupUID);

            if (groupId != null)
            {
				Timber.d("got group id");
                // The thread must already be known to ThreadManager, because its participants are
                // read directly.
                MessageThread mt = ThreadManager.getInstance()
                        .getThreadByFbId(groupId);
                // The list selection receives every participant, including the current user, while
                // only the other participants become tokens.
                adapter.setSelectedUsers(mt.participants);
                boolean added = false;
                for (User u : mt.participants)
                {
					if (!AccountManager.isCurrentUser(u.phone))
					{
                        added = true;
                        Timber.d("adding user: " + u.phone + " name: " + u.name);
                        // Prefers the local contact record so the token shows the contact's name;
                        // falls back to the thread's participant object.
                        User contact = UserManager.getInstance().getUser(u.normalizedPhone());
                        if (contact != null)
                        {
                            completionView.addObject(contact);
                        } else
                        {
                            completionView.addObject(u);
                        }
                        
                    }
                }
                // A thread whose only participants are the current user still gets one token.
                // Example: a self-only thread adds no one in the loop, so the current user is
                // added here.
                if (!added && mt.participants.size() > 0)
                {
                    completionView.addObject(AccountManager.getInstance()
							.getCurrentUser());
                }
			} else if (groupUID != null)
			{
				// Same preselection as the groupId branch, but by thread UID and without swapping
				// in the local contact record.
				Timber.d("got group UID");
				boolean added = false;
				MessageThread mt = ThreadManager.getInstance()
						.getThreadByUID(groupUID);
				adapter.setSelectedUsers(mt.participants);
				for (User u : mt.participants)
				{
					if (!AccountManager.isCurrentUser(u.phone))
					{
						added = true;
						completionView.addObject(u);
					}
				}
				if (!added && mt.participants.size() > 0)
				{
					completionView.addObject(AccountManager.getInstance()
							.getCurrentUser());
				}
			} else if (phoneNum != null)
			{
				Timber.d("got phone num");
				// The number is normalized before lookup, so differently formatted numbers can
				// still match a stored contact.
				User u = UserManager.getInstance().getUser(PhoneUtil.normalizePhone(phoneNum));
				if (u != null)
				{
					Timber.d("found contact to send to");
					ArrayList<User> participants = new ArrayList<User>();
					participants.add(u);
					adapter.setSelectedUsers(participants);
					completionView.addObject(u);
				} else
				{
					// this populates the token filter with the phone
					// number
					// but its considered invalid
					Timber.d("putting in phone number");
					// An unknown number becomes a bare User holding only the raw phone.
					User newUser = new User();
					newUser.phone = phoneNum;
					completionView.addObject(newUser);
				}

			}
		}

		// Set only after preselection, so the tokens added above were not passed through
		// onTokenAdded while no listener was set.
		completionView.setTokenListener(this);
		// Shows the send button when preselection added any token.
		evalSendButton();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered here and unregistered in onPause, so the bus delivers events to this screen
		// only while it is resumed.
		bus.register(this);
		syncContactsView.evalUI();
		UI.visible(syncContactsView);
		UI.visible(userListView);

		// Rebuilds the list and completion data on every resume, so contacts synced while away
		// show up.
		showContent();
	}

	@Override
	protected void onPause()
	{
		bus.unregister(this);
		super.onPause();
	}

	/**
	 * Resolves each token to a stored user, derives the thread id from the full participant list
	 * and sends through ThreadManager. sendSms true marks newly created users as non-members and
	 * routes the success callback to SMS instead of the thread list.
	 */
	public void sendMessageToServer(final Message nm, final boolean sendSms)
	{
		// create user object to check to see if user exists or not for server
		// side
		ArrayList<User> userPhones = new ArrayList<User>();
		ArrayList<User> unknownPhones = new ArrayList<User>();

		BryqDataSource dataSource = BryqDataSource.getInstance(context);

		boolean foundAuthor = false;
		for (Object o : completionView.getObjects())
		{
			User userObj = ((User) o);
			String userPhone = userObj.normalizedPhone();

			// Aborts at the first token without a usable phone. Users already created for earlier
			// tokens in this loop remain stored.
			if (StringUtil.empty(userPhone))
			{
				UI.gone(hud);
				sendButton.setEnabled(true);
				toastUtil.showToast(context
						.getString(R.string.error_sending_message));
				return;
			}

			if (AccountManager.isCurrentUser(userObj.normalizedPhone()))
			{
				foundAuthor = true;
			}

			User existingUser = dataSource.findUserByPhone(userObj.normalizedPhone());

			if (existingUser != null)
			{
				/* save existing user */
				userPhones.add(existingUser);
			}
			else
			{
				unknownPhones.add(userObj);

				// sendSms is true only for a single recipient who is not a member.
				userObj.isMember = !sendSms;

				/* create the user */
				existingUser = dataSource.createUser(userObj);

				userPhones.add(existingUser);
			}
		}

		// The sender is always part of the participant list, so the thread id covers them even
		// when they were not a token.
		if (!foundAuthor)
		{
			userPhones.add(AccountManager.getInstance().getCurrentUser());
		}

		if (imageUploadPath != null)
		{
			Timber.d("setting image upload url");
			nm.imageUrl = imageUploadPath;
		}
		// The id depends on every participant, including the sender added above.
		nm.threadId = StringUtil.generateUIDUsers(userPhones);

		MessageThread mt = ThreadManager.getInstance().getThreadByFbId(nm.threadId);
		// With no existing thread, a new one is built whose id and UID both equal the derived
		// thread id.
		if (mt == null)
		{
			mt = new MessageThread();
			mt.participants = userPhones;
			mt.id = nm.threadId;
			mt.UID = nm.threadId;
		}


		ThreadManager.getInstance()
				.sendMessage(mt, nm, context,
						new AbstractMessageDataInitListener() {

							@Override
							public void messageSendSuccess(MessageThread mt,
														   Message m,
														   Exception e)
							{
								analyticsManager.sentMessage(nm);

								// The counter only grows while below 3. Example: after the third
								// success it reads 3, and later sends leave it there.
								if (prefs.getInt("secondBryqSent", 0) < 3)
								{
									saveSentBryq(prefs);
								}

								// sendSms was fixed when this call was made, before the callback
								// runs, so a late membership change does not affect it.
								if (sendSms)
								{
									// recipient is not a member, send by sms
									smsUtils.sendSmsMessage(
											m,
											mt.displayedUser().normalizedPhone());
								} else
								{
									analyticsManager.trackSentBryq(m);
									UI.gone(hud);

									// CLEAR_TOP with SINGLE_TOP reuses an existing thread list
									// instance below this screen and passes it the new thread id;
									// this screen then finishes.
									Intent startIntent = new Intent(
											context, ThreadListActivity.class);
									startIntent.putExtra("sentThreadId",
											nm.threadId);
									startIntent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(startIntent);
									finish();
								}

							};

							@Override
							public void messageSendFailed(
									MessageThread mt,
									Exception e)
							{
								UI.gone(hud);

								Timber.d("failed sending message");
								sendButton.setEnabled(true);
								
								toastUtil
										.showToast(context
												.getString(R.string.error_sending_message));

							}
						});

	}
	/**
	 * Reads the stored count, adds one and writes it back asynchronously with apply.
	 */
	private void saveSentBryq(SharedPreferences prefs)
	{
		Editor prefsEditor = prefs.edit();
		int sentCount = prefs.getInt("secondBryqSent", 0) + 1;
		prefsEditor.putInt("secondBryqSent", sentCount);
		prefsEditor.apply();
	}

	/**
	 * Rebuilds only once onCreate has set an adapter; otherwise it just logs.
	 */
	public void reloadCompletionData()
	{
		if (completionAdapter != null)
		{
			Timber.d("trying to reload completion adapter item count "
					+ UserManager.getInstance().getContacts().size());
			completionAdapter = getNewCompletionAdapter();
			completionView.setAdapter(completionAdapter);
		}

		else
		{
			Timber.d("skipping resetting adapter");
		}
	}

	/**
	 * Builds the autocomplete source from all contacts, crew and recent users, sorted with members
	 * first and then by display name, or by phone when there is no name. Example: member "Zed"
	 * sorts before non-member "Amy", and non-member "Bob" sorts before "amy" because compareTo is
	 * case-sensitive.
	 */
	public FilteredArrayAdapter getNewCompletionAdapter()
	{
		BryqDataSource bryqDataSource = BryqDataSource.getInstance(context);
		List<User> preSortedUsers = new ArrayList<>(bryqDataSource.findAllContacts());

		List<User> crew = bryqDataSource.findAllCrewUsers();
		// Removing before adding keeps a user present in both lists from appearing twice, as far
		// as User equality matches them; the crew copy replaces the contact copy.
		preSortedUsers.removeAll(crew);
		preSortedUsers.addAll(crew);

		List<User> recent = bryqDataSource.findAllRecentUsers();
		preSortedUsers.removeAll(recent);
		preSortedUsers.addAll(recent);

		Collections.sort(preSortedUsers, new Comparator<User>() {
			@Override
			public int compare(User user, User user2) {
				String cmp1;
				if (user.hasContactsDisplayName()) {
					cmp1 = user.contactsDisplayName();
				} else {
					cmp1 = user.phone;
				}

				String cmp2;
				if (user2.hasContactsDisplayName()) {
					cmp2 = user2.contactsDisplayName();
				} else {
					cmp2 = user2.phone;
				}

				if (user.isMember && !user2.isMember) {
					return -1;
				} else if (!user.isMember && user2.isMember) {
					return 1;
				} else {
					return cmp1.compareTo(cmp2);
				}
			}
		});

		return new FilteredArrayAdapter<User>(this, R.layout.autocomplete_list_item, R.id.name, preSortedUsers) {

			@Override
			protected boolean keepObject(User obj, String mask) {
				mask = mask.toLowerCase();
				boolean found = false;
				boolean contacts_found = false;

				if (obj.name != null && obj.name.length() > 0) {
					found = obj.name.toLowerCase().contains(mask);
				}

				if (obj.contactsName != null && obj.contactsName.length() > 0) {
					contacts_found = obj.contactsName.toLowerCase().contains(
							mask);
				}

				if (!(found || contacts_found)) {
					if (obj.phone != null && obj.phone.length() > 0) {
						found = obj.phone.contains(mask);
					}

				} else {
					found = found || contacts_found;
				}

				return found;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// With a contacts display name, the row shows the name above shortDisplay; without
				// one, shortDisplay alone. Members are drawn in orange with the second line hidden
				// in both cases.
				User u = getItem(position);

				View view = super.getView(position, convertView, parent);

				TextView text1 = (TextView) view.findViewById(R.id.name);
				TextView text2 = (TextView) view.findViewById(R.id.number);

				UI.visible(text1);
				UI.visible(text2);

				if (u.hasContactsDisplayName()) {
					text1.setText(u.contactsDisplayName());
					text2.setText(u.shortDisplay);
				} else {
					text1.setText(u.shortDisplay);
					UI.gone(text2);
				}

				// sets the avatar
				ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

				if (u.isMember) {

					text1.setTextColor(context.getResources().getColorStateList(R.color.bryq_orange));
					UI.gone(text2);
				} else {
					text1.setTextColor(context.getResources().getColorStateList(R.color.dark_grey_text));
				}

				UI.renderAvatar(avatar, context, u);
				return view;
			}

		};

	}

	/**
	 * Runs from onCreate and again from every showContent, so it reattaches the adapter and
	 * reconfigures the action bar each time.
	 */
	public void setupList()
	{
		userListView = (StickyListHeadersListView) this
				.findViewById(R.id.list);

        userListView.setAdapter(adapter);

		ActionBar actionBar = getActionBar();
		configureActionBar(actionBar);
	}

	public void evalSendButton()
	{
		// Visibility follows the number of tokens: at least one shows the button, zero hides it.
		if (completionView.getObjects().size() > 0)
		{
			UI.visible(sendButton);
		} else
		{
			UI.gone(sendButton);
		}

	}

	@Override
	public void selectionChanged(String namelist)
	{
		Timber.d("Got call");
		// A whitespace-only name list counts as empty and hides the button.
		if (namelist == null || namelist.trim().length() == 0)
		{
			UI.gone(sendButton);
		} else
		{
			UI.visible(sendButton);
		}

	}

	@Override
	public void selectionAdded(User u)
	{
		// Selections in the contact list are mirrored into the token field.
		completionView.addObject(u);
	}

	@Override
	public void selectionRemoved(User u)
	{
		completionView.removeObject(u);
	}

	/**
	 * Reloads contacts, rebuilds the list and completion adapter, then copies the current tokens
	 * back into the list selection so the checked rows survive the reload.
	 */
	@Override
	public void showContent()
	{
		adapter.reloadContactList();
        setupList();

		reloadCompletionData();
		if (completionView != null)
		{
			ArrayList<User> userList = new ArrayList<User>();

			for (Object o : completionView.getObjects())
			{
				User userObj = ((User) o);
				userList.add(userObj);
			}
			adapter.setSelectedUsers(userList);
		}

		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void hideContent()
	{
		SharedPreferences prefs = context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		Timber.d("called hide content");
		if (UserManager.getInstance().isLoadedContactList()
				|| UserManager.getInstance().isLoadingContactList())
		{
			Timber.d("setting the prefs");
			prefsEditor.putBoolean(DIALOG_AUTO_OPEN, true);
			prefsEditor.putBoolean(DIALOG_AUTO_OPEN_AGAIN, true);
			prefsEditor.apply();
		}
	}

	/**
	 * Replaces the default action bar content with a full-size custom title view.
	 */
	private void configureActionBar(ActionBar actionBar)
	{
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_custom_titleonly, null);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText("Send bryq...");
		titleView.setTextColor(this.getResources().getColor(R.color.bryq_orange));
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(view, lp);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Timber.d("restoring from saved state  ");
		// restart from the start activity instead of restoring this screen
		// Tokens and nonMemberCount are not restored, and the flow starts over from StartActivity.
		Intent startActivityIntent = new Intent(context, StartActivity.class);

		// CLEAR_TOP finishes any activities above an existing StartActivity instance.
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startActivityIntent);
		finish();
	}

	@Override
	public void onTokenAdded(Object token)
	{
		Timber.d("added token " + token);
		if (token instanceof User)
		{

			User recip = UserManager.getInstance().getUser(((User) token).normalizedPhone());
			// Only checked when the number matches a stored user, so an unknown number equal to
			// the sender's falls through to the non-member cases.
			if (recip != null
					&& recip.normalizedPhone().equals(
							AccountManager.getInstance(this).getCurrentUser()
									.normalizedPhone()))
			{
				toastUtil.showToast(getString(R.string.not_bryq_to_self));
				completionView.removeObject(token);
				sendButton.setEnabled(true);

				return;
			}

			if (recip == null)
			{
				Timber.d("user is null");
			}

			if (((User) token).normalizedPhone() == null
					|| ((User) token).normalizedPhone().length() == 0)
			{
				nonMemberCount++;
				Timber.d("non member count:" + nonMemberCount);
				adapter.removeUser((User) token);
				completionView.removeObject(token);
				toastUtil
						.showToast("Hey, this is not a valid phone number.");
			} else if (recip != null
					&& (AccountManager.isCurrentUser(recip.phone) || recip.isMember)
					&& nonMemberCount == 0)
			{

				// for all members add them to the list no matter if
				// group or not
				adapter.addUser(recip);

			} else if (recip != null
					&& (AccountManager.isCurrentUser(recip.phone) || recip.isMember))
			{
				// a non member is already selected, members can't be added
				// alongside
				adapter.removeUser(recip);
				completionView.removeObject(token);
				toastUtil
						.showToast(getString(R.string.error_only_one_non_member));
			} else if (completionView.getObjects().size() <= 1
					&& nonMemberCount <= 0)
			{
				// if we have added to the list and only added one user
				// and they are not a member update UI

				if (!seenNonBryqScreenshotTooltip)
				{
					// add tool tip for taking screen shot for non bryq member
					UI.visible(nonBryqScreenshotTooltip);
					// Marked seen in memory and persisted with a synchronous commit, so the
					// tooltip does not reappear on this screen or a later launch.
					seenNonBryqScreenshotTooltip = true;
					Animation anim = AnimationUtils.loadAnimation(
							context, R.anim.walkthrough_bounce);
					// Overrides the animation resource's duration with 450 ms.
					anim.setDuration(450);
					nonBryqScreenshotTooltip.setAnimation(anim);
					anim.start();

					SharedPreferences prefs = context.getSharedPreferences(
							"bryq_data", Context.MODE_PRIVATE);
					Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean(
							SEEN_NON_MEMBER_SCREENSHOT_TOOLTIP, true);
					prefsEditor.commit();
				}

				nonMemberCount++;
			} else
			{
				// Counted before removal so that the onTokenRemoved decrement leaves the count
				// where it was.
				nonMemberCount++;
				Timber.d("non member count:" + nonMemberCount);
				// non members can only be sent to one at a time
				adapter.removeUser((User) token);
				completionView.removeObject(token);
				toastUtil
						.showToast("Hey, send to non bryq users one at a time, no groups :)");
			}
		}

		evalSendButton();
	}

	/**
	 * Removing a non-member, or a number with no local record, lowers nonMemberCount while one is
	 * counted (gotMembershipLookup already uncounted a member's number). The adapter selection is
	 * cleared either way.
	 */
	@Override
	public void onTokenRemoved(Object token)
	{
		Timber.d("removing token" + token + " hashcode:" + token.hashCode());
		if (token instanceof User)
		{

			User recip = UserManager.getInstance().getUser(((User) token).normalizedPhone());
			if (recip == null)
			{
				Timber.d("removed useris null ");
			}
			if (recip != null
					&& (AccountManager.isCurrentUser(recip.phone) || recip.isMember))
			{
				Timber.d("removing member token or current user");
			} else if (recip == null || (recip != null && !recip.isMember))
			{
				Timber.d("decrementing count not member"
						+ ((User) token).normalizedPhone());
				// The guard keeps the count from dropping below zero on this path.
				if (nonMemberCount > 0)
					nonMemberCount--;
			}
			adapter.removeUser((User) token);
		} else
		{
			Timber.d("This is not a user object");
		}
		evalSendButton();
	}

	@Override
	public void gotMembershipLookup(boolean isMember, String phone)
	{
		if (phone != null && isMember && completionView.getObjects().size() > 0)
		{
			for (Object o : completionView.getObjects())
			{
				User u = (User) o;

				// check to see if the phone number got assigned a member
				if (!u.isMember
						&& u.normalizedPhone() != null
						&& u.normalizedPhone().length() > 0
						&& u.normalizedPhone()
								.equals(PhoneUtil.normalizePhone(phone)))
				{
					Timber.d("assigning membership to " + u.phone);
					// user is already added at this point
					// we are just missing one data point for the view
					u.isMember = true;
					if (u.isMember)
					{
						nonMemberCount--;
					}
					Timber.d("non member count is now" + nonMemberCount);
					completionView.postInvalidate();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data)
	{
		if (requestCode == RESULT_OK)
			Timber.d("Send Message");
		else
			Timber.d("Send Message");

	}

	@Override
	protected void onDestroy()
	{
		Timber.d("called on destroy");
		super.onDestroy();
		// UserManager is a process-wide singleton, so the sync view is detached from it here,
		// before the activity goes away.
		UserManager.getInstance().removeLoadContactsListener(syncContactsView);
		// Pushes any queued analytics events before the activity goes away.
		analyticsManager.flush();
	}

}
