/*
 * Lists invoices from a JSONArray, one row per element, showing each object's "InvoiceID" in the
 * document-name label of R.layout.r14_horse_documents, the same layout the horse documents list
 * uses; the picture view of that layout is not looked up or set here. Several methods write their
 * arguments or the array to standard output on each call.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class u30_23_invoicing_adapter extends BaseAdapter {

    private Activity activity;
    protected JSONArray items;
    private LayoutInflater inflater = null;
    public u70_image_loader imageLoader;

    public u30_23_invoicing_adapter(Activity activity, JSONArray items) {
        System.out.println("tiette1 " + items);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        System.out.println("tiette12 " + activity);
    }

    public int getCount() {
        System.out.println("tiette123 " + items.length());
        return items.length();
    }

    public Object getItem(int position) {
        System.out.println("tiette124 " + position);
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        System.out.println("tiette " + items);
        // The holder keeps only the label, found by the r14 id of the shared layout.
        r15_horse_documents_view_holder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.r14_horse_documents, null);
            viewHolder = new r15_horse_documents_view_holder();
            viewHolder.r15_lbl_document_name = (TextView) convertView.findViewById(R.id.r14_lbl_document_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r15_horse_documents_view_holder) convertView.getTag();
        }
        try {
            JSONObject item;
            item = items.getJSONObject(pos);
            // getString throws when "InvoiceID" is absent; the exception is printed and a recycled
            // row keeps the ID it showed before.
            viewHolder.r15_lbl_document_name.setText(item.getString("InvoiceID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class r15_horse_documents_view_holder {
        TextView r15_lbl_document_name;
    }
}
