package com.telvonor.horsepal1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

    /** Staff role shown in the staff list (index into staff_member_roles). */
    int staff_role;
    /** Request code of a03_stable, started to add or edit a stable. */
    static final int STABLE_REQUEST = 3;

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

    /** Local key of the stable whose staff is listed: the first stable. */
    int staffStablePK() {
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
                            // A notification's horse is found by its server id among the loaded horses.
                            u05_cursor_helper.load_horses(db);
                            ((ListView) findViewById(R.id.a00_lst_notifications)).setAdapter(new u30_4_notifications_adapter(a00_dashboard.this, notifications));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The stables list: a long press edits the stable. */
    private void setUpStables() {
        a00_lst_stables = (ListView) findViewById(R.id.a00_lst_stables);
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
    }

    /** Reads the shared lists again from the database and shows them. */
    protected void reload() {
        loadStables();
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);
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
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
