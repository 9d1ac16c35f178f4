/*
 * Shows purchase and sale records from a JSON array as list rows, reusing recycled rows through a
 * holder kept in each view's tag. Each bind formats the purchase and sold dates as year-month-day
 * in the device locale. A date label is left empty when its value is not positive. The
 * purchased-from, buyer, amount paid and price strings are copied as they are. A missing key or
 * unreadable value is logged, and the row is returned with only the fields set before the failure
 * updated.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class u30_5_purchase_adapter extends BaseAdapter {
    private boolean show_rug_advisor;
	private LayoutInflater inflater=null;
    private Activity activity;
    protected JSONArray items;
	
	static class r05_purchase_view_holder {
		TextView r05_lbl_date_purchased;
		TextView r05_lbl_date_sold;
		TextView r05_lbl_purchased;
		TextView r05_lbl_amount_paid;
		TextView r05_lbl_buyer;
		TextView r05_lbl_price;
	}
	
    public u30_5_purchase_adapter(Activity a, JSONArray values) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        activity = a;
		items = values;
    }
    
    public int getCount() {
        return items.length();
    }
    
    /**
     * Returns the index, not the record.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        			
		final r05_purchase_view_holder viewHolder;
		if (convertView == null) {
			v = inflater.inflate(R.layout.r05_purchase_histories, null);
			viewHolder = new r05_purchase_view_holder();
			viewHolder.r05_lbl_amount_paid = (TextView) v.findViewById(R.id.r05_lbl_amount_paid);
			viewHolder.r05_lbl_buyer = (TextView) v.findViewById(R.id.r05_lbl_buyer);
			viewHolder.r05_lbl_date_purchased = (TextView) v.findViewById(R.id.r05_lbl_date_purchased);
			viewHolder.r05_lbl_date_sold = (TextView) v.findViewById(R.id.r05_lbl_date_sold);
			viewHolder.r05_lbl_purchased = (TextView) v.findViewById(R.id.r05_lbl_purchased);
			viewHolder.r05_lbl_price = (TextView) v.findViewById(R.id.r05_lbl_price);
			v.setTag(viewHolder);
		} else
			viewHolder = (r05_purchase_view_holder) convertView.getTag();
		
		try {
			JSONObject item = items.getJSONObject(position);
			
			// Uses the device's default locale and time zone, so the same stored value can show a
			// different day on different devices.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			
			// dates are stored in seconds
			if (item.getLong("ZDATEOFPURCHASE") > 0) {
				long date = item.getLong("ZDATEOFPURCHASE");
				// Seconds are scaled to the milliseconds that format reads from the boxed Long: 90
				// becomes 90000.
				String sDate = formatter.format(date * 1000);
				viewHolder.r05_lbl_date_purchased.setText(sDate);			
			} else 
				viewHolder.r05_lbl_date_purchased.setText("");
			
			if (item.getLong("ZDATESOLD") > 0) {
				long date = item.getLong("ZDATESOLD");
				String sDate = formatter.format(date * 1000);
				viewHolder.r05_lbl_date_sold.setText(sDate);			
			} else 
				viewHolder.r05_lbl_date_sold.setText("");
			
			viewHolder.r05_lbl_purchased.setText(item.getString("ZPURCHASEDFROM"));
			viewHolder.r05_lbl_buyer.setText(item.getString("ZNAMEOFBUYER"));
			viewHolder.r05_lbl_amount_paid.setText(item.getString("ZAMOUNTPAID"));
			viewHolder.r05_lbl_price.setText(item.getString("ZPRICEPAID"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
    }
}
