/*
 * Robolectric tests of MainActivity's start screen, its sliding account menu, the refresh button,
 * swipe toasts and the native call. start builds the activity and brings it up to resumed. swipe
 * sends a down, move and up gesture, with the move halfway between the end points. title and
 * loadedUrl read the toolbar title and the web view's last loaded URL. Accounts are written to
 * UserData.txt through Fixtures before the activity starts.
 */
package com.example.administrator.myapplication;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void swipe(MainActivity activity, float x1, float y1, float x2, float y2) {
        long time = SystemClock.uptimeMillis();
        // All three events share one down time, so the activity sees them as one 100 ms gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void withoutAccountsTheButtonOpensTheAddAccountScreen() {
        MainActivity activity = start();
        View button = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());

        // With no accounts, the button starts Main2Activity for a result.
        button.performClick();
        assertEquals(Main2Activity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theFirstSavedAccountBecomesCurrent() throws Exception {
        Fixtures.saveUsers("A1,B2");
        MainActivity activity = start();
        // The first entry of the file becomes current, sets the toolbar title and swaps the button
        // for the web view.
        assertEquals("A1", activity.m_strUser);
        assertEquals("A1账户交易数据", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        assertEquals("http://m.quotes.example/trade/ordernew.aspx?appKey=A1|2|50", loadedUrl(activity));
    }

    @Test
    public void anAccountTappedInTheSlidingMenuBecomesCurrent() throws Exception {
        Fixtures.saveUsers("A1,B2");
        MainActivity activity = start();
        ListView userList = (ListView) activity.findViewById(R.id.userList);
        assertFalse(userList.isShown());
        swipe(activity, 250, 30, 50, 30); // leftward over the toolbar: the menu comes in from the right
        assertTrue(userList.isShown());

        // Tapping row 1 makes B2 current, retitles the toolbar, loads B2's page and closes the
        // menu.
        shadowOf(userList).performItemClick(1);
        assertEquals("B2", activity.m_strUser);
        assertEquals("B2账户交易数据", title(activity));
        assertEquals("http://m.quotes.example/trade/ordernew.aspx?appKey=B2|1|50", loadedUrl(activity));
        assertFalse(userList.isShown());
    }

    @Test
    public void theRefreshButtonReloadsAndShowsAYellowToast() throws Exception {
        Fixtures.saveUsers("A1");
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        // Refresh reloads the current page rather than loading a new URL, once per click.
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("数据已刷新", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        // The toast is centred and its message view is drawn in yellow.
        assertEquals(Color.YELLOW, ((TextView) toast.getView().findViewById(android.R.id.message)).getCurrentTextColor());
    }

    @Test
    public void onlyARightSwipeShowsItsToast() {
        MainActivity activity = start();
        swipe(activity, 40, 150, 140, 250); // as far down as right: counts as down
        swipe(activity, 200, 150, 100, 150); // left
        // Neither the downward-counted swipe nor the leftward one showed a toast.
        assertNull(ShadowToast.getLatestToast());
        // dx 160 against dy 10: clearly rightward.
        swipe(activity, 40, 150, 200, 160);
        assertEquals("向右滑", ShadowToast.getTextOfLatestToast());
        // A rightward swipe does not open the menu, which comes in from the right.
        assertFalse(activity.findViewById(R.id.userList).isShown());
    }

    @Test
    public void theNativeLibraryAnswers() {
        assertEquals("Hello from C", start().stringFromJNI());
    }
}
