/*
 * Shows a horse's name in the toolbar and a grid of buttons that either open screens for that
 * horse or show a coming-soon dialog. onCreate reads the local key HORSE_PK, loads the horse and
 * keeps its server id and name for the handlers. onRestart refreshes those values after another
 * screen returns. The editor is started for a result, and a deletion there is passed back to this
 * screen's own caller before it closes.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a04_horse_dashboard2 extends u10_base_activity {

    TextView mTitle;
    JSONObject horse;
    /**
     * horse_pk is the local key from the intent, 0 when absent; horse_id is the server id
     * ZSERVERID.
     */
    int horse_pk, horse_id;

    String horse_name;

    // ANALYTICS

    private Tracker mTracker;

    // ANALYTICS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_horse_dashboard2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before the title is set below, because it creates mTitle.
        setToolbarAndTitle();

        Intent myIntent = getIntent();
        horse_pk =  myIntent.getIntExtra("HORSE_PK", 0);

        horse = u70_utility.getHorseFromPK(horse_pk);

        // A missing ZSERVERID or ZNAME gives id 0 and an empty name, which the handlers then pass
        // on, and the title is not set.
        try {
            horse_id = horse.getInt("ZSERVERID");
            horse_name = horse.getString("ZNAME");

            mTitle.setText(horse.getString("ZNAME"));

        } catch (JSONException e) {
            horse_id = 0;
            horse_name = "";
            e.printStackTrace();
        }

        // Obtain the shared Tracker instance.
        a0_app application = (a0_app) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Horse Details Grid");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the editor: the horse may have been renamed (a deletion closes this screen).
        horse = u70_utility.getHorseFromPK(horse_pk);
        if (horse != null) {
            // The opt variants do not throw: a missing ZSERVERID gives 0 and a missing ZNAME an
            // empty string.
            horse_id = horse.optInt("ZSERVERID");
            horse_name = horse.optString("ZNAME");
            mTitle.setText(horse_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retorno = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retorno = true;
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Breeding, milestones and alerts only show the MSG_COMING_SOON text in the app dialog.
     */
    public void onHorseBreedingClick(View v){
        u70_utility.showAppDialog(a04_horse_dashboard2.this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_COMING_SOON)).show();
    }

    public void onHorseMilestonesClick(View v){
        u70_utility.showAppDialog(a04_horse_dashboard2.this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_COMING_SOON)).show();
    }

    public void onHorseAlertsClick(View v){
        u70_utility.showAppDialog(a04_horse_dashboard2.this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_COMING_SOON)).show();
    }

    /**
     * Opens a04_horse_detail with only the local key.
     */
    public void onHorseDetailsClick(View v){
        Intent intent = new Intent(a04_horse_dashboard2.this, a04_horse_detail.class);
        intent.putExtra("HORSE_PK", horse_pk);
        startActivity(intent);
    }

    /**
     * ID_TABELLA selects the a01_tabelle mode, 12 here and 303 for documents. Purchase gets the
     * local key and documents get the server id.
     */
    public void onHorsePurchaseClick(View v){
        Intent intent = new Intent(a04_horse_dashboard2.this, a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 12);
        intent.putExtra("HORSE_PK", horse_pk);
        intent.putExtra("HORSE_NAME", horse_name);
        startActivity(intent);
    }

    public void onHorseDocsClick(View v){
        Intent intent = new Intent(a04_horse_dashboard2.this, a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 303);
        intent.putExtra("HORSE_ID", horse_id);
        intent.putExtra("HORSE_NAME", horse_name);
        startActivity(intent);
    }

    public void onHorseEdit(View v) {

        Intent intent = new Intent(a04_horse_dashboard2.this, a04_horse_l.class);
        intent.putExtra("IS_NEW", false);
        intent.putExtra("HORSE_PK", horse_pk);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 1: {

                    // The deletion flag is copied onto this screen's own launching intent and
                    // returned as its result. When this activity is embedded, the result goes
                    // through the parent, so the caller also learns the horse is gone before this
                    // screen closes.
                    if (data.getBooleanExtra("HORSE_DELETED", false)) {

                        Intent intent = getIntent();
                        intent.putExtra("HORSE_DELETED", true);

                        if (getParent() == null){
                            setResult(RESULT_OK,intent);
                        } else{
                            getParent().setResult(RESULT_OK,intent);
                        }
                        finish();
                    }

                    break;
                }
            }
        }
    }

    // -- toolbar

    public void setToolbarAndTitle() {

        // Get a support ActionBar corresponding to this toolbar
        ActionBar abar = getSupportActionBar();

        // Builds a centred custom title and a gradient bar; mTitle exists only after this has run.
        LayoutInflater inflater = getLayoutInflater();
        View viewActionBar = inflater.inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
