package com.dornevan.app.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JSON shipped as a raw resource.
 */
public class TestDataUtil {

    /**
     * The text of res/raw/<name>.json, or null when it cannot be read.
     */
    public static String getFileJSon(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try {
            InputStream in = context.getResources().openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
