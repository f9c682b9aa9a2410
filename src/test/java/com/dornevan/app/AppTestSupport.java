package com.dornevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dornevan.app.activities.account.PhoneConfirmationActivity;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.BryqSQLiteHelper;
import com.dornevan.app.util.PlaybackUtil;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

import static org.robolectric.Shadows.shadowOf;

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

    /**
     * Runs the main looper until the condition holds: replies from the servers reach the app on
     * the main thread.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final AtomicInteger phones = new AtomicInteger(new Random().nextInt(3000));

    /**
     * A valid US number not used before in this run, as typed (without the calling code).
     */
    protected static String newPhone() {
        return String.format("201555%04d", phones.incrementAndGet());
    }

    /**
     * The last code the stand-in's SMS gateway sent to the number.
     */
    protected static String smsCode(String normalizedPhone) throws Exception {
        JsonArray outbox = JsonParser.parseString(BackendStandIn.get("/sms/outbox?to=%2B" + normalizedPhone)).getAsJsonArray();
        String text = outbox.get(outbox.size() - 1).getAsJsonObject().get("text").getAsString();
        Matcher matcher = Pattern.compile("(\\d{4})").matcher(text);
        matcher.find();
        return matcher.group(1);
    }

    /**
     * Asks the stand-in for a code for the US number; returns the check token.
     */
    protected static String requestCode(String phone) throws Exception {
        return requestCode(phone, "1");
    }

    protected static String requestCode(String phone, String countryCode) throws Exception {
        return JsonParser.parseString(BackendStandIn.post("/account/request_code", "phone=" + phone + "&country_code=" + countryCode, null))
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("data").get("check_token").getAsString();
    }

    /**
     * Signs a member up through the stand-in, as another device would; returns its user JSON.
     */
    protected static JsonObject signUpElsewhere(String phone, String name) throws Exception {
        String token = requestCode(phone);
        JsonObject user = JsonParser.parseString(BackendStandIn.post("/account/confirm_code",
                "phone=" + phone + "&country_code=1&check_token=" + token + "&code=" + smsCode("1" + phone), null))
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("user");
        if (name != null) {
            BackendStandIn.post("/users/me/update", "user%5Bbryq_username%5D=" + name, user.get("authentication_token").getAsString());
        }
        return user;
    }

    protected PhoneConfirmationActivity confirmationScreen(String number, String checkToken) {
        return confirmationScreen(number, "1", checkToken);
    }

    protected PhoneConfirmationActivity confirmationScreen(String number, String countryCode, String checkToken) {
        Intent intent = new Intent(context(), PhoneConfirmationActivity.class)
                .putExtra("phoneNumber", number).putExtra("countryCode", countryCode)
                .putExtra("checkToken", checkToken).putExtra("newUser", true);
        return Robolectric.buildActivity(PhoneConfirmationActivity.class, intent).setup().get();
    }

    /**
     * The value at a path of the realtime database, read through the app's own connection.
     */
    protected Object realtimeValue(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        NetworkManager.getInstance().getFirebaseInstance().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
                done.set(true);
            }

            @Override
            public void onCancelled(FirebaseError error) {
                done.set(true);
            }
        });
        waitFor(path, done::get);
        return value.get();
    }

    /**
     * Sends a text message from a member on another device to the given normalized phones, with
     * its end text made as the app makes it.
     */
    protected void sendElsewhere(JsonObject from, String text, String... toPhones) throws Exception {
        String endText = PlaybackUtil.getInstance(context()).getFinalMessage(text);
        StringBuilder form = new StringBuilder("start_text=" + URLEncoder.encode(text, "UTF-8") + "&end_text=" + URLEncoder.encode(endText, "UTF-8"));
        for (String phone : toPhones) {
            form.append("&to_phones%5B%5D=").append(phone);
        }
        BackendStandIn.post("/messages/create", form.toString(), from.get("authentication_token").getAsString());
    }

    /**
     * Signs the member in on this device through the confirmation screen; returns the screen it
     * opens next (the inbox for a member with a name). BryqService is then started as the app
     * starts it.
     */
    protected Intent signInHere(String number) throws Exception {
        PhoneConfirmationActivity confirm = confirmationScreen(number, requestCode(number));
        ((EditText) confirm.findViewById(R.id.phoneInput)).setText(smsCode("1" + number));
        // the started activities are the process's: one started before (a logout's) is not the sign-in's
        shadowOf(confirm).clearNextStartedActivities();
        confirm.findViewById(R.id.submitLink).performClick();
        waitFor("sign-in", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        Robolectric.buildService(BryqService.class, shadowOf(confirm).getNextStartedService()).create().startCommand(0, 1);
        return shadowOf(confirm).getNextStartedActivity();
    }

    /**
     * As if the app's process started again: the singletons are made anew by BryqApplication,
     * the database and the preferences stay.
     */
    protected void restartProcess() throws Exception {
        resetSingletons();
        Field helper = BryqSQLiteHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        ((BryqSQLiteHelper) helper.get(null)).close();
        helper.set(null, null);
        ((BryqApplication) context()).onCreate();
    }

    @After
    public void resetSingletons() throws Exception {
        NetworkManager network = NetworkManager.getInstance();
        if (network != null) {
            // the realtime connection is the process's: the next test must not get this one's events
            ThreadManager.getInstance().clearData();
            UserManager.getInstance().clearData();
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
