/*
 * Shows one saved account's recent trades from a quotes server in a WebView and, on a background
 * thread, polls the same server for each saved account's newest trade, raising a notification when
 * it changes. Account ids come from UserData.txt as a comma-separated list, which the add-user and
 * user-list screens edit; StartWebView rebuilds the side menu from it and makes the first id
 * current. MessageThread feeds getServerMessage into IsNotify, which compares against the last
 * message per account in m_UserDataMap, persisted as JSON in tradeData.txt. A changed trade leads
 * to SendNotification and a Handler message that reloads the WebView on the main thread.
 */
package com.example.administrator.myapplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    SlidingMenu slidingMenu;
    ArrayAdapter<String> m_adapter;
    private String m_strUrl;
    private String m_tradeTime;
    /**
     * Last trade message per account id, loaded by GetLastData and written by IsNotify from
     * MessageThread; its content is what SaveLastData writes to tradeData.txt.
     */
    private Map<String,String> m_UserDataMap;
    /**
     * Maps the direction code in the fourth field of a trade record to its label, for example "3"
     * to "开多".
     */
    private Map<String,String> m_directMap;
    private String[] m_userListArray;
    public String m_strUser;
    private String m_LastTradeData;
    private WebView wView;
    private MessageThread messageThread = null;
    private Handler m_handler;
    /**
     * Serves both as the notification id and as the PendingIntent request code; each notification
     * advances it by 2, once in SendNotification and once in MessageThread.
     */
    private int messageNotificationID = 1000;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotification;
    private Vibrator m_vibrator;
    private String m_strLoadUrl;
    private float m_x1 = 0;
    private float m_x2 = 0;
    private float m_y1 = 0;
    private float m_y2 = 0;
    private Toolbar toolbar;

    private PublicFun m_publicFun;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wView.reload();
                wView.setScrollY(0);
                midToast("数据已刷新", 2000);
            }
        });
        // The steps below run in a set order: m_UserDataMap must exist before GetLastData fills
        // it, and m_handler and m_adapter (made in InitSlidingMenu) must exist before StartWebView
        // starts the thread and fills the list.
        m_vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        button = findViewById(R.id.button);
        button.setVisibility(View.GONE);
        Init_Notification();
        m_UserDataMap = new HashMap<>();
        m_directMap = new HashMap<>();
        m_directMap.put("0", "无方向");
        m_directMap.put("1", "开空");
        m_directMap.put("2", "平空");
        m_directMap.put("3", "开多");
        m_directMap.put("4", "平多");
        m_LastTradeData = GetLastData();
        // Built on the main thread, so handleMessage runs there; MessageThread uses it because the
        // WebView may only be touched from the main thread.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                wView.reload();
                super.handleMessage(msg);
            }
        };
        InitSlidingMenu();
        StartWebView();
    }

    @Override
    protected void onDestroy() {
        // Ends this screen's polling thread, so a recreated screen (a rotation) polls alone.
        if (messageThread != null) {
            messageThread.isRunning = false;
            messageThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Reached when a notification built by SendNotification is tapped; its userId extra names
        // the account, which must be non-empty since the URL builders read its first character.
        m_strUser = newIntent.getStringExtra("userId");
        RefreshSomeThing();
        wView.loadUrl(m_strLoadUrl);
    }

    public void InitSlidingMenu() {
        slidingMenu = new SlidingMenu(this);//第一种初始化方式
        slidingMenu.setMode(SlidingMenu.RIGHT);//设置从右侧划出
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);//设置手势触发范围（全屏）
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);//设置阴影宽度
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);//设置整个shangview向右移动的位移量。越大滑出后shadowview显示的越多
        slidingMenu.setFadeDegree(0.35f); //设置淡入淡出的比例
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        // userList lives in the menu layout, so it is looked up only after setMenu inflates it.
        slidingMenu.setMenu(R.layout.layout_left_menu);
        m_adapter   =   new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1);
        ListView userList  =   findViewById(R.id.userList);
        userList.setAdapter(m_adapter);

        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Adapter rows were added in m_userListArray order by StartWebView, so position
                // picks the matching id.
                m_strUser = m_userListArray[position];
                RefreshSomeThing();
                wView.loadUrl(m_strLoadUrl);
                slidingMenu.toggle(true);
            }
        });
    }

    public void RefreshSomeThing() {
        // Only the page URL changes here, with 50 rows; the poll URL that getServerMessage builds
        // uses 1.
        m_strLoadUrl = GetLoadUrlFromUser(m_strUser, 50);
        toolbar.setTitle(m_strUser + "账户交易数据");
        setSupportActionBar(toolbar);
    }

    /**
     * Rebuilds the account list from UserData.txt and shows the first account, or shows the button
     * and hides the WebView when there is none. The poll thread and WebView clients are set up
     * once, on the first call that finds an account; later calls only load the new URL. With no
     * accounts m_strUser stays null, so a running thread skips polling.
     */
    public void StartWebView() {
        String strUserList = GetUserData();
        m_userListArray = null;
        m_strUser = null;
        m_adapter.clear();
        if (strUserList != null) {
            // GetUserData returns null rather than an empty string, so split here always sees at
            // least one character.
            m_userListArray = strUserList.split(",");
            if (m_userListArray != null) {
                for (int i = 0; i < m_userListArray.length; i++) {
                    m_adapter.add(m_userListArray[i]);
                }
            }
        }
        if (m_userListArray != null && m_userListArray.length > 0)
            m_strUser = m_userListArray[0];
        if (m_strUser != null) {
            m_strUrl = GetUrlFromUser(m_strUser, 1);
            RefreshSomeThing();
            button.setVisibility(View.GONE);
            if (wView == null) {
                messageThread = new MessageThread();
                messageThread.isRunning = true;
                messageThread.start();
                wView = findViewById(R.id.webView);
                wView.loadUrl(m_strLoadUrl);
                wView.setWebChromeClient(new WebChromeClient() {
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                    }
                });
                wView.setWebViewClient(new WebViewClient() {
                                           @Override
                                           public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                               // Keeps followed links inside this WebView instead
                                               // of handing them to another app.
                                               view.loadUrl(url);
                                               return true;
                                           }
                                       }
                );
            } else {
                wView.loadUrl(m_strLoadUrl);
            }
            wView.setVisibility(View.VISIBLE);

        }
        else {
            button.setVisibility(View.VISIBLE);
            if (wView != null) {
                wView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes rebuild the list because the called screen may have changed UserData.txt; 0
        // is also RESULT_CANCELED, what a screen finished without setResult reports. Other codes
        // are ignored.
        switch (resultCode) {
            case 0:
                StartWebView();
                break;
            case 1:
                StartWebView();
                break;
        }

    }

    /**
     * Polls every saved user with 100 ms between users and 3000 ms between rounds. For example, 3
     * users give about 3.3 s per round plus network time. An interrupt is caught and the loop goes
     * on, so only isRunning == false ends it; onDestroy clears it.
     */
    class MessageThread extends Thread {
        public volatile boolean isRunning = true;

        public void run() {
            while (isRunning) {
                try {
                    // A round keeps the list it started with: StartWebView on the main thread may
                    // null or replace m_userListArray meanwhile.
                    String[] userListArray = m_userListArray;
                    if (m_strUser != null && userListArray != null) {
                        for (int i = 0; i < userListArray.length; i++) {
                            String strMsg = getServerMessage(userListArray[i]);
                            if (IsNotify(strMsg, userListArray[i])) {
                                SendNotification(m_tradeTime, strMsg, userListArray[i]);
                                messageNotificationID++;
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = 1;
                                // handleMessage reads neither what nor arg1; any message just
                                // reloads the page.
                                m_handler.sendMessage(msg);
                            }
                            Thread.sleep(100);
                        }
                    }
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void Init_Notification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is shared by all notifications; SendNotification overwrites its intent,
        // ticker, title and text before each build.
        mNotification = new NotificationCompat.Builder(getBaseContext());
        mNotification.setAutoCancel(true);
        mNotification.setSmallIcon(R.mipmap.ic_cfl_launcher);
        mNotification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cfl_launcher));
        mNotification.setDefaults(Notification.DEFAULT_SOUND);
    }

    public void SendNotification(String strContentTitle, String strContentText, String strUser) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("userId",strUser);
        // A distinct request code per notification, with FLAG_CANCEL_CURRENT, keeps each
        // notification's own userId; a shared code would make older notifications open the newest
        // account.
        PendingIntent resultIntent = PendingIntent.getActivity(this, messageNotificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mNotification.setContentIntent(resultIntent);
        mNotification.setTicker("数据更新");
        mNotification.setContentText(strContentText);
        mNotification.setContentTitle(strContentTitle);
        mNotificationManager.notify(messageNotificationID, mNotification.build());
        messageNotificationID++;
        m_vibrator.cancel();
        // Cancelling first restarts a 1000 ms vibration instead of stacking on one still running.
        m_vibrator.vibrate(1000);
    }

    public void btn1_click(View view) {
        JumpToAddUserActivity();
    }

    /**
     * strUser must be non-empty, since charAt(0) throws on "". Example: "A17" with num 1 gives
     * "...appKey=A17|2|1"; an id not starting with 'A' gets 1 in the middle field.
     */
    String GetUrlFromUser(String strUser, int num) {
        String strUrl;
        if (strUser.charAt(0) == 'A')
            strUrl = String.format("http://m.quotes.example/trade/getorder.ashx?appKey=%s|2|%d", strUser, num);
        else
            strUrl = String.format("http://m.quotes.example/trade/getorder.ashx?appKey=%s|1|%d", strUser, num);
        return strUrl;
    }
    String GetLoadUrlFromUser(String strUser, int num) {
        String strUrl;
        if (strUser.charAt(0) == 'A')
            strUrl = String.format("http://m.quotes.example/trade/ordernew.aspx?appKey=%s|2|%d", strUser, num);
        else
            strUrl = String.format("http://m.quotes.example/trade/ordernew.aspx?appKey=%s|1|%d", strUser, num);
        return strUrl;
    }
    /**
     * Fetches the newest record for one account and formats it, also setting m_tradeTime for
     * SendNotification on the same thread. Fields are split on '|': 2 is appended last, 3 is the
     * direction code, 4 the price, 5 the quantity, 6 the time. Example: "a|b|X|3|12.5|2|10:01" for
     * U1 gives "U1在12.50价位开多2手X" and "时间:10:01". No records gives null; any failure, including a
     * non-200 reply or a short record, gives "".
     */
    public String getServerMessage(String strUser) {
        try {
            String strUrl = GetUrlFromUser(strUser, 1);
            String str = getHtml(strUrl);
            ArrayList<String> strVec = ParseEasyJson(str);
            String strMsg = null;
            m_tradeTime = null;
            if (strVec.size() > 0) {
                String data = strVec.get(0);
                String[] strTempArray = data.split("\\|");
                m_tradeTime = "时间:" + strTempArray[6];
                double dPrice = Double.parseDouble(strTempArray[4]);
                strMsg = String.format("%s在%.2f价位%s%s手%s",strUser, dPrice, m_directMap.get(strTempArray[3]), strTempArray[5], strTempArray[2]);
            }
            return strMsg;
        } catch (final Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    /**
     * Copies the whole stream in 1 KB chunks, then closes it.
     */
    public static byte[] read(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Sets 5 s connect and read timeouts. The body is decoded as UTF-8 and any status other than 200
     * returns null. It does network I/O, so call it off the main thread, as MessageThread does.
     */
    public static String getHtml(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            InputStream in = conn.getInputStream();
            byte[] data = read(in);
            String html = new String(data, "UTF-8");
            return html;
        }
        return null;
    }

    /**
     * Expects an object whose "data" array holds strings; any failure, including a non-string
     * item, returns null instead of a partial list, and getServerMessage's exception handler
     * catches the resulting size() call on null.
     */
    private ArrayList<String> ParseEasyJson(String json) {
        ArrayList<String> list;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Log.e("data", json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = (String) jsonArray.get(i);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * True only for a non-empty message that differs from the last one stored for the account; the
     * first message for an account not in tradeData.txt counts as new. On true the map is updated
     * and the whole map saved, so a restart does not repeat it.
     */
    public boolean IsNotify(String strMsg, String strUser) {
        if (strMsg != null && !"".equals(strMsg)) {
            if(m_UserDataMap.containsKey(strUser)){
                String strLastData = m_UserDataMap.get(strUser);
                if (strMsg.equals(strLastData)) {
                    return false;
                }
                m_UserDataMap.put(strUser,strMsg);
            }
            else{
                m_UserDataMap.put(strUser,strMsg);
            }
            SaveLastData(strMsg);
            return true;
        }
        return false;
    }

    /**
     * On first run creates tradeData.txt with placeholder text and returns null. Otherwise loads
     * its JSON object into m_UserDataMap and returns the raw text; text that is not JSON, such as
     * the placeholder, leaves the map unchanged and only logs.
     */
    public String GetLastData() {
        String strTemp = null;
        String fileName = "tradeData.txt";
        File file = new File(getFilesDir(), fileName);
        if (!file.exists()) {
            strTemp = "Hello world!";
            try (FileOutputStream outputStream=   openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                outputStream.write(strTemp.getBytes());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            strTemp = null;
        } else {
            int len = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (FileInputStream fis = this.openFileInput(fileName)) {
                byte[] buffer = new byte[1024];
                Arrays.fill(buffer, (byte) 0);
                while ((len = fis.read(buffer)) != -1)
                    stream.write(buffer, 0, len);
                try {
                    JSONObject hostObject = new JSONObject(stream.toString());
                    Iterator<String> sIterator = hostObject.keys();
                    while (sIterator.hasNext()) {
                        String key = sIterator.next();
                        String value = hostObject.getString(key);
                        m_UserDataMap.put(key,value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            strTemp = stream.toString();
        }
        return strTemp;
    }

    /**
     * Rewrites tradeData.txt with the whole m_UserDataMap as one JSON object; strData is not
     * written.
     */
    public void SaveLastData(String strData) {
        String strTemp = null;
        try {
            JSONObject inf = new JSONObject();
            for (Map.Entry<String, String> val:m_UserDataMap.entrySet()){
                inf.put(val.getKey(), val.getValue());}
            strTemp = inf.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (strTemp != null) {
            String fileName = "tradeData.txt";
            try (FileOutputStream outputStream=   openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                byte[] bytes = strTemp.getBytes();
                outputStream.write(bytes);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the raw comma-separated ids, or null when the file is missing, empty or unreadable.
     * Bytes are decoded with the platform default charset.
     */
    public String GetUserData() {
        String strTemp = null;
        String fileName = "UserData.txt";
        File file = new File(getFilesDir(), fileName);
        if (!file.exists()) {
            return strTemp;
        } else {
            int len = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (FileInputStream fis = this.openFileInput(fileName)) {
                byte[] buffer = new byte[1024];
                Arrays.fill(buffer, (byte) 0);
                while ((len = fis.read(buffer)) != -1)
                    stream.write(buffer, 0, len);
                strTemp = stream.toString();
                stream.close();
                if (strTemp.equals("")) {
                    strTemp = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                strTemp = null;
            }
        }
        return strTemp;
    }

    /**
     * Overwrites UserData.txt with strData as given.
     */
    public void SaveUserData(String strData) {
        String fileName = "UserData.txt";
        try (FileOutputStream outputStream=   openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            byte[] bytes = strData.getBytes();
            outputStream.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void midToast(String str, int showTime){
        Toast toast = Toast.makeText(this, str, showTime);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView messageText = toast.getView().findViewById(android.R.id.message);
        messageText.setTextColor(Color.YELLOW);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void JumpToAddUserActivity() {
        Intent in = new Intent();
        in.setClass(getApplicationContext(), Main2Activity.class);
        String str1 = "aaaaaa";
        Bundle bundle = new Bundle();
        bundle.putString("str1", str1);                      // 通过bundle来传值
        in.putExtras(bundle);
        startActivityForResult(in, 0);
    }

    public void JumpToUserListActivity() {
        Intent in = new Intent();
        in.setClass(getApplicationContext(), UserListActivity.class);
        String str1 = "aaaaaa";
        Bundle bundle = new Bundle();
        bundle.putString("str1", str1);                      // 通过bundle来传值
        in.putExtras(bundle);
        startActivityForResult(in, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_adduser) {
            JumpToAddUserActivity();
            return true;
        } else if (id == R.id.action_userlist) {
            JumpToUserListActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_x1 = event.getX();
            m_y1 = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            m_x2 = event.getX();
            m_y2 = event.getY();
            // Vertical moves are tested first, so only a release with under 50 px of vertical
            // travel and over 50 px to the right shows the toast. Example: down at (100,200), up
            // at (180,230) gives dy 30 and dx 80, so the toast shows.
            if (m_y1 - m_y2 > 50) {
                // 向上滑：不处理
            } else if (m_y2 - m_y1 > 50) {
                // 向下滑：不处理
            } else if (m_x1 - m_x2 > 50) {
                // 向左滑：不处理
            } else if (m_x2 - m_x1 > 50) {
                Toast.makeText(MainActivity.this, "向右滑", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onTouchEvent(event);
    }

    public native String stringFromJNI();

    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs once when the class loads, before onCreate; if the library cannot be found the
        // class fails to load.
        System.loadLibrary("native-lib");
    }
}
