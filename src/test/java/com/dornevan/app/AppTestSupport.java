package com.dornevan.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.PlaybackUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Base of the app's Robolectric tests. Robolectric keeps static fields from one test to the next,
 * while each test gets a new Application: the app's singletons are dropped after every test so
 * that the next BryqApplication makes them again with its own Context, as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores a signed-in user the way AccountManager.saveCurrentUser does.
     */
    protected void storeCurrentUser(User user, String token) {
        SharedPreferences.Editor editor = context().getSharedPreferences("bryq_data", Context.MODE_PRIVATE).edit();
        editor.putString("user", new Gson().toJson(user));
        editor.putString("userToken", token);
        editor.commit();
    }

    @After
    public void resetSingletons() throws Exception {
        NetworkManager network = NetworkManager.getInstance();
        if (network != null) {
            network.getFirebaseInstance().unauth();
        }
        for (Class<?> type : new Class<?>[]{AccountManager.class, NetworkManager.class, UserManager.class,
                ThreadManager.class, PlayerManager.class, AnalyticsManager.class, PlaybackUtil.class, AccountUtil.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        BryqService.state = BryqService.INIT;
        BryqService.firebaseConnected = false;
        NetworkManager.setAuthenticationToken(null);
        Timber.uprootAll();
    }
}
