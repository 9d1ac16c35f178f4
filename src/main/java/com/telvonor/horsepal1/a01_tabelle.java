package com.telvonor.horsepal1;

import android.content.ContentValues;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The app's table and pick-list screen, switched by the int extra ID_TABELLA.
 */
public class a01_tabelle extends u10_base_activity {

    JSONObject horse;
    int id_tabella;
    ListView listView;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a01_tabelle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();

        listView = (ListView) findViewById(R.id.a01_list);
        id_tabella = getIntent().getIntExtra("ID_TABELLA", 0);

        this.load();
    }

    /** Fills the list for the current table; called again when a table needs a refresh. */
    protected void load() {
        switch (id_tabella) {
            case 0: loadHorses(); break;
            case 10: loadStables(); break;
            case 202: loadPickList(R.array.horse_conditions); break;
            case 203: loadPickList(R.array.horse_colors); break;
            case 204: loadPickList(R.array.horse_breeds); break;
            case 205: loadPickList(R.array.rug_types); break;
            case 206: loadPickList(R.array.staff_member_roles); break;
            case 207: loadPickList(R.array.sex_types); break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The horses list's rug-type button asks table 205 with request code 1000 + row, for `horse`.
        if (requestCode >= 1000 && resultCode == RESULT_OK) {
            saveRugType(data.getIntExtra("ITEM_ID", 0));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a04_horse_l or a horse's dashboard: the horse may have been added, edited or deleted.
        if (id_tabella == 0) {
            load();
        }
    }

    /** Table 0: the horses of the stable STABLE_PK (Z_PK), or all horses without one. */
    private void loadHorses() {
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);
        int stable_pk = getIntent().getIntExtra("STABLE_PK", 0);
        JSONObject stable = u70_utility.getStableFromPK(stable_pk);
        if (stable != null) {
            mTitle.setText(stable.optString("ZNAME"));
        }
        listView.setAdapter(new u30_0_horses_adapter(this, true, stable_pk, appSettings, db));
        findViewById(R.id.a01_btn_add_horse).setVisibility(View.VISIBLE);
    }

    /** Table 0's add button: a new horse in the list's stable. */
    public void onAddHorseClick(View v) {
        Intent intent = new Intent(this, a04_horse_l.class);
        intent.putExtra("IS_NEW", true);
        intent.putExtra("STABLE_PK", getIntent().getIntExtra("STABLE_PK", 0));
        startActivity(intent);
    }

    private void saveRugType(int rug_type) {
        ContentValues values = new ContentValues();
        values.put("ZRUGTYPE", rug_type);
        values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime());
        db.update("ZHORSE", values, "Z_PK = ?", new String[] { horse.optString("Z_PK") });
        load();
    }

    /** Table 10: picks a stable; answers STABLE_NAME, STABLE_ID (server id) and STABLE_PK. */
    private void loadStables() {
        listView.setAdapter(new u30_2_stables_adapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject stable = u60_list_holder.stables.optJSONObject(position);
                Intent intent = new Intent();
                intent.putExtra("STABLE_NAME", stable.optString("ZNAME"));
                intent.putExtra("STABLE_ID", stable.optInt("ZSERVERID"));
                intent.putExtra("STABLE_PK", stable.optInt("Z_PK"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /** Tables of a string array: answer the picked row's index (ITEM_ID) and label (ITEM_VALUE). */
    private void loadPickList(int array) {
        final String[] labels = getResources().getStringArray(array);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", position);
                intent.putExtra("ITEM_VALUE", labels[position]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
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
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
