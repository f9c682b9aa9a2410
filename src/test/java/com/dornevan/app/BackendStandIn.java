package com.dornevan.app;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

/**
 * Starts the backend stand-in (stubs/server, Node) once for the test JVM and stops it when the
 * JVM ends. Its output is echoed; its stdin stays open, so it also ends if this JVM dies.
 */
public final class BackendStandIn {

    /**
     * The API address from the app's settings (res/raw/settings.json).
     */
    public static final String API = readApiUrl();

    private static Process process;

    private BackendStandIn() {
    }

    private static String readApiUrl() {
        try {
            String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/settings.json")), StandardCharsets.UTF_8);
            return JsonParser.parseString(settings).getAsJsonObject().get("api_url").getAsString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void ensureStarted() {
        if (process != null) {
            return;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                    .directory(new File("stubs/server"))
                    .redirectErrorStream(true);
            process = builder.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.equals("READY")) {
                System.out.println("[stand-in] " + line);
            }
            if (line == null) {
                throw new IllegalStateException("backend stand-in did not start");
            }
            Thread echo = new Thread(() -> {
                try {
                    String next;
                    while ((next = out.readLine()) != null) {
                        System.out.println("[stand-in] " + next);
                    }
                } catch (IOException ignored) {
                }
            });
            echo.setDaemon(true);
            echo.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of a GET on the stand-in, e.g. "/sms/outbox?to=+15551230001".
     */
    public static String get(String path) throws IOException {
        return get(path, null);
    }

    /**
     * The text of a GET on the stand-in made as the member with that token.
     */
    public static String get(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        sign(connection, token);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * A form POST on the stand-in, as another user of the app would make it.
     */
    public static String post(String path, String form, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        sign(connection, token);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static void sign(HttpURLConnection connection, String token) {
        if (token != null) {
            connection.setRequestProperty("X-BRYQ-Auth-Token", token);
            connection.setRequestProperty("X-BRYQ-Auth-Signature", com.dornevan.app.util.StringUtil.generateUID2(token));
        }
    }
}
