/*
 * Runs a form screen for creating or editing one staff member. It loads thirteen rows into items
 * (eleven text fields, a stable label and a role label), which the adapter binds to a ListView;
 * typed text is copied back into items when a field loses focus. Saving validates items, writes a
 * ZSTAFFMEMBER row to the local SQLite database, then posts the same data to a server only if the
 * speed test started in onCreate judged the network good and an access token exists. Deleting
 * removes the local row first, then tells the server or records the deletion locally for later.
 * alert_on_pop, isPoorNetwork and the current_* ids are the state these paths share.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rows are found by position: a row of type 100 + n sits at index n of items, and save, the role
 * picker result and the focus listener all depend on this fixed order.
 */
public class a09_staff_member extends u10_base_activity {

    /**
     * One form row: item_type picks how it is drawn (100–110 editable field, 111 stable label, 112
     * role label) and item_value holds its current text.
     */
    private class u09_item {
        int item_type;
        String item_name;
        String item_value;

        public u09_item(int item_type, String item_name, String item_value) {
            this.item_type = item_type;
            this.item_name = item_name;
            this.item_value = item_value;
        }
    }

    /**
     * Caches the label and the field of an inflated row so a recycled row needs no new
     * findViewById calls.
     */
    static class r09_staff_member_view_holder {
        TextView lbl;
        EditText txt;
    }

    /**
     * Binds items to rows and writes edited text back into the same u09_item objects the activity
     * reads on save, so both hold the same list.
     */
    private class u09_staff_member_adapter extends BaseAdapter {
        /**
         * The field that last gained focus; only that field's text is stored when focus leaves, so
         * a stale focus event from another row writes nothing.
         */
        private EditText active_field;
        private Activity activity;
        private LayoutInflater inflater = null;
        protected ArrayList<u09_item> items;
        /**
         * Role names indexed by the number stored in the role row's item_value, for example value
         * "2" shows the third name.
         */
        protected String[] staff_member_roles;

        public u09_staff_member_adapter(Activity activity, ArrayList<u09_item> items) {
            this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
            this.items = items;
            this.staff_member_roles = a09_staff_member.this.getResources().getStringArray(R.array.staff_member_roles);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the u09_item; callers look items up in the list
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            final r09_staff_member_view_holder viewHolder;
            if (view == null) {
                // Inflated with no parent, so the ListView supplies the row's layout params when
                // it adds the row.
                view = this.inflater.inflate(R.layout.r09_staff_member, null);
                viewHolder = new r09_staff_member_view_holder();
                viewHolder.txt = (EditText)view.findViewById(R.id.r09_txt);
                viewHolder.lbl = (TextView)view.findViewById(R.id.r09_lbl);
                viewHolder.txt.setHintTextColor(Color.parseColor("#000000"));
                // Added once per field, not on every bind of a recycled row.
                viewHolder.txt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Text typed in the field marks the form as edited, so back press offers
                        // to save before leaving; a row's bind setting its text does not.
                        if (viewHolder.txt.hasFocus()) {
                            alert_on_pop = true;
                        }
                    }
                });
                view.setTag(viewHolder);
            } else {
                viewHolder = (r09_staff_member_view_holder)view.getTag();
            }

            try {
                // Any exception while binding, such as a role value that is not a number or is
                // past the end of the roles array, is printed and the row is still returned.
                final u09_item item = this.items.get(pos);
                switch(item.item_type) {
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                        viewHolder.txt.setVisibility(View.VISIBLE);
                        // The tag ties this field to its item across recycling;
                        // onSaveStaffMemberClick also looks rows up by tag.
                        viewHolder.txt.setTag(item.item_type);
                        viewHolder.lbl.setVisibility(View.GONE);
                        viewHolder.txt.setHint(item.item_name);
                        // A recycled field may still show another row's text, so it is always
                        // overwritten, with an empty string when the item is empty.
                        if(item.item_value.length() > 0) {
                            viewHolder.txt.setText(item.item_value);
                        } else {
                            viewHolder.txt.setText("");
                        }

                        // The field's tag (item type - 100) is its index in items
                        viewHolder.txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Because a recycled field is re-tagged on each bind, the lookup
                                // here always reaches the item the field shows now, for example
                                // tag 104 gives index 4.
                                u09_item focused_item = items.get((Integer)v.getTag() - 100);
                                if(hasFocus) {
                                    active_field = (EditText)v;
                                } else if(v == active_field) {
                                    focused_item.item_value = active_field.getText().toString();
                                    // When the user cleared the field, the hint is restored so the
                                    // row still shows its label.
                                    if(focused_item.item_value.length() == 0) {
                                        active_field.setHint(focused_item.item_name);
                                    }
                                }

                            }
                        });
                        break;
                    // Label rows cannot be edited here; the stable comes from the launching screen
                    // and the role from the picker opened by a tap.
                    case 111:
                    case 112:
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.VISIBLE);
                        viewHolder.lbl.setTag(item.item_type);
                        viewHolder.lbl.setHint(item.item_name);
                        switch(item.item_type) {
                            case 111:
                                viewHolder.lbl.setText(item.item_value);
                                break;
                            case 112:
                                if(item.item_value.length() > 0) {
                                    // The role value is a decimal index into staff_member_roles;
                                    // an empty value leaves the label text as it was.
                                    viewHolder.lbl.setText(this.staff_member_roles[Integer.parseInt(item.item_value)]);
                                }
                        }

                        break;
                    // Types outside 100–112 hide both views, giving an empty row.
                    default:
                        viewHolder.txt.setVisibility(View.GONE);
                        viewHolder.lbl.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    ListView a09_lst_staff_member;
    /**
     * Set once the user has changed anything; onBackPressed then asks whether to save before
     * leaving.
     */
    Boolean alert_on_pop = false;
    /**
     * Role index written as ZROLE and sent as Role; set from the launch intent, from the stored
     * record or from the picker.
     */
    int current_role;
    /**
     * Server-side id of the stable, read from the stable record and sent to the server as
     * StableID, while current_stable_pk is the local key saved as ZSTABLE.
     */
    int current_stable_id;
    int current_stable_pk;
    /**
     * Server id of the staff member, 0 for a new one; the local row key is
     * current_staff_member_pk.
     */
    int current_staff_member_id;
    int current_staff_member_pk;
    /**
     * Chooses between insert and update in save, and between the add and update server requests.
     */
    boolean is_new;
    ArrayList<u09_item> items;
    TextView mTitle;
    JSONObject stable;
    JSONObject staff_member;
    u09_staff_member_adapter staff_member_adapter;
    /**
     * Starts true, so until the speed test finishes with a quick successful response, save and
     * delete stay local-only.
     */
    Boolean isPoorNetwork = true;
    Handler speedTimeoutHandler = new Handler();
    /**
     * Fires if the speed test has not answered within 2000 ms; cancelling the call leaves
     * isPoorNetwork true.
     */
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };

    /**
     * Held in a field so the timeout runnable can cancel the same in-flight call.
     */
    Call speedCall;
    /**
     * Times one GET of a small file: a successful response within 2000 ms clears isPoorNetwork,
     * while failure, an error status, a slow answer or the timeout leave it true.
     */
    protected void doSpeedTest() {
        OkHttpClient http_client = new OkHttpClient();
        String BASE_URL = "https://staff-api.example/apiv2/speed.txt";

        Request.Builder builder = new Request.Builder();

        final Request request = builder
                .url(BASE_URL)
                .build();

        final long startTime = System.currentTimeMillis();
        // The timeout is posted before the call starts, and every callback path removes it so a
        // finished test is not cancelled afterwards.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);
        speedCall = http_client.newCall(request);
        speedCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // Reading the whole body also closes the response.
                response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                }
                else {
                    // Duration counts from before enqueue to after the body is read, for example a
                    // start at 1000 ms and a finish at 2400 ms gives 1400 ms, a good network.
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration < 2000) {
                        Log.e("SPEEDTEST", "GOOD NETWORK: " + duration);
                        isPoorNetwork = false;
                    }
                    else {
                        Log.e("SPEEDTEST", "POOR NETWORK: " + duration);
                    }
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.alert_on_pop = true;
        // Request code 206 must match the one used when the role row is tapped.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 206:
                    // Index 12 is the role row (type 112), the last of the thirteen rows.
                    u09_item item_role = this.items.get(12);
                    // The chosen role is stored as a decimal string because the adapter parses it
                    // back into an index; a missing extra gives role 0.
                    item_role.item_value = String.format(Locale.getDefault(), "%d", data.getIntExtra("ITEM_ID", 0));
                    this.staff_member_adapter.notifyDataSetChanged();
                    this.current_role = data.getIntExtra("ITEM_ID", 0);
                    break;
            }
        } else if(resultCode == 5) {
            // The rows are rebuilt from scratch in the same order as in onCreate, so index n still
            // holds type 100 + n.
            this.items.clear();
            // A missing position gives 0, the first staff member in the returned list.
            int position = data.getIntExtra("staffMemberArrayPositionn", 0);
            ArrayList<HashMap<String, String>> staffList = (ArrayList<HashMap<String, String>>)data.getSerializableExtra("staffMemberArray");
            String stable_name = "";
            // The stable is read again from current_stable_pk so the stable row keeps its name
            // after the rebuild; a pk of 0 leaves the name empty.
            if(this.current_stable_pk > 0) {
                this.stable = u70_utility.getStableFromPK(this.current_stable_pk);

                try {
                    this.current_stable_id = this.stable.getInt("ZSERVERID");
                    stable_name = this.stable.getString("ZNAME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            this.items.add(new u09_item(100, this.getResources().getString(R.string.a09_lbl_name), staffList.get(position).get("ZNAME")));
            this.items.add(new u09_item(101, this.getResources().getString(R.string.a02_lbl_address), staffList.get(position).get("ZADDRESS")));
            this.items.add(new u09_item(102, this.getResources().getString(R.string.a02_lbl_mobile), staffList.get(position).get("ZMOBILEPHONENUMBER")));
            this.items.add(new u09_item(103, this.getResources().getString(R.string.a02_lbl_landline), staffList.get(position).get("ZLANDLINE")));
            this.items.add(new u09_item(104, this.getResources().getString(R.string.a09_lbl_email), staffList.get(position).get("ZEMAIL")));
            this.items.add(new u09_item(105, this.getResources().getString(R.string.a02_lbl_business_name), staffList.get(position).get("ZBUSINESSNAME")));
            this.items.add(new u09_item(106, this.getResources().getString(R.string.a02_lbl_business_address), staffList.get(position).get("ZBUSINESSADDRESS")));
            this.items.add(new u09_item(107, this.getResources().getString(R.string.a02_lbl_billing_address), staffList.get(position).get("ZBILLINGADDRESS")));
            this.items.add(new u09_item(108, this.getResources().getString(R.string.a02_lbl_primary_contact), staffList.get(position).get("ZPRIMARYCONTACT")));
            this.items.add(new u09_item(109, this.getResources().getString(R.string.a02_lbl_contact_details), staffList.get(position).get("ZCONTACTDETAILS")));
            this.items.add(new u09_item(110, this.getResources().getString(R.string.a02_lbl_staff_details), staffList.get(position).get("ZSTAFFMEMBERSDETAILS")));
            this.items.add(new u09_item(111, this.getResources().getString(R.string.a04_btn_stable), stable_name));
            // The role is not taken from the chosen staff member; the current role is kept.
            this.items.add(new u09_item(112, this.getResources().getString(R.string.a13_btn_select_role), String.format(Locale.getDefault(), "%d", this.current_role)));
            this.staff_member_adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onBackPressed() {
        if(!this.alert_on_pop) {
            super.onBackPressed();
        } else {
            AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(this.getResources().getString(R.string.MSG_LEAVE_ON_UPDATE)).setPositiveButton(this.getResources().getString(R.string.LBL_YES_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Save may show a validation error and stay on the screen, or finish the
                    // activity once the save path completes.
                    a09_staff_member.this.onSaveStaffMemberClick(null);
                }
            }).setNegativeButton(this.getResources().getString(R.string.LBL_NO_DISMISS), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Calls the superclass back handling directly, skipping the edited check so
                    // the screen really closes.
                    a09_staff_member.super.onBackPressed();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            // Dialog buttons exist only after show().
            Button positive_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positive_button != null) {
                positive_button.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
            }
            Button negative_button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negative_button != null) {
                negative_button.setTextColor(Color.RED);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // The toolbar's up arrow closes the screen without the unsaved-changes prompt that
            // back press shows.
            case android.R.id.home:
                this.finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a09_staff_member);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Must run before the title is set below, because it assigns mTitle.
        this.setToolbarAndTitle();
        // Started early so that by the time the user saves or deletes, isPoorNetwork may already
        // be cleared.
        doSpeedTest();
        this.items = new ArrayList<>();
        this.a09_lst_staff_member = (ListView)this.findViewById(R.id.a09_lst_staff_member);
        Button a09_btn_delete = (Button)this.findViewById(R.id.a09_btn_delete);
        Button a09_btn_select = (Button)this.findViewById(R.id.a09_btn_select);
        // Without IS_NEW the screen opens as a new record; without STAFF_MEMBER_PK or STABLE_PK
        // both keys are 0.
        this.is_new = this.getIntent().getBooleanExtra("IS_NEW", true);
        this.current_staff_member_pk = this.getIntent().getIntExtra("STAFF_MEMBER_PK", 0);
        this.current_stable_pk = this.getIntent().getIntExtra("STABLE_PK", 0);
        String stable_name = "";
        // A stable pk of 0 leaves the stable row empty, and isSaveable then refuses to save.
        if(this.current_stable_pk > 0) {
            this.stable = u70_utility.getStableFromPK(this.current_stable_pk);

            try {
                this.current_stable_id = this.stable.getInt("ZSERVERID");
                stable_name = this.stable.getString("ZNAME");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.current_role = this.getIntent().getIntExtra("ROLE", 0);
        // A new record shows the select button, which opens the staff member list, and hides
        // delete because there is no saved row yet.
        if(this.is_new) {
            this.current_staff_member_id = 0;
            this.mTitle.setText(this.getResources().getString(R.string.LBL_NEW_STAFF_MEMBER));
            a09_btn_delete.setVisibility(View.GONE);
            a09_btn_select.setVisibility(View.VISIBLE);
            this.items.add(new u09_item(100, this.getResources().getString(R.string.a09_lbl_name), ""));
            this.items.add(new u09_item(101, this.getResources().getString(R.string.a02_lbl_address), ""));
            this.items.add(new u09_item(102, this.getResources().getString(R.string.a02_lbl_mobile), ""));
            this.items.add(new u09_item(103, this.getResources().getString(R.string.a02_lbl_landline), ""));
            this.items.add(new u09_item(104, this.getResources().getString(R.string.a09_lbl_email), ""));
            this.items.add(new u09_item(105, this.getResources().getString(R.string.a02_lbl_business_name), ""));
            this.items.add(new u09_item(106, this.getResources().getString(R.string.a02_lbl_business_address), ""));
            this.items.add(new u09_item(107, this.getResources().getString(R.string.a02_lbl_billing_address), ""));
            this.items.add(new u09_item(108, this.getResources().getString(R.string.a02_lbl_primary_contact), ""));
            this.items.add(new u09_item(109, this.getResources().getString(R.string.a02_lbl_contact_details), ""));
            this.items.add(new u09_item(110, this.getResources().getString(R.string.a02_lbl_staff_details), ""));
            this.items.add(new u09_item(111, this.getResources().getString(R.string.a04_btn_stable), stable_name));
            this.items.add(new u09_item(112, this.getResources().getString(R.string.a13_btn_select_role), String.format(Locale.getDefault(), "%d", this.current_role)));
        } else {
            try {
                a09_btn_delete.setVisibility(View.VISIBLE);
                a09_btn_select.setVisibility(View.GONE);
                // Loads the stored record from the local database by its key; any failure below
                // stops the row list at the last row added.
                this.staff_member = u05_cursor_helper.get_staff_member(this.db, this.current_staff_member_pk);
                this.current_staff_member_id = this.staff_member.getInt("ZSERVERID");
                this.items.add(new u09_item(100, this.getResources().getString(R.string.a09_lbl_name), this.staff_member.getString("ZNAME")));
                this.items.add(new u09_item(101, this.getResources().getString(R.string.a02_lbl_address), this.staff_member.getString("ZADDRESS")));
                this.items.add(new u09_item(102, this.getResources().getString(R.string.a02_lbl_mobile), this.staff_member.getString("ZMOBILEPHONENUMBER")));
                this.items.add(new u09_item(103, this.getResources().getString(R.string.a02_lbl_landline), this.staff_member.getString("ZLANDLINE")));
                this.items.add(new u09_item(104, this.getResources().getString(R.string.a09_lbl_email), this.staff_member.getString("ZEMAIL")));
                this.items.add(new u09_item(105, this.getResources().getString(R.string.a02_lbl_business_name), this.staff_member.getString("ZBUSINESSNAME")));
                this.items.add(new u09_item(106, this.getResources().getString(R.string.a02_lbl_business_address), this.staff_member.getString("ZBUSINESSADDRESS")));
                this.items.add(new u09_item(107, this.getResources().getString(R.string.a02_lbl_billing_address), this.staff_member.getString("ZBILLINGADDRESS")));
                this.items.add(new u09_item(108, this.getResources().getString(R.string.a02_lbl_primary_contact), this.staff_member.getString("ZPRIMARYCONTACT")));
                this.items.add(new u09_item(109, this.getResources().getString(R.string.a02_lbl_contact_details), this.staff_member.getString("ZCONTACTDETAILS")));
                this.items.add(new u09_item(110, this.getResources().getString(R.string.a02_lbl_staff_details), this.staff_member.getString("ZSTAFFMEMBERSDETAILS")));
                // The stable row shows the stable passed in the intent, not a stable stored with
                // the staff member.
                this.items.add(new u09_item(111, this.getResources().getString(R.string.a04_btn_stable), stable_name));
                // The role shown is the stored ZROLE, and save writes it back unless the role
                // picker changes it.
                this.current_role = this.staff_member.getInt("ZROLE");
                this.items.add(new u09_item(112, this.getResources().getString(R.string.a13_btn_select_role), this.staff_member.getString("ZROLE")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter gets the same list object, so later changes to items followed by
        // notifyDataSetChanged show up in the rows.
        this.staff_member_adapter = new u09_staff_member_adapter(this, this.items);
        this.a09_lst_staff_member.setAdapter(this.staff_member_adapter);
        this.a09_lst_staff_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                u09_item item = a09_staff_member.this.items.get(position);
                Intent intent = new Intent(a09_staff_member.this, a01_tabelle.class);
                // Only the role row reacts to a tap; it opens the picker table with id 206 and
                // request code 206.
                switch(item.item_type) {
                    case 112:
                        intent.putExtra("ID_TABELLA", 206);
                        a09_staff_member.this.startActivityForResult(intent, 206);
                }
            }
        });
    }

    /**
     * Asks for confirmation and deletes only on the positive button; the negative button just
     * closes the dialog.
     */
    public void onDeleteStaffMemberClick(View v) {
        AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(this.getResources().getString(R.string.lbl_cancella_item)).setPositiveButton(this.getResources().getString(R.string.lbl_cancella_si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                a09_staff_member.this.deleteStaffMember();
            }
        }).setNegativeButton(this.getResources().getString(R.string.lbl_cancella_no), null).setIcon(android.R.drawable.ic_dialog_alert).show();
        // Button colours are set after show() because the dialog creates its buttons only then;
        // red marks the destructive choice.
        Button positive_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positive_button != null) {
            positive_button.setTextColor(Color.RED);
        }

        Button negative_button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negative_button != null) {
            negative_button.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        }

    }

    /**
     * Gets the text being edited into items first, validates it, writes the local row, and then
     * either finishes or waits for the server.
     */
    public void onSaveStaffMemberClick(View v) {
        // Moving focus away from the edited field stores its text in the item: 111 and 112 are the
        // stable and role labels, never a field being edited.
        TextView txt = (TextView)this.a09_lst_staff_member.findViewWithTag(111);
        String is_saveable;
        if(txt != null) {
            txt.setFocusableInTouchMode(true);
            txt.requestFocus();
        } else {
            TextView txt1 = (TextView)this.a09_lst_staff_member.findViewWithTag(112);
            if(txt1 != null) {
                txt1.setFocusableInTouchMode(true);
                txt1.requestFocus();
            }
        }
        // Where no label took the focus (neither is drawn), the field being edited gives it up itself.
        View focused_field = this.a09_lst_staff_member.findFocus();
        if(focused_field instanceof EditText) {
            focused_field.clearFocus();
        }

        // isSaveable returns the literal "OK" on success and an error message otherwise, shown in
        // the dialog below.
        is_saveable = this.isSaveable();
        if(is_saveable.equals("OK")) {
            final ContentValues values = new ContentValues();
            values.clear();
            // The same values object is reused after a successful insert on the server, which adds
            // ZSERVERID and updates the row.
            values.put("ZROLE", this.current_role);
            values.put("ZSTABLE", this.current_stable_pk);
            values.put("ZNAME", this.items.get(0).item_value);
            values.put("ZADDRESS", this.items.get(1).item_value);
            values.put("ZMOBILEPHONENUMBER", this.items.get(2).item_value);
            values.put("ZLANDLINE", this.items.get(3).item_value);
            values.put("ZEMAIL", this.items.get(4).item_value);
            values.put("ZBUSINESSNAME", this.items.get(5).item_value);
            values.put("ZBUSINESSADDRESS", this.items.get(6).item_value);
            values.put("ZBILLINGADDRESS", this.items.get(7).item_value);
            values.put("ZPRIMARYCONTACT", this.items.get(8).item_value);
            values.put("ZCONTACTDETAILS", this.items.get(9).item_value);
            values.put("ZSTAFFMEMBERSDETAILS", this.items.get(10).item_value);
            // Seconds since the epoch.
            values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime()/1000);
            // A new row gets server id 0 and its local key is kept so the server result can later
            // update or remove the same row.
            if(this.is_new) {
                values.put("ZSERVERID", 0);
                this.current_staff_member_pk = (int)this.db.insertOrThrow("ZSTAFFMEMBER", null, values);
            } else {
                // CONFLICT_FAIL makes the update abort on a constraint conflict instead of
                // replacing rows.
                this.db.updateWithOnConflict("ZSTAFFMEMBER", values, "Z_PK = " + this.current_staff_member_pk, null, SQLiteDatabase.CONFLICT_FAIL);
            }

            // An empty token, or a poor network, skips the server and finishes with only the local
            // save done.
            String token = this.appSettings.getString("access_token", "");
            if (!isPoorNetwork) {
                if (token.length() > 0) {
                    OkHttpClient http_client = new OkHttpClient();

                    View progress_view = this.getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    TextView message = (TextView) progress_view.findViewById(R.id.d99_lbl_message);

                    // The server receives a local-time text stamp, while the local row keeps
                    // ZLASTUPDATE as epoch seconds.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String last_update = formatter.format(Calendar.getInstance().getTime());

                    String BASE_URL = "";
                    RequestBody body_data;
                    Request.Builder builder;
                    Request request;
                    // A new record is posted to the add endpoint; an existing one to the update
                    // endpoint together with its server ID.
                    if (is_new) {
                        message.setText(getResources().getString(R.string.saving));
                        BASE_URL = "https://staff-api.example/apiv2/AddStaffMembers.php";
                        body_data = new FormBody.Builder()
                                .add("Name", items.get(0).item_value)
                                .add("Address", items.get(1).item_value)
                                .add("MobilePhoneNumber", items.get(2).item_value)
                                .add("Landline", items.get(3).item_value)
                                .add("Email", items.get(4).item_value)
                                .add("BusinessName", items.get(5).item_value)
                                .add("BusinessAddress", items.get(6).item_value)
                                .add("BillingAddress", items.get(7).item_value)
                                .add("PrimaryContact", items.get(8).item_value)
                                .add("ContactDetails", items.get(9).item_value)
                                .add("StaffMembersDetails", items.get(10).item_value)
                                .add("StableID", String.format(Locale.getDefault(), "%d", current_stable_id))
                                .add("Role", String.format(Locale.getDefault(), "%d", current_role))
                                .add("LastUpdate", last_update).build();

                        builder = new Request.Builder();

                        request = builder
                                .url(BASE_URL)
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(body_data)
                                .build();
                    }
                    else {
                        message.setText(getResources().getString(R.string.updating));
                        BASE_URL = "https://staff-api.example/apiv2/UpdateStaffMembers.php";

                        // If ZSERVERID cannot be read the ID field is sent empty.
                        String staff_member_id = "";
                        try {
                            // staff_member is set only on the edit path, which is the only way to
                            // reach this branch.
                            staff_member_id = staff_member.getString("ZSERVERID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        body_data = new FormBody.Builder()
                                .add("Name", items.get(0).item_value)
                                .add("Address", items.get(1).item_value)
                                .add("MobilePhoneNumber", items.get(2).item_value)
                                .add("Landline", items.get(3).item_value)
                                .add("Email", items.get(4).item_value)
                                .add("BusinessName", items.get(5).item_value)
                                .add("BusinessAddress", items.get(6).item_value)
                                .add("BillingAddress", items.get(7).item_value)
                                .add("PrimaryContact", items.get(8).item_value)
                                .add("ContactDetails", items.get(9).item_value)
                                .add("StaffMembersDetails", items.get(10).item_value)
                                .add("StableID", String.format(Locale.getDefault(), "%d", current_stable_id))
                                .add("Role", String.format(Locale.getDefault(), "%d", current_role))
                                .add("LastUpdate", last_update)
                                .add("ID", staff_member_id)
                                .build();

                        builder = new Request.Builder();

                        request = builder
                                .url(BASE_URL)
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(body_data)
                                .build();
                    }

                    // The progress dialog is shown before the request is queued and cancelled in
                    // every callback.
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
                    alert_builder.setView(progress_view);
                    final AlertDialog dialog = alert_builder.show();

                    // The callback runs on a background thread, so database work and finishing are
                    // moved to the UI thread.
                    http_client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new record that the server did not accept is removed
                                    // locally again, so the failed insert leaves no row behind.
                                    if (is_new) {
                                        db.delete("ZSTAFFMEMBER", "Z_PK=" + current_staff_member_pk, null);
                                    }
                                    u70_utility.showErrorDialogAndFinish(a09_staff_member.this, getResources().getString(R.string.ERR_STAFF_MEMBER_NOT_SAVED)).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dialog.cancel();
                            // The body is read in full before the status checks, which also closes
                            // the response.
                            final String myResponse = response.body().string();
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (is_new) {
                                            db.delete("ZSTAFFMEMBER", "Z_PK=" + current_staff_member_pk, null);
                                        }
                                        u70_utility.showErrorDialogAndFinish(a09_staff_member.this, getResources().getString(R.string.ERR_STAFF_MEMBER_NOT_SAVED)).show();
                                    }
                                });
                            }
                            else {
                                // Status 201 carries the new server ID in the JSON field ID; 200
                                // means an update was accepted; any other success code is handled
                                // as a failure.
                                if (response.code() == 201) {
                                    // Insert
                                    try {
                                        final JSONObject json = new JSONObject(myResponse);
                                        // Only a new record is written back; the activity finishes
                                        // whether or not the ID could be read.
                                        if (is_new) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Storing the server ID in the local row ties it to
                                                        // the server record for later updates and deletes.
                                                        values.put("ZSERVERID", json.getInt("ID"));
                                                        db.updateWithOnConflict("ZSTAFFMEMBER", values, "Z_PK = " + current_staff_member_pk, null, SQLiteDatabase.CONFLICT_FAIL);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    finally {
                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else if (response.code() == 200) {
                                    // Update
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                                else {
                                    // For a new record, a success code other than 200 or 201
                                    // removes the local row and shows the same error as a failed
                                    // request.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (is_new) {
                                                db.delete("ZSTAFFMEMBER", "Z_PK=" + current_staff_member_pk, null);
                                            }
                                            u70_utility.showErrorDialogAndFinish(a09_staff_member.this, getResources().getString(R.string.ERR_STAFF_MEMBER_NOT_SAVED)).show();
                                        }
                                    });
                                }
                            }
                        }
                    });

                } else {
                    // No token: the local save stands and the screen closes without contacting the
                    // server.
                    this.finish();
                }
            }
            else {
                // Poor network: the local save stands, and a new row keeps server id 0.
                this.finish();
            }
        } else {
            // Validation failed, so nothing is written and the screen stays open.
            u70_utility.showErrorDialog(this, is_saveable).show();
        }

    }

    /**
     * Opens the staff member list with request code 1; onActivityResult reacts to its result code
     * 5, not to the request code.
     */
    public void onStaffMemberSelect(View v) {
        Intent intent = new Intent(this, a18_staff_member_list.class);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Replaces the toolbar title with a centred custom view, shows the up arrow and paints a
     * left-to-right two-colour gradient background.
     */
    public void setToolbarAndTitle() {
        ActionBar abar = this.getSupportActionBar();
        View viewActionBar = this.getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        // mTitle is only valid after this runs; onCreate relies on that order.
        this.mTitle = (TextView)viewActionBar.findViewById(R.id.actionbar_textview);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    /**
     * Finishes a deletion the server did not confirm: when the record had a server id, a ZDELETED
     * row is added so the removal can be sent later.
     */
    private void staffMemberDeleted() {
        int id = 0;

        try {
            // A missing or unreadable ZSERVERID leaves id at 0, so nothing is recorded.
            id = this.staff_member.getInt("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Remember the server record so the deletion can be synced later
        if(id > 0) {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("ZSERVERID", id);
            // Type 5 is the value this screen writes for staff member deletions; ZDATE is in epoch
            // seconds like ZLASTUPDATE.
            values.put("ZTYPE", 5);
            values.put("ZDATE", Calendar.getInstance().getTime().getTime()/1000);
            this.db.insertOrThrow("ZDELETED", null, values);
        }

        this.finishAfterDelete();
    }

    /**
     * The local row is always removed first; the server step only decides whether a pending
     * deletion must be recorded.
     */
    private void deleteStaffMember() {
        this.db.delete("ZSTAFFMEMBER", "Z_PK=" + this.current_staff_member_pk, null);
        String token = this.appSettings.getString("access_token", "");
        String serverID = "";
        try {
            // Reads the id as text; an id stored as 0 reads "0", whose length is 1, so the check
            // below still sends the request.
            serverID = staff_member.getString("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a good network or a token, the deletion is recorded in ZDELETED by
        // staffMemberDeleted.
        if (!isPoorNetwork) {
            if (token.length() > 0) {
                if (serverID.length() > 0) {
                    OkHttpClient http_client = new OkHttpClient();

                    View progress_view = this.getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    TextView message = (TextView) progress_view.findViewById(R.id.d99_lbl_message);
                    message.setText(getResources().getString(R.string.deleting));

                    String BASE_URL = "https://staff-api.example/apiv2/RemoveStaffMembers.php";
                    RequestBody body_data = new FormBody.Builder()
                            .add("ID", serverID)
                            .build();

                    Request.Builder builder = new Request.Builder();

                    final Request request = builder
                            .url(BASE_URL)
                            .addHeader("Authorization", "bearer " + token)
                            .method("POST", RequestBody.create(null, new byte[0]))
                            .post(body_data)
                            .build();

                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
                    alert_builder.setView(progress_view);
                    final AlertDialog dialog = alert_builder.show();

                    // Failure, an error status or any code other than 200 all fall back to
                    // recording the deletion locally.
                    http_client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    staffMemberDeleted();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dialog.cancel();
                            response.body().string();
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        staffMemberDeleted();
                                    }
                                });
                            }
                            else {
                                // Only 200 confirms the server removed the record, so no ZDELETED
                                // row is needed.
                                if (response.code() == 200) {
                                    // Delete
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishAfterDelete();
                                        }
                                    });
                                }
                                else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            staffMemberDeleted();
                                        }
                                    });
                                }
                            }
                        }
                    });

                } else {
                    // An empty server id means there is no server record to remove, so the screen
                    // just closes.
                    this.finishAfterDelete();
                }
            } else {
                this.staffMemberDeleted();
            }
        }
        else {
            this.staffMemberDeleted();
        }
    }

    /**
     * Returns RESULT_OK with the launching intent as data, to the parent activity when there is
     * one, so the caller can refresh its list.
     */
    private void finishAfterDelete() {
        Intent intent = this.getIntent();
        if (this.getParent() == null) {
            this.setResult(RESULT_OK, intent);
        } else {
            this.getParent().setResult(RESULT_OK, intent);
        }
        this.finish();
    }

    /**
     * Checks in order: a stable must be set (pk not 0), then the name row must not be empty; the
     * first failure's message is returned.
     */
    private String isSaveable() {
        String result = "OK";
        if (this.current_stable_pk == 0) {
            result = getResources().getString(R.string.ERR_SELECT_STABLE);
        }
        else {
            u09_item itemName = this.items.get(0);
            // Only the name is required; every other field may be empty.
            if(itemName.item_value.length() == 0) {
                result = this.getResources().getString(R.string.ERR_MANDATORY_FIELDS_STAFF_MEMBER);
            }
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
