/*
 * Support contact form: sendEmail checks that name, email, subject and message are all non-empty
 * and then calls run. run appends device details to the message, URL-encodes the four values into
 * the query of a GET request and sends it asynchronously with OkHttp. Both OkHttp callbacks switch
 * to the UI thread. A body containing the success phrase hides the whole form and shows a black
 * success status; any other body, or a network failure, shows a red error status. onCreate fills
 * the email field from a stored preference and reports a "Support" screen view to the analytics
 * tracker.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a21_support extends u10_base_activity {

    /**
     * Input fields bound in onCreate; after a successful send the reply callback hides them.
     */
    EditText tEmail, tName, tMessage, tSubject;
    /**
     * Latest text read from the fields; sendEmail and run both overwrite these, and run leaves
     * mMessage holding the text plus the device details.
     */
    String mEmail, mSubject, mMessage, mName;
    Button mSend;
    /**
     * Single status line shared by the validation, error and success messages; each path sets its
     * own text colour.
     */
    TextView mStatus;

    private Tracker mTracker;

    /**
     * Divider views, hidden together with the fields after a successful send.
     */
    View separator1,separator2,separator3,separator4;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a21_support);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarAndTitle();

        tEmail = (EditText) findViewById(R.id.a21_email);
        tName = (EditText) findViewById(R.id.a21_name);
        tSubject = (EditText) findViewById(R.id.a21_subject);
        tMessage = (EditText) findViewById(R.id.a21_message);
        mStatus = (TextView) findViewById(R.id.a20_status);

        separator1  = findViewById(R.id.separator_1);
        separator2  = findViewById(R.id.separator_2);
        separator3  = findViewById(R.id.separator_3);
        separator4  = findViewById(R.id.separator_4);

        mSend = (Button) findViewById(R.id.a21_btn_save);

        // The email field is only prefilled when the stored user_email preference is non-empty;
        // the default of "" leaves it as the layout has it.
        mEmail = appSettings.getString("user_email","");

        if(!mEmail.isEmpty() ) {
            tEmail.setText(mEmail);
        }

        // Get tracker.
        a0_app application = (a0_app) getApplication();
        // Sends one screen view named Support for each onCreate call.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Support");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * Set the toolbar and title
     */
    public void setToolbarAndTitle() {
        // Replaces the action bar title with an inflated custom view, centred by the
        // WRAP_CONTENT/MATCH_PARENT params, keeps the Up button and paints a left-to-right
        // two-colour gradient behind the bar.
        final ActionBar abar       = getSupportActionBar();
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
        title.setText(getResources().getString(R.string.LBL_SUPPORT));

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        abar.setBackgroundDrawable(gradient);

    }   @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the base context with Calligraphy so that the activity's views go through its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Click handler for the send button. A blank subject, for example, shows the red fill-in
     * prompt and no request is made.
     */
    public void sendEmail(View v){

        boolean filledOut = false;

        mMessage = tMessage.getText().toString();
        mName = tName.getText().toString();
        mEmail = tEmail.getText().toString();
        mSubject = tSubject.getText().toString();

        // The non-short-circuit & evaluates all four checks. Text made only of spaces passes,
        // because isEmpty does not trim.
        filledOut = !mMessage.isEmpty() & !mName.isEmpty() & !mEmail.isEmpty() & !mSubject.isEmpty();

        if (filledOut) {
            try {
                // The IOException caught here can only come from URL-encoding inside run; network
                // errors arrive later, in onFailure.
                run();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else{
            mStatus.setText(getResources().getString(R.string.a20_fill));
            mStatus.setVisibility(View.VISIBLE);
            mStatus.setTextColor(Color.RED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up/Home closes this screen; every other item returns whatever the base class returns.
        boolean res = true;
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

    void run() throws IOException {

        String deviceModel = "Model: " + android.os.Build.MODEL;
        String deviceBrand = "Brand: " + android.os.Build.BRAND;
        String deviceName = "Device: " +   android.os.Build.DEVICE;
        String deviceProduct = "Product: " +android.os.Build.PRODUCT;
        String deviceOSVersion = "Android Version: " +android.os.Build.VERSION.RELEASE;

        // Gives five labelled parts joined by " | ", e.g. "Model: X | Brand: Y | Device: Z |
        // Product: P | Android Version: V".
        String deviceInfo = deviceModel+" | "+deviceBrand+" | "+deviceName+" | "+deviceProduct+" | "+deviceOSVersion;

        mMessage = tMessage.getText().toString();
        // The device details travel inside the message parameter after a marker, so the server
        // gets them without an extra field.
        mMessage += " END OF MESSAGE |||||||||||||||||| DEVICE INFO: " + deviceInfo;

        mName = tName.getText().toString();
        mEmail = tEmail.getText().toString();
        mSubject = tSubject.getText().toString();


        String url_p1 = "https://api.appsite.example/app/index.php?";
        // Each value is UTF-8 URL-encoded so that spaces, & and = in user text cannot split the
        // query. For example, "a&b c" becomes "a%26b+c".
        String url_p2 = "name="+URLEncoder.encode(mName, "UTF-8")+"&email="+URLEncoder.encode(mEmail, "UTF-8")+"&subject="+URLEncoder.encode(mSubject, "UTF-8")+"&message="+URLEncoder.encode(mMessage, "UTF-8");
        final String url = url_p1+url_p2;

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once and runs the call on OkHttp's background thread, which is why
        // both callbacks post their view changes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the status line shows the error, as for a refused message.
                call.cancel();
                a21_support.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatus.setText(getResources().getString(R.string.a20_error));
                        mStatus.setVisibility(View.VISIBLE);
                        mStatus.setTextColor(Color.RED);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread before switching threads; string()
                // consumes it, so it is read exactly once.
                final String myResponse = response.body().string();

                a21_support.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged only by this phrase appearing in the body, whatever
                        // the HTTP status code.
                        if(myResponse.contains("Message Sent OK")){
                            mStatus.setText(getResources().getString(R.string.a20_success));
                            mStatus.setVisibility(View.VISIBLE);
                            mStatus.setTextColor(Color.BLACK);

                            // Once the fields, separators and button are hidden, only the status
                            // line is left, so the same message cannot be sent again from this
                            // screen.
                            tEmail.setVisibility(View.GONE);
                            tName.setVisibility(View.GONE);
                            tMessage.setVisibility(View.GONE);
                            tSubject.setVisibility(View.GONE);

                            separator1.setVisibility(View.GONE);
                            separator2.setVisibility(View.GONE);
                            separator3.setVisibility(View.GONE);
                            separator4.setVisibility(View.GONE);

                            mSend.setVisibility(View.GONE);

                        }else{
                            // Any other body, including an empty one, shows the red error and
                            // leaves the form filled in for another try.
                            mStatus.setText(getResources().getString(R.string.a20_error));
                            mStatus.setVisibility(View.VISIBLE);
                            mStatus.setTextColor(Color.RED);
                        }
                    }
                });
            }
        });
    }
}
