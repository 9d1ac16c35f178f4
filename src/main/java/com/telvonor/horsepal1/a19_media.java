/*
 * Lists a horse's media from the server and routes taps and picks to the shared image and video
 * screens. load fills three parallel lists on the UI thread and hands names and types to
 * u71_media_adapter, while links stay here for the row click. The add buttons start a content
 * picker, and its result opens the matching screen in upload mode. That screen is itself started
 * for a result, and its return, whatever the result code, calls load again.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The media of a horse, whose server id comes in HORSE_PK: an int from a04_horse_dashboard, a String
 * from a04_horse_dashboard_farrier. A row shows the image or plays the video; the add buttons pick an
 * image or a video and open its upload screen, and the list reloads when that screen returns.
 */
public class a19_media extends u10_base_activity {

    /**
     * Request codes that onActivityResult uses to tell a picker's answer from the upload screen's
     * return.
     */
    static final int PICK_IMAGE = 1;
    static final int PICK_VIDEO = 2;
    static final int UPLOAD = 3;

    ListView listView;
    TextView mTitle;
    int horseID;
    // Parallel lists: a row's title, type ("0" video, "1" image) and link.
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    ArrayList<String> links = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a19_media);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();
        mTitle.setText(R.string.a04_btn_media);

        // HORSE_PK may be an int or a String, so it goes through String.valueOf before parsing: 42
        // and "42" both give 42, and a non-numeric String throws NumberFormatException.
        horseID = Integer.parseInt(String.valueOf(getIntent().getExtras().get("HORSE_PK")));

        listView = (ListView) findViewById(R.id.a19_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type "0" opens the video screen; any other value, not only "1", opens the image
                // screen.
                Intent intent = new Intent(a19_media.this, types.get(position).equals("0") ? a19_media_video.class : a19_media_image.class);
                // TYPE DISPLAY tells the shared screen to show the link rather than upload;
                // onActivityResult sends UPLOAD instead.
                intent.putExtra("TYPE", "DISPLAY");
                intent.putExtra("TITLE", names.get(position));
                intent.putExtra("LINK", links.get(position));
                startActivity(intent);
            }
        });

        load();
    }

    /** Fills the list from the server: a JSON array of {Title, Type, Link}. */
    void load() {
        // The bearer token comes from the preferences; with none stored, the header carries an
        // empty token.
        Request request = new Request.Builder()
                .url("https://service.example/apiv2/GetMedia.php?ID=" + horseID)
                .addHeader("Authorization", "bearer " + appSettings.getString("access_token", ""))
                .build();

        // The callbacks run on an OkHttp background thread, so every view and list change is
        // posted with runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        u70_utility.showErrorDialog(a19_media.this, e.getLocalizedMessage()).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, before the hop to the UI thread, since string() consumes
                // the response and may block.
                final String result = response.body().string();
                final boolean ok = response.isSuccessful();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            // On an HTTP failure, the raw body is shown as the error text.
                            u70_utility.showErrorDialog(a19_media.this, result).show();
                            return;
                        }
                        try {
                            JSONArray media = new JSONArray(result);
                            // The lists are cleared only after the body parsed as an array, so a
                            // reply that is not an array leaves the old rows showing.
                            names.clear();
                            types.clear();
                            links.clear();
                            for (int i = 0; i < media.length(); i++) {
                                JSONObject item = media.getJSONObject(i);
                                names.add(item.getString("Title"));
                                types.add(item.getString("Type"));
                                links.add(item.getString("Link"));
                            }
                            // The adapter gets names and types only; links are read from this
                            // activity when a row is tapped.
                            listView.setAdapter(new u71_media_adapter(a19_media.this, names, types));
                        } catch (JSONException e) {
                            u70_utility.showErrorDialog(a19_media.this, e.getMessage()).show();
                        }
                    }
                });
            }
        });
    }

    public void onAddImage(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    public void onAddVideo(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the upload screen reloads, including a cancel.
        if (requestCode == UPLOAD) {
            load();
        } else if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Intent intent = new Intent(this, requestCode == PICK_VIDEO ? a19_media_video.class : a19_media_image.class);
            intent.putExtra("TYPE", "UPLOAD");
            // IMAGEPATH carries the picked content URI as a string for both images and videos.
            intent.putExtra("IMAGEPATH", uri.toString());
            intent.putExtra("HORSEID", horseID);
            if (requestCode == PICK_VIDEO) {
                // Videos are also copied to the cache before the upload screen starts, and that
                // file's path goes in PA.
                intent.putExtra("PA", copyToCache(uri));
            }
            startActivityForResult(intent, UPLOAD);
        }
    }

    /** The picked video copied into a file of the cache directory, for the upload; its path. */
    private String copyToCache(Uri uri) {
        // The name joins the horse id and the current time in milliseconds, so horse 42 at 5000 ms
        // gives "42_video_5000.mp4", and repeated picks get distinct files.
        File f = new File(getCacheDir(), String.format(Locale.getDefault(), "%d_video_%d.mp4", horseID, Calendar.getInstance().getTimeInMillis()));
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(f);
            u70_utility.CopyStream(is, os);
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f.getPath();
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
        // The same blue-to-green, left-to-right gradient as the other screens, built with setters
        // instead of the constructor.
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow finishes the screen, returning to whichever one started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
