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
import android.widget.ListView;
import android.widget.TextView;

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
            case 12: loadPurchaseHistories(); break;
        }
    }

    /** Mode 12: the purchase history of the horse HORSE_PK, titled by HORSE_NAME. */
    void loadPurchaseHistories() {
        mTitle.setText(getIntent().getStringExtra("HORSE_NAME"));
        listView.setAdapter(new u30_5_purchase_adapter(this, u05_cursor_helper.get_purchase_histories(db, getIntent().getIntExtra("HORSE_PK", 0))));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
