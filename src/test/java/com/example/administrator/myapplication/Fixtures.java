package com.example.administrator.myapplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the saved accounts, the stub server on a data folder of the test's own, the notifications. */
final class Fixtures {
    static void saveUsers(String users) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("UserData.txt", Context.MODE_PRIVATE)) {
            out.write(users.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()),
                StandardCharsets.UTF_8);
    }

    /** accounts: "name,password" lines; orders: "account|id|contract|direction|price|lots|time" lines. */
    static StubServer startStub(File dir, String accounts, String orders) throws IOException {
        Files.write(new File(dir, "accounts.txt").toPath(), accounts.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "orders.txt").toPath(), orders.getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(Integer.getInteger("http.proxyPort"), dir);
        server.start();
        return server;
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the polling thread to post at least count notifications, for at most 8 s (two rounds). */
    static boolean waitForNotifications(int count) throws InterruptedException {
        for (int i = 0; i < 80 && notifications().size() < count; i++) {
            Thread.sleep(100);
        }
        return notifications().size() >= count;
    }
}
