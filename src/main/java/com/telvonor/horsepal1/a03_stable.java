/*
 * Edits one stable record through a form for name, address, stall count, currency and photo,
 * alongside an embedded map page that sends the chosen address and coordinates back through custom
 * URLs. onCreate builds the screen and starts a background speed probe. The probe's result,
 * isPoorNetwork, decides whether saving and deleting may contact the server. For an existing
 * stable, onCreate also fills the form from u70_utility.getStableFromPK and asks the map to locate
 * the address two seconds later. Saving validates with isSaveable, posts a multipart form to the
 * add or update endpoint, and writes the local ZSTABLE row only after the server answers 201 for a
 * new stable or 200 for an edit. Deleting removes the local row at once and then informs the
 * server, while alert_on_pop makes Back ask whether to save unsaved edits.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a03_stable extends u10_base_activity {
    /**
     * Set true by any text change in the three edit fields, by onLocateClick and by any returning
     * activity result; while true, Back asks whether to save first. On the edit path the setText
     * calls in onCreate run after the watchers are attached, so the flag is already true once the
     * form is loaded.
     */
    Boolean alert_on_pop = false;

    TextView mTitle;

    /**
     * Read from the IS_NEW extra, defaulting to true when it is absent; it decides insert versus
     * update in saveStable, which default image is stored, whether the uniqueness check runs and
     * whether the delete button shows.
     */
    boolean is_new;
    EditText a03_txt_name;
    EditText a03_txt_address;
    TextView a03_txt_phone;
    EditText a03_txt_stalls;
    /**
     * Holds "EUR", "USD" or "GBP" as set by the buttons; on the edit path it takes whatever
     * ZCURRENCY holds, and a value other than these three leaves the button colours as the layout
     * set them.
     */
    String currency;
    /**
     * Coordinates kept as text, exactly as split out of the map URLs or read from
     * ZLATITUDE/ZLONGITUDE; isSaveable refuses to save while either one is empty.
     */
    String curr_lat;
    String curr_lon;
    ImageButton btnStableImage;
    WebView a03_web;
    /**
     * The picked photo, replaced in onActivityResult by its copy scaled to pic_width; null means
     * no photo was picked during this visit.
     */
    Bitmap current_foto;
    Button a03_btn_delete;
    Button a03_usd;
    Button a03_eur;
    Button a03_gbp;
    /**
     * The loaded record, set only on the edit path; deleteStable, stableDeleted and saveStable
     * read ZSERVERID and ZUSERID from it.
     */
    JSONObject stable;
    /**
     * Local Z_PK key of the row: on the edit path it comes from the STABLE_PK extra (0 if absent),
     * and after a successful insert it takes the new row id.
     */
    int stable_pk;
    /**
     * JPEG copy of the picked photo in the cache directory, uploaded as the userfile part; it
     * stays null until a photo is picked.
     */
    File file_picture;

    /**
     * Target width in pixels; picked photos are scaled to it with their aspect ratio kept, and it
     * is also passed to u70_image_picker.setMinQuality.
     */
    final int pic_width = 400;

    /**
     * Starts pessimistic, and only a successful probe reply within 2000 ms clears it. A save or
     * delete made before the probe finishes, or after it fails or times out, is therefore handled
     * as poor network. It is written on OkHttp's callback thread.
     */
    Boolean isPoorNetwork = true;
    Call speedCall;
    Handler speedTimeoutHandler = new Handler();  // Main thread handler
    /**
     * Cancels the probe if it is still running 2000 ms after doSpeedTest posted this; OkHttp
     * reports a cancelled call through onFailure, which leaves isPoorNetwork true.
     */
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };
    /**
     * Times one download of a small text file and arms the timeout before the call starts, so the
     * 2 s limit covers the whole request. Both callbacks remove the pending timeout so it cannot
     * cancel a call that has already completed.
     */
    protected void doSpeedTest() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://server.example/apiv2/speed.txt")
                .build();
        final long startTime = System.currentTimeMillis();

        // Posted before speedCall is assigned; the runnable only runs 2000 ms later, by which time
        // the assignment below has happened.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);

        speedCall = client.newCall(request);
        speedCall.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // Reading the whole body puts the download time into the measurement and consumes
                // the response.
                response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                } else {
                    // Elapsed ms from before the request until after the body was read: 850 ms
                    // clears isPoorNetwork, while 2300 ms only logs a poor network and keeps the
                    // flag true.
                    long speed = System.currentTimeMillis() - startTime;
                    if (speed < 2000) {
                        Log.e("SPEEDTEST", "GOOD NETWORK: " + speed);
                        isPoorNetwork = false;
                    } else {
                        Log.e("SPEEDTEST", "POOR NETWORK: " + speed);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.a03_stable);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before anything touches mTitle, because that is where mTitle is assigned; both
        // branches further down write to it.
        setToolbarAndTitle();

        // The probe runs asynchronously and onCreate continues at once, so isPoorNetwork stays
        // true until the reply arrives.
        doSpeedTest();

        file_picture = null;

        // The currency selector is shown only for acctype "F"; for other accounts a new stable
        // keeps the EUR default set below.
        if (appSettings.getString("acctype", "").equals("F")) {
            LinearLayout lcurrency = (LinearLayout)findViewById(R.id.a03_linear_currency);
            lcurrency.setVisibility(View.VISIBLE);
        }

        currency = "EUR";
        curr_lat = "";  //these will be set by Javascript
        curr_lon = "";

        is_new = getIntent().getBooleanExtra("IS_NEW", true);

        a03_txt_name = (EditText)findViewById(R.id.a03_txt_name);
        // Each of the three watchers only flags unsaved changes; their before and after callbacks
        // are empty.
        a03_txt_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alert_on_pop = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        a03_txt_address = (EditText)findViewById(R.id.a03_txt_address);
        a03_txt_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alert_on_pop = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        a03_txt_stalls = (EditText)findViewById(R.id.a03_txt_stalls);
        a03_txt_stalls.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alert_on_pop = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        a03_btn_delete = (Button)findViewById(R.id.a03_btn_delete);
        a03_web = (WebView)findViewById(R.id.a03_web);

        WebSettings webSettings = a03_web.getSettings();
        // Needed because onLocateClick drives the map page by calling its locateOnMap function
        // through evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);

        a03_web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // ios:addr= carries both the address text and the coordinates. Trace:
                // "ios:addr=Main St&loc=(45.1,%209.2)" loses the prefix and every "(", then splits
                // on "&loc=" into "Main St" and "45.1,%209.2)". Removing ")" and "%20" leaves
                // "45.1,9.2", so curr_lat is 45.1 and curr_lon is 9.2. A URL without "&loc=" or
                // without a comma throws ArrayIndexOutOfBoundsException here.
                if (url.startsWith("ios:addr=")) {
                    url = url.replace("ios:addr=", "");
                    url = url.replace("(", "");
                    String[] arrAddrLatLon = url.split("&loc=");
                    a03_txt_address.setText(arrAddrLatLon[0]);
                    String latlon = arrAddrLatLon[1].replace(")","");
                    latlon = latlon.replace("%20","");
                    String[] arrLatLon = latlon.split(",");
                    curr_lat = arrLatLon[0];
                    curr_lon = arrLatLon[1];
                    // Returning true stops the WebView from navigating, so the map page stays
                    // loaded.
                    return(true);
                }
                // ios:loc= carries only coordinates and leaves the address field alone;
                // "ios:loc=(45.1,%209.2)" becomes "45.1,9.2" and is split on the comma.
                if (url.startsWith("ios:loc=(")) {
                    url = url.replace("ios:loc=(","");
                    url = url.replace(")", "");
                    url = url.replace("%20","");
                    String[] arrLatLon = url.split(",");
                    curr_lat = arrLatLon[0];
                    curr_lon = arrLatLon[1];
                    return(true);
                }
                // Any other URL is loaded in this same WebView rather than being handed to another
                // app.
                view.loadUrl(url);
                return false;
            }
        });

        // Local asset page; its locateOnMap function is called later from onLocateClick.
        a03_web.loadUrl("file:///android_asset/map.html");

        btnStableImage = (ImageButton)findViewById(R.id.a03_btn_stable_image);

        a03_txt_phone = (TextView)findViewById(R.id.a03_txt_phone);

        a03_eur = (Button)findViewById(R.id.a03_eur);
        a03_usd = (Button)findViewById(R.id.a03_usd);
        a03_gbp = (Button)findViewById(R.id.a03_gbp);

        // Each currency button paints itself horsepalGreen and the other two horsepalBlue, then
        // sets currency. These listeners do not set alert_on_pop, so changing only the currency
        // does not trigger the Back prompt.
        a03_eur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a03_gbp.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalBlue));
                a03_eur.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalGreen));
                a03_usd.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalBlue));
                currency = "EUR";
            }
        });

        a03_usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a03_gbp.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalBlue));
                a03_eur.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalBlue));
                a03_usd.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalGreen));
                currency = "USD";
            }
        });

        a03_gbp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a03_gbp.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalGreen));
                a03_eur.setBackgroundColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalBlue));
                a03_usd.setBackgroundColor(ContextCompat.getColor(a03_stable.this, R.color.horsepalBlue));
                currency = "GBP";
            }
        });

        // New stable: the help dialog appears every time this screen opens for a new stable, and
        // delete is hidden because no row exists yet.
        if (is_new) {
            mTitle.setText(getResources().getString(R.string.LBL_NEW_STABLE));
            u70_utility.showAppDialog(a03_stable.this, getResources().getString(R.string.alert), getResources().getString(R.string.MSG_HELP_STABLES)).show();

            a03_btn_delete.setVisibility(View.GONE);
        } else {

            stable_pk = getIntent().getIntExtra("STABLE_PK", 0);
            // The fields below are read by key. A missing key throws JSONException, which the
            // catch below handles; filling stops there and the later fields keep their defaults.
            stable = u70_utility.getStableFromPK(stable_pk);

            a03_btn_delete.setVisibility(View.VISIBLE);

            try {
                mTitle.setText(stable.getString("ZNAME"));
                a03_txt_name.setText(stable.getString("ZNAME"));
                a03_txt_address.setText(stable.getString("ZADDRESS"));
                a03_txt_stalls.setText(stable.getString("ZSIZE"));
                curr_lat = stable.getString("ZLATITUDE");
                curr_lon = stable.getString("ZLONGITUDE");
                currency = stable.getString("ZCURRENCY");
                // Repeats the button listeners' colouring so the stored currency shows as
                // selected.
                if (currency.equals("EUR")) {
                    a03_gbp.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                    a03_eur.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalGreen));
                    a03_usd.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                } else if (currency.equals("USD")) {
                    a03_gbp.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                    a03_eur.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                    a03_usd.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalGreen));
                } else if (currency.equals("GBP")) {
                    a03_gbp.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalGreen));
                    a03_eur.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                    a03_usd.setBackgroundColor(ContextCompat.getColor(this,R.color.horsepalBlue));
                }

                // Calls onLocateClick 2000 ms later with a null view, which that method never
                // reads; this also sets alert_on_pop.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLocateClick(null);
                    }
                }, 2000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar Up finishes directly, skipping the unsaved-changes prompt in onBackPressed.
            case android.R.id.home:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        if (!alert_on_pop) {
            super.onBackPressed();
        } else {
            // Save runs the normal saveStable path with its own validation and error dialogs, and
            // Dismiss leaves without saving.
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.MSG_LEAVE_ON_UPDATE))
                    .setPositiveButton(getResources().getString(R.string.LBL_YES_SAVE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveStable(null);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.LBL_NO_DISMISS),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The qualified a03_stable.super is needed because a plain super
                            // inside this anonymous listener would refer to the listener's own
                            // superclass.
                            a03_stable.super.onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            // getButton returns the buttons only after show() has built the dialog, hence the
            // colouring after show and the null checks.
            Button si = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (si!=null) {        //SAVE
                si.setTextColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalGreen));
            }
            Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (no!=null) {       //DISMISS
                no.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Sends the current address text to the page and ignores the return value (null callback);
     * curr_lat and curr_lon change only when the page then navigates to an ios: URL. Calling this
     * also flags unsaved changes even if nothing else was edited.
     */
    public void onLocateClick(View v) {
        alert_on_pop = true;
        // the address is passed as a quoted, escaped JavaScript string literal
        String func = String.format(Locale.getDefault(), "locateOnMap(%s);", JSONObject.quote(a03_txt_address.getText().toString()));
        a03_web.evaluateJavascript(func, null);
    }

    /**
     * Asks for confirmation first; the negative button has no listener, so it only closes the
     * dialog.
     */
    public void onDeleteStableClick(View v) {
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setMessage(getResources().getString((R.string.lbl_cancella_item)))
                .setPositiveButton(getResources().getString(R.string.lbl_cancella_si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteStable();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.lbl_cancella_no),null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        Button si = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (si!=null) {        //DELETE
            si.setTextColor(Color.RED);
        }
        Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (no!=null) {       //DISMISS
            no.setTextColor(ContextCompat.getColor(a03_stable.this,R.color.horsepalGreen));
        }
    }

    /**
     * The local row is deleted and the stable cache reloaded before any network step, so the
     * stable is gone locally whatever the server answers. A 200 reply finishes without a
     * tombstone. A network failure, a non-2xx code, another 2xx code, a missing token or a poor
     * network all go through stableDeleted. A stable without a server ID just finishes.
     */
    private void deleteStable() {
        // The int key is concatenated into the where clause, e.g. Z_PK=12.
        db.delete("ZSTABLE", "Z_PK="+stable_pk, null);
        u05_cursor_helper.load_stables(db);

        String token = appSettings.getString("access_token", "");
        String id = "";
        try {
            // A missing ZSERVERID leaves id empty, which takes the branch that finishes without
            // contacting the server.
            id = stable.getString("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isPoorNetwork) {
            if (token.length()>0) {
                if (id.length()>0) {
                    OkHttpClient client = new OkHttpClient();
                    View d99_view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    TextView d99_lbl_message = (TextView) d99_view.findViewById(R.id.d99_lbl_message);
                    d99_lbl_message.setText(getResources().getString(R.string.deleting));

                    RequestBody formBody = new FormBody.Builder()
                            .add("ID", id)
                            .build();

                    // The later post(formBody) replaces the empty body set by method(), so the
                    // request carries the ID form field.
                    Request request = new Request.Builder()
                            .url("https://server.example/apiv2/RemoveStable.php")
                            .addHeader("Authorization", "bearer " + token)
                            .method("POST", RequestBody.create(null, new byte[0]))
                            .post(formBody)
                            .build();

                    AlertDialog.Builder d99_builder = new AlertDialog.Builder(a03_stable.this);
                    d99_builder.setView(d99_view);
                    // Progress dialog shown while the call runs; both callbacks cancel it before
                    // anything else.
                    final AlertDialog dialog = d99_builder.show();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stableDeleted();
                                }
                            });
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            dialog.cancel();
                            // Closing first works because only status fields, not the body, are
                            // read afterwards.
                            response.close();
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stableDeleted();
                                    }
                                });
                            } else {
                                // isSuccessful covers 200-299, so a 2xx other than 200, such as
                                // 204, is handled like a failure and records a tombstone.
                                if (response.code()==200) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishAfterDelete();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stableDeleted();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    // A stable never synced has no server ID, so nothing is sent and no tombstone
                    // is written.
                    finishAfterDelete();
                }
            } else {
                stableDeleted();
            }
        } else {
            stableDeleted();
        }
    }

    /**
     * Records a tombstone for later sync: server ID, type 0 and the current epoch seconds. getInt also
     * accepts a numeric string. It is skipped when the ID is missing, non-numeric or not above 0.
     */
    private void stableDeleted() {
        int id = 0;
        try {
            id = stable.getInt("ZSERVERID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (id>0) {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("ZSERVERID", id);
            values.put("ZTYPE", 0); //REMOVED STABLE
            values.put("ZDATE", Calendar.getInstance().getTime().getTime()/1000);
            // insertOrThrow throws SQLException if the insert fails; it is not caught here, so
            // finishAfterDelete would not run.
            db.insertOrThrow("ZDELETED", null, values);
        }
        finishAfterDelete();
    }

    /**
     * Returns the launching intent itself, extended with STABLE_DELETED=true, as an OK result;
     * when this activity runs inside a parent, the result is set on the parent instead.
     */
    private void finishAfterDelete() {
        Intent intentResult = getIntent();
        intentResult.putExtra("STABLE_DELETED",true);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intentResult);
        } else {
            getParent().setResult(Activity.RESULT_OK, intentResult);
        }
        finish();
    }

    /**
     * Nothing is written to ZSTABLE until the server accepts the request. Offline, with a poor or
     * unprobed network, or without a token, the save is refused and nothing is stored. The
     * ContentValues built here are captured by the callback, which adds ZSERVERID and ZUSERID on
     * insert.
     */
    public void saveStable(View v) {
        final String is_saveable = isSaveable();
        if (is_saveable.equals("OK")) {

            final ContentValues values = new ContentValues();
            values.clear();
            values.put("ZNAME", a03_txt_name.getText().toString());
            values.put("ZADDRESS", a03_txt_address.getText().toString());
            values.put("ZLATITUDE", curr_lat);
            values.put("ZLONGITUDE", curr_lon);
            values.put("ZCURRENCY", currency);
            // parseInt needs the stall text to be a plain integer; isSaveable only checks that it
            // is not empty, so text like "12a" throws NumberFormatException here.
            values.put("ZSIZE", Integer.parseInt(a03_txt_stalls.getText().toString()));
            // Epoch seconds by integer division of milliseconds, e.g. 12,345 ms gives 12.
            values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime()/1000);
            // Without a picked photo, a new stable stores the bundled horse_web drawable as the
            // image, and an edited one keeps its image.
            if (current_foto!=null) {
                byte[] foto = u70_utility.getBytes(current_foto);
                values.put("ZIMAGE", foto);
            } else if (is_new) {
                byte[] foto = u70_utility.getBytes(BitmapFactory.decodeResource(getResources(),R.drawable.horse_web));
                values.put("ZIMAGE", foto);
            }

            String token = appSettings.getString("access_token", "");
            if (!isPoorNetwork) {
                if (token.length()>0) {

                    File fToUpload = null;
                    // The upload uses the picked file, or else writes horse_web to the cache as a
                    // JPEG at quality 100 named image_<millis>.jpg.
                    if (file_picture!=null) {
                        fToUpload = file_picture;
                    } else {
                        try {
                            fToUpload = new File(getCacheDir(), String.format(Locale.getDefault(),"image_%d.jpg",Calendar.getInstance().getTimeInMillis()));
                            fToUpload.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horse_web);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            FileOutputStream fos = new FileOutputStream(fToUpload);
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    OkHttpClient client = new OkHttpClient();
                    View d99_view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    TextView d99_lbl_message = (TextView) d99_view.findViewById(R.id.d99_lbl_message);

                    // Assigned in exactly one of the two branches below.
                    Request request;

                    // The server gets device-local time as "yyyy-MM-dd HH:mm:ss", while the local
                    // ZLASTUPDATE holds epoch seconds.
                    SimpleDateFormat sdfLastUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String lastUpdate = sdfLastUpdate.format(Calendar.getInstance().getTime());

                    // A new stable always includes the image part, either the picked file or the
                    // horse_web fallback. It sends no ID or UserID, because the server's reply
                    // supplies them.
                    if (is_new) {
                        d99_lbl_message.setText(getResources().getString(R.string.saving));

                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("Name", a03_txt_name.getText().toString())
                                .addFormDataPart("Address", a03_txt_address.getText().toString())
                                .addFormDataPart("Phone", a03_txt_phone.getText().toString())
                                .addFormDataPart("Latitude",curr_lat)
                                .addFormDataPart("Longitude",curr_lon)
                                .addFormDataPart("Currency", currency)
                                .addFormDataPart("userfile", fToUpload.getName(),
                                        RequestBody.create(MediaType.parse("image/jpeg"), fToUpload))
                                .addFormDataPart("Size", a03_txt_stalls.getText().toString())
                                .addFormDataPart("LastUpdate",lastUpdate)
                                .build();

                        request = new Request.Builder()
                                .url("https://server.example/apiv2/AddStables.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(requestBody)
                                .build();

                        System.out.println(requestBody);
                    } else {
                        d99_lbl_message.setText(getResources().getString(R.string.updating));

                        // ID and UserID come from the loaded record and are sent as empty strings
                        // if missing; a missing ZSERVERID also skips reading ZUSERID, since
                        // getString throws before the second read.
                        String id="";
                        String user_id="";
                        try {
                            id = stable.getString("ZSERVERID");
                            user_id = stable.getString("ZUSERID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("Name", a03_txt_name.getText().toString())
                                .addFormDataPart("Address", a03_txt_address.getText().toString())
                                .addFormDataPart("Phone", a03_txt_phone.getText().toString())
                                .addFormDataPart("Latitude",curr_lat)
                                .addFormDataPart("Longitude",curr_lon)
                                .addFormDataPart("Currency", currency)
                                .addFormDataPart("Size", a03_txt_stalls.getText().toString())
                                .addFormDataPart("LastUpdate",lastUpdate)
                                .addFormDataPart("ID",id)
                                .addFormDataPart("UserID",user_id);
                        // Only a newly picked photo is sent: without one the server keeps its picture.
                        if (file_picture!=null) {
                            bodyBuilder.addFormDataPart("userfile", fToUpload.getName(),
                                    RequestBody.create(MediaType.parse("image/jpeg"), fToUpload));
                        }
                        RequestBody requestBody = bodyBuilder.build();

                        request = new Request.Builder()
                                .url("https://server.example/apiv2/UpdateStables.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(requestBody)
                                .build();
                    }
                    AlertDialog.Builder d99_builder = new AlertDialog.Builder(a03_stable.this);
                    d99_builder.setView(d99_view);
                    // Progress dialog showing the saving or updating text, cancelled first thing
                    // in both callbacks.
                    final AlertDialog dialog = d99_builder.show();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            dialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    u70_utility.showErrorDialogAndFinish(a03_stable.this, getResources().getString(R.string.ERR_STABLE_NOT_SAVED)).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            dialog.cancel();

                            // A response body can be read only once, so it is kept in result for
                            // logging and JSON parsing.
                            final String result = response.body().string();
                            System.out.println(result);
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        u70_utility.showErrorDialogAndFinish(a03_stable.this, getResources().getString(R.string.ERR_STABLE_NOT_SAVED)).show();
                                    }
                                });

                            } else {
                                // A 201 is acted on only for a new stable, whose reply's ID and
                                // UserID are added to values before the row is inserted. On an
                                // edit, or when the reply is not valid JSON, a 201 writes nothing
                                // and the activity stays open.
                                if (response.code()==201) {  //INSERTED
                                    try {
                                        final JSONObject json = new JSONObject(result);
                                        if (is_new) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        values.put("ZSERVERID", json.getInt("ID"));
                                                        values.put("ZUSERID", json.getString("UserID"));
                                                        // insertOrThrow returns the new row id, kept as
                                                        // stable_pk. The finally block finishes the activity
                                                        // even when reading ID or UserID fails, in which
                                                        // case no row is inserted.
                                                        stable_pk = (int) db.insertOrThrow("ZSTABLE", null, values);
                                                        u05_cursor_helper.load_stables(db);
                                                        System.out.println("ADDED TO DB " + json.getInt("ID"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        a03_stable.this.finish();
                                                    }
                                                }
                                            });

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (response.code()==200) { //UPDATED
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Updates only the row with this stable_pk using the
                                            // values built before the request; CONFLICT_FAIL
                                            // aborts the update on a constraint conflict.
                                            db.updateWithOnConflict("ZSTABLE",values,"Z_PK = " + stable_pk, null, SQLiteDatabase.CONFLICT_FAIL);
                                            u05_cursor_helper.load_stables(db);
                                            a03_stable.this.finish();

                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            u70_utility.showErrorDialogAndFinish(a03_stable.this, getResources().getString(R.string.ERR_STABLE_NOT_SAVED)).show();
                                        }
                                    });
                                }
                            }
                        }
                    });




                } else {
                    // Without an access token the save stops here with the not-reachable message.
                    u70_utility.showErrorDialogAndFinish(this, getResources().getString(R.string.MSG_NOT_REACHABLE)).show();
                }
            } else {
                // Reached while isPoorNetwork is still true, including before the speed probe has
                // answered.
                u70_utility.showErrorDialogAndFinish(this, getResources().getString(R.string.MSG_NOT_REACHABLE)).show();
            }
        } else {
            // is_saveable holds the first validation message that isSaveable produced.
            u70_utility.showErrorDialog(this, is_saveable).show();
        }
    }

    /**
     * Returns "OK" or the message of the first failing check, in this order: required fields, then
     * location, then uniqueness. For example, name "Oak", an empty address and stalls "4" give the
     * mandatory-fields message even when coordinates are set. Checks use the raw text, so a name
     * made only of spaces passes.
     */
    private String isSaveable() {
        if (a03_txt_name.getText().toString().length()==0 ||
                a03_txt_address.getText().toString().length()==0 ||
                a03_txt_stalls.getText().toString().length()==0) {
            return(getResources().getString(R.string.ERR_MANDATORY_FILEDS_STABLE));
        }

        if (curr_lat.length()==0 || curr_lon.length()==0) {
            return(getResources().getString(R.string.ERR_LOCATE_STABLE));
        }

        // Uniqueness is checked by name and address together, and only for new stables; an edit is
        // not checked.
        if (is_new && u70_utility.getStableFromNameAndAddress(a03_txt_name.getText().toString(), a03_txt_address.getText().toString())!=null) {
            return(getResources().getString(R.string.ERR_STABLE_NOT_UNIQUE));
        }

        return("OK");
    }

    /**
     * Replaces the action bar title with the app_bar custom view, centred, keeps the Up arrow that
     * onOptionsItemSelected handles, and paints a left-to-right two-colour gradient.
     * setSupportActionBar must run before this, or getSupportActionBar returns null.
     */
    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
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
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    /**
     * The chosen image comes back to onActivityResult under u70_image_picker.REQUEST_CODE.
     */
    public void onSelectImageClick(View v) {
        u70_image_picker.setMinQuality(pic_width,300);
        u70_image_picker.pickImage(this, getResources().getString(R.string.a04_horse_document_select_image));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before the result code is checked, so even a cancelled pick or any other returning
        // activity marks the form as changed.
        alert_on_pop = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case u70_image_picker.REQUEST_CODE:

                    current_foto = u70_image_picker.getImageFromResult(this, requestCode, resultCode, data);
                    // The button shows the bitmap as picked; only the stored copy is scaled.
                    if (current_foto!=null) {
                        btnStableImage.setImageBitmap(current_foto);

                        try {
                            file_picture = new File(getCacheDir(), String.format(Locale.getDefault(),"image_%d.jpg",Calendar.getInstance().getTimeInMillis()));
                            file_picture.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                            // The height keeps the aspect ratio with integer math, multiplying
                            // before dividing: 1200x900 gives 900*400/1200 = 300, so 400x300. A
                            // zero width would throw ArithmeticException, which the catch below
                            // prints.
                            int h = (current_foto.getHeight()*pic_width/current_foto.getWidth());
                            // current_foto now holds the scaled bitmap, so saveStable stores this
                            // 400-pixel-wide version locally and this file is what gets uploaded.
                            current_foto = Bitmap.createScaledBitmap(current_foto, pic_width, h, true);

                            // Written at JPEG quality 100; file_picture was assigned before the
                            // write, so it stays set even if writing fails.
                            current_foto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            FileOutputStream fos = new FileOutputStream(file_picture);
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                    break;

            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wrapping the base context with Calligraphy lets its custom fonts apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
