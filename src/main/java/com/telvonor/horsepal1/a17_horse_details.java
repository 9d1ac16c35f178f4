/*
 * Shows one staff name per role for a stable. onCreate reads the stable key from the launching
 * intent, fetches four staff lists from the database helper with role codes 0 to 3, and fills four
 * labels from them. setToolbarAndTitle puts a custom centred title view on a two-colour gradient
 * into the toolbar. It must run after setSupportActionBar so that getSupportActionBar returns that
 * toolbar. The up arrow closes the screen.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a17_horse_details extends u10_base_activity {
    protected JSONArray pics;
    protected JSONArray grooms;
    protected JSONArray vets;
    protected JSONArray farriers;
    int current_staff_member_pk;
    JSONObject staff_member;
    TextView pic;
    TextView vet;
    TextView groom;
    TextView farrier;
    int stable_pk;
    TextView mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a17_horse_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();
        pic = (TextView)findViewById(R.id.a17_pic);
        vet = (TextView)findViewById(R.id.a17_vet);
        groom = (TextView)findViewById(R.id.a17_groom);
        farrier = (TextView)findViewById(R.id.a17_farrier);
        current_staff_member_pk = 1;
        // A missing STABLE_PK extra yields 0, and all four queries then run with that key.
        stable_pk = getIntent().getIntExtra("STABLE_PK",0);
        // The last argument picks the role: 0 fills pics, 1 grooms, 2 vets and 3 farriers,
        // matching the labels each list feeds below.
        this.pics = u05_cursor_helper.get_staff_members(db,stable_pk,0);
        this.grooms = u05_cursor_helper.get_staff_members(db,stable_pk,1);
        this.vets = u05_cursor_helper.get_staff_members(db,stable_pk,2);
        this.farriers = u05_cursor_helper.get_staff_members(db,stable_pk,3);
        // A label is set only when its role has a member; a role with nobody leaves its label blank.
        try {
          // the last entry of each list is the one shown
          JSONObject staff_member;
          // One try covers all four labels, so an entry without ZNAME throws and skips every label
          // after it. For example, if the pics entry lacks ZNAME, then groom, vet and farrier stay
          // blank too.
          if (pics.length() > 0) {
            // With three entries the index is 3-1 = 2; the length check above keeps it from
            // becoming -1 on an empty list.
            staff_member = this.pics.getJSONObject(pics.length()-1);
            pic.setText(staff_member.getString("ZNAME"));
          }
          if (grooms.length() > 0) {
            staff_member = this.grooms.getJSONObject(grooms.length()-1);
            groom.setText(staff_member.getString("ZNAME"));
          }

          if (vets.length() > 0) {
            staff_member = this.vets.getJSONObject(vets.length()-1);
            vet.setText(staff_member.getString("ZNAME"));
          }

          if (farriers.length() > 0) {
            staff_member = this.farriers.getJSONObject(farriers.length()-1);
            farrier.setText(staff_member.getString("ZNAME"));
          }
        }
        catch (Exception e) {
         // The failure is only logged; the screen stays open with whatever labels were set before
         // it.
         e.printStackTrace();
        }
    }

    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        // The bar view is inflated with no parent, so the LayoutParams below set its size: wrapped
        // width, full height, centred.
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
        mTitle.setText("Horse Details");
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation (GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy wrapper before the activity uses it, so
        // views inflated from this context go through that wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setToolbarAndTitle arrives as android.R.id.home, and
            // finishing closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
