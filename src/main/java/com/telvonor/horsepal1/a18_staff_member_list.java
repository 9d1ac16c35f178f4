/*
 * Lets the user pick one staff member from the list returned by get_all_staff_members_a17 and
 * hands the choice back to the activity that started this one. onCreate builds one map of contact
 * fields per distinct name into staffList, then setList binds those names to the list view. A tap
 * returns the whole staffList plus the tapped position with result code 5 and closes the screen.
 * The caller then reads the chosen map by indexing the list. Toolbar and up-arrow handling match
 * the other screens.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a18_staff_member_list extends u10_base_activity {
    protected JSONArray staff_members;
    ListView listView;
    /**
     * Rows for both the adapter and the result; row i on screen is entry i here, because the
     * adapter is built straight from this list.
     */
    ArrayList<HashMap<String, String>> staffList;
    /**
     * Names already added to staffList, kept in step with it so the duplicate check needs no scan
     * of the maps. Because contains scans linearly, loading n members costs up to n squared
     * comparisons.
     */
    ArrayList<String> aName;
    TextView mTitle;
    ArrayList<String> items;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a18_staff_member_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();

        this.staff_members = u05_cursor_helper.get_all_staff_members_a17(db);
        listView = (ListView) findViewById(R.id.list_staff);
        staffList = new ArrayList<HashMap<String, String>>();
        aName = new ArrayList<>();
        try {
            for (int i = 0; i < staff_members.length(); i++) {
                JSONObject staff_member = this.staff_members.getJSONObject(i);
                // getString throws if any of these keys is missing. Since the catch sits outside
                // the loop, that ends loading at that member: earlier members stay listed and the
                // rest are dropped.
                String ZNAME = staff_member.getString("ZNAME");
                String ZADDRESS = staff_member.getString("ZADDRESS");
                String ZMOBILEPHONENUMBER = staff_member.getString("ZMOBILEPHONENUMBER");
                String ZLANDLINE = staff_member.getString("ZLANDLINE");
                String ZEMAIL = staff_member.getString("ZEMAIL");
                String ZBUSINESSNAME = staff_member.getString("ZBUSINESSNAME");
                String ZBUSINESSADDRESS = staff_member.getString("ZBUSINESSADDRESS");
                String ZBILLINGADDRESS = staff_member.getString("ZBILLINGADDRESS");
                String ZPRIMARYCONTACT = staff_member.getString("ZPRIMARYCONTACT");
                String ZCONTACTDETAILS = staff_member.getString("ZCONTACTDETAILS");
                String ZSTAFFMEMBERSDETAILS = staff_member.getString("ZSTAFFMEMBERSDETAILS");

                // only the first staff member with a given name is listed
                if (!aName.contains(ZNAME)) {
                    HashMap<String, String> staff = new HashMap<String, String>();

                    staff.put("ZNAME", ZNAME);
                    staff.put("ZADDRESS", ZADDRESS);
                    staff.put("ZMOBILEPHONENUMBER", ZMOBILEPHONENUMBER);
                    staff.put("ZLANDLINE", ZLANDLINE);
                    staff.put("ZEMAIL", ZEMAIL);
                    staff.put("ZBUSINESSNAME", ZBUSINESSNAME);
                    staff.put("ZBUSINESSADDRESS", ZBUSINESSADDRESS);
                    staff.put("ZBILLINGADDRESS", ZBILLINGADDRESS);
                    staff.put("ZPRIMARYCONTACT", ZPRIMARYCONTACT);
                    staff.put("ZCONTACTDETAILS", ZCONTACTDETAILS);
                    staff.put("ZCONTACTDETAILS", ZCONTACTDETAILS);
                    staff.put("ZSTAFFMEMBERSDETAILS", ZSTAFFMEMBERSDETAILS);


                    staffList.add(staff);
                    aName.add(ZNAME);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the loop so the adapter is built over the filled list; if loading stopped
        // part way, the rows gathered so far are still shown.
        this.setList();
    }

    public void setList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                // ArrayList and HashMap are Serializable, so the full list fits in the extra. The
                // caller picks the row by the position sent under the key
                // staffMemberArrayPositionn.
                intent.putExtra("staffMemberArray", staffList);
                intent.putExtra("staffMemberArrayPositionn", position);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The caller must match result code 5 to recognise this pick. Pressing up finishes
                // without setting any result.
                setResult(5, intent);
                finish();
            }
        });
        // Only ZNAME is bound, into the staff_name view of each staff_list row; the other fields
        // travel only in the result.
        ListAdapter adapter = new SimpleAdapter(this, staffList, R.layout.staff_list, new String[]{"ZNAME"}, new int[]{R.id.staff_name});
        listView.setAdapter(adapter);
    }

    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        mTitle.setText("Select Staff Member");
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation (GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen with no result set, so the caller gets no pick.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
