/*
 * Backs a list of user names with check boxes whose ticks live in a map from position to Boolean.
 * The constructor sets every position to false. getView binds each row's box to its entry, and
 * getIsSelected returns that same map.
 */
package com.example.administrator.myapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each user with a check box. The check boxes write into the selection map that
 * UserListActivity hands in and reads back through getIsSelected().
 */
public class listAdapter extends BaseAdapter {
    /**
     * Static, so every instance and getIsSelected share the map passed to the most recent
     * constructor.
     */
    private static HashMap<Integer, Boolean> isSelected;
    private Context context;
    private ArrayList<String> list;

    public listAdapter(Context context, ArrayList<String> list, HashMap<Integer, Boolean> isSelected) {
        this.context = context;
        this.list = list;
        listAdapter.isSelected = isSelected;
        initData();
    }

    /** Marks positions 0..size-1 of the list as not selected. */
    public void initData() {
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused, and its text, tick and listener are all reset below, so it
            // never shows another row's state.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        checkBox.setText(list.get(position));
        // Needs an entry for this position, since the Boolean is unboxed, and initData fills
        // 0..size-1 for the list as it stood at construction.
        checkBox.setChecked(isSelected.get(position));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the box after the click has toggled it, so the map holds the state now
                // shown.
                isSelected.put(position, ((CheckBox) v).isChecked());
            }
        });
        return convertView;
    }
}
