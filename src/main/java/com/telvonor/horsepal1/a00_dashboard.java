package com.telvonor.horsepal1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

    /** Staff role shown in the staff list (index into staff_member_roles). */
    int staff_role;
    /** Request code of a03_stable, started to add or edit a stable. */
    static final int STABLE_REQUEST = 3;
    /** Request code of a01_tabelle's stable pick-list (table 10), started to choose the staff's stable. */
    static final int STAFF_STABLE_REQUEST = 10;
    /** Local key of the stable picked for the staff list; 0 until one is picked. */
    int staff_stable_pk;

    ListView a00_lst_stables;
    /** u80_sync_helper sends DASHBOARD_NEEDS_RELOAD when a sync has changed the local data. */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a00_dashboard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.a00_lay_farrier).setVisibility(appSettings.getString("acctype", "").equals("F") ? View.VISIBLE : View.GONE);
        setUpStables();
        reload();
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("DASHBOARD_NEEDS_RELOAD"));
        loadNotifications();
        // Syncs only when signed in and online.
        u80_sync_helper.syncToCloud(this, appSettings, db);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStaff();
    }

    /** Local key of the stable whose staff is listed: the one picked, else the first stable. */
    int staffStablePK() {
        if (staff_stable_pk > 0) return staff_stable_pk;
        try {
            return u60_list_holder.stables.getJSONObject(0).getInt("Z_PK");
        } catch (Exception e) {
            return 0;
        }
    }

    /** The stable's staff of the current role; a row opens the member. */
    void loadStaff() {
        ((Button) findViewById(R.id.a00_btn_staff_role)).setText(getResources().getStringArray(R.array.staff_member_roles)[staff_role]);
        final u30_9_staff_member_adapter adapter = new u30_9_staff_member_adapter(this, staffStablePK(), staff_role, db);
        ListView list = (ListView) findViewById(R.id.a00_lst_staff);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(a00_dashboard.this, a09_staff_member.class);
                intent.putExtra("IS_NEW", false);
                intent.putExtra("STAFF_MEMBER_PK", adapter.items.optJSONObject(position).optInt("Z_PK"));
                intent.putExtra("STABLE_PK", staffStablePK());
                startActivity(intent);
            }
        });
    }

    /** Shows the next staff role. */
    public void onStaffRoleClick(View v) {
        staff_role = (staff_role + 1) % getResources().getStringArray(R.array.staff_member_roles).length;
        loadStaff();
    }

    /** Picks the stable whose staff is listed, from a01_tabelle's stable pick-list. */
    public void onStaffStableClick(View v) {
        Intent intent = new Intent(this, a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 10);
        startActivityForResult(intent, STAFF_STABLE_REQUEST);
    }

    public void onNewStaffMemberClick(View v) {
        Intent intent = new Intent(this, a09_staff_member.class);
        intent.putExtra("IS_NEW", true);
        intent.putExtra("ROLE", staff_role);
        intent.putExtra("STABLE_PK", staffStablePK());
        startActivity(intent);
    }

    /** The signed-in user's notifications from the cloud, in the notifications list. */
    void loadNotifications() {
        String token = appSettings.getString("access_token", "");
        if (token.length() == 0) return;
        Request request = new Request.Builder()
                .url("https://app.example/apiv2/GetNotifications.php")
                .addHeader("Authorization", "bearer " + token)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (!response.isSuccessful()) return;
                try {
                    final JSONArray notifications = new JSONArray(result);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A notification's horse is found by its server id among the horses reload()
                            // loaded; loading them here too would race the sync's own use of that list.
                            ((ListView) findViewById(R.id.a00_lst_notifications)).setAdapter(new u30_4_notifications_adapter(a00_dashboard.this, notifications));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The stables list: a row opens its horses, a long press edits the stable. */
    private void setUpStables() {
        a00_lst_stables = (ListView) findViewById(R.id.a00_lst_stables);
        a00_lst_stables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onStableClick(position);
            }
        });
        a00_lst_stables.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(a00_dashboard.this, a03_stable.class);
                    intent.putExtra("IS_NEW", false);
                    intent.putExtra("STABLE_PK", u60_list_holder.stables.getJSONObject(position).getInt("Z_PK"));
                    startActivityForResult(intent, STABLE_REQUEST);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /** Reads the stables again and shows them. */
    void loadStables() {
        u05_cursor_helper.load_stables(db);
        a00_lst_stables.setAdapter(new u30_2_stables_adapter(this));
    }

    public void onAddStableClick(View v) {
        Intent intent = new Intent(this, a03_stable.class);
        intent.putExtra("IS_NEW", true);
        startActivityForResult(intent, STABLE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a03_stable answers RESULT_OK with STABLE_DELETED after a delete, and nothing after a save.
        if (requestCode == STABLE_REQUEST) {
            loadStables();
        }
        // onResume lists the picked stable's staff.
        if (requestCode == STAFF_STABLE_REQUEST && resultCode == RESULT_OK) {
            staff_stable_pk = data.getIntExtra("STABLE_PK", 0);
        }
    }

    /** Reads the shared lists again from the database and shows them. */
    protected void reload() {
        loadStables();
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);
        loadLastRegistrations();
        loadStaff();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    /** Reads all beacons in range: a15_read_beacons without IS_SINGLE_READ. */
    public void onReadBeacons(View v) {
        startActivity(new Intent(this, a15_read_beacons.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a00_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnu_settings: startActivity(new Intent(this, a20_settings.class)); return true;
            case R.id.mnu_support: startActivity(new Intent(this, a21_support.class)); return true;
            case R.id.mnu_faq: startActivity(new Intent(this, a22_faq.class)); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills u60_list_holder.last_registrations (read by the horse dashboard, the horses list and
     * a15_read_beacons) with the newest server reading of each uploaded horse, tagged with its
     * HorseID. It starts empty, so a horse without a reading shows the "no readings" state.
     */
    void loadLastRegistrations() {
        final JSONArray last_registrations = new JSONArray();
        u60_list_holder.last_registrations = last_registrations;
        String token = appSettings.getString("access_token", "");
        if (token.length() == 0) return;
        // GetRegistrations.php gives one horse's readings between two days, newest first. The end
        // is tomorrow, so a reading stamped in a zone ahead of the device's is still included.
        String end = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < u60_list_holder.horses.length(); i++) {
            final int horse_id = u60_list_holder.horses.optJSONObject(i).optInt("ZSERVERID");
            // 0: not uploaded yet, so the server has no readings for it
            if (horse_id == 0) continue;
            Request request = new Request.Builder()
                    .url("https://sensors.example/apiv2/GetRegistrations.php?ID=" + horse_id + "&start=1970-01-01&end=" + end)
                    .addHeader("Authorization", "bearer " + token)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    if (!response.isSuccessful()) return;
                    try {
                        JSONArray json = new JSONArray(result);
                        if (json.length() > 0) {
                            final JSONObject last = json.getJSONObject(0).put("HorseID", horse_id);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    last_registrations.put(last);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** A farrier's price list (1), invoice by stable, horse or owner (6), invoices (0) and calendar (11). */
    public void onInvoicingClick(View v) {
        Intent intent = new Intent(this, a23_invoicing.class);
        intent.putExtra("ID_TABELLA", Integer.parseInt((String) v.getTag()));
        startActivity(intent);
    }

    /** A stable's row: its horses, a01_tabelle's default table. */
    public void onStableClick(int position) {
        Intent intent = new Intent(this, a01_tabelle.class);
        intent.putExtra("STABLE_PK", u60_list_holder.stables.optJSONObject(position).optInt("Z_PK"));
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
