/*
 * Keeps the app's stored users in step with the device address book and with the server's member,
 * crew and recent data, holding the results in one shared instance. A contacts load runs on an
 * AsyncTask: it reads every contact that has a phone number, normalizes each number, creates or
 * links a User through BryqDataSource, stores each raw contact's version, then posts the phone
 * list to the find-friends endpoint and swaps the matched members into the cached lists before
 * telling load listeners. After a sync, a ContentObserver on the contacts URI compares raw-contact
 * versions with the stored ones and relinks, refreshes or unlinks the matching users. Crew and
 * recent flags come from two Firebase paths keyed by the current user's pubId, read once in
 * sequence or followed by child listeners kept per path. clearData resets the caches, flags and
 * all listeners.
 */
package com.dornevan.app.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;

import com.dornevan.app.activities.util.AbstractValueEventListener;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.tasks.AvatarDownloadTask;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.StringUtil;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The context given to the constructor is kept for every data source, content resolver and system
 * service lookup, including the work done later by the observer, the AsyncTasks and the network
 * callbacks.
 */
public class UserManager extends BaseManager {

	/**
	 * Written only by getInstance(Context); the no-argument getInstance returns whatever is here,
	 * which is null until that first call.
	 */
	static UserManager instance;
    public static String BRYQ_CREW_PHONE = "12125550100";
    public static String BRYQ_CREW_NAME = "Bryq crew";

	/**
	 * tmpContacts is rebuilt on the background thread of each load and copied into contacts only
	 * when the member lookup reports back, so readers of contacts never see a half-built list.
	 */
	private ArrayList<User> tmpContacts = new ArrayList<>();
	/**
	 * Replaced with a new list at the start of each find-friends response; the load callback then
	 * takes this same list as members.
	 */
	private ArrayList<User> tmpMembers = new ArrayList<>();
	/**
	 * loadedContactList becomes true when a full load finishes; loadingContactList stays true from
	 * the start of a load until its member lookup reports back, and both return to false in
	 * clearData.
	 */
	private boolean loadedContactList = false;
    private boolean loadingContactList = false;
	private HashMap<String, User> contactsPhoneMap = new HashMap<>();
	private ArrayList<User> contacts = new ArrayList<>();
    private ArrayList<User> members = new ArrayList<>();
	private ArrayList<User> friends = new ArrayList<>();
	private ArrayList<User> crew = new ArrayList<>();
	private ArrayList<User> recent = new ArrayList<>();
    /**
     * Registered listeners hear onTaskStarted and onTaskCompleted for every load, on top of the
     * listener passed to that load.
     */
    private List<OnLoadContactsListener> loadContactsListeners = new ArrayList<>();
    /**
     * Maps each Firebase path to the child listener attached there; a key being present is what
     * keeps loadCrew and loadRecentRecipients from attaching a second listener to the same path.
     */
    private Hashtable<String, ChildEventListener> eventListeners = new Hashtable<>();

	private Context context;
	public UserManager(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Creates the instance on the first call only; later calls ignore their context, so the first
	 * caller's context is the one kept for the life of the instance.
	 */
	public static UserManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserManager(context);
		}
		return instance;
	}

	/**
	 * Drops an entry equal to the current user before returning; the list handed back is the
	 * cached field itself, so callers see a later load's replacement only by calling again.
	 */
	public List<User> getFriends() {
        friends.remove(AccountManager.getInstance(context).getCurrentUser());
		return friends;
	}

	/**
	 * Returns null until getInstance(Context) has run once; callbacks in this class call it, so
	 * the instance must already exist by then.
	 */
	public static UserManager getInstance() {
		return instance;
	}

    /**
     * Detaches each listener from the path it was added under and empties the map, so a later
     * load attaches again.
     */
    public void removeAllFirebaseListeners() {
        Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();
        Set<String> keys = eventListeners.keySet();
        for(String key: keys) {
            ChildEventListener listener = eventListeners.get(key);
            // The reference is rebuilt from the stored path, the same path string loadCrew and
            // loadRecentRecipients used when attaching, so each listener is removed from where it
            // was added.
            firebase.child(key).removeEventListener(listener);
        }
        eventListeners.clear();
    }

    /**
     * Duplicates by equals are ignored, so a listener added twice is still told only once per
     * event.
     */
    public void addLoadContactsListener(OnLoadContactsListener listener) {
        if (!loadContactsListeners.contains(listener)) {
            Timber.d("adding listener");
            loadContactsListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing beyond logging false.
     */
    public void removeLoadContactsListener(OnLoadContactsListener listener) {
        Timber.d("remove did has item is "+loadContactsListeners.remove(listener));
    }

	public List<User> getContacts() {
		return contacts;
	}

	public boolean isLoadedContactList() {
		return loadedContactList;
	}

	/**
	 * Lets callers mark the list as loaded or not without running a load; it does not touch
	 * loadingContactList.
	 */
	public void setLoadedContactList(boolean loadedContactList) {
		this.loadedContactList = loadedContactList;
	}

    public boolean isLoadingContactList() {
        return loadingContactList;
    }


    /**
     * A null phone returns null without touching the data source; otherwise this does the same
     * lookup as getUserByPhone. Records made in this class store normalized phones, and the
     * lookups here pass normalized numbers as well.
     */
    public User getUser(String phone) {
		User user = null;
		if (phone == null) {
			return user;
		} else {
			BryqDataSource dataSource = BryqDataSource.getInstance(context);
			user = dataSource.findUserByPhone(phone);
		}
		return user;
	}

	public Collection<User> getUserList() {
		BryqDataSource ds = BryqDataSource.getInstance(context);
		return ds.findAllUsers();
	}

	/**
	 * Passes the phone straight to the data source, null included, unlike getUser.
	 */
	public User getUserByPhone(String phone) {
		BryqDataSource dataSource = BryqDataSource.getInstance(context);
		return dataSource.findUserByPhone(phone);
	}

	/**
	 * Returns null for null input; otherwise returns whatever createUser hands back, which callers
	 * in this class then use in place of the object they passed.
	 */
	public User addUser(User u) {
		User user = null;
		if (u != null) {
			BryqDataSource dataSource = BryqDataSource.getInstance(context);
			user = dataSource.createUser(u);
		}
		return user;
	}

    /**
     * openContactPhotoInputStream with preferHighres false returns the thumbnail stream, or null
     * when the contact has no photo. The stream is opened only to test for a photo and is closed
     * at once, with any close error ignored. Callers pass the contact URI, not the photo sub-URI.
     */
    public boolean checkThumbnailUriExists(Uri fileUri) {
        InputStream is = Contacts.openContactPhotoInputStream(context.getContentResolver(), fileUri, false);

        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
            return true;
        }

        return false;
    }

	/**
	 * Every method has an empty body, so callers override only the results they care about; in
	 * this class only gotMembersFromContacts is ever invoked.
	 */
	public static abstract class UserManagerCallback {
		public void gotResult(boolean success, Exception error) {
		};
		public void gotMembersFromContacts(List<User> nonFriends, Exception error){
		};
		public void userBlocked(boolean success, Exception error) {
		};
		public void userAlreadyBlocked(Exception error) {
		};
		public void userUnBlocked(boolean success, Exception error) {
		};
		public void gotUser(User user, Exception error) {
		};
		public void gotUsers(List<User> user, Exception error) {
		};
		public void gotPhotoCompletedJson(Boolean success, JsonObject response, Exception error) {
		};

		public void unauthorizedAccess(){

		}
	}

	/**
	 * Builds the phone list in the same order as users, one normalized number each, so users must
	 * be non-null; an empty list still posts an empty phones array.
	 */
	public void getMembersFromContacts(List<User> users, final Context context, final UserManagerCallback callback) {
		ArrayList<String> toPhones = new ArrayList<String>();
		for (int i = 0; i < users.size(); i++) {
			toPhones.add(users.get(i).normalizedPhone());
		}

		// do api call here.
		getMembersFromContactsByPhones(toPhones, context, callback);
	}

	/**
	 * Posts the phones under the array key "phones[]" with an empty plain parameter map and the
	 * current user's access token, so a current user must be set on AccountManager before this is
	 * called.
	 */
	public void getMembersFromContactsByPhones(List<String> phones, final Context context, final UserManagerCallback callback) {
		Map<String, String> params = new HashMap();
		HashMap<String, List<String>> listParams = new HashMap<String, List<String>>();
		listParams.put("phones[]", phones);
		NetworkManager networkManager = NetworkManager.getInstance();
		String url = NetworkManager.apiURLForPath("/users/me/find_friends_from_phones");
        Timber.d("find friends phones url is"+url);
		networkManager.POST(url, params, listParams, null, false, AccountManager.getInstance().getCurrentUser().getAccessToken(), new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject jsonObject) {
                // A fresh list per response means an earlier caller's list is never changed; on
                // the error path the callback gets this empty list.
                tmpMembers = new ArrayList<>();
                if (e == null) {
                    Timber.d("response from friend fetch call (get members) " + jsonObject.toString());
                    JsonObject response = jsonObject.getAsJsonObject("response");
                    JsonObject status = response.getAsJsonObject("status");
                    JsonElement statusCode = status.get("code");
                    int code = statusCode.getAsInt();

                    // A status code of -1 logs the account out, and the callback is not called on
                    // this path, so a contacts load waiting on it leaves loadingContactList set.
                    if (code == -1) {
                        AccountUtil.getInstance().logout(context, true, (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                        Timber.d("got status code neg one");
                    } else {
                        Timber.d("the status code is "+code);
                        JsonObject data = response.getAsJsonObject("data");
                        JsonArray friendsArray = data.getAsJsonArray("users");
                        User userResponse = null;
                        // A missing users array skips the loop and the callback receives an empty
                        // list.
                        if (friendsArray != null) {
                            for (JsonElement userObj : friendsArray) {
                                Gson gson = new Gson();
                                userResponse = gson.fromJson(userObj, User.class);

                                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                                // Matches on the normalized phone; an unknown number gets a new
                                // record already marked as a contact, which createUser stores
                                // before the fields below are filled in.
                                User dbExistingUser = dataSource.findUserByPhone(userResponse.normalizedPhone());

                                if (dbExistingUser == null) {
                                    dbExistingUser = new User();
                                    dbExistingUser.phone = userResponse.normalizedPhone();
                                    dbExistingUser.normalDisplay = PhoneUtil.normalDisplay(dbExistingUser.phone);
                                    dbExistingUser.shortDisplay = PhoneUtil.shortDisplay(dbExistingUser.phone);
                                    dbExistingUser.isContact = true;
                                    dbExistingUser = dataSource.createUser(dbExistingUser);
                                }

                                // The server name overwrites the stored one, trimmed when present,
                                // and pubId is copied as is.
                                dbExistingUser.name = userResponse.name;
                                if (dbExistingUser.name != null) {
                                    dbExistingUser.name = dbExistingUser.name.trim();
                                }
                                dbExistingUser.pubId = userResponse.pubId;
                                // The stored URL is kept before any overwrite so the branch below
                                // can compare it with the server's.
                                String existingProfilePhotoUrl = dbExistingUser.profilePhotoUrl;

                                if (StringUtil.empty(userResponse.profilePhotoUrl)) {
                                    dbExistingUser.profilePhotoUrl = userResponse.profilePhotoUrl;
                                    dbExistingUser.profilePhotoCircleUrl = userResponse.profilePhotoCircleUrl;
                                    dbExistingUser.profilePhotoUrl = userResponse.profilePhotoUrl;
                                    dbExistingUser.profilePhotoUpdated = true;
                                } else if ((StringUtil.notEmpty(userResponse.profilePhotoUrl)) && (StringUtil.empty(existingProfilePhotoUrl) || !existingProfilePhotoUrl.equals(userResponse.profilePhotoUrl) || !dbExistingUser.profilePhotoUpdated)) {
                                    Timber.d("updating user photo");
                                    dbExistingUser.profilePhotoUpdated = false;
                                    dbExistingUser.profilePhotoUrl = userResponse.profilePhotoUrl;
                                    dbExistingUser.profilePhotoCircleUrl = userResponse.profilePhotoCircleUrl;
                                    dbExistingUser.profilePhotoUrl = userResponse.profilePhotoUrl;
                                    dataSource.updateUser(dbExistingUser);

                                    AvatarDownloadTask avatarDownloadTask = new AvatarDownloadTask(dbExistingUser, context, null);
                                    avatarDownloadTask.execute();
                                }

                                // The remaining server fields are copied and the record saved
                                // again whether or not the photo branch ran, and every parsed user
                                // is added to the result list.
                                dbExistingUser.bryqFirstName = userResponse.bryqFirstName;
                                dbExistingUser.bryqLastName = userResponse.bryqLastName;
                                dbExistingUser.isMember = userResponse.isMember;
                                dbExistingUser.newUser = userResponse.newUser;

                                dataSource.updateUser(dbExistingUser);
                                tmpMembers.add(dbExistingUser);
                            }

                        }
                        // On success the error passed on is null.
                        if (callback != null) {
                            callback.gotMembersFromContacts(tmpMembers, e);
                        }
                    }
                } else {
                    // On a request failure the callback gets the empty list together with the
                    // exception.
                    e.printStackTrace();
					if (callback != null) {
						callback.gotMembersFromContacts(tmpMembers, e);
					}
                }
            }
        });
	}

    /**
     * When the load reports completion, the current user's syncContacts flag is set and saved, the
     * contacts observer is registered, and the counts of contacts and friends in the data source
     * are sent to analytics.
     */
    public void syncContacts(final Context context) {
        loadPhoneContacts(context, new OnLoadContactsListener() {
            @Override
            public void onTaskStarted() {
                Timber.d("Data preload startedDataInit ");
            }

            @Override
            public void onTaskCompleted() {
                AccountManager.getInstance().getCurrentUser().syncContacts = true;
                AccountManager.getInstance().saveCurrentUser();
                // Registering here, after the raw-contact versions have been stored by the load,
                // gives the observer a baseline to compare against.
                UserManager.getInstance().registerContactChangeObserver();

                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                AnalyticsManager.getInstance(context).trackSyncContacts(dataSource.countAllContacts(), dataSource.countAllFriends());
            }
        });
    }

    public void registerContactChangeObserver() {
        // notifyForDescendants is true, so changes below the contacts URI also reach mObserver.
        // An earlier registration is dropped first, so mObserver is registered once.
        context.getContentResolver().unregisterContentObserver(mObserver);
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
    }

    /**
     * A load reports completion only through the member lookup callback, so argListener and the
     * registered listeners hear onTaskCompleted after the server has answered, not when the
     * AsyncTask returns.
     */
    private void loadPhoneContacts(Context context, final OnLoadContactsListener argListener) {
    	// While a load is running, each registered listener and argListener get onTaskStarted and
    	// onTaskCompleted at once, before that load ends; the running load then calls the
    	// registered listeners again when it finishes.
    	if (loadingContactList) {
			Timber.d("already loading contacts list. returning.");
			for (OnLoadContactsListener l: loadContactsListeners) {
				l.onTaskStarted();
			}

			if (loadContactsListeners != null) {
				for (OnLoadContactsListener l: loadContactsListeners) {
					l.onTaskCompleted();
				}
			}

			if (argListener != null) {
				argListener.onTaskStarted();
				argListener.onTaskCompleted();
			}
		} else {
			// Set before the task starts so a second call in the meantime takes the branch above;
			// it is cleared only by the member lookup callback or by clearData.
			loadingContactList = true;
			for (OnLoadContactsListener l: loadContactsListeners) {
				l.onTaskStarted();
			}

            // All reading and writing happens in doInBackground, including starting the member
            // lookup; onPostExecute does nothing, since completion is reported from the lookup
            // callback.
            new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					Timber.d("loading contact list");
				}

				@Override
				protected Void doInBackground(Void... params) {
					tmpContacts = new ArrayList<>();
					final HashMap<String, User> tmpContactsByPhone = new HashMap<>();
//                  phone numbers to contacts
                    ContentResolver cr = context.getContentResolver();
                    // The first query collects the IDs of contacts with HAS_PHONE_NUMBER = 1, and
                    // the second fetches every phone row for them in one IN clause; for IDs 4 and
                    // 9 the clause reads "contact_id IN  ( 4,9 ) ".
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, Contacts.HAS_PHONE_NUMBER + " = 1", null, null);
                    // With no such contacts the phone query is skipped and tmpContacts stays
                    // empty, but the raw-contact snapshot and the member lookup still run.
                    if (cur.moveToFirst()) {
                        List<String> contactIds = new ArrayList<String>();
                        String id;
                        String[] phoneNumbersSelectColumns;
                        String phoneNumbersSelectWhere = "";

                        do {
                            id = cur.getString(cur.getColumnIndexOrThrow(Contacts._ID));
                            contactIds.add(id);
                        } while (cur.moveToNext());

                        phoneNumbersSelectColumns = new String[3];
                        phoneNumbersSelectColumns[0] = Phone.NUMBER;
                        phoneNumbersSelectColumns[1] = Contacts.DISPLAY_NAME;
                        phoneNumbersSelectColumns[2] = Phone.CONTACT_ID;
                        phoneNumbersSelectWhere = "" + Phone.CONTACT_ID + " IN  ( " + StringUtils.join(contactIds, ",") + " ) ";

                        Cursor pCur = cr.query(Phone.CONTENT_URI, phoneNumbersSelectColumns, phoneNumbersSelectWhere, null, null);

                        // Each phone row is handled on its own, so a contact with two numbers
                        // yields two users sharing one contactId.
                        while (pCur.moveToNext()) {
                            String name = pCur.getString(pCur.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                            id = pCur.getString(pCur.getColumnIndexOrThrow(Phone.CONTACT_ID));
                            // formatNumber keeps only letters and digits, so "(555) 010-2030"
                            // becomes "5550102030" before normalizePhone runs.
                            String contactNumber = formatNumber(pCur);
                            String normalizedPhone = PhoneUtil.normalizePhone(contactNumber);

                            // Numbers that normalize to null or an empty string are skipped and
                            // never added to tmpContacts.
                            if ((normalizedPhone != null) && (normalizedPhone.length() > 0)) {
                                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                                User u = dataSource.findUserByPhone(normalizedPhone);
                                // A new record starts with isContact false so the block below
                                // links it to this contact right away.
                                if (u == null) {
                                    u = new User();
                                    u.phone = normalizedPhone;
                                    u.normalDisplay = PhoneUtil.normalDisplay(contactNumber);
                                    u.shortDisplay = PhoneUtil.shortDisplay(contactNumber);
                                    u.isContact = false;

                                    u = dataSource.createUser(u);
                                }

                                // Only users not yet linked receive the name, contact ID and URIs;
                                // a user already linked keeps its earlier address-book data even
                                // if the contact was renamed.
                                if (!u.isContact) {
                                    u.contactsName = name;
                                    u.isContact = true;
                                    u.contactId = id;
                                    // The string ID is parsed into a Long for the contact URI, and
                                    // Photo.CONTENT_DIRECTORY is appended to that to get the photo
                                    // URI stored beside it.
                                    Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, new Long(id));
                                    Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);

                                    u.addressBookImageUri = photoUri;
                                    u.addressBookUri = contactUri;
                                    u.addressBookImageUriAsString = photoUri.toString();
                                    u.hasAvatar = new Boolean(checkThumbnailUriExists(u.addressBookUri));
                                    dataSource.updateUser(u);
                                }

                                // Every valid number is added, so the same number listed twice
                                // adds the same user twice.
                                tmpContacts.add(u);
                            }
                        }
                        pCur.close();
                    }
                    cur.close();


                    // Stores every raw contact's ID, version and contact ID; this is the baseline
                    // mObserver compares against when the address book changes.
                    Cursor rawCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.CONTACT_ID}, null, null, null );
                    final int rawcurcount = rawCursor.getCount();
                    if (rawcurcount > 0) {
                        BryqDataSource dataSource = BryqDataSource.getInstance(context);
                        Timber.d("startedDataInit");

                        while (rawCursor.moveToNext())  {
                            long id = rawCursor.getLong(rawCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                            int version = rawCursor.getInt(rawCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                            long contactId = rawCursor.getLong(rawCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                            dataSource.upsertRawContact(id, contactId, version);
                        }
                        Timber.d("done");
                    }
                    rawCursor.close();
					// Called from the background thread; when the lookup reports, the collected
					// lists replace the cached ones, friends becomes a copy of members, the flags
					// are updated, and argListener is told before the registered listeners.
					getMembersFromContacts(tmpContacts, context, new UserManagerCallback() {
						@Override
						public void gotMembersFromContacts(List<User> argFriends, Exception error) {
							// tmpMembers is the same list the lookup passed in as argFriends,
							// since the lookup hands that field to this callback.
							members = tmpMembers;
							friends = new ArrayList<User>(members);
							contactsPhoneMap = tmpContactsByPhone;
							contacts = tmpContacts;
                            loadedContactList = true;
                            loadingContactList = false;


                            if (argListener != null) {
                                argListener.onTaskCompleted();
                            }

							if (loadContactsListeners != null) {
								for (OnLoadContactsListener l: loadContactsListeners) {
									l.onTaskCompleted();
								}
							}
							Timber.d("Completed recents crew");
						}
					});
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
            }.execute();
        }
    }

    /**
     * The Handler is created on the thread that builds this UserManager, which needs a Looper, and
     * onChange is delivered on that thread. The two-argument onChange is the newer overload, hence
     * the NewApi suppression.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @SuppressLint("NewApi")
		@Override
        public void onChange(boolean selfChange, Uri contentUri) {
            super.onChange(selfChange, contentUri);

            BryqDataSource dataSource = BryqDataSource.getInstance(context);
            ContentResolver cr = context.getContentResolver();
            // Every change rereads all raw contacts, so the work grows with the size of the
            // address book, not with the size of the change.
            Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.CONTACT_ID}, null, null, null );

            final int curcount = cur.getCount();
            if (curcount > 0) {
                while (cur.moveToNext()) {
                    Long id = cur.getLong(cur.getColumnIndex(ContactsContract.RawContacts._ID));
                    int version = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    int contactId = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                    int currentVer = dataSource.getVersionForRawContact(id);
                    // Only raw contacts whose version differs from the stored one are processed;
                    // unchanged ones are skipped without any write.
                    if (currentVer != version) {
                        long old = dataSource.getContactForRawContact(id);
                        // A negative result means no mapping is stored for this raw ID, so one is
                        // stored and the contact's users are refreshed or created through
                        // updateContact.
                        if (old < 0) {
                            Timber.d("no contact for that raw id");
                            dataSource.upsertRawContact(id, contactId, version);
                            updateContact(contactId);
                        } else if ((old != contactId) && (contactId == 0)) {
                            Timber.d("contact has been deleted remove remove from contacts table");
                            // contact deleted so drop contact link
                            final List<User> contacts = dataSource.findUsersByContactId(old);
                            for(User u:contacts) {
                                u.isContact = false;
                                u.contactsName = "";
                                u.hasAvatar = false;
                                u.addressBookImageUriAsString = "";
                                u.addressBookImageUri = null;
                                u.addressBookUriAsString = "";
                                dataSource.updateUser(u);
                            }
                            dataSource.deleteContactForRawContact(id);
                            Timber.d("CONTACT IDS ARE DIFF NOW FOR RAW ID");
                        } else if (contactId != 0) {
                            Timber.d("updating contact id: " + old);
                            updateContact(contactId);
                        } else {
                            Timber.d("skipping this contact");
                        }
                        Timber.d("changed: " + currentVer + " new: " + version + " rawid: " + id + " oldid: " + old);
                        // Runs for every changed row, including the deleted case, so the stored
                        // version now matches and the same change is not handled twice.
                        dataSource.upsertRawContact(id, contactId, version);
                    }
                }
            }
            cur.close();
        }
    };

    private String formatNumber(Cursor pCur) {
        return pCur.getString(pCur.getColumnIndex(Phone.NUMBER)).replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * onTaskStarted comes before a load does any work and onTaskCompleted after its results are in
     * the cached lists, except in the already-loading case above.
     */
    public interface OnLoadContactsListener {
		void onTaskCompleted();
		void onTaskStarted();
	}

    /**
     * The AsyncTask only starts the Firebase reads: crew is read once, recents are read from
     * inside the crew callback, and argListener hears onTaskCompleted only after both. With no
     * current user or no pubId nothing is read and the listener is never called.
     */
    public void loadAllCrewAndRecents(OnLoadContactsListener argListener) {
        final UserManager.OnLoadContactsListener onLoadContactsListener = argListener;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Timber.d("loading crews and recents list");
            }

            @Override
            protected Void doInBackground(Void... params) {
                final User currentUser = AccountManager.getInstance(context).getCurrentUser();

                if ((currentUser == null) || (currentUser.pubId == null)) return null;

                Timber.d("called load crew");
                String fbPath = "/my_crew_phones/" + AccountManager.getInstance().getCurrentUser().pubId;
                Timber.d("called load crew with path:" + fbPath);

                // once crew list loaded load recents
                final Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();
                firebase.child(fbPath).addListenerForSingleValueEvent(new AbstractValueEventListener() {

                    @Override
                    public void onCompleted(List<User> users) {
                        super.onCompleted(users);
                        BryqDataSource dataSource = BryqDataSource.getInstance(context);
                        // All crew flags are cleared before the new list is applied, so users
                        // dropped from the server list lose the flag; phones with no local record
                        // are ignored.
                        dataSource.clearAllCrewUsers();

                        for (User u : users) {
                            User existingUser = dataSource.findUserByPhone(u.normalizedPhone());
                            if (existingUser != null) {
                                existingUser.isCrew = true;
                                dataSource.updateUser(existingUser);
                            }
                        }

                        String fbRecentPath = "/recent_phones/" + currentUser.pubId;
                        Timber.d("called load crew with path:" + fbRecentPath);
                        firebase.child(fbRecentPath).addListenerForSingleValueEvent(new AbstractValueEventListener() {
                            @Override
                            public void onCompleted(List<User> users) {
                                super.onCompleted(users);
                                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                                // Same clear-then-set step as for crew, applied to the recent
                                // flag.
                                dataSource.clearAllRecentUsers();

                                for (User u : users) {
                                    User existingUser = dataSource.findUserByPhone(u.normalizedPhone());
                                    if (existingUser != null) {
                                        existingUser.isRecent = true;
                                        dataSource.updateUser(existingUser);
                                    }
                                }

                                if (onLoadContactsListener != null) {
                                    onLoadContactsListener.onTaskCompleted();
                                }
                                Timber.d("Completed recents crew");
                            }
                        });
                    }
                });

                return null;
            }
        }.execute((Void[]) null);
    }

    /**
     * Unlike loadAllCrewAndRecents, this keeps listening: each child value is a phone string that
     * is normalized and matched to a stored user. Added or changed children set isCrew and clear
     * isRecent; a removed child clears isCrew only. Errors reach an empty onCancelled and are
     * ignored.
     */
    public void loadCrew() {
        Timber.d("called load crew");

        final User currentUser = AccountManager.getInstance(context).getCurrentUser();
        if ((currentUser == null) || (currentUser.pubId == null)) return;

        String fbPath = "/my_crew_phones/"+currentUser.pubId;
        Timber.d("called load crew with path:"+fbPath);

        final Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();
        ChildEventListener eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child added - crew "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    Timber.d("adding user to crew: "+phone);
                    u.isCrew = true;
                    u.isRecent = false;
                    dataSource.updateUser(u);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child changed - crew "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    Timber.d("adding user to crew: "+phone);
                    u.isCrew = true;
                    u.isRecent = false;
                    dataSource.updateUser(u);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child removed - crew "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    Timber.d("removed user from crew: "+phone);
                    u.isCrew = false;
                    dataSource.updateUser(u);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
                Timber.d("child moved");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        // The listener built above is dropped unused when this path already has one, so calling
        // loadCrew again adds no second listener.
        if (!eventListeners.containsKey(fbPath)) {
            eventListeners.put(fbPath, eventListener);
            firebase.child(fbPath).addChildEventListener(eventListener);
        }
    }

    /**
     * Follows the recent path the same way, through the no-argument AccountManager.getInstance.
     * Added or changed children set isRecent and skip the write when it is already set, and isCrew
     * is never touched, so a crew event after a recent one clears isRecent again.
     */
    public void loadRecentRecipients() {
        final User currentUser = AccountManager.getInstance().getCurrentUser();

        if ((currentUser == null) || (currentUser.pubId == null)) return;

        String fbPath = "/recent_phones/" + currentUser.pubId;
        Timber.d("called recents with path:" + fbPath);

        Firebase firebase = NetworkManager.getInstance().getFirebaseInstance();
        ChildEventListener eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child added - recent "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    if (u.isRecent) {
                        Timber.d("already recent");
                    } else {
                        Timber.d("added user to recent: " + phone);
                        u.isRecent = true;
                        dataSource.updateUser(u);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child changed - recent "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    if (u.isRecent) {
                        Timber.d("already recent");
                    } else {
                        Timber.d("added user to recent: " + phone);
                        u.isRecent = true;
                        dataSource.updateUser(u);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                BryqDataSource dataSource = BryqDataSource.getInstance(context);
                String phone = snapshot.getValue(String.class);
                Timber.d("called child removed - recent "+phone);
                User u = dataSource.findUserByPhone(PhoneUtil.normalizePhone(phone));
                if (u != null) {
                    Timber.d("removed user from recent: "+phone);
                    u.isRecent = false;
                    dataSource.updateUser(u);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
                Timber.d("child moved recent");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        // As with crew, only the first call for a given path attaches; removeAllFirebaseListeners
        // clears the map so a later call can attach again.
        if (!eventListeners.containsKey(fbPath)) {
            eventListeners.put(fbPath, eventListener);
            firebase.child(fbPath).addChildEventListener(eventListener);
        }
    }

    /**
     * Empties the cached lists and flags, detaches the Firebase listeners and the contacts
     * observer, and drops every registered load listener.
     */
    public void clearData() {
        // The lists are cleared in place, so any list returned earlier by getContacts or
        // getFriends is emptied too, since those are the same objects.
        tmpContacts.clear();
        tmpMembers.clear();

        loadedContactList = false;
        loadingContactList = false;

        contactsPhoneMap.clear();
        contacts.clear();
        members.clear();
        friends.clear();
        crew.clear();
        recent.clear();
        removeAllFirebaseListeners();
        // After this the observer stays off until registerContactChangeObserver is called again,
        // for example by the next syncContacts.
        context.getContentResolver().unregisterContentObserver(mObserver);

        // Registered listeners are dropped, so screens must add themselves again before the next
        // load.
        loadContactsListeners.clear();
    }

    /**
     * A contact ID not found in the address book does nothing. When users are already linked to
     * the ID, their URIs, avatar flag and untrimmed name are refreshed; otherwise its numbers are
     * turned into users.
     */
    public void updateContact(long contactId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, Contacts._ID + "= ? ", new String[]{Long.toString(contactId)}, null);
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
            BryqDataSource dataSource = BryqDataSource.getInstance(context);

            final List<User> users = dataSource.findUsersByContactId(contactId);
            if (users.size() > 0) {
                for (User u:users) {
                    final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, new Long(contactId));
                    final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);

                    u.addressBookImageUri = photoUri;
                    u.addressBookUri = contactUri;
                    u.addressBookImageUriAsString = photoUri.toString();

                    u.hasAvatar = new Boolean(checkThumbnailUriExists(u.addressBookUri));
                    u.contactsName = name;
                    dataSource.updateUser(u);
                }
            } else {
                // The cursor is still on the contact row, which genUsersFromContentCursor reads
                // for HAS_PHONE_NUMBER; this method closes it afterward.
                genUsersFromContentCursor(cur, contactId, name);
            }
        }
        cur.close();
    }

    /**
     * Expects a cursor placed on a row that includes HAS_PHONE_NUMBER and leaves closing it to the
     * caller. Each number is handled as in a full load, with the name trimmed here, and users
     * already linked to a contact are left unchanged.
     */
    private void genUsersFromContentCursor(Cursor cur, long contactId, String name) {
        ContentResolver cr = context.getContentResolver();

        // The flag is stored as text, so it is parsed and only a value above 0 runs the phone
        // query for this one contact.
        if ( Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
            Cursor pCur = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);

            while (pCur.moveToNext()) {
                String phoneNo = formatNumber(pCur);
                String normalizedPhone = PhoneUtil.normalizePhone(phoneNo);
                if ((normalizedPhone != null) && (normalizedPhone.length() > 0)) {
                    BryqDataSource dataSource = BryqDataSource.getInstance(context);
                    User u = dataSource.findUserByPhone(normalizedPhone);
                    if (u == null) {
                        u = new User();
                        u.phone = normalizedPhone;
                        u.normalDisplay = PhoneUtil.normalDisplay(phoneNo);
                        u.shortDisplay = PhoneUtil.shortDisplay(phoneNo);
                        u.isContact = false;

                        u = dataSource.createUser(u);
                    }

                    if (!u.isContact) {
                        u.contactsName = name;
                        if (u.contactsName != null) {
                            u.contactsName = u.contactsName.trim();
                        }
                        u.isContact = true;
                        u.contactId = Long.toString(contactId);
                        final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, new Long(contactId));
                        final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);

                        u.addressBookImageUri = photoUri;
                        u.addressBookUri = contactUri;
                        u.addressBookImageUriAsString = photoUri.toString();
                        u.hasAvatar = new Boolean(checkThumbnailUriExists(u.addressBookUri));
                        dataSource.updateUser(u);
                    }
                }
            }
            pCur.close();
        }
    }


}
