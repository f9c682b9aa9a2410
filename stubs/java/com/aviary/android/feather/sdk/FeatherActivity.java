// Stand-in for Aviary's photo editor FeatherActivity (the real SDK is not served by any package
// registry). It has no UI and edits nothing: started with an Intent whose data is an image Uri
// (content:, file: or android.resource:), it copies that image into a new file under
// getCacheDir() and finishes at once with RESULT_OK and a result Intent whose data is
// Uri.fromFile(copy) -- the callers (NamePhotoActivity, UpdatePhotoActivity, CreateActivity)
// read only getData() and use its path as a local file. The "tools-list" and
// "extra-api-key-secret" extras they pass are ignored. If the image cannot be read it finishes
// with RESULT_CANCELED.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {
    private static final String TAG = "FeatherStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent() == null ? null : getIntent().getData();
        try {
            if (source == null) {
                throw new IOException("no image Uri in the intent data");
            }
            String type = getContentResolver().getType(source);
            String suffix = "image/png".equals(type) ? ".png" : ".jpg";
            File out = File.createTempFile("feather_", suffix, getCacheDir());
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                }
            } finally {
                closeQuietly(in);
            }
            Log.i(TAG, "edited " + source + " -> " + out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot copy " + source, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // On JDK 17 without "--add-opens java.base/java.io=ALL-UNNAMED", Robolectric fails to close
    // a content provider's ParcelFileDescriptor stream (InaccessibleObjectException); the copy is
    // complete by then, so a failing close is only logged.
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "closing the source stream failed: " + e);
        }
    }
}
