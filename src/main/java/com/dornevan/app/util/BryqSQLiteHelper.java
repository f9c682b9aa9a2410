package com.dornevan.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import timber.log.Timber;

/**
 * Opens the app's SQLite database and creates its tables: users, groups, messages, group_users,
 * local_contacts and message_photos. BryqDataSource reads rows by position after queries with a
 * null projection, so each table's column order follows its cursorTo... method in BryqDataSource
 * (users 0..20, groups 0..6, messages 0..18, user_id as column 1 of group_users). Columns that are
 * written but never read by position come after the positional ones. Adding or moving a column
 * shifts those indexes.
 */
public class BryqSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "bryq.db";
    public static final int DATABASE_VERSION = 1;

    private static final String CREATE_USERS = "CREATE TABLE users ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "   // 0
            + "fb_id TEXT, "                              // 1
            + "contacts_name TEXT, "                      // 2
            + "bryq_name TEXT, "                          // 3
            + "phone TEXT, "                              // 4
            + "country_code TEXT, "                       // 5
            + "has_avatar INTEGER, "                      // 6
            + "address_book_image_uri TEXT, "             // 7
            + "address_book_uri TEXT, "                   // 8
            + "contact_id INTEGER, "                      // 9
            + "normal_display TEXT, "                     // 10
            + "short_display TEXT, "                      // 11
            + "profile_photo_url TEXT, "                  // 12
            + "profile_photo_circle_url TEXT, "           // 13
            + "profile_photo_640_url TEXT, "              // 14
            + "profile_photo_updated INTEGER, "           // 15
            + "is_contact INTEGER, "                      // 16
            + "is_member INTEGER, "                       // 17
            + "is_crew INTEGER, "                         // 18
            + "is_recent INTEGER, "                       // 19
            + "state INTEGER"                             // 20
            + ")";

    private static final String CREATE_GROUPS = "CREATE TABLE groups ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "   // 0
            + "fb_id TEXT, "                              // 1
            + "unread_count INTEGER, "                    // 2
            + "most_recent_message_date INTEGER, "        // 3
            + "notifications_sent INTEGER, "              // 4
            + "ss_notifications_sent INTEGER, "           // 5
            + "state INTEGER"                             // 6
            + ")";

    private static final String CREATE_MESSAGES = "CREATE TABLE messages ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "   // 0
            + "text TEXT, "                               // 1
            + "playback_time INTEGER, "                   // 2
            + "owner_id INTEGER, "                        // 3
            + "fb_id TEXT, "                              // 4
            + "pub_id TEXT, "                             // 5
            + "group_id INTEGER, "                        // 6
            + "group_fb_id TEXT, "                        // 7
            + "image_url TEXT, "                          // 8
            + "image_mobile_url TEXT, "                   // 9
            + "image_thumbnail_url TEXT, "                // 10
            + "final_text TEXT, "                         // 11
            + "created_at TEXT, "                         // 12
            + "created_at_int INTEGER, "                  // 13
            + "is_screenshot_warning INTEGER, "           // 14
            + "you_did_take_screenshot INTEGER, "         // 15
            + "is_welcome_msg INTEGER, "                  // 16
            + "state INTEGER, "                           // 17
            + "read INTEGER"                              // 18
            + ")";

    private static final String CREATE_GROUP_USERS = "CREATE TABLE group_users ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "   // 0
            + "user_id INTEGER, "                         // 1
            + "group_id INTEGER"                          // 2
            + ")";

    private static final String CREATE_LOCAL_CONTACTS = "CREATE TABLE local_contacts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "contact_id INTEGER, "
            + "raw_id INTEGER, "
            + "version INTEGER"
            + ")";

    private static final String CREATE_MESSAGE_PHOTOS = "CREATE TABLE message_photos ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "message_id INTEGER, "
            + "photo_full BLOB, "
            + "photo_thumbnail BLOB"
            + ")";

    private static final String[] TABLES = {
            "users", "groups", "messages", "group_users", "local_contacts", "message_photos"
    };

    private static BryqSQLiteHelper instance;

    private final Context context;

    /** Set when onCreate ran on this instance, i.e. the database file was new. */
    private volatile boolean createdDatabase = false;

    /** Set once the database has been opened through this instance. */
    private volatile boolean opened = false;

    /**
     * Returns the shared helper, built with the application context. A new helper replaces the
     * shared one when the application context changed, or when the database was opened and its
     * file has since been deleted (as at logout), so the next open creates the tables again and
     * didCreateDatabase() returns true.
     */
    public static synchronized BryqSQLiteHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance != null && (instance.context != appContext || instance.isDatabaseFileGone())) {
            Timber.d("database file gone or context changed, replacing the helper");
            instance.close();
            instance = null;
        }
        if (instance == null) {
            instance = new BryqSQLiteHelper(appContext);
        }
        return instance;
    }

    private BryqSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * True when onCreate ran on this helper, i.e. the database was new in this process. Only
     * known after the database has been opened (getWritableDatabase).
     */
    public boolean didCreateDatabase() {
        return createdDatabase;
    }

    private boolean isDatabaseFileGone() {
        if (!opened) {
            return false;
        }
        File file = context.getDatabasePath(DATABASE_NAME);
        return file == null || !file.exists();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.d("creating database " + DATABASE_NAME);
        db.execSQL(CREATE_USERS);
        db.execSQL(CREATE_GROUPS);
        db.execSQL(CREATE_MESSAGES);
        db.execSQL(CREATE_GROUP_USERS);
        db.execSQL(CREATE_LOCAL_CONTACTS);
        db.execSQL(CREATE_MESSAGE_PHOTOS);
        createdDatabase = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        opened = true;
    }

    /**
     * No migration: every table is dropped and created again, so all local data is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.d("upgrading database from " + oldVersion + " to " + newVersion + ", dropping all tables");
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
