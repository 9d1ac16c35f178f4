/*
 * Binds a JSONArray of document objects to list rows, one row per array element, each showing a
 * description label and a picture. getView inflates R.layout.r14_horse_documents only when no
 * recycled row is offered, and stores its two views in a holder kept as the row's tag, so recycled
 * rows skip findViewById. Picture loading is handed to a u70_image_loader that the constructor
 * creates.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class u30_14_horse_documents_adapter extends BaseAdapter {

    private Activity activity;
    protected JSONArray items;
    private LayoutInflater inflater = null;
    public u70_image_loader imageLoader;

    public u30_14_horse_documents_adapter(Activity activity, JSONArray items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        // The loader is given the application context rather than the activity itself.
        imageLoader = new u70_image_loader(activity.getApplicationContext());
    }

    public int getCount() {
        return items.length();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the JSON object at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        r14_horse_documents_view_holder viewHolder = null;
        // A null convertView means no recycled row is available; otherwise its tag already holds
        // the holder created in this branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.r14_horse_documents, null);
            viewHolder = new r14_horse_documents_view_holder();
            viewHolder.r14_lbl_document_name = (TextView) convertView.findViewById(R.id.r14_lbl_document_name);
            viewHolder.r14_img_horse_document_picture = (ImageView) convertView.findViewById(R.id.r14_img_horse_document_picture);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r14_horse_documents_view_holder) convertView.getTag();
        }
        // Any exception, such as a missing "Description" or "DocumentPicture" key, is printed and
        // the row is returned as it stands, so a recycled row keeps what it showed before and a
        // missing description also skips the picture.
        try {
            JSONObject item;
            item = items.getJSONObject(pos);
            viewHolder.r14_lbl_document_name.setText(item.getString("Description"));

            imageLoader.DisplayImage(item.getString("DocumentPicture"), viewHolder.r14_img_horse_document_picture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class r14_horse_documents_view_holder {
        ImageView r14_img_horse_document_picture;
        TextView r14_lbl_document_name;
    }
}
