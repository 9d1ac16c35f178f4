/*
 * Shows sync report entries, each a HashMap whose "text1" and "text2" values fill the two lines of
 * the platform layout android.R.layout.simple_list_item_2. New rows get black text and a holder
 * tag, and recycled rows reuse that holder.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class u30_1_sync_report_adapter extends BaseAdapter {

    private Activity activity;
    protected ArrayList<HashMap<String, String>> items;
    private LayoutInflater inflater = null;

    public u30_1_sync_report_adapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
    }

    public int getCount() {
        // Size of the list given to the constructor, read on each call.
        return items.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        r00_sync_report_view_holder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);

            viewHolder = new r00_sync_report_view_holder();
            viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);

            // Colors are set only when the row is created; recycled rows keep them, so they need
            // not be set again on each bind.
            viewHolder.text1.setTextColor(Color.BLACK);
            viewHolder.text2.setTextColor(Color.BLACK);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r00_sync_report_view_holder) convertView.getTag();
        }

        HashMap<String, String> item;
        // There is no try here: a position outside the list throws from ArrayList.get to the
        // caller, and a missing key gives null from HashMap.get.
        item = items.get(pos);

        viewHolder.text1.setText(item.get("text1"));
        viewHolder.text2.setText(item.get("text2"));

        return convertView;
    }

    static class r00_sync_report_view_holder {
        TextView text1;
        TextView text2;
    }
}
