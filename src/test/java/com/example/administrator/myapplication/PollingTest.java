/*
 * Robolectric tests of the polling thread MainActivity starts. It fetches each saved account's
 * orders from the stub server and posts a notification for an order not seen before. It records
 * that order in tradeData.txt, vibrates and reloads the web view. Tests wait in real time through
 * Fixtures.waitForNotifications and Thread.sleep, because the thread runs outside the paused main
 * looper. stopStub stops each test's server afterwards, and pollingThreads finds the live
 * MainActivity.MessageThread instances so a test can count them.
 */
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fi.iki.elonen.NanoHTTPD;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    @Rule
    public TemporaryFolder stubData = new TemporaryFolder();
    private StubServer server;

    @After
    public void stopStub() {
        // Runs after every test, so each test must assign server, including the one that builds it
        // by hand.
        server.stop();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aNewOrChangedOrderIsNotifiedOnceAlsoAfterARestart() throws Exception {
        // No login accounts are needed, only the saved account and its order.
        server = Fixtures.startStub(stubData.getRoot(), "", "A7|1|rb1801|3|3512.5|5|09:31:02\n");
        Fixtures.saveUsers("A7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Fixtures.waitForNotifications(1));
        Notification notification = Fixtures.notifications().get(0);
        assertEquals("时间:09:31:02", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The price is shown with two decimals (3512.5 gives 3512.50, 3520 gives 3520.00).
        // Direction 3 gives 开多, and 4 in the later order gives 平多.
        assertEquals("A7在3512.50价位开多5手rb1801", text(notification));
        // Maps each account to the text of its last notified order. A restart reads this back, so
        // the same order is not notified again.
        assertEquals("{\"A7\":\"A7在3512.50价位开多5手rb1801\"}", Fixtures.readFile("tradeData.txt"));
        Thread.sleep(500); // the thread sends the reload just after the notification
        // The reload is posted to the main looper and only runs once it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
        // A 1000 ms vibration comes with the notification.
        assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Thread.sleep(3500); // another round: the same order
        Robolectric.buildActivity(MainActivity.class).setup(); // a restart reads tradeData.txt
        Thread.sleep(1000);
        // Still the single first notification: neither the running thread nor the restarted
        // activity posted or replaced one.
        assertEquals(Arrays.asList(notification), Fixtures.notifications()); // none posted, none replaced

        // A newer order with another id and direction changes A7's latest order, so a second
        // notification follows.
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
        // C3 stays current even though the only order, and so the notification, is for D4.
        assertEquals("C3", activity.m_strUser);
        assertTrue(Fixtures.waitForNotifications(1));

        // singleTask hands the tapped notification's intent to the running activity's onNewIntent
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // The intent inside the notification's PendingIntent, as a tap would send it.
        Intent tapped = shadowOf(Fixtures.notifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        assertEquals("D4", activity.m_strUser);
        assertEquals("http://m.quotes.example/trade/ordernew.aspx?appKey=D4|1|50",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void reloadingTheAccountsMidRoundKeepsPolling() throws Exception {
        // asked opens when the server gets J9's order request, and answer holds that request until
        // the test releases it, for at most 10 s.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        Files.write(new File(stubData.getRoot(), "orders.txt").toPath(), new byte[0]);
        server = new StubServer(Integer.getInteger("http.proxyPort"), stubData.getRoot()) {
            @Override
            public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
                // Only getorder requests whose appKey starts with J9| block, so H8's are served at
                // once.
                if (session.getUri().endsWith("getorder.ashx") && session.getParameters().get("appKey").get(0).startsWith("J9|")) {
                    asked.countDown();
                    try {
                        answer.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.serve(session);
            }
        };
        server.start();
        Fixtures.saveUsers("H8,J9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_userlist);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(asked.await(8, TimeUnit.SECONDS)); // the round has reached J9
        // J9 leaves the file, and the activity gets the list screen's result while the thread is
        // still waiting on J9.
        Fixtures.saveUsers("H8"); // J9 deleted while the round runs
        shadowOf(activity).receiveResult(intent, 0, null);
        // Releases J9's request so the round can finish against the changed accounts.
        answer.countDown();

        // A fresh order for H8 can only be notified if the thread went on to further rounds.
        Files.write(new File(stubData.getRoot(), "orders.txt").toPath(),
                "H8|1|rb1801|3|3512.5|5|09:31:02\n".getBytes(StandardCharsets.UTF_8));
        assertTrue("still polling", Fixtures.waitForNotifications(1));
    }

    private static Set<Thread> pollingThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by type, so threads left by earlier tests count too, and the callers
            // subtract those.
            if (thread instanceof MainActivity.MessageThread) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void aRecreatedScreenLeavesOnePollingThread() throws Exception {
        server = Fixtures.startStub(stubData.getRoot(), "", "");
        Fixtures.saveUsers("K1");
        Set<Thread> earlier = pollingThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> first = pollingThreads();
        first.removeAll(earlier);
        // Destroys the activity and builds a new one, as a rotation does.
        controller.recreate(); // a rotation
        for (Thread thread : first) {
            // Gives each thread from the first activity up to 5 s to end.
            thread.join(5000);
        }
        Set<Thread> now = pollingThreads();
        now.removeAll(earlier);
        // Exactly one new thread is left, and it is not one of the first activity's: the old one
        // ended and the rebuilt activity started its own.
        assertEquals(1, now.size());
        assertFalse(first.containsAll(now));
    }
}
