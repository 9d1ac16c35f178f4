/*
 * Shows one horse video in one of two modes, chosen by the launching intent's TYPE extra. DISPLAY
 * loads a web page for an existing video into a WebView. UPLOAD plays a local video in a VideoView
 * and shows title and description fields so the user can send the file to the server. onCreate
 * must call setToolbarAndTitle before it sets the title text, because that method is what assigns
 * mTitle. doUpload builds a multipart POST that OkHttp runs off the main thread, and its callbacks
 * post every dialog or finish call back through runOnUiThread.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a19_media_video extends u10_base_activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    VideoView mVideoView;
    Context context;
    TextView mTitle;
    EditText Title,Description;
    Button btnUpload;
    /**
     * The HORSEID int extra kept as text so it can be sent as a form field; a missing extra gives
     * "0".
     */
    String horseID;
    public static int serverResponseCode;
    /**
     * The file that is uploaded, taken from the PA extra; it is separate from the IMAGEPATH URI
     * that is only played back.
     */
    File mediaFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a19_media_video);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Must run before the next line, since mTitle stays null until setToolbarAndTitle inflates
        // the custom action bar view.
        setToolbarAndTitle();
        mTitle.setText(getIntent().getStringExtra("TITLE"));

        WebView web = (WebView) findViewById(R.id.video_webview);

        mVideoView=(VideoView)findViewById(R.id.a19_videoview);
        Title=(EditText)findViewById(R.id.a19_txt_title);
        Description=(EditText)findViewById(R.id.a19_txt_desc);
        View d1=findViewById(R.id.devider1);
        View d2=findViewById(R.id.devider2);
        btnUpload=(Button)findViewById(R.id.a19_btn_upload);

        Intent chooseIntent = getIntent();

        // Only DISPLAY and UPLOAD are handled; any other TYPE leaves every optional view in its
        // layout default state.
        if (chooseIntent.getStringExtra("TYPE").equals("DISPLAY")){

            web.setVisibility(View.VISIBLE);

            String data =  chooseIntent.getStringExtra("LINK");
            // Removes every "/videos/" from the link, so "/videos/42" becomes "42" and the page
            // requested ends in "video.php?id=42".
            data = data.replace("/videos/","");
            String videoPageUrl = "https://service.example/dashboard/video.php?id=" + data;
            web.setWebChromeClient(new WebChromeClient());
            web.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);
            // Points the WebView's web database storage at a "databases" folder under the app's
            // private files directory.
            web.getSettings().setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
            System.out.println(videoPageUrl);
            web.loadUrl(videoPageUrl);
        }
        else if (chooseIntent.getStringExtra("TYPE").equals("UPLOAD")){

            // The upload request sends horseID, so it is only set on this branch.
            horseID=String.valueOf(chooseIntent.getIntExtra("HORSEID",0));
            String videopath=chooseIntent.getStringExtra("IMAGEPATH");
            // Playback uses this parsed URI, while the request body reads mediaFile from the
            // separate PA path.
            Uri myUri = Uri.parse(videopath);
            String videoCopyPath=chooseIntent.getStringExtra("PA");
            mediaFile = new File(videoCopyPath);
            btnUpload.setVisibility(View.VISIBLE);
            Title.setVisibility(View.VISIBLE);
            Description.setVisibility(View.VISIBLE);
            d1.setVisibility(View.VISIBLE);
            d2.setVisibility(View.VISIBLE);

            try {
                mVideoView.setVisibility(View.VISIBLE);
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(mVideoView);
                mVideoView.setMediaController(mediaController);
                mVideoView.setVideoURI(myUri);
                // Playback begins in onPrepared, once the player has loaded enough of the URI,
                // rather than here.
                mVideoView.setOnPreparedListener(this);
                mVideoView.setOnCompletionListener(this);
                mVideoView.requestFocus();


            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Starts the video as soon as the player is ready, so the preview plays without a tap on the
     * media controls.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
// Called when media player is ready
        mVideoView.start();
    }

    /**
     * Replaces the default title with a centred custom view, turns on the up arrow, and paints the
     * bar with a left-to-right gradient of two fixed colours.
     */
    public void setToolbarAndTitle() {

        ActionBar abar = getSupportActionBar();

        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        // WRAP_CONTENT width with CENTER gravity keeps the title text in the middle of the bar,
        // not pushed against the up arrow.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        // onCreate writes the TITLE extra into this view.
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        // Create Object of Gradient Drawable to pass colors.
        GradientDrawable grad1 = new GradientDrawable();

        grad1.setColors(new int[] {Color.parseColor("#157ae2"),Color.parseColor("#89cc5e")});
        grad1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        abar.setBackgroundDrawable(grad1);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item closes the screen and reports it handled; any other item goes to the
        // superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home: {


                finish();
                break;
            }

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
    /**
     * Checks that both text fields have content, then posts the form and file with a progress
     * dialog showing. It closes the screen on HTTP 200 and otherwise shows the server's reply or
     * the error text.
     */
    public void doUpload(View view) {

        // Length alone is checked, so a field holding only spaces passes.
        if(( Description.getText().toString().length()>0)&&( Title.getText().toString().length()>0)){


            // When no token is stored, the header below becomes just "bearer " with nothing after
            // it.
            String accessToken = appSettings.getString("access_token", "");

            // Connect, write and read each allow 200 seconds, which leaves room to send a large
            // video file.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(200, TimeUnit.SECONDS)
                    .writeTimeout(200, TimeUnit.SECONDS)
                    .readTimeout(200, TimeUnit.SECONDS)
                    .build();

            // Sends Title, Description and HorseID as text parts, then the file under the part
            // name "userfile" with its own file name and type video/mp4.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("Title",Title.getText().toString())
                    .addFormDataPart("Description", Description.getText().toString())
                    .addFormDataPart("HorseID", horseID)
                    .addFormDataPart("userfile", mediaFile.getName(),
                            RequestBody.create(MediaType.parse("video/mp4"), mediaFile))

                    .build();

            // post(requestBody) comes after method(...), so the multipart body set by post is the
            // one the request carries.
            Request request = new Request.Builder()
                    .url("https://service.example/apiv2/AddVideo.php")
                    .addHeader("Authorization","bearer " + accessToken )
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();
            System.out.println("FNAME "+ mediaFile.getName()+" path "+mediaFile.getPath());
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.d99_msg_progress, null);
            TextView message = (TextView) alertLayout.findViewById(R.id.d99_lbl_message);
            message.setText(getResources().getString(R.string.saving));

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(alertLayout);

            // The dialog is shown before the call starts, and each callback cancels it first,
            // whatever the outcome.
            final AlertDialog dialog = alert.show();

            // OkHttp runs these callbacks on a background thread, which is why every UI step below
            // goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dialog.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Not on a screen the user has left while the upload ran.
                            if (!isFinishing()) {
                                u70_utility.showErrorDialog(a19_media_video.this, e.getLocalizedMessage())
                                        .show();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.cancel();
                    // The body can be read only once, so it is stored here for the error dialogs
                    // that run later on the UI thread.
                    final String result = response.body().string();
                    System.out.println(response);
                    // Any non-2xx reply shows the raw response body as the error message.
                    if (!response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    u70_utility.showErrorDialog(a19_media_video.this, result).show();
                                }
                            }
                        });
                        return;
                    }
                    else
                        {
                    // Of the 2xx replies, only 200 counts as success; a 201 or 204, for example,
                    // falls to the else branch and shows its body as an error.
                    if(response.code() == 200 ){
                        // Success
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Closing the activity returns the user to the previous screen.
                                finish();

                            }
                        });

                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    u70_utility.showErrorDialog(a19_media_video.this, result).show();
                                }
                            }
                        });

                    }

                        }
                }
            });

        }else
        {
            // Shown when either the title or the description is empty; no request is made in that
            // case.
            u70_utility.showAppDialog(this,getResources().getString(R.string.alert),"Please fill all fields!").show();
        }
    }

}
