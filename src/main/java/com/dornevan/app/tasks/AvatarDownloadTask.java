/*
 * Fetches two images over HTTP on a background thread and writes each to its cache file. It then
 * flags the user's photo as current and saves that to the database when the user has a stored row,
 * and reports the result on the main thread. download is package-visible and ImageDownloadTask
 * reuses it. Any exception from either image skips every later step and is handed to the callback.
 */
package com.dornevan.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dornevan.app.models.User;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads a user's profile photo into the files that User.getCachedCircleAvatar and
 * getCachedSquareAvatar name, then marks the stored user's photo as up to date.
 */
public class AvatarDownloadTask extends AsyncTask<Void, Void, Boolean> {

    public interface AvatarDownloadTaskCallback {
        void finishedDownload(boolean success, User user, Exception e);
    }

    private final User user;
    private final Context context;
    private final AvatarDownloadTaskCallback callback;
    /**
     * Set only in doInBackground's catch and read by onPostExecute on the main thread, so it stays
     * null after a success.
     */
    private Exception exception;

    public AvatarDownloadTask(User user, Context context, AvatarDownloadTaskCallback callback) {
        this.user = user;
        // The application context is kept so the task, which may outlive the screen that started
        // it, holds no Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // When the circle URL is empty the circle file is fetched from the square photo's URL,
            // so both files then hold the same bytes.
            String circleUrl = StringUtil.notEmpty(user.profilePhotoCircleUrl) ? user.profilePhotoCircleUrl : user.profilePhotoUrl;
            save(download(circleUrl), user.getCachedCircleAvatar(context));
            save(download(user.profilePhotoUrl), user.getCachedSquareAvatar(context));
            user.profilePhotoUpdated = true;
            // A user without a database row (sqlId 0 or less) gets the updated flag only in
            // memory.
            if (user.sqlId > 0) {
                BryqDataSource.getInstance(context).updateUser(user);
            }
            return true;
        } catch (Exception e) {
            Timber.d("avatar download failed: " + e.getMessage());
            exception = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.finishedDownload(success, user, exception);
        }
    }

    /**
     * Creates the cache directory first; an existing file at that path is overwritten.
     */
    private static void save(byte[] data, File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Any status other than 200, a 204 or 304 included, throws, so callers handle it like a
        // network failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end of the stream in 8 KB chunks, so the whole body is held in memory
        // before it is returned.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        return out.toByteArray();
    }
}
