/*
 * Shows a horse's pedigree: name, breed, sire, dam, the four grandparents and a photo, read from
 * the local record whose key arrives as HORSE_PK. The record is read in onStart rather than
 * onCreate. As a result, returning from the edit form opened by onHorseEdit shows the saved
 * values, and a record that no longer exists closes the screen. A further button opens the table
 * screen for purchase history.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a16_breeding extends u10_base_activity {
    int horse_pk;
    JSONObject horse;
    TextView a16_horse_name;
    TextView a16_horse_breed;
    TextView a16_horse_sire;
    TextView a16_horse_dam;
    ImageView a16_horse_image;
    TextView a16_horse_grandsire_father;
    TextView a16_horse_damsire_father;
    TextView a16_horse_grandsire_mother;
    TextView a16_horse_damsire_mother;
    /**
     * Breed names from resources; ZBREED is an index into this array.
     */
    protected String[] breeds;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a16_breeding);
        //pongo toolbar alla Lollipop
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarAndTitle();
        //recupero controlli e riferimenti layout
        a16_horse_name = (TextView) findViewById(R.id.a16_horse_name);
        a16_horse_image = (ImageView) findViewById(R.id.a16_horse_image);
        a16_horse_breed = (TextView) findViewById(R.id.a16_horse_breed);
        a16_horse_sire =  (TextView) findViewById(R.id.a16_horse_sire);
        a16_horse_dam = (TextView) findViewById(R.id.a16_horse_dam);
        a16_horse_grandsire_father = (TextView) findViewById(R.id.a16_horse_grandsire_father);
        a16_horse_damsire_father = (TextView) findViewById(R.id.a16_horse_damsire_father);
        a16_horse_grandsire_mother = (TextView) findViewById(R.id.a16_horse_grandsire_mother);
        a16_horse_damsire_mother = (TextView) findViewById(R.id.a16_horse_damsire_mother);
    }

    @Override
    public void onStart(){
        super.onStart();
        // onStart runs on every return to the front. A missing extra gives key 0, which is looked
        // up like any other key.
        horse_pk =getIntent().getIntExtra("HORSE_PK",0);
        horse=u70_utility.getHorseFromPK(horse_pk);
        // Deleted from the edit screen: nothing is left to show.
        if (horse == null) {
            finish();
            return;
        }
        breeds=getResources().getStringArray(R.array.horse_breeds);
        try {
            // getString throws when a key is absent, and the catch then stops filling. Fields
            // after the missing one keep the text they already had.
            a16_horse_name.setText(horse.getString("ZNAME"));
            // ZBREED holds an index into horse_breeds stored as text. An empty, non-numeric or
            // unlisted one (the sync stores -1 for a breed name not in the list) shows no breed.
            int breed = horse.optInt("ZBREED", -1);
            a16_horse_breed.setText(breed >= 0 && breed < breeds.length ? breeds[breed] : "");
            a16_horse_sire.setText(horse.getString("ZBREEDDAD"));
            a16_horse_dam.setText(horse.getString("ZBREEDMOM"));
            a16_horse_grandsire_father.setText(horse.getString("ZBREEDGRANPADAD"));
            a16_horse_damsire_father.setText(horse.getString("ZBREEDGRANMADAD"));
            a16_horse_grandsire_mother.setText(horse.getString("ZBREEDGRANPAMOM"));
            a16_horse_damsire_mother.setText(horse.getString("ZBREEDGRANMAMOM"));
            // ZIMAGE holds Base64 text, which is decoded to bytes and turned into a bitmap by
            // getImage. An empty value leaves the current picture in place.
            String immagine = horse.getString("ZIMAGE");
            //caricamento immagine
            if (immagine!=null && immagine.length()>0)
            {
                byte[] decodedString = Base64.decode(immagine, Base64.DEFAULT);
                Bitmap current_foto=u70_utility.getImage(decodedString);
                a16_horse_image.setImageBitmap(current_foto);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same centred custom title view and gradient as the invitations screen, but with a
     * fixed title.
     */
    public void setToolbarAndTitle(){
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        mTitle.setText("Breeding");
        GradientDrawable gradient = new GradientDrawable();
        int[] colors = {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")};
        gradient.setColors(colors);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the same Calligraphy wrap as the invitations screen, so inflated views go
        // through its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        boolean ok;
        // The up arrow closes the screen; every other item goes to the base class.
        switch (i.getItemId()) {
            //tasto indietro premuto
            case android.R.id.home:
                //chiudo l'activity
                this.finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(i);
    }
    return ok;
    }

    public void onHorseEdit(View v){

        // Opens the horse form in edit mode for the same key. When this screen comes back to the
        // front, onStart rereads the record, so the displayed values follow the edit.
        Intent i = new Intent(this, a04_horse_l.class);
        i.putExtra("IS_NEW",false);
        i.putExtra("HORSE_PK", horse_pk);
        startActivityForResult(i, 1);
    }

    public void onPurchaseClick(View v) {
        // Opens the table screen with table 12 for this horse and a fixed label under HORSE_NAME.
        // No result is read back.
        Intent i = new Intent(this, a01_tabelle.class);
        i.putExtra("ID_TABELLA", 12);
        i.putExtra("HORSE_PK",horse_pk);
        i.putExtra("HORSE_NAME","Purchase History");
        startActivity(i);
    }

}
