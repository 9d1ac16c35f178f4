/*
 * Lists stables from the JSONArray held in u60_list_holder.stables, one row per element, with the
 * "ZNAME" value in bold black on the first line and "ZADDRESS" cut to one line below it, using
 * android.R.layout.simple_list_item_2. Holders are cached as row tags.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class u30_2_stables_adapter extends BaseAdapter {

    private Activity activity;
    protected JSONArray items;
    private LayoutInflater inflater = null;

    public u30_2_stables_adapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        // The static field is read only here; if it is later assigned a new array, this adapter
        // keeps showing the old one, and a null value makes getCount throw.
        items = u60_list_holder.stables;
    }

    public int getCount() {
        return items.length();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        r00_stables_view_holder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);

            viewHolder = new r00_stables_view_holder();
            viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);

            viewHolder.text1.setTextColor(Color.BLACK);
            viewHolder.text1.setTypeface(null, Typeface.BOLD);
            viewHolder.text2.setTextColor(Color.BLACK);
            // Style settings are applied only to new rows, since recycled rows keep them.
            viewHolder.text2.setMaxLines(1);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r00_stables_view_holder) convertView.getTag();
        }
        try {
            JSONObject item = items.getJSONObject(pos);

            viewHolder.text1.setText(item.getString("ZNAME"));
            viewHolder.text2.setText(item.getString("ZADDRESS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private static class r00_stables_view_holder {
        TextView text1;
        TextView text2;
    }
}
