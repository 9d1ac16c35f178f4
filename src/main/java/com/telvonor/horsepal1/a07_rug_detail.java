/*
 * Fills the rug screen from the MODELS extra once the custom toolbar is in place. The shared
 * fields come from the first map, and every map adds one line of colour and prices to a single
 * text view. The toolbar's Up arrow closes the screen, and the base context is wrapped so inflated
 * text uses the Calligraphy fonts.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One recommended rug: its name (in the title), brand, picture, description, the colour and prices
 * of each of its models, and its weight chart. MODELS is the product's list of models as u30_6
 * passes it, each a map of the product keys; the first model gives what all models share.
 */
public class a07_rug_detail extends u10_base_activity {

    TextView mTitle;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a07_rug_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before the title is set, because it is what assigns mTitle from the custom app
        // bar view.
        setToolbarAndTitle();

        // Parcelled, the maps arrive as HashMap whatever map u30_6 put in.
        List<Map<String, String>> models = (List<Map<String, String>>) getIntent().getSerializableExtra("MODELS");
        // MODELS needs at least one entry: get(0) throws on an empty list, and a missing extra
        // leaves models null.
        Map<String, String> product = models.get(0);

        mTitle.setText(product.get("turnoutName"));
        ((TextView) findViewById(R.id.a07_lbl_brand)).setText(product.get("turnoutBrand"));
        // Picasso fetches the small image off the UI thread and sets it on the ImageView when it
        // arrives.
        Picasso.with(this).load(product.get("small_imgSource")).into((ImageView) findViewById(R.id.a07_img_rug));
        ((TextView) findViewById(R.id.a07_lbl_desc)).setText(product.get("turnoutDesc"));

        StringBuilder lines = new StringBuilder();
        for (Map<String, String> model : models) {
            // The newline goes only between entries, so three models give three lines with two
            // separators and no trailing break.
            if (lines.length() > 0) lines.append('\n');
            // The a07_model_text format receives four arguments in this order: colour, then the
            // dollar, euro and sterling prices.
            lines.append(getResources().getString(R.string.a07_model_text, model.get("colour"),
                    model.get("priceDollar"), model.get("priceEuro"), model.get("priceSterling")));
        }
        ((TextView) findViewById(R.id.a07_lbl_models)).setText(lines);
        ((TextView) findViewById(R.id.a07_lbl_weight_chart)).setText(product.get("weightChart"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The app_bar title on the blue-to-green gradient, as on the other screens. */
    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        // The built-in title is hidden above, so this view inside the custom layout is the only
        // visible title.
        mTitle = viewActionBar.findViewById(R.id.actionbar_textview);

        int[] colors = {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")};
        abar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
