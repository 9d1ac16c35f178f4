/*
 * Lets the user pick a picture, turn it in quarter steps, and upload it with a description as a
 * new document for one horse. onCreate opens the image picker straight away. onActivityResult
 * receives the chosen bitmap, or closes the screen when none comes back, and writes it as a PNG
 * into the cache directory. onRotate draws a rotated copy and writes it to a fresh file, and
 * document_file names the file the upload will send. onHorseSaveDocument posts a multipart form to
 * the server and closes the screen on a 200 answer, showing other outcomes in an error dialog.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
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
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a04_horse_document_add extends u10_base_activity {

    /**
     * Name passed in the intent, used both as the toolbar title and as the prefix of each cached
     * PNG file name.
     */
    String          horse_name;

    ImageView       a04_img_horse_document_add_picture;
    EditText        a04_horse_document_add_txt_description;

    /**
     * Current quarter-turn count, 0 to 3; onRotate advances it and maps it to an absolute angle.
     */
    int rotation_step;

    /**
     * bitmap keeps the picture as picked, and rotations do not replace it; bMapRotate holds the
     * latest rotated copy.
     */
    Bitmap  bitmap;
    Bitmap  bMapRotate;

    File document_file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_horse_document_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        horse_name = getIntent().getStringExtra("HORSE_NAME");
        // Needs the action bar installed by setSupportActionBar above and horse_name read just
        // before, since it shows that name in the custom title view.
        setToolbarAndTitle();

        rotation_step = 0;

        setTitle(horse_name);

        a04_horse_document_add_txt_description = findViewById(R.id.a04_horse_document_add_txt_description);

        a04_img_horse_document_add_picture     = findViewById(R.id.a04_img_horse_document_add_picture);

        // Configures the picker before it is launched; the chosen image comes back through
        // onActivityResult.
        u70_image_picker.setMinQuality(533, 400);
        u70_image_picker.pickImage(this,getResources().getString(R.string.a04_horse_document_select_image));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result closes the screen, since there is nothing to show or upload.
        bitmap = u70_image_picker.getImageFromResult(this, requestCode, resultCode, data);
        if(bitmap != null) {
            a04_img_horse_document_add_picture.setImageBitmap(bitmap);

            try
            {
                // The name joins the horse name and the current time in milliseconds. For a horse
                // named Star at millisecond 1234 it gives Star_document_1234.png, so each pick
                // gets its own file in the cache directory.
                document_file = new File(this.getCacheDir(), String.format(Locale.getDefault(), "%s_document_%d.png", horse_name, Calendar.getInstance().getTimeInMillis() ));
                document_file.createNewFile();//Convert bitmap to byte array

                // The whole bitmap is encoded in memory first, then written to the file in one
                // call below.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bitmapdata = bos.toByteArray();

                // document_file is the file onHorseSaveDocument uploads. If writing fails, the error closes
                // the screen, so no empty file is uploaded.
                try (FileOutputStream fos = new FileOutputStream(document_file)) {
                    fos.write(bitmapdata);
                    fos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Not cancelable, so back or an outside tap cannot dismiss the error; the user
                // must answer it.
                u70_utility.showErrorDialogAndFinish(this, e.getLocalizedMessage()).setCancelable(false).show();
            }
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
                break;
        }
        return ret_val;
    }

    /**
     * Each tap turns the original bitmap, not the previous copy, by an absolute angle taken from
     * rotation_step. The steps cycle 0 to 1 to 2 to 3 and back to 0, with angles -90, -180, -270
     * and 0. The fourth tap therefore shows the picture as picked.
     */
    public void onRotate(View v) {
        Matrix mat = new Matrix();
        int angle = 0;

        if(rotation_step == 0) {
            angle = -90;
            rotation_step = 1;
        }
        else if(rotation_step == 1) {
            angle = -180;
            rotation_step = 2;
        }
        else if(rotation_step == 2) {
            angle = -270;
            rotation_step = 3;
        }
        else if(rotation_step == 3) {
            angle = 0;
            rotation_step = 0;
        }

        mat.postRotate(angle);

        // createBitmap with the matrix produces a new bitmap. A quarter turn swaps width and
        // height, so a 600x400 picture comes out 400x600; the last argument turns on filtering.
        bMapRotate = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), mat, true);

        a04_img_horse_document_add_picture.setImageBitmap(bMapRotate);

        // salva di nuovo l'immagine
        try
        {
            // Every rotation writes a new timestamped file and points document_file at it once written. Earlier
            // files stay in the cache directory.
            File rotated = new File(this.getCacheDir(), String.format(Locale.getDefault(), "%s_document_%d.png", horse_name, Calendar.getInstance().getTimeInMillis() ));
            rotated.createNewFile();//Convert bitmap to byte array

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bMapRotate.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(rotated)) {
                fos.write(bitmapdata);
                fos.flush();
            }
            document_file = rotated;
        } catch (Exception e) {
            e.printStackTrace();
            // document_file still holds the last complete file.
            u70_utility.showErrorDialog(this, e.getLocalizedMessage()).show();
        }
    }

    /**
     * Uploads whichever file document_file points to last, so the upload matches the latest rotation shown.
     */
    public void onHorseSaveDocument(View v) {

        String  token = appSettings.getString("access_token", "");

        final OkHttpClient client = new OkHttpClient();

        // The form has three parts. HorseID comes from the intent and is 0 when the extra is
        // missing; Description is the typed text; userfile is the PNG, sent under its cache file
        // name.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("HorseID", String.format(Locale.getDefault(), "%d", getIntent().getIntExtra("HORSE_ID", 0)))
                .addFormDataPart("Description", a04_horse_document_add_txt_description.getText().toString())
                .addFormDataPart("userfile", document_file.getName(), RequestBody.create(MediaType.parse("image/png"), document_file))
                .build();

        // post(requestBody) comes last, so the multipart body is what is sent, with the stored
        // token in a bearer header. The token defaults to an empty string when none is saved.
        Request request = new Request.Builder()
                .url("https://app-backend.example/apiv2/AddDocument.php")
                .addHeader("Authorization", "bearer " + token)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();

        View linearLayout = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
        TextView message = linearLayout.findViewById(R.id.d99_lbl_message);
        message.setText(getResources().getString(R.string.saving));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        final AlertDialog dialog = builder.show();


        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                dialog.cancel();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Not on a screen the user has left while the upload ran.
                        if (!isFinishing()) {
                            u70_utility.showErrorDialog(a04_horse_document_add.this, e.getLocalizedMessage()).show();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dialog.cancel();

                final String resData = response.body().string();
                System.out.println(response);

                if(response.isSuccessful()) {
                    // Only status 200 ends the screen. Other 2xx codes, like non-2xx ones, show
                    // the server's response text in an error dialog.
                    if(response.code() == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    u70_utility.showErrorDialog(a04_horse_document_add.this, resData).show();
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                u70_utility.showErrorDialog(a04_horse_document_add.this, resData).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces the default title with the app_bar layout centred in the action bar and shows the
     * horse name in it. The background is a left-to-right gradient between two fixed colours.
     * getSupportActionBar must already return the toolbar, so this runs after setSupportActionBar.
     */
    public void setToolbarAndTitle() {
        ActionBar   abar = getSupportActionBar();
        View        viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        TextView title = viewActionBar.findViewById(R.id.actionbar_textview);
        title.setText(horse_name);

        int[] colors = {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        abar.setBackgroundDrawable(gd);
    }

    /**
     * Wrapping the base context with Calligraphy applies its font settings to views inflated in
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
