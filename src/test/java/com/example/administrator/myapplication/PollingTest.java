package com.example.administrator.myapplication;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    @Rule
    public TemporaryFolder stubData = new TemporaryFolder();
    private StubServer server;

    @After
    public void stopStub() {
        server.stop();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aNewOrChangedOrderIsNotifiedOnceAlsoAfterARestart() throws Exception {
        server = Fixtures.startStub(stubData.getRoot(), "", "A7|1|rb1801|3|3512.5|5|09:31:02\n");
        Fixtures.saveUsers("A7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Fixtures.waitForNotifications(1));
        Notification notification = Fixtures.notifications().get(0);
        assertEquals("时间:09:31:02", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A7在3512.50价位开多5手rb1801", text(notification));
        assertEquals("{\"A7\":\"A7在3512.50价位开多5手rb1801\"}", Fixtures.readFile("tradeData.txt"));
        Thread.sleep(500); // the thread sends the reload just after the notification
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
        assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Thread.sleep(3500); // another round: the same order
        Robolectric.buildActivity(MainActivity.class).setup(); // a restart reads tradeData.txt
        Thread.sleep(1000);
        assertEquals(Arrays.asList(notification), Fixtures.notifications()); // none posted, none replaced

        Files.write(new File(stubData.getRoot(), "orders.txt").toPath(),
                "A7|2|rb1801|4|3520|5|10:02:00\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertTrue(Fixtures.waitForNotifications(2));
        assertEquals("A7在3520.00价位平多5手rb1801", text(Fixtures.notifications().get(1)));
    }

    @Test
    public void aTappedNotificationMakesItsAccountCurrent() throws Exception {
        server = Fixtures.startStub(stubData.getRoot(), "", "D4|1|m1801|1|2750|2|09:45:10\n");
        Fixtures.saveUsers("C3,D4");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("C3", activity.m_strUser);
        assertTrue(Fixtures.waitForNotifications(1));

        // singleTask hands the tapped notification's intent to the running activity's onNewIntent
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        Intent tapped = shadowOf(Fixtures.notifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        assertEquals("D4", activity.m_strUser);
        assertEquals("http://m.quotes.example/trade/ordernew.aspx?appKey=D4|1|50",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
