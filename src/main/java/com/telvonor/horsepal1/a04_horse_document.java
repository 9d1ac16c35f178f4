/*
 * Shows one horse document in a zoomable WebView and lets the user delete it on the server.
 * onCreate reads the document id, URL and title from the launching intent and keeps the id in a
 * field. deleteDocument is reached only through the confirmation dialog in onHorseDeleteDocument,
 * and it posts that id later. The delete runs asynchronously through OkHttp, with a progress
 * dialog shown while the call is pending, and the screen closes once the server answers 200.
 * Results from the network thread go through runOnUiThread before any dialog is shown or the
 * activity finishes.
 */
package com.telvonor.horsepal1;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class a04_horse_document extends u10_base_activity {

    /**
     * Server id of the shown document, set once in onCreate from the intent and sent later as the
     * ID form field by deleteDocument.
     */
    String      horse_document_file_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_horse_document);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home
        // and closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        horse_document_file_id = getIntent().getStringExtra("HORSE_DOCUMENT_FILE_ID");
        String  url                    = getIntent().getStringExtra("HORSE_DOCUMENT_URL");
        String  title                  = getIntent().getStringExtra("HORSE_DOCUMENT_TITLE");

        setTitle(title);

        WebView                     a04_web_horse_document_picture = findViewById(R.id.a04_web_horse_document_picture);

        // Overview mode plus a wide viewport scale the page to the screen width at first, and
        // built-in zoom lets the user enlarge the picture.
        a04_web_horse_document_picture.getSettings().setLoadWithOverviewMode(true);
        a04_web_horse_document_picture.getSettings().setUseWideViewPort(true);
        a04_web_horse_document_picture.getSettings().setBuiltInZoomControls(true);
        // Navigation to another URL is loaded in this same WebView, so links inside the document
        // do not leave the app.
        a04_web_horse_document_picture.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);

                return false;
            }
        });
        a04_web_horse_document_picture.loadUrl(url);

    }

    /**
     * Asks for confirmation before deleting. Only the positive button calls deleteDocument; the
     * negative button has no listener and just dismisses the dialog.
     */
    public void onHorseDeleteDocument(View v) {

        AlertDialog     alertDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.lbl_cancella_item))
                .setPositiveButton(getResources().getString(R.string.lbl_cancella_si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDocument();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.lbl_cancella_no), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // The buttons exist once the dialog is shown, so they are fetched after show(). The
        // positive one turns red and the negative one takes the app green, and a missing button is
        // left uncoloured.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(button != null) {
            button.setTextColor(Color.RED);
        }

        button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(button != null) {
            button.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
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
     * Checks run in order: connectivity first, then a stored access token, then a non-empty
     * document id. Offline or without a token, an error dialog appears whose OK button closes the
     * screen. An empty id sends no request and shows no message.
     */
    private void deleteDocument() {

        String  token = appSettings.getString("access_token", "");

        if(u70_utility.isOnline(this)) {
            if(token.length() > 0) {
                if (horse_document_file_id.length() > 0) {

                    final OkHttpClient client = new OkHttpClient();

                    View linearLayout = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    TextView message = linearLayout.findViewById(R.id.d99_lbl_message);
                    message.setText(getResources().getString(R.string.deleting));

                    // The document id travels as a URL-encoded form field named ID.
                    RequestBody body = new FormBody.Builder()
                            .add("ID", horse_document_file_id)
                            .build();

                    // post(body) is applied last, so the request goes out as a POST carrying the
                    // ID form body, with the stored token in a bearer Authorization header.
                    Request request = new Request.Builder()
                            .url("https://app-backend.example/apiv2/RemoveDocument.php")
                            .addHeader("Authorization", "bearer " + token)
                            .method("POST", RequestBody.create(null, new byte[0]))
                            .post(body)
                            .build();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(linearLayout);
                    // The progress dialog is kept in a final local so both callbacks can close it
                    // whatever the outcome.
                    final AlertDialog dialog = builder.show();

                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            dialog.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    u70_utility.showErrorDialog(a04_horse_document.this, e.getLocalizedMessage()).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dialog.cancel();

                            // The body is read once into a string before branching, because both
                            // failure branches use it as the error text.
                            final String resData = response.body().string();

                            // Only exactly 200 closes the screen. Another 2xx code, say 204,
                            // passes isSuccessful but still shows the response text as an error,
                            // as does any non-2xx code such as 401.
                            if(response.isSuccessful()) {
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
                                            u70_utility.showErrorDialog(a04_horse_document.this, resData).show();
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        u70_utility.showErrorDialog(a04_horse_document.this, resData).show();
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                // Reached when the stored token is the empty default read above.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_error)
                        .setMessage(getResources().getString(R.string.MSG_NOT_LOGGED))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                a04_horse_document.this.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_error)
                    .setMessage(getResources().getString(R.string.MSG_NOT_REACHABLE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            a04_horse_document.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

}
