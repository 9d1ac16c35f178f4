package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a00_dashboard);

        ListView stables = (ListView) findViewById(R.id.a00_lst_stables);
        stables.setAdapter(new u30_2_stables_adapter(this));
        stables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onStableClick(position);
            }
        });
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
