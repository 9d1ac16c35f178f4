/*
 * Binds a JSON array of notifications to list rows, one row per array element in array order.
 * getView reuses recycled rows through a holder stored in each view's tag. It fills the date, type
 * label and message from each object, and sets an action button whose target depends on the
 * numeric type. Type 0 opens the invitations screen. Types 1 and 2 both open the same table screen
 * for the horse whose local key is looked up from the item's DestinationID. Any error during a
 * bind is logged, and the row is still returned.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class u30_4_notifications_adapter extends BaseAdapter {
    private boolean show_rug_advisor;
	private LayoutInflater inflater=null;
    private Activity activity;
    /**
     * Held by reference; getCount reads the array's current length each time it is called.
     */
    protected JSONArray items;
	
	static class r04_notifications_view_holder {
		TextView r04_lbl_date;
		TextView r04_lbl_type;
		TextView r04_lbl_message;
		Button r04_btn_action;
	}
	
    public u30_4_notifications_adapter(Activity a, JSONArray values) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        activity = a;
		items = values;
    }
    
    public int getCount() {
        return items.length();
    }
    
    /**
     * Returns the position itself, not the JSON object, so code wanting the data indexes items
     * directly.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final r04_notifications_view_holder viewHolder;
		// A null convertView means there is no row to recycle, so a fresh row is inflated and its
		// holder cached in the tag; otherwise the cached holder spares repeated findViewById
		// lookups.
		if (convertView == null) {
			v = inflater.inflate(R.layout.r04_notifications, null);
			viewHolder = new r04_notifications_view_holder();
			viewHolder.r04_lbl_date = (TextView) v.findViewById(R.id.r04_lbl_date);
			viewHolder.r04_lbl_type = (TextView) v.findViewById(R.id.r04_lbl_type);
			viewHolder.r04_lbl_message = (TextView) v.findViewById(R.id.r04_lbl_message);
			viewHolder.r04_btn_action = (Button) v.findViewById(R.id.r04_btn_action);
			v.setTag(viewHolder);
		} else
			viewHolder = (r04_notifications_view_holder) convertView.getTag();
		
		try {
			// Final so the click listeners below can read DestinationID at tap time, after this
			// bind has returned.
			final JSONObject item = items.getJSONObject(position);
			
			// Every 'T' becomes a space, so a value with a 'T' between its date and time parts
			// displays with a space there instead.
			viewHolder.r04_lbl_date.setText(item.getString("NotificationDate").replace('T', ' '));					
			
			// The type comes as a string; a non-numeric value throws, skipping the rest of this
			// bind. Unknown types clear the type label, button text and listener that a recycled
			// row still holds.
			switch (Integer.parseInt(item.getString("NotificationType"))) {
				case 0:
					viewHolder.r04_lbl_type.setText(activity.getResources().getString(R.string.NOTIFICATION_INVITATION));
					
					viewHolder.r04_btn_action.setText(activity.getResources().getString(R.string.r04_view_invitations));
					// A new listener is set on each bind so a recycled row never keeps the action
					// of the item it showed before.
					viewHolder.r04_btn_action.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, a13_invitations.class);
							activity.startActivity(intent);			
						}
					});					
					break;	
				
				case 1:
					viewHolder.r04_lbl_type.setText(activity.getResources().getString(R.string.NOTIFICATION_WELLBEING));
					
					viewHolder.r04_btn_action.setText(activity.getResources().getString(R.string.r04_view_registrations));
					viewHolder.r04_btn_action.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {	
							// If DestinationID is missing or not an int, the JSONException is
							// swallowed and the tap does nothing.
							try {
								Intent intent = new Intent(activity, a01_tabelle.class);
								intent.putExtra("ID_TABELLA", 301);
								int horse_pk = u70_utility.getHorsePKFromServerID(item.getInt("DestinationID"));
								intent.putExtra("HORSE_PK", horse_pk);
								activity.startActivity(intent);		
							} catch (JSONException e) { }
						}
					});					
					break;					
					
				case 2:
					viewHolder.r04_lbl_type.setText(activity.getResources().getString(R.string.NOTIFICATION_REGISTRATION));
					
					viewHolder.r04_btn_action.setText(activity.getResources().getString(R.string.r04_view_registrations));
					viewHolder.r04_btn_action.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {	
							try {
								Intent intent = new Intent(activity, a01_tabelle.class);
								intent.putExtra("ID_TABELLA", 301);
								int horse_pk = u70_utility.getHorsePKFromServerID(item.getInt("DestinationID"));
								intent.putExtra("HORSE_PK", horse_pk);
								activity.startActivity(intent);		
							} catch (JSONException e) { }
						}
					});					
					break;	
					
				default:
					viewHolder.r04_lbl_type.setText("");
					viewHolder.r04_btn_action.setText("");
					viewHolder.r04_btn_action.setOnClickListener(null);
					break;
			}
			
			viewHolder.r04_lbl_message.setText(item.getString("Message"));
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
    }
}
