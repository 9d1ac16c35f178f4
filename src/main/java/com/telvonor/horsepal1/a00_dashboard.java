package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

    /** Request code of a03_stable, started to add or edit a stable. */
    static final int STABLE_REQUEST = 3;

    ListView a00_lst_stables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a00_dashboard);
        setUpStables();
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
        loadStables();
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

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
