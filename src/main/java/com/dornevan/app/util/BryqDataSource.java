/*
 * Stores and reads users, message threads, their participants, messages, message photos and a
 * raw-contact version table in a local SQLite database. Callers must open the database, through
 * open or getInstance, before any query, because every method works on the shared database field.
 * Rows are mapped to and from model objects by fixed column positions in the cursorTo helpers and
 * by column names in the gen helpers, so table column order must match those helpers. Message
 * writes feed back into thread rows: creating a message recomputes its thread's most recent date,
 * which decides whether the thread counts as visible. Thread reads load participants through the
 * group_users join table and one user lookup per participant.
 */
package com.dornevan.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BryqDataSource {

    /**
     * Null until open runs; findUser is the only method that checks for this before querying.
     */
    private SQLiteDatabase database;
    private BryqSQLiteHelper dbHelper;
    /**
     * Used both to write created_at text and to parse it back in cursorToMessage. No time zone is
     * set, so it uses the device default, and the quoted Z is written as literal text.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Kept so findAllUsersBase can reach AccountManager for the current user's phone.
     */
    private Context context;

    /**
     * Does not open the database, so open must be called before any query method is used.
     */
    public BryqDataSource(Context context) {
        this.context = context;
        dbHelper = BryqSQLiteHelper.getHelper(context);
    }

    public boolean didCreateDatabase() {
        return dbHelper.didCreateDatabase();
    }

    /**
     * Each call builds and returns a new data source rather than a cached one. An SQLException
     * from open is only printed, and the object is still returned.
     */
    public static BryqDataSource getInstance(Context context) {
        BryqDataSource dataSource = new BryqDataSource(context);
        try {
            dataSource.open();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return dataSource;
    }

    /**
     * Returns null until open has run. getUnreadMessageCountByFbId goes through this getter to
     * compile its statement.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts and then reads the row back by its new id, so the returned User carries the stored
     * sqlId. If the insert fails, Android returns -1, findUser(-1) matches nothing, and the result
     * is null.
     */
    public User createUser(User u) {
        ContentValues values = genUserParams(u);
        long insertId = database.insert("users", null, values);
        return findUser(insertId);
    }

    /**
     * Succeeds only when exactly one row matches u.sqlId. For example, a sqlId of 0 matches no
     * row, so the method logs and returns false.
     */
    public boolean updateUser(User u) {
        boolean result = false;
        ContentValues values = genUserParams(u);
        int rows = database.update("users", values, "_id = ?", new String[]{Long.toString(u.sqlId)});
        if (rows > 1) {
            Timber.d("error should only be one row");
        } else if (rows < 1) {
            Timber.d("no rows updated");
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Column names here must stay in step with the positions read in cursorToUser. Booleans are
     * written as 1 or 0, which is what cursorToUser and the flag filters compare against.
     */
    private ContentValues genUserParams(User u) {
        ContentValues values = new ContentValues();

        // A sqlId of zero or less leaves _id out, so an insert lets SQLite assign the id. A
        // positive sqlId rewrites _id with the same value on update.
        if (u.sqlId > 0) {
            values.put("_id", u.sqlId);
        }

        values.put("fb_id", u.pubId);
        values.put("contacts_name", u.contactsName);
        values.put("bryq_name", u.name);
        values.put("phone", u.phone);
        values.put("country_code", u.countryCode);
        values.put("has_avatar", u.hasAvatar ? 1 : 0);
        values.put("address_book_image_uri", u.addressBookImageUriAsString);
        values.put("address_book_uri", u.addressBookUriAsString);
        values.put("contact_id", u.contactId);
        values.put("normal_display", u.normalDisplay);
        values.put("short_display", u.shortDisplay);
        values.put("profile_photo_url", u.profilePhotoUrl);
        values.put("profile_photo_circle_url", u.profilePhotoCircleUrl);
        values.put("profile_photo_640_url", u.profilePhoto640Url);
        values.put("profile_photo_updated", u.profilePhotoUpdated ? 1 : 0);
        values.put("is_contact", u.isContact ? 1 : 0);
        values.put("is_member", u.isMember ? 1 : 0);
        values.put("is_crew", u.isCrew ? 1 : 0);
        values.put("is_recent", u.isRecent ? 1 : 0);
        values.put("state", u.state);

        return values;
    }


    /**
     * Returns the first matching row only. A null phone becomes the text "null" through
     * String.valueOf, so it matches only a row holding that text.
     */
    public User findUserByPhone(String phone) {
        Cursor cursor = database.query("users", null, "phone = ?", new String[]{String.valueOf(phone)}, null, null, null);
        User user;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            user = cursorToUser(cursor);
            cursor.close();
        } else {
            cursor.close();
            user = null;
        }
        return user;
    }


    public User findUser(long id) {
        User newUser = null;
        // Returns null instead of querying when the database has not been opened or has been
        // closed.
        if (database != null && database.isOpen()) {
            Cursor cursor = database.query("users", null, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                newUser = cursorToUser(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return newUser;
    }

    /**
     * Unlike findAllUsersBase, this applies no filter, so the current user's own phone is
     * included.
     */
    public List<String> findAllUserPhones() {
        Cursor cursor = database.query("users", new String[]{"phone"}, null, null, null, null, null);
        List<String> phones = new ArrayList<String>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                phones.add(cursor.getString(0));
            }
        }
        cursor.close();
        return phones;
    }

    public List<User> findAllUsers() {
        return findAllUsersBase(null);
    }

    /**
     * Matches contact_id as text of the given id. It does not exclude the current user.
     */
    public List<User> findUsersByContactId(long id) {
        Cursor cursor = database.query("users", null, "contact_id = ?", new String[]{Long.toString(id)}, null, null, null);
        List<User> users = new ArrayList<User>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                User u = cursorToUser(cursor);
                users.add(u);
            }
        }
        cursor.close();
        return users;
    }

    public List<User> findAllCrewUsers() {
        return findAllUsersBase("is_crew = 1");
    }

    public List<User> findAllRecentUsers() {
        return findAllUsersBase("is_recent = 1");
    }

    /**
     * countAllUsersBase applies the condition alone, without the phone exclusion used by
     * findAllContacts. The count therefore includes the current user's row if that row is marked
     * as a contact.
     */
    public int countAllContacts() {
        return countAllUsersBase("is_contact = 1");
    }

    public List<User> findAllContacts() {
        return findAllUsersBase("is_contact = 1");
    }

    /**
     * Uses the same condition as findAllFriends but without excluding the current user, as with
     * countAllContacts.
     */
    public int countAllFriends() {
        return countAllUsersBase("is_member = 1 AND is_contact = 1");
    }

    public List<User> findAllFriends() {
        return findAllUsersBase("is_member = 1 AND is_contact = 1");
    }

    /**
     * Resets the crew flag on every flagged row in one update; rows can then be flagged again
     * through updateUser.
     */
    public void clearAllCrewUsers() {
        ContentValues values = new ContentValues();
        values.put("is_crew", 0);
        database.update("users", values, "is_crew = ?", new String[]{"1"});
    }

    public void clearAllRecentUsers() {
        ContentValues values = new ContentValues();
        values.put("is_recent", 0);
        database.update("users", values, "is_recent = ?", new String[]{"1"});
    }

    /**
     * Keyed on the pair of raw id and contact id. An existing pair only gets its version replaced,
     * and a new pair gets a fresh row, so one raw id can hold rows for several contact ids.
     */
    public void upsertRawContact(long rawId, long contactId, long version) {
        Cursor cursor = database.query("local_contacts", null, "raw_id = ? AND contact_id = ?", new String[]{Long.toString(rawId), Long.toString(contactId)}, null, null, null, null);
        if (cursor.getCount() >= 1) {
            ContentValues values = new ContentValues();
            values.put("version", version);
            database.update("local_contacts", values, "raw_id = ? AND contact_id = ?", new String[]{Long.toString(rawId), Long.toString(contactId)});
        } else {
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("raw_id", rawId);
            values.put("version", version);
            database.insert("local_contacts", null, values);
        }
        cursor.close();
    }

    /**
     * Looks up by raw id alone and reads the first row found, returning -1000 when there is none.
     * The stored version is read with getInt.
     */
    public int getVersionForRawContact(long rawId) {
        Cursor cursor = database.query("local_contacts", new String[]{"version"}, "raw_id = ?", new String[]{Long.toString(rawId)}, null, null, null, null);
        int version;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            version = cursor.getInt(0);
            cursor.close();
        } else {
            cursor.close();
            version = -1000;
        }
        return version;
    }

    /**
     * Returns -1000 when no row exists for the raw id, the same marker getVersionForRawContact
     * uses.
     */
    public long getContactForRawContact(long rawId) {
        Cursor cursor = database.query("local_contacts", new String[]{"contact_id"}, "raw_id = ?", new String[]{Long.toString(rawId)}, null, null, null, null);
        long contactId;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            contactId = cursor.getLong(0);
            cursor.close();
        } else {
            cursor.close();
            contactId = -1000;
        }
        return contactId;
    }

    public void deleteContactForRawContact(long rawId) {
        database.delete("local_contacts", "raw_id = ?", new String[]{Long.toString(rawId)});
    }

    /**
     * A non-null condition is joined with AND to the exclusion of the current user's phone. For
     * example, "is_crew = 1" becomes "is_crew = 1 AND phone != " followed by that phone. This
     * requires AccountManager to have a current user.
     */
    public List<User> findAllUsersBase(String condition) {
        // a null condition selects every user except the current one
        Cursor cursor = database.query("users", null, (condition != null ? condition + " AND " : "") + "phone != " + AccountManager.getInstance(context).getCurrentUser().normalizedPhone(), null, null, null, null);
        List<User> users = new ArrayList<User>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                User u = cursorToUser(cursor);
                users.add(u);
            }
        }
        cursor.close();
        return users;
    }

    /**
     * Counts rows by fetching only _id and taking the cursor's row count. A null condition counts
     * every user, the current one included.
     */
    public int countAllUsersBase(String condition) {
        Cursor cursor = database.query("users", new String[]{"_id"}, condition, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads by column position, so the users table column order must match indexes 0 to 20 here.
     * Flags are true only when the stored value is exactly 1.
     */
    private User cursorToUser(Cursor cursor) {
        if (cursor == null) {
            Timber.d("cursor is null returning");
            return null;
        }
        User user = new User();
        user.sqlId = cursor.getLong(0);
        user.pubId = cursor.getString(1);
        user.contactsName = cursor.getString(2);
        user.name = cursor.getString(3);
        user.phone = cursor.getString(4);
        user.countryCode = cursor.getString(5);
        user.hasAvatar = cursor.getInt(6) == 1;
        user.addressBookImageUriAsString = cursor.getString(7);
        user.addressBookUriAsString = cursor.getString(8);
        user.contactId = cursor.getString(9);
        user.normalDisplay = cursor.getString(10);
        user.shortDisplay = cursor.getString(11);
        user.profilePhotoUrl = cursor.getString(12);
        user.profilePhotoCircleUrl = cursor.getString(13);
        user.profilePhoto640Url = cursor.getString(14);
        user.profilePhotoUpdated = cursor.getInt(15) == 1;
        user.isContact = cursor.getInt(16) == 1;
        user.isMember = cursor.getInt(17) == 1;
        user.isCrew = cursor.getInt(18) == 1;
        user.isRecent = cursor.getInt(19) == 1;
        user.state = cursor.getInt(20);
        return user;
    }

    /**
     * Inserts the thread, writes its participant links under the new id, and re-reads the thread
     * with participants. If the insert fails, the id is -1 and the returned thread is null.
     */
    public MessageThread createMessageThread(MessageThread mt) {
        ContentValues values = genMessageThreadParams(mt);
        long insertId = database.insert("groups", null, values);

        addMessageThreadParticipants(insertId, mt.participants);
        Timber.d("The new messaage thread insert id is: " + insertId);
        return findMessageThread(insertId);
    }

    /**
     * Like updateUser, this returns true only for exactly one updated row. It writes every field
     * from genMessageThreadParams, including mostRecentMessageDate and unreadCount.
     */
    public boolean updateMessageThread(MessageThread mt) {
        boolean result = false;
        ContentValues values = genMessageThreadParams(mt);
        int rows = database.update("groups", values, "_id = ?", new String[]{Long.toString(mt.sqlId)});
        if (rows > 1) {
            Timber.d("error should only be one row");
        } else if (rows < 1) {
            Timber.d("no rows updated");
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Takes the newest created_at_int among the thread's messages, leaving out the three pending
     * or initial states. It then stores that value as the thread's most recent date. With no
     * qualifying message the date becomes 0, which hides the thread from
     * findAllVisibleMessageThreads.
     */
    public boolean updateMessageThreadMessageDate(MessageThread mt) {
        boolean result;

        Cursor cursor = database.query("messages",
                new String[]{"created_at_int"},
                "group_id = ? AND " +
                        "state != ? AND " +
                        "state != ? AND " +
                        "state != ?",
                new String[]{Long.toString(mt.sqlId),
                        Integer.toString(Message.DELETED_PENDING),
                        Integer.toString(Message.SCREENSHOT_PENDING),
                        Integer.toString(Message.IMAGE_DL_INIT)
                }, null, null, "created_at_int" + " " + "desc", "1");
        long newDate = 0L;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            newDate = cursor.getLong(0);
        } else {
            Timber.d("did not find a date for updating thread");
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("most_recent_message_date", newDate);
        int rows = database.update("groups", values, "_id = ?", new String[]{Long.toString(mt.sqlId)});
        // The in-memory thread is updated only when exactly one row changed, so a failed update
        // leaves mt unchanged.
        if (rows == 1) {
            mt.mostRecentMessageDate = newDate;
            result = true;
        } else if (rows == 0) {
            Timber.d("no rows updated");
            result = false;
        } else {
            Timber.d("too many rows updates more than one");
            result = false;
        }
        return result;
    }


    /**
     * The server-side id in mt.id is stored in fb_id. findMessageThreadByFbId and
     * findMessageThreadByBryqId search that column.
     */
    private ContentValues genMessageThreadParams(MessageThread mt) {
        ContentValues values = new ContentValues();

        if (mt.sqlId > 0) {
            values.put("_id", mt.sqlId);
        }

        values.put("fb_id", mt.id);
        values.put("unread_count", mt.unreadCount);
        values.put("most_recent_message_date", mt.mostRecentMessageDate);
        values.put("notifications_sent", mt.notificationsSent);
        values.put("ss_notifications_sent", mt.screenshotNotificationsSent);
        values.put("state", mt.state);

        return values;
    }

    private ContentValues genMessageThreadParticipantsParams(long groupId, long userId) {
        ContentValues values = new ContentValues();

        values.put("group_id", groupId);
        values.put("user_id", userId);

        return values;
    }

    /**
     * Loads participants through the join table after closing the group cursor. This adds one
     * query for the join plus one findUser call per participant.
     */
    public MessageThread findMessageThread(long id) {
        Cursor cursor = database.query("groups", null, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
        MessageThread thread;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            thread = cursorToMessageThread(cursor);
            cursor.close();
            thread.participants = findMessageThreadParticipants(id);
        } else {
            cursor.close();
            thread = null;
        }
        return thread;
    }

    /**
     * Loads participants using the sqlId read from the row, unlike findMessageThreadByBryqId,
     * which runs the same query but leaves participants unset.
     */
    public MessageThread findMessageThreadByFbId(String fbId) {
        Cursor cursor = database.query("groups",
                null, "fb_id = ?",
                new String[]{fbId}, null, null, null);
        MessageThread thread;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            thread = cursorToMessageThread(cursor);
            cursor.close();
            thread.participants = findMessageThreadParticipants(thread.sqlId);
        } else {
            cursor.close();
            thread = null;
        }
        return thread;
    }

    public List<MessageThread> findAllVisibleMessageThreads() {
        return findAllVisibleMessageThreads(-1);
    }

    /**
     * Only threads with a nonzero most recent date are returned, newest first. A limit of zero or
     * less means no limit, while for example 20 becomes the LIMIT text "20".
     */
    public List<MessageThread> findAllVisibleMessageThreads(int limit) {
        List<MessageThread> threads = new ArrayList<MessageThread>();
        Cursor cursor = database.query("groups",
                null, "most_recent_message_date != 0",
                null, null, null, "most_recent_message_date desc", limit > 0 ? Integer.toString(limit) : null);

        while (cursor.moveToNext()) {
            MessageThread mt = cursorToMessageThread(cursor);
            mt.participants = findMessageThreadParticipants(mt.sqlId);
            threads.add(mt);
        }
        cursor.close();
        return threads;
    }

    public List<MessageThread> findAllMessageThreads() {
        return findAllMessageThreads(-1);
    }

    /**
     * Unlike the visible variant, this also returns threads whose most recent date is 0; those
     * sort last in descending order.
     */
    public List<MessageThread> findAllMessageThreads(int limit) {
        List<MessageThread> threads = new ArrayList<MessageThread>();
        Timber.d("all message through lookup count: " + threads.size());
        Cursor cursor = database.query("groups", null, null, null, null, null, "most_recent_message_date desc", limit > 0 ? Integer.toString(limit) : null);
        while (cursor.moveToNext()) {
            MessageThread mt = cursorToMessageThread(cursor);
            mt.participants = findMessageThreadParticipants(mt.sqlId);
            threads.add(mt);
        }
        cursor.close();
        return threads;
    }

    /**
     * Replaces the thread's whole participant set: every existing link is deleted before any
     * insert. A null participants list throws on iteration.
     */
    public List<User> addMessageThreadParticipants(long mtId, List<User> participants) {
        List<User> newParticipants;

        // remove the old participants first but only from the join table
        database.delete("group_users", "group_id = ?", new String[]{Long.toString(mtId)});


        newParticipants = new ArrayList<User>();
        // iterate through the participants and add them to the join table
        for (User u : participants) {
            // Stops at the first participant with a negative sqlId and returns null, keeping links
            // already inserted. For example, with ids 5, -1 and 7, only 5 is linked and 7 is never
            // reached. A sqlId of 0 passes this check.
            if (u.sqlId < 0) {
                Timber.d("BryqDataSource", "tried associate a participant but no id");
                newParticipants = null;
                break;
            }

            newParticipants.add(u);

            database.insert("group_users", null, genMessageThreadParticipantsParams(mtId, u.sqlId));
        }
        return newParticipants;
    }


    /**
     * Same lookup as findMessageThreadByFbId, but participants are not loaded, so the returned
     * thread's participants stay as MessageThread creates them.
     */
    public MessageThread findMessageThreadByBryqId(String id) {
        Cursor cursor = database.query("groups", null, "fb_id = ?", new String[]{id}, null, null, null);
        MessageThread thread;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            thread = cursorToMessageThread(cursor);
            cursor.close();
        } else {
            cursor.close();
            thread = null;
        }
        return thread;
    }

    /**
     * Counts unread messages in the READY state by the thread's fb id in group_fb_id, not by
     * group_id. The count comes from a compiled statement that returns a single long.
     */
    public long getUnreadMessageCountByFbId(String bryqId) {
        String countQuery = "select count(*) from " +
                "messages" +
                " where " +
                "group_fb_id" +
                " = ? AND " +
                "read" + "=0 AND " +
                "state" + "=" + Message.READY;


        SQLiteStatement mStatement = getDatabase().compileStatement(countQuery);
        mStatement.bindString(1, String.valueOf(bryqId));
        long count = mStatement.simpleQueryForLong();
        mStatement.close();

        return count;
    }


    /**
     * Column positions 0 to 6 must match the groups table order and the fields written by
     * genMessageThreadParams.
     */
    private MessageThread cursorToMessageThread(Cursor cursor) {
        MessageThread mt = new MessageThread();

        mt.sqlId = cursor.getLong(0);
        mt.id = cursor.getString(1);
        mt.unreadCount = cursor.getInt(2);
        mt.mostRecentMessageDate = cursor.getLong(3);
        mt.notificationsSent = cursor.getInt(4);
        mt.screenshotNotificationsSent = cursor.getInt(5);
        mt.state = cursor.getInt(6);

        return mt;
    }

    /**
     * Reads the user id from column 1 of each join row. Users that no longer exist are logged and
     * skipped, so the list can be shorter than the number of links.
     */
    public List<User> findMessageThreadParticipants(long groupId) {
        List<User> participants;

        Cursor cursor = database.query("group_users", null, "group_id = ?", new String[]{Long.toString(groupId)}, null, null, null);
        participants = new ArrayList<User>();
        while (cursor.moveToNext()) {
            long user_id = cursor.getLong(1);
            User u = findUser(user_id);
            if (u != null) {
                participants.add(u);
            } else {
                Timber.d("couldn't find a participant for this group");
            }
        }
        cursor.close();
        return participants;
    }

    /**
     * Sets msg.sqlId on the caller's object, then recomputes the thread date. A thread with fb id
     * msg.threadId must already exist, or the null lookup makes updateMessageThreadMessageDate
     * throw a NullPointerException.
     */
    public Message createMessage(Message msg) {
        ContentValues values = genMessageParams(msg);
        long insertId = database.insert("messages", null, values);
        msg.sqlId = insertId;

        updateMessageThreadMessageDate(findMessageThreadByFbId(msg.threadId));
        return findMessage(msg.sqlId);
    }

    /**
     * The creation time is stored twice: created_at as formatted text, which cursorToMessage
     * parses back, and created_at_int as epoch milliseconds, which every ordering and the thread
     * date use. msg.owner and msg.createAt must be non-null.
     */
    private ContentValues genMessageParams(Message msg) {
        ContentValues values = new ContentValues();

        if (msg.sqlId > 0) {
            values.put("_id", msg.sqlId);
        }
        values.put("text", msg.text);
        values.put("playback_time", msg.playbackTime);
        values.put("owner_id", msg.owner.sqlId);
        values.put("pub_id", msg.pubId);
        values.put("fb_id", msg.fbId);
        values.put("group_id", msg.groupSqlId);
        values.put("group_fb_id", msg.threadId);
        values.put("image_url", msg.imageUrl);
        values.put("image_mobile_url", msg.photoMobileUrl);
        values.put("image_thumbnail_url", msg.photoThumbnailUrl);
        values.put("final_text", msg.finalText);
        values.put("created_at", sdf.format(msg.createAt));
        values.put("created_at_int", msg.createAt.getTime());
        values.put("is_screenshot_warning", msg.isScreenshotWarning);
        values.put("you_did_take_screenshot", msg.youDidTakeScreenshot);
        values.put("is_welcome_msg", msg.isWelcomeMessage);
        values.put("state", msg.state);
        values.put("read", msg.read ? 1 : 0);
        return values;
    }


    /**
     * A null or empty full photo is stored as SQL NULL, which hasMessagePhoto reads as no photo.
     * The thumbnail is stored as given.
     */
    public ContentValues genMessagePhotoParams(long msgId, byte[] fullPhoto, byte[] thumbnailPhoto) {
        ContentValues values = new ContentValues();

        values.put("message_id", msgId);
        values.put("photo_thumbnail", thumbnailPhoto);

        if (fullPhoto == null || fullPhoto.length == 0) {
            values.putNull("photo_full");
        } else {
            values.put("photo_full", fullPhoto);
        }

        return values;
    }

    public long createMessagePhotos(long msgId, byte[] fullPhoto, byte[] thumbnailPhoto) {
        ContentValues values = genMessagePhotoParams(msgId, fullPhoto, thumbnailPhoto);
        long insertId = database.insert("message_photos", null, values);
        return insertId;
    }

    public Message findMessage(long id) {
        Message message;
        Cursor cursor = database.query("messages", null, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = cursorToMessage(cursor);
            cursor.close();
        } else {
            cursor.close();
            message = null;
        }
        return message;
    }

    /**
     * True whenever any photo row exists for the message, whatever its thumbnail column holds.
     */
    public boolean hasMessageThumbnail(long id) {
        Cursor cursor = database.query("message_photos", null,
                "message_id = ?",
                new String[]{Long.toString(id)},
                null, null, null);

        boolean result;

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                cursor.close();
                result = true;
            } else {
                cursor.close();
                result = false;
            }
        } else {
            cursor.close();
            result = false;
        }

        return result;
    }

    /**
     * True only when the first photo row for the message has a non-null photo_full. A row left by
     * deleteFullPhotoForMessage therefore counts as having no photo.
     */
    public boolean hasMessagePhoto(long id) {
        Timber.d("checking for photo image:" + id);

        Cursor cursor = database.query("message_photos", new String[]{"photo_full"},
                "message_id = ?",
                new String[]{Long.toString(id)},
                null, null, null);

        boolean result;

        if (cursor.getCount() > 0) {
            Timber.d("got count for message photo lookup" + cursor.getCount());

            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    cursor.close();
                    result = false;

                } else {
                    cursor.close();
                    result = true;
                }
            } else {
                cursor.close();
                Timber.d("call to move to first was false");
                result = false;
            }
        } else {
            cursor.close();
            result = false;
        }
        return result;
    }

    /**
     * Returns the thumbnail blob of the first photo row, or null when the message has no photo
     * row.
     */
    public byte[] findMessageThumbnail(long id) {

        byte[] photo;
        Cursor cursor = database.query("message_photos", new String[]{"photo_thumbnail"},
                "message_id = ?",
                new String[]{Long.toString(id)},
                null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            photo = cursor.getBlob(0);
            cursor.close();
        } else {
            cursor.close();
            photo = null;
        }
        return photo;
    }

    /**
     * Looks the column up by name, whereas findMessageThumbnail reads position 0 of its
     * single-column projection.
     */
    public byte[] findMessagePhoto(long id) {
        byte[] photo;

        Cursor cursor = database.query("message_photos", new String[]{"photo_full"},
                "message_id = ?",
                new String[]{Long.toString(id)},
                null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            photo = cursor.getBlob(cursor.getColumnIndexOrThrow("photo_full"));
            cursor.close();
        } else {
            cursor.close();
            photo = null;
        }
        return photo;
    }

    // returns the first unread, ready message of the thread
    public Message findLastUnreadMessage(long threadId) {
        // No ordering is given, so which matching row comes first is left to SQLite. Only messages
        // with read 0 and the READY state in the thread with this sqlId are considered.
        Cursor cursor = database.query("messages",
                null, "read = 0 AND " + "group_id = ?" + " AND " + "state = ?",
                new String[]{Long.toString(threadId), Integer.toString(Message.READY)}, null, null, null);

        Message lastMsg = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastMsg = cursorToMessage(cursor);
        }
        cursor.close();
        return lastMsg;
    }


    /**
     * Searches every message in every thread and state, taking the smallest created_at_int.
     */
    public Message findOldestMessage() {
        Cursor cursor = database.query("messages",
                null, null, null, null, null, "created_at_int asc", "1");

        Message lastMsg = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastMsg = cursorToMessage(cursor);
        }
        cursor.close();
        return lastMsg;
    }

    /**
     * Only the existence of a matching row matters; the ordering and limit do not change the
     * boolean result.
     */
    public boolean hasUnreadWelcomeMessage() {
        Cursor cursor = database.query("messages",
                new String[]{"_id"},
                "is_welcome_msg = ? AND " +
                        "state = ? AND " +
                        "read = ?",
                new String[]{"1", Integer.toString(Message.READY), "0"},
                null, null, "created_at_int asc", "1");

        boolean result;

        if (cursor.getCount() > 0) {
            cursor.close();
            result = true;
        } else {
            cursor.close();
            result = false;
        }
        return result;
    }

    public Message findMessageByFbId(String id) {
        Message message;
        Cursor cursor = database.query("messages", null, "fb_id = ?", new String[]{id}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = cursorToMessage(cursor);
            cursor.close();
        } else {
            cursor.close();
            message = null;
        }
        return message;
    }

    /**
     * Removes every message of the thread, then zeroes its date and unread count so it leaves the
     * visible list. The thread must exist, or findMessageThread returns null and the next line
     * throws.
     */
    public void deleteThreadMessages(long threadId) {
        database.delete("messages", "group_id = ?", new String[]{Long.toString(threadId)});
        MessageThread mt = findMessageThread(threadId);
        mt.mostRecentMessageDate = 0;
        mt.unreadCount = 0;
        updateMessageThread(mt);
    }

    /**
     * Deletes only messages marked DELETED_PENDING, yet still sets the thread's date and unread
     * count to 0 whatever other messages remain.
     */
    public void deletePendingThreadMessages(long threadId) {
        database.delete("messages",
                "group_id = ? AND state = ?",
                new String[]{Long.toString(threadId), Integer.toString(Message.DELETED_PENDING)}
        );

        MessageThread mt = findMessageThread(threadId);
        mt.mostRecentMessageDate = 0;
        mt.unreadCount = 0;
        updateMessageThread(mt);
    }

    /**
     * Marks every message of the thread as DELETED_PENDING and returns how many rows changed.
     * Those messages then drop out of findMessagesForGroup and the thread date query until
     * deletePendingThreadMessages removes them.
     */
    public int markPendingDeleteAllThreadMessages(long threadId) {
        ContentValues values = new ContentValues();
        values.put("state", Message.DELETED_PENDING);

        int count = database.update("messages", values, "group_id = ?", new String[]{Long.toString(threadId)});

        return count;

    }


    /**
     * Clears only the full image and keeps the thumbnail row, so hasMessageThumbnail stays true
     * afterwards. Nothing is written when hasMessagePhoto is false.
     */
    public void deleteFullPhotoForMessage(long messageId) {
        if (hasMessagePhoto(messageId)) {
            Timber.d("deleting photos for message");
            ContentValues values = new ContentValues();
            byte[] emptyb = null;
            values.put("photo_full", emptyb);
            database.update("message_photos", values, "message_id = ?", new String[]{Long.toString(messageId)});
        } else {
            Timber.d("didn't find photo for message");
        }
    }

    /**
     * Removes the message row and its photo rows together.
     */
    public void deleteMessage(long messageId) {
        database.delete("messages", "_id = ?", new String[]{Long.toString(messageId)});
        database.delete("message_photos", "message_id = ?", new String[]{Long.toString(messageId)});
    }


    /**
     * Reads by column position, including the text created_at at 12 and the flags and state at 14
     * to 18. Each row also runs a findUser query for the owner, which is null if that user is
     * missing.
     */
    private Message cursorToMessage(Cursor cursor) {
        Message msg = new Message();
        msg.sqlId = cursor.getInt(0);
        msg.text = cursor.getString(1);
        msg.playbackTime = cursor.getInt(2);
        msg.owner = findUser(cursor.getLong(3));
        msg.fbId = cursor.getString(4);
        msg.pubId = cursor.getString(5);
        msg.groupSqlId = cursor.getInt(6);
        msg.threadId = cursor.getString(7);
        msg.imageUrl = cursor.getString(8);
        msg.photoMobileUrl = cursor.getString(9);
        msg.photoThumbnailUrl = cursor.getString(10);
        msg.finalText = cursor.getString(11);
        msg.createAt = null;
        try {
            // On a parse failure, the error is logged and createAt stays null.
            msg.createAt = sdf.parse(cursor.getString(12));
        } catch (ParseException pe) {
            pe.printStackTrace();
            Timber.d("got parse exception for : " + cursor.getString(12));
        }

        msg.isScreenshotWarning = cursor.getInt(14) == 1;
        msg.youDidTakeScreenshot = cursor.getInt(15) == 1;
        msg.isWelcomeMessage = cursor.getInt(16) == 1;
        msg.state = cursor.getInt(17);
        msg.read = cursor.getInt(18) == 1;
        return msg;
    }

    /**
     * Writes every field from genMessageParams, keyed on m.sqlId. The result is a newly
     * constructed Message, not the stored row, and the updated row count is not returned.
     */
    public Message updateMessage(Message m) {
        ContentValues values = genMessageParams(m);
        database.update("messages", values, "_id = ?", new String[]{Long.toString(m.sqlId)});
        return new Message();
    }

    /**
     * Changes only the read flag to 1, leaving other columns as stored; the return value is a new
     * Message, as in updateMessage.
     */
    public Message updateMessageRead(Message m) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        database.update("messages", values, "_id = ?", new String[]{Long.toString(m.sqlId)});
        return new Message();

    }

    public List<Message> findScreenshotPendingMessages() {
        return findMessagesByState(Message.SCREENSHOT_PENDING);
    }

    /**
     * Returns messages in the DELETED_PENDING state, the same state
     * markPendingDeleteAllThreadMessages sets.
     */
    public List<Message> findScreenshotDeletedMessages() {
        return findMessagesByState(Message.DELETED_PENDING);
    }


    /**
     * Ordered oldest first by created_at_int, across all threads.
     */
    public List<Message> findMessagesByState(int state) {
        Cursor cursor = database.query("messages", null, "state = ?", new String[]{Integer.toString(state)}, null, null, "created_at_int asc");
        List<Message> messages = new ArrayList<Message>();
        while (cursor.moveToNext()) {
            Message msg = cursorToMessage(cursor);
            messages.add(msg);
        }
        cursor.close();
        return messages;
    }

    /**
     * Applies no state filter and no ordering, so pending messages are included in whatever order
     * SQLite returns.
     */
    public List<Message> findMessagesForGroupNoFilter(long groupId) {
        Cursor cursor = database.query("messages", null, "group_id = ? ", new String[]{Long.toString(groupId)}, null, null, null);
        List<Message> messages = new ArrayList<Message>();
        while (cursor.moveToNext()) {
            Message msg = cursorToMessage(cursor);
            messages.add(msg);
        }
        cursor.close();
        return messages;
    }

    /**
     * Excludes the same three states as updateMessageThreadMessageDate, so the thread's date
     * always matches its newest listed message. Results are ordered oldest first.
     */
    public List<Message> findMessagesForGroup(int groupId) {
        Cursor cursor = database.query("messages", null,
                "group_id = ? AND state != ? AND state != ? AND state != ?",
                new String[]{Integer.toString(groupId), Integer.toString(Message.SCREENSHOT_PENDING), Integer.toString(Message.DELETED_PENDING), Integer.toString(Message.IMAGE_DL_INIT)},
                null, null, "created_at_int asc");

        List<Message> messages = new ArrayList<Message>();
        while (cursor.moveToNext()) {
            Message msg = cursorToMessage(cursor);
            messages.add(msg);
        }
        cursor.close();
        return messages;
    }

    /**
     * Same filter and order as findMessagesForGroup, keyed on the thread's fb id in group_fb_id
     * instead of its sqlId.
     */
    public List<Message> findMessagesForGroupByFbId(String groupFbId) {
        Cursor cursor = database.query("messages", null,
                "group_fb_id = ? AND state != ? AND state != ? AND state != ?",
                new String[]{groupFbId, Integer.toString(Message.SCREENSHOT_PENDING), Integer.toString(Message.DELETED_PENDING), Integer.toString(Message.IMAGE_DL_INIT)},
                null, null, "created_at_int asc");

        List<Message> messages = new ArrayList<Message>();
        while (cursor.moveToNext()) {
            Message msg = cursorToMessage(cursor);
            messages.add(msg);
        }
        cursor.close();
        return messages;
    }
}
