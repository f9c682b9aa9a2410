/*
 * Loads one stored message by the sql id passed to execute and records in its row that the
 * download started. It fetches the full image and a thumbnail with AvatarDownloadTask.download and
 * hands both to ThreadManager to store. The final state is saved before the callback runs on the
 * main thread.
 */
package com.dornevan.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.StringUtil;

import timber.log.Timber;

/**
 * Downloads the photo of a stored image message (by its sql id) and its thumbnail into
 * message_photos. The message goes to IMAGE_DL_STARTED while it runs, then READY, or
 * IMAGE_DL_FAILED when the download fails.
 */
public class ImageDownloadTask extends AsyncTask<Long, Void, Boolean> {

    /**
     * A class with an empty method, so callers override it only when they need the result.
     */
    public static class ImageDownloadTaskCallback {
        public void finishedDownload(boolean success, Message m, Exception exception) {
        }
    }

    private final Context context;
    private final ImageDownloadTaskCallback callback;
    private Message message;
    private Exception exception;

    public ImageDownloadTask(Context context, ImageDownloadTaskCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Long... ids) {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);
        message = dataSource.findMessage(ids[0]);
        // An unknown id ends the task with false, touches no row, and passes a null message and
        // null exception to the callback.
        if (message == null) {
            return false;
        }
        message.state = Message.IMAGE_DL_STARTED;
        dataSource.updateMessage(message);
        try {
            String fullUrl = StringUtil.notEmpty(message.photoMobileUrl) ? message.photoMobileUrl : message.imageUrl;
            byte[] full = AvatarDownloadTask.download(fullUrl);
            // Without a thumbnail URL the full image bytes are stored as the thumbnail as well, so
            // only one request is made.
            byte[] thumbnail = StringUtil.notEmpty(message.photoThumbnailUrl) ? AvatarDownloadTask.download(message.photoThumbnailUrl) : full;
            ThreadManager.getInstance(context).savePhotos(message.sqlId, full, thumbnail);
            message.state = Message.READY;
        } catch (Exception e) {
            Timber.d("image download failed: " + e.getMessage());
            exception = e;
            message.state = Message.IMAGE_DL_FAILED;
        }
        // Runs after both the success and the catch branch, so a caught failure still leaves the
        // row at IMAGE_DL_FAILED rather than IMAGE_DL_STARTED.
        dataSource.updateMessage(message);
        return message.state == Message.READY;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.finishedDownload(success, message, exception);
        }
    }
}
