/*
 * Robolectric tests of adding and deleting accounts. They cover Main2Activity's answers to missing
 * input, a missing or silent server and a refused login, and what UserData.txt and MainActivity
 * hold after accounts are added or removed in UserListActivity. addUser fills both fields, clicks
 * the add button and returns the latest dialog. message reads that dialog's text, and click
 * presses one of its buttons. Each test that needs the stub server starts it on its own temporary
 * folder and stops it in a finally block.
 */
package com.example.administrator.myapplication;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Rule
    public TemporaryFolder stubData = new TemporaryFolder();

    private static AlertDialog addUser(Main2Activity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.pwdText)).setText(password);
        activity.findViewById(R.id.addUserBtn).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The dialog's button handler runs from the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the tasks queued on the paused main looper, so the handler's effects (cleared
        // fields, result, finish) are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMissingFieldARefusalOrNoServerAddsNoAccount() throws Exception {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Refused before any connection is tried. The next call has both fields and gets the
        // connection message, because nothing listens on the proxy port yet.
        assertEquals("账号或密码没输入", message(addUser(activity, "F6", "")));
        assertEquals("无法链接到服务器，请重试", message(addUser(activity, "F6", "666666")));
        // a server that takes the connection and doesn't answer, until it closes after 15 s
        final ServerSocket silent = new ServerSocket(Integer.getInteger("http.proxyPort"), 1, InetAddress.getByName("127.0.0.1"));
        // A daemon timer, so it cannot keep the JVM alive, and it still closes the socket if the
        // app waits that long.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    silent.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, 15000);
        long start = System.currentTimeMillis();
        assertEquals("无法链接到服务器，请重试", message(addUser(activity, "F6", "666666")));
        // The app must give up within 12 s, well before the 15 s close, so the message comes from
        // its own timeout and not from the server closing.
        assertTrue("gave up before the server closed", System.currentTimeMillis() - start < 12000);
        // Frees the port for the stub server started next.
        silent.close();
        StubServer server = Fixtures.startStub(stubData.getRoot(), "F6,666666\n", "");
        try {
            // F6 exists with another password, so the stub answers False and this message shows.
            assertEquals("账号不存在或者密码错误，请确认！", message(addUser(activity, "F6", "000000")));
        } finally {
            server.stop();
        }
        // None of the four attempts saved an account.
        assertNull(activity.GetUserData());
    }

    @Test
    public void anAcceptedAccountIsSavedAndBecomesCurrent() throws Exception {
        // F6 has one order on the server, so once it becomes current the polling thread has
        // something to notify.
        StubServer server = Fixtures.startStub(stubData.getRoot(), "F6,666666\nG7,777777\n",
                "F6|1|rb1801|3|3512.5|5|09:31:02\n");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_adduser);
            // This intent is handed back through receiveResult at the end, as the launching
            // request.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            Main2Activity add = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();

            AlertDialog dialog = addUser(add, "F6", "666666");
            // The accepted account is written before any dialog button is pressed.
            assertEquals("F6", Fixtures.readFile("UserData.txt"));
            click(dialog, DialogInterface.BUTTON_POSITIVE); // "需要": add another
            assertEquals("", ((EditText) add.findViewById(R.id.userText)).getText().toString());
            assertEquals("已添加账户：F6", ((TextView) add.findViewById(R.id.UsertextView)).getText().toString());

            click(addUser(add, "G7", "777777"), DialogInterface.BUTTON_NEGATIVE); // "不用了"
            // Accounts are kept comma-separated, in the order they were added.
            assertEquals("F6,G7", Fixtures.readFile("UserData.txt"));
            assertEquals(1, shadowOf(add).getResultCode());
            assertTrue(add.isFinishing());

            // Result code 1 makes the first saved account, F6, current, shows the web view and
            // starts polling, which posts F6's order.
            shadowOf(main).receiveResult(intent, 1, shadowOf(add).getResultIntent());
            assertEquals("F6", main.m_strUser);
            assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
            assertTrue("polling started", Fixtures.waitForNotifications(1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void selectedOrAllAccountsAreDeleted() throws Exception {
        // Saved before MainActivity starts, so the list screen shows one row per account.
        Fixtures.saveUsers("A1,B2,C3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_userlist);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView userList = (ListView) list.findViewById(R.id.userList);
        assertEquals(3, userList.getCount());

        userList.getChildAt(1).performClick(); // ticks B2
        shadowOf(list).clickMenuItem(R.id.action_del_sel);
        // beans, the file and the list view all follow the deletion at once.
        assertEquals(Arrays.asList("A1", "C3"), list.beans);
        assertEquals("A1,C3", Fixtures.readFile("UserData.txt"));
        assertEquals(2, userList.getCount());

        shadowOf(list).clickMenuItem(R.id.action_del_all);
        assertEquals("", Fixtures.readFile("UserData.txt"));
        assertEquals(0, userList.getCount());
        // A fresh list screen reads the emptied file and shows no rows.
        UserListActivity again = Robolectric.buildActivity(UserListActivity.class).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.id.userList)).getCount());

        // Code 0 with no accounts left clears the current account and brings back the add button
        // in place of the web view.
        shadowOf(main).receiveResult(intent, 0, null);
        assertNull(main.m_strUser);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.webView).getVisibility());
    }
}
