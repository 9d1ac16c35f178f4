/*
 * Lists the staff members of one stable and role as rows with a name, an address and call buttons.
 * The members are queried once from the database in the constructor. Each call button appears only
 * when its phone number is non-empty, and it dials that number directly. A failure to start the
 * call is logged rather than thrown.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class u30_9_staff_member_adapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Activity activity;
	protected JSONArray items;

	static class r09_staff_members_view_holder {
		TextView r09_lbl_name;
		TextView r09_lbl_address;
		Button r09_btn_call_mobile;
		Button r09_btn_call_landline;
	}

	public u30_9_staff_member_adapter(Activity a, int stableID, int role,
			SQLiteDatabase db) {
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = a;
		// The query runs only here, so this instance reflects the database at construction and
		// does not see later changes.
		items = u05_cursor_helper.get_staff_members(db, stableID, role);
	}

	/**
	 * The count is fixed by the array loaded in the constructor.
	 */
	public int getCount() {
		return items.length();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		final r09_staff_members_view_holder viewHolder;
		if (convertView == null) {
			v = inflater.inflate(R.layout.r09_staff_members, null);
			viewHolder = new r09_staff_members_view_holder();
			viewHolder.r09_lbl_name = (TextView) v.findViewById(R.id.r09_lbl_name);
			viewHolder.r09_lbl_address = (TextView) v.findViewById(R.id.r09_lbl_address);
			viewHolder.r09_btn_call_mobile = (Button) v.findViewById(R.id.r09_btn_call_mobile);
			viewHolder.r09_btn_call_landline = (Button) v.findViewById(R.id.r09_btn_call_landline);
			v.setTag(viewHolder);
		} else
			viewHolder = (r09_staff_members_view_holder) convertView.getTag();

		try {
			JSONObject item = items.getJSONObject(position);

			viewHolder.r09_lbl_name.setText(item.getString("ZNAME"));
			viewHolder.r09_lbl_address.setText(item.getString("ZADDRESS"));

			// Final so the click listeners can read the numbers after this bind returns.
			final String mobile = item.getString("ZMOBILEPHONENUMBER");
			final String landline = item.getString("ZLANDLINE");

			// Visibility is set in both branches because a recycled row may carry a button shown
			// or hidden for an earlier member.
			if (mobile.length() > 0) {
				viewHolder.r09_btn_call_mobile.setVisibility(View.VISIBLE);
				viewHolder.r09_btn_call_mobile.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ACTION_CALL dials immediately rather than opening the dialer and needs
						// the CALL_PHONE permission; a SecurityException or a missing handler is
						// caught below.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + mobile));
						try {
							activity.startActivity(intent);		
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});	
			} else 
				viewHolder.r09_btn_call_mobile.setVisibility(View.GONE);
			
			if (landline.length() > 0) {
				viewHolder.r09_btn_call_landline.setVisibility(View.VISIBLE);
				viewHolder.r09_btn_call_landline.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + landline));
						try {
							activity.startActivity(intent);		
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});	
			} else 
				viewHolder.r09_btn_call_landline.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}
}
