/*
 * Start screen: it shows a splash, measures network speed in the background, and then either signs
 * in automatically with saved credentials, opens the dashboard from locally loaded stables, or
 * leaves the user on the sign-in and sign-up panes. Sign-in, sign-up and password reset each post
 * to a web endpoint through OkHttp behind a dialog. Their callbacks run on a worker thread and
 * pass dialog and view work to runOnUiThread. The speed test callback writes isPoorNetwork and the
 * splash handler reads it, so the handler's delay must outlast the test's timeout. The sign-in
 * fields are prefilled from settings, and a successful login writes them back.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Extends u10_base_activity, which supplies appSettings and db; neither is declared here.
 */
public class a00_home extends u10_base_activity {

    /**
     * The only message code the splash handler acts on; any other code goes straight to the
     * superclass.
     */
    private static final int MSG_STOPSPLASH = 0;
    /**
     * Delay in milliseconds before the splash is hidden. At 3000 ms it outlasts the 2000 ms speed
     * test timeout, so by then the test has normally finished or been canceled.
     */
    private static final long SPLASHTIME = 3000;

    private ImageView splash, splash1, splash2;
    private RelativeLayout a00_lay_home, a00_lay_buttons;
    private LinearLayout a00_lay_signin, a00_lay_signup;
    private EditText a00_txt_signin_email, a00_txt_signin_password;
    private EditText a00_txt_signup_email, a00_txt_signup_password, a00_txt_signup_confirm_password;
    private Button a00_btn_show_signin, a00_btn_show_signup;
    private ImageButton a00_btn_signin_password, a00_btn_signup_password, a00_btn_signup_confirm_password;
    private ImageButton a00_btn_hide_signin, a00_btn_hide_signup;
    private Button a00_btn_forgot, a00_btn_signin, a00_btn_forgot_send;
    private CheckBox chk_updates;

    protected boolean too_late;

    /**
     * Created with no looper argument while the activity is constructed, so it is bound to that
     * thread, normally the main thread, where the views may be touched.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOPSPLASH:
                    //stop splash
                    splash.setVisibility(View.GONE);
                    splash1.setVisibility(View.GONE);
                    splash2.setVisibility(View.GONE);

                    // Auto sign-in needs both a measured fast network and a remembered email;
                    // onSignIn then posts the values prefilled into the sign-in fields.
                    if (!isPoorNetwork && email.length() > 0){
                        onSignIn(null);
                    }
                    else if (u60_list_holder.stables.length() > 0){
                        // --- go to dashboard
                        Intent intent = new Intent (a00_home.this, a00_dashboard.class);
                        startActivity (intent);
                    }

                    if (too_late){
                    }
                    else{

                    }

                    break;
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Saved email read in onCreate; an empty string means no remembered login, which blocks auto
     * sign-in.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a00_home);

        // Seeds default settings on the first launch, before any setting below is read.
        firstRun();

        // Loads stables before either the splash or the no-splash branch checks
        // u60_list_holder.stables.
        u05_cursor_helper.load_stables(db);

        // Starts the asynchronous speed test early so its result is normally known when the splash
        // ends.
        doSpeedTest();

        // Resource arrays are copied into static fields of u60_list_holder, where they outlive
        // this activity.
        u60_list_holder.horse_breeds = this.getResources().getStringArray(R.array.horse_breeds);
        u60_list_holder.horse_colors = this.getResources().getStringArray(R.array.horse_colors);
        u60_list_holder.horse_conditions = this.getResources().getStringArray(R.array.horse_conditions);

        a00_lay_home = (RelativeLayout) findViewById(R.id.a00_lay_home);
        a00_lay_buttons = (RelativeLayout) findViewById(R.id.a00_lay_buttons);
        a00_lay_signin = (LinearLayout) findViewById(R.id.a00_lay_signin);
        a00_btn_signin_password = (ImageButton) findViewById(R.id.a00_btn_signin_password);
        a00_txt_signin_email = (EditText) findViewById(R.id.a00_txt_signin_email);
        a00_txt_signin_password = (EditText) findViewById(R.id.a00_txt_signin_password);
        a00_lay_signup = (LinearLayout) findViewById(R.id.a00_lay_signup);
        a00_txt_signup_email = (EditText) findViewById(R.id.a00_txt_signup_email);
        a00_btn_signup_password = (ImageButton) findViewById(R.id.a00_btn_signup_password);
        a00_txt_signup_password = (EditText) findViewById(R.id.a00_txt_signup_password);
        a00_btn_signup_confirm_password = (ImageButton) findViewById(R.id.a00_btn_signup_confirm_password);
        a00_txt_signup_confirm_password = (EditText) findViewById(R.id.a00_txt_signup_confirm_password);
        a00_btn_show_signin = (Button) findViewById(R.id.a00_btn_show_signin);
        a00_btn_show_signup = (Button) findViewById(R.id.a00_btn_show_signup);
        a00_btn_hide_signin = (ImageButton) findViewById(R.id.a00_btn_hide_signin);
        a00_btn_hide_signup = (ImageButton) findViewById(R.id.a00_btn_hide_signup);
        a00_btn_forgot = (Button) findViewById(R.id.a00_btn_forgot);
        a00_btn_signin = (Button) findViewById(R.id.a00_btn_signin);
        a00_btn_forgot_send = (Button) findViewById(R.id.a00_btn_forgot_send);
        chk_updates = (CheckBox) findViewById(R.id.chk_updates);

        // Prefilled values are what onSignIn sends when it is called automatically with no typing.
        email = appSettings.getString("user_email", "");
        a00_txt_signin_email.setText(email);
        a00_txt_signin_password.setText(appSettings.getString("user_password", ""));

        // Defaults to true, so only an intent that explicitly passes false skips the splash.
        boolean doSplash = getIntent().getBooleanExtra("DO_SPLASH", true);

        splash = (ImageView) findViewById(R.id.a00_splash);
        splash1 = (ImageView) findViewById(R.id.a00_splash1);
        splash2 = (ImageView) findViewById(R.id.a00_splash2);

        if (doSplash) {
            //show splash for 3 seconds
            Message msg = new Message();
            msg.what = MSG_STOPSPLASH;
            // The splash images stay visible until the handler hides them after SPLASHTIME.
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
        }
        else {
            // Without a splash, the check below runs right after doSpeedTest queued its request,
            // so unless the test has already finished, isPoorNetwork is still true and only the
            // stables path or the home screen can follow.
            splash.setVisibility(View.GONE);
            splash1.setVisibility(View.GONE);
            splash2.setVisibility(View.GONE);

            // --- if already logged in ---
            if (!isPoorNetwork && email.length() > 0){
                onSignIn(null);
            }
            else if (u60_list_holder.stables.length() > 0){
                // --- go to dashboard
                Intent intent = new Intent (a00_home.this, a00_dashboard.class);
                startActivity (intent);
            }
        }
    }

    /**
     * The pending speed test request, kept so the timeout runnable can cancel it.
     */
    Call speedCall;
    /**
     * Starts pessimistic. Only a successful response read within 2000 ms sets it to false, and
     * nothing sets it back.
     */
    boolean isPoorNetwork = true;
    /**
     * Fires the timeout runnable two seconds after the request is queued.
     */
    Handler speedTimeoutHandler = new Handler();

    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A canceled call is reported through onFailure, so isPoorNetwork stays true.
            speedCall.cancel();

            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };

    protected void doSpeedTest(){
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://service.example/apiv2/speed.txt")
                .build();

        // Taken before the request is queued, so the measured duration covers queuing, connecting
        // and reading the whole body.
        final long startTime = System.currentTimeMillis();

        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2*1000L);

        speedCall = client.newCall(request);

        speedCall.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                // Removing the timeout keeps it from firing on a call that has already ended;
                // isPoorNetwork is left true.
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);

                // The body is read to the end so the timing covers the full download; reading it
                // also releases the response.
                response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                }
                else {
                    // Example: a reply fully read after 850 ms gives a duration of 850 and marks
                    // the network good. At 2300 ms it stays poor, though the timeout would
                    // normally have canceled such a call first.
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration < 2000){
                        Log.e("SPEEDTEST", "GOOD NETWORK: " + duration);

                        isPoorNetwork = false;
                    }
                    else {
                        Log.e("SPEEDTEST", "POOR NETWORK: " + duration);
                    }
                }
            }
        });
    }

    /**
     * Signs in with the current text of the sign-in fields; v is never read, which is why the
     * splash code can pass null.
     */
    public void onSignIn(View v){

        OkHttpClient client = new OkHttpClient();

        // A password grant is sent as form fields built from the sign-in email and password.
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type","password")
                .add("username",a00_txt_signin_email.getText().toString())
                .add("password",a00_txt_signin_password.getText().toString())
                .build();

        Request request = new Request.Builder()
                .url("https://service.example/apiv2/Login.php")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        // Progress dialog built from a custom layout; every callback path cancels it before
        // reporting.
        View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
        message.setText(getResources().getString(R.string.msg_access));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        final AlertDialog dialog = dialogBuilder.show();

        Call call = client.newCall(request);
        // Callbacks run on an OkHttp worker thread, so error dialogs are shown through
        // runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                // error
                dialog.cancel();

                a00_home.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        u70_utility.showErrorDialog(a00_home.this, e.getLocalizedMessage()).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                dialog.cancel();

                // The body is read once, before the status check, so the error text and the parsed
                // JSON come from the same string.
                final String result = response.body().string();

                // On an HTTP error status, the raw body text is shown as the message.
                if (!response.isSuccessful()) {
                    // error
                    a00_home.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            u70_utility.showErrorDialog(a00_home.this, result).show();
                        }
                    });
                }
                else{
                    try {
                        JSONObject json = new JSONObject(result);
                        // getString throws JSONException when a key is missing. A reply such as
                        // {"access_token":"abc"} without acctype therefore ends in the error
                        // dialog, and nothing is saved.
                        String token = json.getString("access_token");
                        String accType = json.getString("acctype");
                        SharedPreferences.Editor prefEditor = appSettings.edit();
                        prefEditor.putString("access_token", token);
                        prefEditor.putString("acctype", accType);
                        prefEditor.putString("user_email", a00_txt_signin_email.getText().toString());
                        prefEditor.putString("user_password", a00_txt_signin_password.getText().toString());
                        // login_type becomes 1 here, replacing the 0 that firstRun seeds.
                        prefEditor.putInt("login_type", 1);
                        // apply writes to disk asynchronously, but readers of appSettings see the
                        // new values at once.
                        prefEditor.apply();

                        // Tags this device's OneSignal record with the signed-in email.
                        OneSignal.sendTag("Email", a00_txt_signin_email.getText().toString());

                        // The dashboard opens only after the token and credentials have been
                        // stored.
                        Intent intent = new Intent (a00_home.this, a00_dashboard.class);
                        startActivity (intent);
                    }
                    catch (final JSONException ex){
                        ex.printStackTrace();
                        a00_home.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                u70_utility.showErrorDialog(a00_home.this, ex.getLocalizedMessage()).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Registers an account from the sign-up fields and, on success, moves the entered credentials
     * into the sign-in pane.
     */
    public void onSignUp(View v){
        String updates;
        // The checkbox is sent as the literal word YES or NO.
        if (chk_updates.isChecked()){
            updates = "YES";
        }
        else {
            updates = "NO";
        }

        OkHttpClient client = new OkHttpClient();

        // user input is quoted and escaped as JSON strings
        StringBuilder sb = new StringBuilder("{");
        // Example: a password typed as ab"c is sent as "ab\"c", so a quote in the input cannot end
        // the JSON string early.
        sb.append("\"Email\":").append(JSONObject.quote(a00_txt_signup_email.getText().toString())).append(",");
        sb.append("\"Password\":").append(JSONObject.quote(a00_txt_signup_password.getText().toString())).append(",");
        sb.append("\"ConfirmPassword\":").append(JSONObject.quote(a00_txt_signup_confirm_password.getText().toString())).append(",");
        // Updates can only be one of two fixed words, so it is written between quotes directly.
        sb.append("\"Updates\":\"").append(updates).append("\"");
        sb.append("}");

        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sb.toString());

        Request request = new Request.Builder()
                .url("https://service.example/apiv2/Register.php")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(jsonBody)
                .build();

        // A plain message dialog, not the custom progress layout that sign-in uses.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.msg_signup)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                // error
                dialog.cancel();

                a00_home.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure shows a fixed message from resources rather than the
                        // exception text.
                        u70_utility.showErrorDialog(a00_home.this, getResources().getString(R.string.ERR_UNABLE_TO_CREATE_USER)).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                System.out.println ("Response "+ response);

                dialog.cancel();

                final String result = response.body().string();

                System.out.println ("Result "+ result);

                if (!response.isSuccessful()) {
                    // error
                    a00_home.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            u70_utility.showErrorDialog(a00_home.this, result).show();
                        }
                    });
                }
                else{
                    // Nothing is stored on success; the user still has to sign in, which the
                    // copied fields reduce to one tap.
                    a00_home.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            a00_txt_signin_email.setText(a00_txt_signup_email.getText().toString());
                            a00_txt_signin_password.setText(a00_txt_signup_password.getText().toString());

                            // Switches from the sign-up pane to the sign-in pane, the same state
                            // the show-sign-in button produces.
                            a00_lay_signup.setVisibility(View.GONE);
                            a00_lay_signin.setVisibility(View.VISIBLE);
                            a00_btn_hide_signup.setVisibility(View.GONE);
                            a00_btn_hide_signin.setVisibility(View.VISIBLE);

                            u70_utility.showAppDialog(a00_home.this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_CONFIRM_EMAIL)).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the pane matching the clicked button. v is compared by identity, so any other view
     * only sets the background and hides the button row.
     */
    public void onShowSignInUpClick(View v){

        a00_lay_home.setBackground(getDrawable(R.drawable.sfondo_home));

        if (v == a00_btn_show_signin) {
            a00_lay_signin.setVisibility(View.VISIBLE);
            a00_btn_hide_signin.setVisibility(View.VISIBLE);
            a00_btn_show_signin.setVisibility(View.INVISIBLE);
        }
        if (v == a00_btn_show_signup){
            a00_lay_signup.setVisibility(View.VISIBLE);
            a00_btn_hide_signup.setVisibility(View.VISIBLE);
            a00_btn_show_signin.setVisibility(View.INVISIBLE);
        }
        // The entry buttons are hidden in both cases until onHideSignInUpClick brings them back.
        a00_lay_buttons.setVisibility(View.GONE);
    }

    /**
     * Closes the pane that v belongs to and shows the entry buttons again.
     */
    public void onHideSignInUpClick(View v){

        a00_lay_home.setBackground(getDrawable(R.drawable.sfondo_home));
        if (v == a00_btn_hide_signin) {
            a00_lay_signin.setVisibility(View.GONE);
            a00_btn_hide_signin.setVisibility(View.GONE);
            a00_btn_show_signin.setVisibility(View.VISIBLE);

            // Closing sign-in also undoes onForgotPassword, so reopening the pane shows the
            // password field and the sign-in button again.
            a00_txt_signin_password.setVisibility(View.VISIBLE);
            a00_btn_signin_password.setVisibility(View.VISIBLE);
            a00_btn_forgot.setVisibility(View.VISIBLE);
            a00_btn_signin.setVisibility(View.VISIBLE);
            a00_btn_forgot_send.setVisibility(View.GONE);
        }
        if (v == a00_btn_hide_signup){
            a00_lay_signup.setVisibility(View.GONE);
            a00_btn_hide_signup.setVisibility(View.GONE);
            a00_btn_show_signin.setVisibility(View.VISIBLE);
        }

        a00_lay_buttons.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the sign-in pane in reset mode, leaving only the email field and the send button.
     * onForgotPasswordSend on success, or onHideSignInUpClick, reverses it.
     */
    public void onForgotPassword(View v){

        a00_txt_signin_password.setVisibility(View.GONE);
        a00_btn_signin_password.setVisibility(View.GONE);
        a00_btn_forgot.setVisibility(View.GONE);
        a00_btn_signin.setVisibility(View.GONE);
        a00_btn_forgot_send.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the email from the sign-in field as emailAddress; the password field is not read.
     */
    public void onForgotPasswordSend(View v){
        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
                .add("emailAddress", a00_txt_signin_email.getText().toString())
                .build();

        Request request = new Request.Builder()
                .url("https://service.example/apiv2/ForgotPassword.php")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
        message.setText(getResources().getString(R.string.a00_reset_password));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        final AlertDialog dialog = dialogBuilder.show();

        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                // error
                dialog.cancel();

                a00_home.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        u70_utility.showErrorDialog(a00_home.this, e.getLocalizedMessage()).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                dialog.cancel();

                final String result = response.body().string();

                System.out.println (result);

                if (!response.isSuccessful()) {
                    // error
                    a00_home.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            u70_utility.showErrorDialog(a00_home.this, result).show();
                        }
                    });
                }
                else{
                    // Only a successful reply leaves reset mode; after an error the send button
                    // stays so the user can retry.
                    a00_home.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            a00_txt_signin_password.setVisibility(View.VISIBLE);
                            a00_btn_signin_password.setVisibility(View.VISIBLE);
                            a00_btn_forgot.setVisibility(View.VISIBLE);
                            a00_btn_signin.setVisibility(View.VISIBLE);
                            a00_btn_forgot_send.setVisibility(View.GONE);

                            u70_utility.showAppDialog(a00_home.this, getResources().getString(R.string.alert), getResources().getString(R.string.a00_reset_password_success)).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Toggles visibility for the one password field matching v. Each field's own input type holds
     * its state, so the three toggles are independent.
     */
    public void onEyeClick (View v){
        if (v == a00_btn_signin_password){
            // Only an exact match counts as visible. Any other input type, including the field's
            // initial one, goes to the else branch and becomes visible.
            if (a00_txt_signin_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
                a00_btn_signin_password.setBackground(getDrawable(R.drawable.occhio_chiuso));
                a00_txt_signin_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else{
                a00_btn_signin_password.setBackground(getDrawable(R.drawable.occhio_aperto));
                a00_txt_signin_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }

            // --- move the cursor at the end of the string
            a00_txt_signin_password.setSelection(a00_txt_signin_password.getText().length());
        }
        if (v == a00_btn_signup_password){
            if (a00_txt_signup_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
                a00_btn_signup_password.setBackground(getDrawable(R.drawable.occhio_chiuso));
                a00_txt_signup_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else{
                a00_btn_signup_password.setBackground(getDrawable(R.drawable.occhio_aperto));
                a00_txt_signup_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            a00_txt_signup_password.setSelection(a00_txt_signup_password.getText().length());
        }
        if (v == a00_btn_signup_confirm_password){
            if (a00_txt_signup_confirm_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
                a00_btn_signup_confirm_password.setBackground(getDrawable(R.drawable.occhio_chiuso));
                a00_txt_signup_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else{
                a00_btn_signup_confirm_password.setBackground(getDrawable(R.drawable.occhio_aperto));
                a00_txt_signup_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            a00_txt_signup_confirm_password.setSelection(a00_txt_signup_confirm_password.getText().length());
        }
    }

    /**
     * Opens the dashboard without signing in, leaving settings and stables as they are.
     */
    public void onSkipClick (View v){
        // --- go to dashboard
        Intent intent = new Intent (a00_home.this, a00_dashboard.class);
        startActivity (intent);
    }

    /**
     * Seeds every profile and settings key with a default once, guarded by IS_FIRST_RUN; later
     * launches return without touching stored values.
     */
    private void firstRun(){

        boolean is_first_run = appSettings.getBoolean("IS_FIRST_RUN", true);

        if (is_first_run){
             // One timestamp, in milliseconds, serves as the default for both DateOfBirth and
             // LastUpdate.
             Date date = new Date(System.currentTimeMillis());
            SharedPreferences.Editor prefEditor = appSettings.edit();

            prefEditor.putBoolean("IS_FIRST_RUN", false);
            prefEditor.putInt("numberOfHorses", 0);
            prefEditor.putInt("numberOfStables", 0);

            prefEditor.putString("UserID", "");
            prefEditor.putString("user_image", "");
            prefEditor.putString("Name", "");
            prefEditor.putString("Surname", "");
            // Empty credentials mean the first launch never triggers auto sign-in.
            prefEditor.putString("user_email", "");
            prefEditor.putString("user_password", "");
            prefEditor.putString("user_country", "");
            prefEditor.putString("Language", "");
            prefEditor.putString("Address", "");
            prefEditor.putString("MobilePhoneNumber", "");
            prefEditor.putLong("DateOfBirth", date.getTime());
            prefEditor.putString("PersonalProfile", "");
            prefEditor.putString("PrimaryInterest", "");
            prefEditor.putString("Landline", "");
            prefEditor.putInt("Gender", 0);
            prefEditor.putString("Occupation", "");
            prefEditor.putBoolean("BillPayer", false);
            prefEditor.putBoolean("Kids", false);
            prefEditor.putBoolean("KidsRide", false);
            prefEditor.putBoolean("OwnStable", false);
            prefEditor.putBoolean("ContactForMarketing", false);
            prefEditor.putString("BusinessName", "");
            prefEditor.putString("BusinessAddress", "");
            prefEditor.putString("BillingAddress", "");
            prefEditor.putString("PrimaryContact", "");
            prefEditor.putString("ContactDetails", "");
            prefEditor.putString("StaffMembersDetails", "");
            prefEditor.putLong("LastUpdate", date.getTime());
            prefEditor.putInt("login_type", 0);

            // These defaults are stored as strings, not numbers, so their readers must parse them.
            prefEditor.putString("TemperatureScale", "0");
            prefEditor.putString("TemperatureLowerLimit", "250");
            prefEditor.putString("TemperatureUpperLimit", "350");
            prefEditor.putString("HumidityLowerLimit", "200");
            prefEditor.putString("HumidityUpperLimit", "600");

            prefEditor.putLong("last_sync_date", 0);
            // A single apply after all the puts, so the defaults and the cleared IS_FIRST_RUN flag
            // are committed as one batch.
            prefEditor.apply();
        }
    }

    @Override
    protected void onDestroy() {
        // a splash still pending must not sign in or navigate from a screen that is gone
        splashHandler.removeMessages(MSG_STOPSPLASH);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its font settings to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
