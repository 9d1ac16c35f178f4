package com.telvonor.horsepal1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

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

        reload();
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("DASHBOARD_NEEDS_RELOAD"));
        // Syncs only when signed in and online.
        u80_sync_helper.syncToCloud(this, appSettings, db);
    }

    /** Reads the shared lists again from the database and shows them. */
    protected void reload() {
        u05_cursor_helper.load_stables(db);
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
