/*
 * Shows one picture in a mode chosen by the TYPE extra. DISPLAY loads a remote image from a link.
 * UPLOAD previews a local image, reveals a title and description form, and saves a PNG copy of the
 * picture in the cache directory. doUpload then sends that copy, the form text and the horse id as
 * a multipart POST authorised with the stored access token, behind a progress dialog. The network
 * reply arrives off the main thread, so each outcome goes back through runOnUiThread before it
 * touches the screen.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a19_media_image extends u10_base_activity {

    EditText Title;
    EditText Description;
    Button btnUpload;
    /**
     * Decoded picture in UPLOAD mode, used only to write imageFile.
     */
    Bitmap uImage;
    /**
     * Cache copy sent by doUpload; it is created only in UPLOAD mode and stays null in DISPLAY
     * mode.
     */
    File imageFile;
    public u70_image_loader imageLoader;
    TextView mTitle;
    /**
     * Horse key as text for the form part; a missing HORSEID extra becomes "0".
     */
    String horseID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a19_media_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();
        btnUpload = (Button)findViewById(R.id.a19_btn_upload);
        Title = (EditText)findViewById(R.id.a19_txt_title);
        Description = (EditText)findViewById(R.id.a19_txt_desc);
        View devider1 = findViewById(R.id.devider1);
        View devider2 = findViewById(R.id.devider2);



        ImageView img = (ImageView)findViewById(R.id.image_media);

        // mTitle already exists here because setToolbarAndTitle ran above. A TYPE other than
        // DISPLAY or UPLOAD leaves the image empty and the title without text.
        if(getIntent().getStringExtra("TYPE").equals("DISPLAY")) {
            mTitle.setText(getIntent().getStringExtra("TITLE"));
            imageLoader = new u70_image_loader(a19_media_image.this);
            imageLoader.DisplayImage(getIntent().getStringExtra("LINK"), img);
        }
        else if(getIntent().getStringExtra("TYPE").equals("UPLOAD"))
        {
            mTitle.setText("Upload Media");
            Uri fileUri = Uri.parse(getIntent().getStringExtra("IMAGEPATH"));
            horseID = String.valueOf(getIntent().getIntExtra("HORSEID",0));
            img.setImageURI(fileUri);

            // The form and its dividers are made visible only in this branch, so in DISPLAY mode
            // they keep the visibility the layout gives them.
            btnUpload.setVisibility(View.VISIBLE);
            Title.setVisibility(View.VISIBLE);
            Description.setVisibility(View.VISIBLE);
            devider1.setVisibility(View.VISIBLE);
            devider2.setVisibility(View.VISIBLE);
            // copy the picked image into a PNG in the cache dir for the upload
            try {
                uImage = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
                // The name carries the current time in milliseconds, so each attempt gets its own
                // file; a time of 12345 gives test_document_12345.png.
                imageFile = new File(getCacheDir(), String.format(Locale.getDefault(), "%s_document_%d.png",
                        "test", Calendar.getInstance().getTimeInMillis()));
                imageFile.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole PNG is built in memory first and then written in one call.
                // Try-with-resources closes the stream even if the write throws.
                uImage.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bitmapdata = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    fos.write(bitmapdata);
                    fos.flush();
                }
               
            } catch (Exception e) {
                e.printStackTrace();
                // Without a complete copy there is nothing to upload: the error closes the screen.
                u70_utility.showErrorDialogAndFinish(this, e.getLocalizedMessage()).setCancelable(false).show();
            }
        }
    }
    /**
     * Sends only when both title and description are non-empty; text made only of spaces has a
     * length above zero and passes. The View argument is not read.
     */
    public void doUpload(View v)
    {
        if(Description.getText().toString().length()>0 && Title.getText().toString().length()>0) {
            // A missing token falls back to "", so the header becomes just "bearer ".
            String accessToken = appSettings.getString("access_token", "");
            OkHttpClient client = new OkHttpClient();

            // The file part reads imageFile when the request body is written out, so the cached
            // copy must still exist at that point.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("Title", Title.getText().toString())
                    .addFormDataPart("Description", Description.getText().toString())
                    .addFormDataPart("HorseID", horseID)
                    .addFormDataPart("userfile", imageFile.getName(),
                            RequestBody.create(MediaType.parse("image/png"), imageFile))
                    .build();
            // method sets an empty POST body, and the later post call replaces it with the
            // multipart body, which is what gets sent.
            Request request = new Request.Builder()
                    .url("https://upload.example/apiv2/AddVideo.php")
                    .addHeader("Authorization", "bearer " + accessToken)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            View dialogView = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
            TextView message = (TextView) dialogView.findViewById(R.id.d99_lbl_message);
            message.setText(getResources().getString(R.string.saving));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogView);
            // The dialog is shown before the call is queued, and both callbacks cancel it first,
            // so it closes whatever the outcome.
            final AlertDialog dialog = dialogBuilder.show();
            // enqueue returns at once, and the callbacks run on an OkHttp worker thread rather
            // than the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dialog.cancel();
                    a19_media_image.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Not on a screen the user has left while the upload ran.
                            if (!isFinishing()) {
                                u70_utility.showErrorDialog(a19_media_image.this, e.getLocalizedMessage()).show();
                            }
                        }
                    });

                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.cancel();
                    // A response body can be read only once, so it is read into result before
                    // branching and reused by whichever dialog shows it.
                    final String result = response.body().string();
                    System.out.println(response);
                    // isSuccessful means a 2xx code; a 404, for example, shows the body text as
                    // the error here.
                    if (!response.isSuccessful()) {
                        a19_media_image.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    u70_utility.showErrorDialog(a19_media_image.this, result).show();
                                }
                            }
                        });
                    }
                    else if(response.code()==200)
                    {
                        // Only exactly 200 closes the screen; another 2xx code such as 201 falls
                        // to the last branch and shows the body as an error.
                        a19_media_image.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                    else {
                        a19_media_image.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    u70_utility.showErrorDialog(a19_media_image.this, result).show();
                                }
                            }
                        });
                    }
                }
            });
        }
        else{
            // Neither field is cleared, so the user can fill the gaps and tap again.
            u70_utility.showAppDialog(a19_media_image.this, getResources().getString(R.string.alert), "Please fill all fields!").show();
        }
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
        // mTitle gets no text here; onCreate sets it for each mode, which is why this must run
        // first.
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation (GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy wrapper, as the other screens do.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen without uploading, whether or not the form was filled.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
