// Device stand-in for Robolectric runs: an in-memory address book served as a ContentProvider
// under ContactsContract.AUTHORITY (Robolectric has no contacts provider). It answers the queries
// UserManager makes: Contacts.CONTENT_URI (all, "has_phone_number = 1", "_id= ?"),
// Phone.CONTENT_URI ("contact_id IN ( 3,7 )", "contact_id = ?"), RawContacts.CONTENT_URI (_id,
// version, contact_id) and contacts/<id>/photo (the contact's photo, if it has one). Tests fill
// it with the static addContact / rename / delete helpers, which bump the raw contact's version
// and notify Contacts.CONTENT_URI so the app's ContentObserver fires; setPhoto bumps the version
// but notifies no one, as a change made while the app was not running. A deleted contact keeps its
// raw contact row with contact_id 0, which is how UserManager's observer recognises a deletion.
// Register it in a test with
//   Robolectric.buildContentProvider(ContactsStandInProvider.class).create(ContactsContract.AUTHORITY);
// each creation starts with an empty address book.
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one static address book, guarded by LOCK, that the static test helpers change and query
 * reads; onCreate empties it and records the instance whose context sends change notifications, so
 * a helper called before it throws. query picks rows by the UriMatcher code, builds each as a
 * column-to-value map, filters them with where, orders them with sort and copies the requested
 * columns into a MatrixCursor, so a projected column the rows lack comes out null. Only the
 * selection and sort forms described in it are understood, unlike the real contacts provider,
 * which accepts SQL selections and sort orders.
 */
public class ContactsStandInProvider extends ContentProvider {
    private static final String TAG = "ContactsStandIn";
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, PHONES = 4, RAW_CONTACTS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }
    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER};
    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID,
            Phone.NUMBER, Phone.DISPLAY_NAME, Phone.MIMETYPE};
    private static final String[] RAW_COLUMNS = {RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.VERSION, RawContacts.DELETED};
    private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*(\\?|'[^']*'|\\S+)");
    private static final Pattern IN = Pattern.compile("(?i)(\\w+)\\s+IN\\s*\\(([^)]*)\\)");

    /** One contact with one raw contact (same id). */
    private static final class Entry {
        final long id;
        String name;
        final List<String> phones;
        int version = 1;
        boolean deleted;
        byte[] photo;

        Entry(long id, String name, List<String> phones) {
            this.id = id;
            this.name = name;
            this.phones = phones;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<Long, Entry> entries = new LinkedHashMap<>();
    private static long nextId = 1;
    private static ContactsStandInProvider instance;

    @Override
    public boolean onCreate() {
        synchronized (LOCK) {
            entries.clear();
            nextId = 1;
            instance = this;
        }
        return true;
    }

    /** Adds a contact with the given name and phone number(s); returns its contact id. */
    public static long addContact(String name, String... phones) {
        long id;
        synchronized (LOCK) {
            checkRegistered();
            id = nextId++;
            entries.put(id, new Entry(id, name, new ArrayList<>(Arrays.asList(phones))));
        }
        notifyContactsChanged();
        return id;
    }

    /** Gives contact {@code id} a new display name (its raw contact's version goes up). */
    public static void rename(long id, String name) {
        synchronized (LOCK) {
            Entry e = live(id);
            e.name = name;
            e.version++;
        }
        notifyContactsChanged();
    }

    /** Gives contact {@code id} a photo (encoded image bytes), or takes it away with null. */
    public static void setPhoto(long id, byte[] photo) {
        synchronized (LOCK) {
            Entry e = live(id);
            e.photo = photo;
            e.version++;
        }
    }

    /** Deletes contact {@code id}: its raw contact stays, with contact_id 0 and a new version. */
    public static void delete(long id) {
        synchronized (LOCK) {
            Entry e = live(id);
            e.deleted = true;
            e.version++;
        }
        notifyContactsChanged();
    }

    private static Entry live(long id) {
        checkRegistered();
        Entry e = entries.get(id);
        if (e == null || e.deleted) {
            throw new IllegalArgumentException("no contact " + id);
        }
        return e;
    }

    private static void checkRegistered() {
        if (instance == null) {
            throw new IllegalStateException("create the provider first: Robolectric.buildContentProvider("
                    + "ContactsStandInProvider.class).create(ContactsContract.AUTHORITY)");
        }
    }

    private static void notifyContactsChanged() {
        instance.getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String[] columns;
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (LOCK) {
            switch (match) {
                case CONTACTS:
                case CONTACT:
                    columns = CONTACT_COLUMNS;
                    for (Entry e : entries.values()) {
                        if (!e.deleted && (match == CONTACTS || e.id == Long.parseLong(uri.getLastPathSegment()))) {
                            rows.add(row(columns, e.id, e.name, e.phones.isEmpty() ? 0 : 1));
                        }
                    }
                    break;
                case PHONES:
                    columns = PHONE_COLUMNS;
                    for (Entry e : entries.values()) {
                        for (int i = 0; !e.deleted && i < e.phones.size(); i++) {
                            // Phone rows get made-up ids: the contact id times 1000, plus the
                            // number's position counted from 1. Contact 3's second number is 3002,
                            // and the contact's own id also serves as its raw contact id.
                            rows.add(row(columns, e.id * 1000 + i + 1, e.id, e.id, e.phones.get(i), e.name,
                                    Phone.CONTENT_ITEM_TYPE));
                        }
                    }
                    break;
                case RAW_CONTACTS:
                    columns = RAW_COLUMNS;
                    for (Entry e : entries.values()) {
                        rows.add(row(columns, e.id, e.deleted ? 0L : e.id, e.version, e.deleted ? 1 : 0));
                    }
                    break;
                case CONTACT_PHOTO:
                    columns = new String[]{Contacts.Photo.PHOTO};
                    Entry owner = entries.get(Long.parseLong(uri.getPathSegments().get(1)));
                    if (owner != null && !owner.deleted && owner.photo != null) {
                        rows.add(row(columns, owner.photo));
                    }
                    break;
                default:
                    Log.w(TAG, "no answer for " + uri);
                    return null;
            }
        }
        rows = where(rows, selection, selectionArgs);
        sort(rows, sortOrder);
        String[] outColumns = projection != null ? projection : columns;
        MatrixCursor cursor = new MatrixCursor(outColumns);
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[outColumns.length];
            for (int i = 0; i < outColumns.length; i++) {
                values[i] = r.get(outColumns[i]);
            }
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static Map<String, Object> row(String[] columns, Object... values) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            r.put(columns[i], values[i]);
        }
        return r;
    }

    /** Applies a selection made of "col = value", "col = ?" and "col IN (a,b)" terms joined by AND. */
    private static List<Map<String, Object>> where(List<Map<String, Object>> rows, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return rows;
        }
        int argIndex = 0;
        List<Map<String, Object>> result = rows;
        for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
            final String column;
            final List<String> allowed = new ArrayList<>();
            Matcher m;
            if ((m = IN.matcher(term.trim())).matches()) {
                column = m.group(1);
                for (String v : m.group(2).split(",")) {
                    allowed.add(v.trim().equals("?") ? args[argIndex++] : unquote(v.trim()));
                }
            } else if ((m = EQUALS.matcher(term.trim())).matches()) {
                column = m.group(1);
                allowed.add(m.group(2).equals("?") ? args[argIndex++] : unquote(m.group(2)));
            } else {
                throw new IllegalArgumentException("ContactsStandInProvider cannot read selection: " + selection);
            }
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> r : result) {
                // Every value is compared as text, so the long 7 matches the argument "7" and the
                // term '1' matches has_phone_number 1. Each term narrows what the previous ones
                // kept, which is how AND is applied.
                if (allowed.contains(String.valueOf(r.get(column)))) {
                    kept.add(r);
                }
            }
            result = kept;
        }
        return result;
    }

    private static String unquote(String v) {
        return v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    /** Sorts by the first column named in sortOrder ("col", "col ASC", "col COLLATE X DESC"). */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        // Only the first word is taken as the column. Later sort keys and any COLLATE are ignored,
        // and DESC anywhere in the string reverses the whole order.
        final String column = sortOrder.trim().split("[\\s,]+")[0];
        final boolean desc = sortOrder.toUpperCase().matches(".*\\bDESC\\b.*");
        Collections.sort(rows, (a, b) -> {
            Object x = a.get(column), y = b.get(column);
            int c = x instanceof Number && y instanceof Number
                    ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                    : String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
            return desc ? -c : c;
        });
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return Contacts.CONTENT_TYPE;
            case CONTACT: return Contacts.CONTENT_ITEM_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            case RAW_CONTACTS: return RawContacts.CONTENT_TYPE;
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver are refused, whereas the real contacts provider accepts
        // them. Tests change data only through the static helpers.
        throw new UnsupportedOperationException("read-only stand-in; use addContact()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in; use rename()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in; use delete(long)");
    }
}
