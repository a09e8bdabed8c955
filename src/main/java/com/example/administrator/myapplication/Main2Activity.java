/*
 * Lets the user add account names one at a time. Each name and password are checked against a
 * remote login service over HTTP, and only names that pass are appended to a comma-separated list
 * kept in the app-private file UserData.txt. onCreate shows the stored list. AddUserClick runs the
 * check, reads the list with GetUserData, extends it and writes it back with SaveUserData. It then
 * either refreshes the display for another entry or returns to the caller. That file is the only
 * persistent state, and the list is rewritten whole on each save.
 */
package com.example.administrator.myapplication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

public class Main2Activity extends AppCompatActivity {
    Button button;
    EditText userText;
    EditText pwdText;
    /**
     * Shows the stored account list; its gravity switches between centered for the placeholder
     * message and left for the list.
     */
    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        button = findViewById(R.id.addUserBtn);
        userText=findViewById(R.id.userText);
        pwdText=findViewById(R.id.pwdText);
        tv=findViewById(R.id.UsertextView);
        //显示已经添加的用户列表
        String strUserList=GetUserData();
        // GetUserData returns null both when the file is missing and when it is empty, so either
        // case shows the centered placeholder.
        if(strUserList==null)
        {
            tv.setText("还没有添加用户！");
            tv.setGravity(Gravity.CENTER);
        }
        else
        {
            tv.setGravity(Gravity.LEFT);
            tv.setText("已添加账户："+strUserList);
        }

        // These calls replace the default policies. With penaltyLog only, disk and network access
        // on this thread are logged rather than stopping the app, so the blocking request in
        // AddUserClick runs on the UI thread. The VM policy kills the process when a closable such
        // as a stream is leaked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   //这里可以替换为detectAll() 就包括了磁盘读写和网络I/O
                    .penaltyLog()    //打印logcat
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()  //探测未关闭的Closable对象
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
    }

    /**
     * Performs a blocking GET with 5-second connect and read limits. It returns the body decoded
     * as UTF-8 for status 200 and null for any other status, while timeouts and connection errors
     * propagate to the caller as exceptions.
     */
    public static String getHtml(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);// 设置超时的时间
        conn.setReadTimeout(5000);// 设置读取超时的时间
        conn.setRequestMethod("GET");// 设置请求的方式
        if (conn.getResponseCode() == 200)// 判断请求的状态码是否为HTTP请求成功
        {
            InputStream in = conn.getInputStream();// 获取服务器返回回来的流数据
            byte[] data = MainActivity.read(in);// 把流变成二进制数据
            String result = new String(data, "UTF-8");
            return result;
        } else
            return null;
    }


    public void AddUserClick(View view) {

        final String strUser=userText.getText().toString();
        final String strPwd=pwdText.getText().toString();

        // Both fields must be non-empty; nothing is trimmed, so a name made only of spaces passes
        // this check.
        if(strUser.equals("") || strPwd.equals(""))
        {
            new AlertDialog.Builder(Main2Activity.this)
                    .setTitle("温馨提示")
                    .setMessage("账号或密码没输入")
                    .setPositiveButton("确定", null)
                    .show();
        }
        else
        {
            try
            {
                // Both values are URL-encoded so characters such as & or spaces cannot break the
                // query; for example a name "a b" is sent as a+b.
                String strUrl=String.format("http://m.login-service.example/LoginSer.aspx?appKey=1&name=%s&sign=%s",
                        URLEncoder.encode(strUser, "UTF-8"),URLEncoder.encode(strPwd, "UTF-8"));
                String strValue=getHtml(strUrl);
                // Only the exact body True counts as success, and any other text shows the
                // bad-credentials dialog. A non-200 reply makes getHtml return null, so this call
                // throws and the catch below reports it as a connection failure.
                if(strValue.equals("True") ==false)
                {
                    new AlertDialog.Builder(Main2Activity.this)
                            .setTitle("温馨提示")
                            .setMessage("账号不存在或者密码错误，请确认！")
                            .setPositiveButton("确定", null)
                            .show();
                    return;
                }
            }
            catch (Exception ex)
            {
                new AlertDialog.Builder(Main2Activity.this)
                        .setTitle("温馨提示")
                        .setMessage("无法链接到服务器，请重试")
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }

            // The new name is appended after a comma to whatever is stored, with no duplicate
            // check, so adding the same name twice stores it twice. With stored alice and new bob,
            // the file becomes alice,bob.
            String strUserList=GetUserData();

            if(strUserList!=null)
            {
                strUserList+=","+strUser;
            }
            else
            {
                strUserList=strUser;
            }

            if(!SaveUserData(strUserList))
            {
                new AlertDialog.Builder(Main2Activity.this)
                        .setTitle("温馨提示")
                        .setMessage("账户保存失败，请重试")
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }

            // Choosing yes clears the inputs and rereads the file to refresh the list. Choosing no
            // finishes the activity with result code 1 and an extra result=res for the caller.
            AlertDialog.Builder dlg= new AlertDialog.Builder(Main2Activity.this)
                    .setTitle("添加成功")
                    .setMessage("需要继续添加用户吗？")
                    .setPositiveButton("需要", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            userText.setText("");
                            pwdText.setText("");
                            userText.requestFocus();

                            //显示已经添加的用户列表
                            String strUserList=GetUserData();
                            if(strUserList==null)
                            {
                                tv.setText("还没有添加用户！");
                                tv.setGravity(Gravity.CENTER);
                            }
                            else
                            {
                                tv.setGravity(Gravity.LEFT);
                                tv.setText("已添加账户："+strUserList);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("不用了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in=new Intent();
                            in.putExtra("result","res");

                            setResult(1,in);
                            finish();
                        }
                    });
                 dlg.show();
        }

    }

    /**
     * Overwrites UserData.txt with the whole string, encoded in the platform default charset that
     * GetUserData also uses to decode. It returns false instead of throwing on any failure, and
     * try-with-resources closes the stream in both cases.
     */
    public boolean SaveUserData(String strData) {
        String fileName="UserData.txt";
        try (FileOutputStream outputStream = openFileOutput(fileName,Context.MODE_PRIVATE))
        {
            byte[] bytes = strData.getBytes();
            outputStream.write(bytes);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file in 1024-byte chunks; a missing file, an empty file and a read error all
     * yield null, so callers cannot tell them apart.
     */
    public String GetUserData()
    {
        String strTemp=null;
        String fileName="UserData.txt";
        File file = new File(getFilesDir(),fileName);//File定位文件路径
        if(!file.exists()){//判断文件是否存在
            return null;
        }else{

            ByteArrayOutputStream bos = new ByteArrayOutputStream(); //创建字节流
            try (FileInputStream fis = openFileInput(fileName)) {
                int len = 0;
                byte[] buf = new byte[1024];
                // Only the first len bytes of each read are copied, so zeroing the buffer does not
                // affect the result.
                Arrays.fill(buf,(byte)0);
                while ((len=fis.read(buf))!=-1){
                    bos.write(buf,0,len);
                }
                strTemp = bos.toString(); //字节流转成字符串
                bos.close();
                if(strTemp.equals(""))
                {
                    return null;
                }
                return strTemp;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
