// Device stand-in for Robolectric runs: a one-picture gallery served as a ContentProvider
// (Robolectric has no media store or gallery app). content://stubs.device.gallery/image/1 has
// type image/png (or the type given with useImage), opens (openFile / openInputStream) on a
// cache file, and answers queries with MediaStore.Images.Media columns (_id, _data,
// _display_name, mime_type, _size). The picture is a small solid-colour 160x120 PNG made with
// android.graphics.Bitmap at first use, unless a test supplies its own file with useImage().
// Register it in a test with
//   Robolectric.buildContentProvider(GalleryStandInProvider.class).create(GalleryStandInProvider.AUTHORITY);
// then hand imageUri() back as the result of the app's ACTION_PICK intent.
// Registered under MediaStore.AUTHORITY it is the device's media store: queries list its images,
// newest (highest _id) first, an insert (a new photo or screenshot) adds one and notifies, and a
// delete of an image it handed out removes that one and notifies. Other writes are refused.
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class GalleryStandInProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.device.gallery";
    private static final String IMAGE_PATH = "image/1";
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

    private static File customFile;
    private int images = 1;
    private final Set<Long> deleted = new HashSet<>();
    private static String customType;

    /** The one image this gallery holds: content://stubs.device.gallery/image/1. */
    public static Uri imageUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + IMAGE_PATH);
    }

    /** Serves {@code file} (of type {@code mimeType}) instead of the generated PNG; null restores it. */
    public static synchronized void useImage(File file, String mimeType) {
        customFile = file;
        customType = file == null ? null : mimeType;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isImage(Uri uri) {
        return AUTHORITY.equals(uri.getAuthority()) && ("/" + IMAGE_PATH).equals(uri.getPath());
    }

    private static synchronized String imageType() {
        return customFile != null ? customType : "image/png";
    }

    private synchronized File imageFile() throws IOException {
        if (customFile != null) {
            return customFile;
        }
        File file = new File(getContext().getCacheDir(), "gallery_stand_in.png");
        if (!file.exists() || file.length() == 0) {
            Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3F7FBF);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
        }
        return file;
    }

    @Override
    public String getType(Uri uri) {
        return isImage(uri) ? imageType() : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isImage(uri)) {
            throw new FileNotFoundException("no such image: " + uri);
        }
        try {
            return ParcelFileDescriptor.open(imageFile(), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException("cannot serve " + uri + ": " + e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean mediaStore = MediaStore.AUTHORITY.equals(uri.getAuthority());
        if (!isImage(uri) && !mediaStore) {
            return null;
        }
        File file;
        try {
            file = imageFile();
        } catch (IOException e) {
            return null;
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (long id = mediaStore ? images : 1; id >= 1; id--) {
            if (mediaStore && deleted.contains(id)) {
                continue;
            }
            Object[] all = {id, file.getAbsolutePath(), file.getName(), imageType(), file.length()};
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                for (int j = 0; j < COLUMNS.length; j++) {
                    if (COLUMNS[j].equals(columns[i])) {
                        values[i] = all[j];
                    }
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            throw new UnsupportedOperationException("read-only stand-in");
        }
        images++;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, images);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            throw new UnsupportedOperationException("read-only stand-in");
        }
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > images || !deleted.add(id)) {
            return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }
}
