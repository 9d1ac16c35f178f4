/*
 * Shows the FAQ page in a WebView under a custom gradient action bar that has an Up button.
 * onCreate inflates the layout, installs the toolbar, sets the title from the FAQ menu string,
 * loads the remote page and reports a "FAQ" screen view. Pressing Up finishes the activity.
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
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a22_faq extends u10_base_activity {
    private Tracker mTracker;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a22_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarAndTitle();
        WebView webView = (WebView) findViewById(R.id.webview);
        // Loads the remote FAQ page each time the activity is created.
        webView.loadUrl("https://www.appsite.example/faq.php");

        // Get tracker.
        a0_app application = (a0_app) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("FAQ");
        // Sends one screen view hit per onCreate call.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * Set the toolbar and title
     */
    public void setToolbarAndTitle() {
        final ActionBar abar       = getSupportActionBar();
        // Inflated with a null parent, the bar view takes its size from the centred params passed
        // to setCustomView.
        View viewActionBar         = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params  = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden so that only the custom view's text shows.
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        TextView title          = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        title.setText(getResources().getString(R.string.mnu_drawer_faq));

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        abar.setBackgroundDrawable(gradient);

    }   @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the base context with Calligraphy for its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;
        // Up finishes the activity; other items are passed to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
