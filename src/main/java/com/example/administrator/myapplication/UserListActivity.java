/*
 * Lists the saved account ids from UserData.txt with per-row selection, and rewrites the file
 * after deleting the selected rows or all of them. Selection is kept in a map from row position to
 * Boolean held by listAdapter and reached through its static getIsSelected. After a delete, beans
 * is rebuilt, the map cleared, the adapter reinitialised and notified, and the file saved, so
 * MainActivity sees the change when it rebuilds its list in onActivityResult.
 */
package com.example.administrator.myapplication;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UserListActivity extends AppCompatActivity {
    listAdapter adapter;
    ArrayList<String> beans;


    public HashMap<Integer, Boolean> isSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        String strUserData = GetUserData();
        // A missing or empty file gives an empty list, as in MainActivity ("".split(",") would
        // give one empty entry).
        String[] strs = strUserData != null && !strUserData.equals("") ? strUserData.split(",") : new String[0];
        beans = new ArrayList<String>();
        for (int i=0;i<strs.length;i++){
            beans.add(strs[i]);
        }
        ListView userList  =   findViewById(R.id.userList);
        isSelected = new HashMap<Integer, Boolean>();
        // init the adapter
        adapter = new listAdapter(this, beans, isSelected);
        userList.setAdapter(adapter);
        //设置适配器
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_del, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_del_sel) {
            HashMap<Integer, Boolean> isselected = listAdapter.getIsSelected();
            ArrayList<String> keptBeans=new ArrayList<String>();
            // Expects the map to hold a Boolean for every row position from 0 to size-1; a row
            // index it lacks is neither kept nor checked. Example: beans A1,B2,C3 with
            // {0:false,1:true,2:false} keeps A1,C3.
            for(int i=0;i<isselected.size();i++){
                if (isselected.get(i).equals(true)) {
                    isselected.put(i, false);
                } else {
                    keptBeans.add(beans.get(i));
                }
            }
            beans.clear();
            // Positions shift after removal, so old selection entries would point at the wrong
            // rows.
            isselected.clear();
            for(int i=0;i<keptBeans.size();i++){
                beans.add(keptBeans.get(i));
            }
            adapter.initData();
            adapter.notifyDataSetChanged();
            SaveUserData();
            return true;
        }
        else if (id == R.id.action_del_all) {
            beans.clear();
            HashMap<Integer, Boolean> isselected = listAdapter.getIsSelected();
            isselected.clear();
            adapter.initData();
            adapter.notifyDataSetChanged();
            SaveUserData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins beans with commas and no trailing comma, so A1,C3 is written as "A1,C3". An empty list
     * writes "", which both screens read back as no accounts.
     */
    public void SaveUserData() {
        String strData = "";
        for (int i=0;i<beans.size();i++) {
            strData += beans.get(i);
            if (i+1 != beans.size()) {
                strData += ",";
            }
        }
        String fileName = "UserData.txt";
        try (FileOutputStream outputStream= openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            byte[] bytes = strData.getBytes();
            outputStream.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Unlike MainActivity's version, returns "" for an empty file and whatever was read before an
     * IOException; onCreate guards against "".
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
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            strTemp = stream.toString();
        }
        return strTemp;
    }

}
