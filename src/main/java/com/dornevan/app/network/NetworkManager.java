/*
 * A process-wide singleton made by the first getInstance(Context). Its constructor loads the
 * settings JSON into the static URLs and opens the realtime database reference, so the static URL
 * getters and the no-argument getInstance only work after that call. Callers store the API token
 * statically and pass it to POST, which runs post on a cached thread pool. post builds a form or
 * multipart body in memory, sends it with device, token and signature headers and parses the JSON
 * reply, and the outcome is posted back to the main thread for the callback.
 */
package com.dornevan.app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dornevan.app.util.StringUtil;
import com.dornevan.app.util.TestDataUtil;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The app's way to its servers: the API and web URLs and the realtime database URL (read from
 * res/raw/settings.json), the authentication token sent with every API request and its
 * signature, the connection to the realtime database, and plain form or multipart POSTs whose
 * parsed reply is handed to the callback on the main thread.
 */
public class NetworkManager {

    /**
     * Written by the constructor from the settings; null until the first getInstance(Context).
     */
    public static String BASE_URL;
    public static String WEB_URL;
    private static String firebaseURL;
    private static String authenticationToken;

    private static NetworkManager instance;
    /**
     * Static, so the authentication server is set at most once per process however many instances
     * are made.
     */
    private static boolean firebaseConfigured = false;

    /**
     * Requests run on pooled threads and may overlap; no ordering between POSTs is kept.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every POST callback runs on the main thread whichever thread
     * called POST.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Firebase firebase;

    /**
     * gotSuccess and gotError must be implemented; gotRevoked is a no-op unless overridden, so a
     * subclass that skips it ignores revocation.
     */
    public static abstract class FirebaseCallback {
        public abstract void gotSuccess();

        public abstract void gotError();

        /**
         * The realtime database no longer accepts the user's token.
         */
        public void gotRevoked() {
        }
    }

    /**
     * name is the form field, fileName the filename reported in the part header; the file's bytes
     * are sent unchanged.
     */
    public static class MultiPartFile {
        public final String name;
        public final String fileName;
        public final File file;

        private MultiPartFile(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }

        public static MultiPartFile with(String name, String fileName, File file) {
            return new MultiPartFile(name, fileName, file);
        }
    }

    private NetworkManager(Context context) {
        // The settings must hold api_url, web_url and firebase_url as strings; a missing key makes
        // get return null and the next call throw, so construction fails.
        JsonObject settings = new JsonParser().parse(TestDataUtil.getFileJSon("settings", context)).getAsJsonObject();
        BASE_URL = settings.get("api_url").getAsString();
        WEB_URL = settings.get("web_url").getAsString();
        // A slash is always appended, so a value ending in /db becomes /db/.
        firebaseURL = settings.get("firebase_url").getAsString() + "/";
        Firebase.setAndroidContext(context.getApplicationContext());
        if (!firebaseConfigured) {
            // The database is not on a firebaseio.com host, so it also answers for sign-in. The
            // configuration is the process's and can be set only before the first reference.
            Firebase.getDefaultConfig().setAuthenticationServer(settings.get("firebase_url").getAsString());
            firebaseConfigured = true;
        }
        firebase = new Firebase(firebaseURL);
    }

    /**
     * The context is only used on the first call; later calls return the same instance and ignore
     * it.
     */
    public static NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    /**
     * Null until getInstance(Context) has run.
     */
    public static NetworkManager getInstance() {
        return instance;
    }

    public static String apiURLForPath(String path) {
        // Plain concatenation with no separator added: a BASE_URL ending in /api and a path of /x
        // give /api/x.
        return BASE_URL + path;
    }

    public static String getFirebaseURL() {
        return firebaseURL;
    }

    public static String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * One static token for the whole process; the value set last is what later callers read.
     */
    public static void setAuthenticationToken(String token) {
        authenticationToken = token;
    }

    /**
     * SHA-256 of the token as lowercase hex; the server computes the same to check the request.
     */
    public String getAuthenticationSignature(String token) {
        if (token == null) {
            // A null token gives an empty signature, matching the empty token header that post
            // sends for it.
            return "";
        }
        return StringUtil.generateUID2(token);
    }

    public Firebase getFirebaseInstance() {
        return firebase;
    }

    public boolean isFirebaseConnected() {
        // Counts as connected once authWithCustomToken has succeeded and the client holds auth
        // data.
        return firebase.getAuth() != null;
    }

    /**
     * Signs in to the realtime database with the user's token. A token that the database no
     * longer accepts is reported as revoked, any other failure as an error.
     */
    public void firebaseConnect(String firebaseToken, final FirebaseCallback callback) {
        firebase.authWithCustomToken(firebaseToken, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                callback.gotSuccess();
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                Timber.d("firebase auth failed: " + error.getMessage());
                // Only EXPIRED_TOKEN maps to gotRevoked; every other error code goes to gotError.
                if (error.getCode() == FirebaseError.EXPIRED_TOKEN) {
                    callback.gotRevoked();
                } else {
                    callback.gotError();
                }
            }
        });
    }

    /**
     * Sends the params as a form, or with the files as multipart/form-data when multipart is set.
     * Each list param repeats its key once per value. The reply is parsed as JSON; a failed
     * request or an unreadable reply reaches the callback as the exception.
     */
    public void POST(final String url, final Map<String, String> params, final Map<String, List<String>> listParams,
                     final List<MultiPartFile> files, final boolean multipart, final String token,
                     final FutureCallback<JsonObject> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // post either returns a parsed object or throws, so the callback gets exactly one
                // of error and result non-null.
                Exception error = null;
                JsonObject result = null;
                try {
                    result = post(url, params, listParams, files, multipart, token);
                } catch (Exception e) {
                    error = e;
                }
                final Exception finalError = error;
                final JsonObject finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(finalError, finalResult);
                    }
                });
            }
        });
    }

    private JsonObject post(String url, Map<String, String> params, Map<String, List<String>> listParams,
                            List<MultiPartFile> files, boolean multipart, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // 15 s to connect and 30 s to read; either timeout throws and reaches the callback as the
        // error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("X-BRYQ-Device-Type", "android-phone");
        // Both auth headers are sent on every request; with no token they carry an empty token and
        // an empty signature.
        connection.setRequestProperty("X-BRYQ-Auth-Token", token == null ? "" : token);
        connection.setRequestProperty("X-BRYQ-Auth-Signature", getAuthenticationSignature(token));

        // The whole body, files included, is built in memory first, then written in one go.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (multipart) {
            // The boundary is ----bryq plus the 32 hex digits of a random UUID without its dashes,
            // so it is new for each request.
            String boundary = "----bryq" + UUID.randomUUID().toString().replace("-", "");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (params != null) {
                // Parts go in this order: plain params, then each value of each list param as its
                // own same-named part, then files, then the closing delimiter.
                for (Map.Entry<String, String> e : params.entrySet()) {
                    writePart(body, boundary, e.getKey(), e.getValue());
                }
            }
            if (listParams != null) {
                for (Map.Entry<String, List<String>> e : listParams.entrySet()) {
                    for (String value : e.getValue()) {
                        writePart(body, boundary, e.getKey(), value);
                    }
                }
            }
            if (files != null) {
                for (MultiPartFile f : files) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.name
                            + "\"; filename=\"" + f.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    // copy closes the file stream once it has been read to the end.
                    copy(new FileInputStream(f.file), body);
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Example: params {name: a b} and listParams {ids: [1, 2]} give name=a+b&ids=1&ids=2;
            // the order within each map follows its iteration order.
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    appendField(form, e.getKey(), e.getValue());
                }
            }
            if (listParams != null) {
                for (Map.Entry<String, List<String>> e : listParams.entrySet()) {
                    for (String value : e.getValue()) {
                        appendField(form, e.getKey(), value);
                    }
                }
            }
            body.write(form.toString().getBytes("UTF-8"));
        }

        OutputStream out = connection.getOutputStream();
        body.writeTo(out);
        out.close();

        // getResponseCode completes the exchange. Under 400 the body is read; otherwise the error
        // body is read and discarded before an exception names the status and URL.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        copy(in, reply);
        connection.disconnect();
        if (status >= 400) {
            throw new Exception("HTTP " + status + " from " + url);
        }
        // The reply must be a JSON object; anything else throws here and reaches the callback as
        // the error.
        return new JsonParser().parse(reply.toString("UTF-8")).getAsJsonObject();
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, String name, String value) throws Exception {
        // A null value becomes an empty part rather than the text null.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
    }

    private static void appendField(StringBuilder form, String name, String value) throws Exception {
        if (form.length() > 0) {
            form.append('&');
        }
        // URLEncoder turns spaces into + and escapes reserved characters; a null value is sent as
        // an empty one.
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 8 KB chunks until the end of the stream, then closes the input but leaves the
        // output open.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
