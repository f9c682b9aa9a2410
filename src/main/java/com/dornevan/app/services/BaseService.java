/*
 * Base for the app's Android services. It injects an AnalyticsManager and a ThreadService on each
 * start, and it resends screenshot requests that are still pending in the local store.
 * onStartCommand extends the application's object graph first with ServicesModule and then with
 * the modules returned by the subclass's getModules, and only then injects the fields. Subclasses
 * must call super.onStartCommand before they use threadService or analyticsManager.
 */
package com.dornevan.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dornevan.app.BryqApplication;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.modules.ServicesModule;
import com.dornevan.app.network.ThreadService;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.util.BryqDataSource;

import dagger.ObjectGraph;

import java.util.List;

import javax.inject.Inject;

import retrofit.client.Response;

public abstract class BaseService extends Service {
    @Inject
    protected AnalyticsManager analyticsManager;
    @Inject
    protected ThreadService threadService;

    private ObjectGraph serviceGraph;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceGraph = ((BryqApplication) getApplication()).getObjectGraph().plus(new ServicesModule());
        // Each start builds a new graph and injects again, so repeated starts replace the injected
        // fields.
        serviceGraph.plus(getModules()).inject(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; subclasses that accept clients override this.
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the only reference to the per-service graph.
        serviceGraph = null;
        super.onDestroy();
    }

    protected abstract Object[] getModules();

    public void checkPendingScreenshots() {
        final BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());
        List<Message> messages = dataSource.findScreenshotPendingMessages();

        // A null list means nothing is pending; the loop also does nothing on an empty list.
        if (messages == null) return;

        for (final Message m : messages) {
            //if we find any we send to ws
            threadService.saveScreenshotRequest(m.threadId, new UserCallback(getApplicationContext()) {
                // Only a successful save deletes the local row. A failed request leaves the
                // message pending, so the next call to this method sends it again.
                @Override
                public void success(UserResponse userResponse, Response response) {
                    //the request was saved so we remove the local pending message
                    dataSource.deleteMessage(m.sqlId);
                }
            });
        }
    }
}
