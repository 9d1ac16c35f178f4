/*
 * Lets the user invite an email address to a horse with a chosen role, and lists the invitations
 * held on the server, split into sent and received. onCreate reads any preselected horse from the
 * launching intent and starts getCloudData. Its background OkHttp callback parses the reply and
 * passes the JSON array back on the UI thread to loadInvitations, which rebuilds both arrays and
 * binds the sent one to the list. Horse and role come back from the table picker through
 * onActivityResult. onSendInvitationClick posts them and, on a 201 reply, calls getCloudData again
 * to refresh both lists.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The OkHttp callbacks hand their results to runOnUiThread before touching the lists. Because of
 * that, sent and received are only ever replaced on the UI thread.
 */
public class a13_invitations extends u10_base_activity {
    ListView a13_lst_invitations;
    Button a13_btn_select_horse;
    Button a13_btn_select_role;
    Button a13_btn_sent;
    Button a13_btn_received;
    TextView a13_txt_invitation_email;
    /**
     * Holds the invitations whose Email differs from the stored user email. loadInvitations
     * replaces this field with a new array instead of clearing it, so an adapter built earlier
     * keeps showing the old array.
     */
    JSONArray sent;
    /**
     * Holds the invitations whose Email equals the stored user email, split out by
     * loadInvitations.
     */
    JSONArray received;
    /**
     * Stays -1 until the role picker returns; onSendInvitationClick refuses to send while it is
     * negative.
     */
    int current_roleID;
    String current_role_name;
    /**
     * Server id of the horse. A value of 0, which is also the default when the extra is absent,
     * makes sending show MSG_HORSE_NOT_IN_CLOUD instead of calling the server.
     */
    int current_horseID;
    String current_horse_name;
    /**
     * Local key of the selected horse. Both the button label and the send check treat 0 as no
     * horse chosen.
     */
    int current_horsePK;
    TextView mTitle;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a13_invitations);

        //pongo toolbar alla Lollipop
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setToolbarAndTitle configures the action bar installed here, so this call has to come
        // first.
        setSupportActionBar(toolbar);

        setToolbarAndTitle();

        //assegno controlli layput a suoi riferimenti
        a13_lst_invitations = (ListView) findViewById(R.id.a13_lst_invitations);
        a13_btn_select_horse = (Button) findViewById(R.id.a13_btn_select_horse);
        a13_btn_select_role = (Button) findViewById(R.id.a13_btn_select_role);
        a13_btn_sent = (Button) findViewById(R.id.a13_btn_sent);
        a13_btn_received = (Button) findViewById(R.id.a13_btn_received);
        a13_txt_invitation_email=(TextView) findViewById(R.id.a13_txt_invitation_email);
        a13_txt_invitation_email.setHintTextColor(Color.parseColor("#000000"));
        // Starting below zero makes the mandatory-field check fail until a role is actually
        // picked.
        current_roleID=-1;
        //ricavo i parametro di input passati dall'activity chiamante
        current_horse_name=getIntent().getStringExtra("HORSE_NAME");
        current_horsePK=getIntent().getIntExtra("HORSE_PK",0);
        current_horseID=getIntent().getIntExtra("HORSE_ID",0);

        //se nel luanch è stato scelto un cavallo lo mostro nel btn
        if (current_horsePK>0)
            a13_btn_select_horse.setText(current_horse_name);

        // Empty arrays let a segment button be tapped before the first download finishes without
        // handing the adapter a null array.
        sent=new JSONArray();
        received=new JSONArray();
        //lancio la ricerca degli inviti su cloud
        getCloudData();

        //obtain tracker from app
        a0_app application = (a0_app) getApplication();
        // Reports one screen view, tagged Invitations, each time the activity is created.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Invitations");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i)
    {
        boolean handled;
        // The up arrow closes the screen; every other item goes to the base class.
        switch(i.getItemId())
        {
            case android.R.id.home:
                this.finish();
                handled=true;
                break;
            default:
                handled=super.onOptionsItemSelected(i);
                break;
        }
        return handled;
    }

    /**
     * Shared click handler for the two segment buttons. It fills the tapped button, outlines the
     * other one, and then binds a new adapter over the matching array. A fresh adapter is needed
     * each time because an adapter keeps the array it was given, while loadInvitations swaps the
     * fields for new arrays.
     */
    public void onSegmentInvitationClick(View v)
    {
        if (v==a13_btn_sent)
        {
            //activate left part
            a13_btn_sent.setBackground(getDrawable(R.drawable.btn_green_left));
            a13_btn_sent.setTextColor(Color.parseColor("#FFFFFF"));
            //deactivate right part
            a13_btn_received.setBackground(getDrawable(R.drawable.btn_transparent_green_right));
            a13_btn_received.setTextColor(Color.parseColor("#89cc5e"));
            //assegno la sorgente dei dati alla tabella visualizzata
            a13_lst_invitations.setAdapter(new u13_invitation_adapter(this,sent));
        }
        if (v==a13_btn_received)
        {
            //deactivate left part
            a13_btn_sent.setBackground(getDrawable(R.drawable.btn_transparent_green_left));
            a13_btn_sent.setTextColor(Color.parseColor("#89cc5e"));
            //activate right part
            a13_btn_received.setBackground(getDrawable(R.drawable.btn_green_right));
            a13_btn_received.setTextColor(Color.parseColor("#FFFFFF"));
            //assegno la sorgente dei dati alla tabella visualizzata
            a13_lst_invitations.setAdapter(new u13_invitation_adapter(this,received));
        }
    }

    /**
     * Opens the generic table picker. Request code 1 tells onActivityResult to read horse fields
     * from the reply.
     */
    public void onSelectHorseInvitationsClick(View v){

        Intent i = new Intent(this, a01_tabelle.class);
        i.putExtra("ID_TABELLA",6);
        startActivityForResult(i, 1);
    }

    /**
     * Opens the same picker with request code 2, whose reply carries a role id and label.
     */
    public void onSelectPropertyRoleInvitationsClick(View v){

        Intent i = new Intent(this, a01_tabelle.class);
        i.putExtra("ID_TABELLA",201);
        startActivityForResult(i, 2);
    }

    /**
     * Posts a new invitation to AddInvitations.php with the stored bearer token. When the server
     * answers 201, it reloads the lists.
     */
    public void onSendInvitationClick(View v)
    {
        String current_access_token=appSettings.getString("access_token","");
        // Checks run in this order: email, horse and role are present; the device is online; an
        // access token is stored; the horse has a server id. Each failed check shows its own error
        // dialog and nothing is sent. The email is only checked for being non-empty.
        if (a13_txt_invitation_email.getText().toString().length()>0 && current_horsePK>0 && current_roleID>=0)
        {
            if (u70_utility.isOnline(this))
            {
                if (current_access_token.length()>0)
                {
                    if (current_horseID > 0) {
                        OkHttpClient client = new OkHttpClient();

                        StringBuilder s = new StringBuilder("{");
                        // Builds the body by hand. JSONObject.quote escapes and quotes the email,
                        // while role and horse id go in as quoted strings, so role 1 and horse 42
                        // give {"Email":"…","Role":"1","HorseID":"42"}.
                        s.append("\"Email\":").append(JSONObject.quote(a13_txt_invitation_email.getText().toString())).append(",\"Role\":\"").append(current_roleID).append("\",\"HorseID\":\"").append(current_horseID).append("\"}");
                        RequestBody b = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), s.toString());
                        // The later post(b) call sets the method and body that are actually sent,
                        // overriding the empty POST body set just before it.
                        final Request request = new Request.Builder().url("https://app.example/apiv2/AddInvitations.php").addHeader("Authorization", "bearer " + current_access_token).method("POST", RequestBody.create(null, new byte[0])).post(b).build();
                        // This progress dialog is shown before the call is queued, and both
                        // callbacks cancel it whatever the outcome.
                        final AlertDialog d = new AlertDialog.Builder(this).setMessage(R.string.MSG_SENDING_INVITATION).setIcon(android.R.drawable.ic_dialog_info).show();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                // OkHttp runs enqueue callbacks on a background thread, so the
                                // error dialog is posted to the UI thread.
                                d.cancel();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog errorDialog = u70_utility.showErrorDialog(a13_invitations.this, e.getLocalizedMessage()).create();
                                        errorDialog.show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(final Call call, Response response) throws IOException {
                                d.cancel();
                                // A response body can be read only once, so it is kept in result
                                // for every branch below.
                                final String result = response.body().string();
                                System.out.println("resp " + response + " result " + result);
                                // Any non-2xx reply shows the raw body as an error. Among 2xx
                                // replies, only 201 counts as sent and triggers getCloudData; any
                                // other 2xx code also shows the body as an error.
                                if (!response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog errorDialog = u70_utility.showErrorDialog(a13_invitations.this, result).create();
                                            errorDialog.show();
                                        }
                                    });
                                }
                                else {
                                    //inviato
                                    if (response.code() == 201) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                getCloudData();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        //errore
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                AlertDialog errorDialog = u70_utility.showErrorDialog(a13_invitations.this, result).create();
                                                errorDialog.show();
                                            }
                                        });

                                    }
                                }

                            }
                        });
                    }
                    else
                    {
                        AlertDialog d = u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_HORSE_NOT_IN_CLOUD)).create();
                        d.show();
                    }
                }
                else
                {
                    AlertDialog d = u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_NOT_LOGGED)).create();
                    d.show();
                }
            }
            else
            {
                AlertDialog d = u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_NOT_REACHABLE)).create();
                d.show();
            }
        }
        else
        {
            //campi obbligatori mancanti
            AlertDialog d = u70_utility.showErrorDialog(this, getResources().getString(R.string.ERR_MANDATORY_FILEDS_INVITATION)).create();
            d.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies change the selection, so a cancelled picker keeps the previous
        // horse and role.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                //ritorno dalla selezione cavallo
                case 1:
                    // The horse picker reply carries the name, the local key PK and the server id
                    // SERVERID. A missing SERVERID gives 0, which later blocks sending.
                    current_horse_name=data.getStringExtra("NOME");
                    current_horsePK=data.getIntExtra("PK",0);
                    current_horseID=data.getIntExtra("SERVERID",0);
                    a13_btn_select_horse.setText(current_horse_name);
                    break;
                //ritorno dalla selezione ruolo proprietario
                case 2:
                    current_role_name=data.getStringExtra("ITEM_VALUE");
                    // A missing ITEM_ID gives 0, which still passes the role check in
                    // onSendInvitationClick.
                    current_roleID=data.getIntExtra("ITEM_ID",0);
                    a13_btn_select_role.setText(current_role_name);
                    break;
            }
        }
    }

    /**
     * Fetches every invitation visible to the logged-in user with a bearer token. When the device
     * is offline or no token is stored, it does nothing and both lists keep what they held.
     */
    private void getCloudData(){
        String current_access_token=appSettings.getString("access_token","");
        //Check if user logged
        if (u70_utility.isOnline(this) && current_access_token.length()>0) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://app.example/apiv2/GetInvitations.php")
                    .addHeader("Authorization", "bearer " + current_access_token)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            AlertDialog errorDialog = u70_utility.showErrorDialog(a13_invitations.this, e.getLocalizedMessage()).create();
                            errorDialog.show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This runs on the OkHttp thread. A failed status shows the raw body, and a
                    // body that is not a JSON array only prints a stack trace, leaving the lists
                    // unchanged.
                    String result = response.body().string();
                    System.out.println("GETNOT " + result);
                    if (!response.isSuccessful())
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog errorDialog = u70_utility.showErrorDialog(a13_invitations.this, result).create();
                                errorDialog.show();
                            }
                        });
                    }
                    else
                    {
                        final JSONArray j;
                        try {
                            j = new JSONArray(result);
                            // Parsing happens off the UI thread; only the finished array is handed
                            // to loadInvitations on it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loadInvitations(j);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    //popola le 2 liste inviti separando i mandati da quelli ricevuti
    private void loadInvitations(JSONArray j){
        // Without a stored user email nothing is split, and both arrays keep their old contents.
        // An object whose Email matches that email exactly (String.equals is case-sensitive) goes
        // to received; every other object goes to sent. An entry lacking Email is skipped with a
        // printed stack trace.
        String current_user_mail=appSettings.getString("user_email","");
        if (current_user_mail.length()>0) {
            //svuoto le liste prima di ricaricarle
            sent=new JSONArray();
            received=new JSONArray();
            for (int i = 0; i < j.length(); i++) {
                try {
                    JSONObject oggetto = j.getJSONObject(i);
                     String mail=oggetto.getString("Email");
                    if (mail.equals(current_user_mail))
                        received.put(oggetto);
                    else
                        sent.put(oggetto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            // Each load binds the sent array to the list.
            a13_lst_invitations.setAdapter(new u13_invitation_adapter(this,sent));
        }
    }

    /**
     * Replaces the standard title with the app_bar layout centred in the action bar. It also shows
     * the up arrow that onOptionsItemSelected turns into finish, and paints a two-colour
     * left-to-right gradient behind the bar.
     */
    public void setToolbarAndTitle(){
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView)viewActionBar.findViewById(R.id.actionbar_textview);
        mTitle.setText(getResources().getString(R.string.title_invitations));
        GradientDrawable gradient = new GradientDrawable();
        int[] colors = { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") };
        gradient.setColors(colors);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    //adapter per lista inviti
    private class u13_invitation_adapter extends BaseAdapter {

        /**
         * The array given at construction. getCount and getView read it directly, so later
         * reassignment of the activity's fields never reaches this adapter.
         */
        protected JSONArray items;
        private Activity activity;
        private LayoutInflater inflater = null;

        public u13_invitation_adapter(Activity a, JSONArray items) {
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = a;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the usual view-holder reuse. A row is inflated only when no recycled view is
            // offered, and its child views are cached in the tag so refilled rows skip
            // findViewById.
            r13_invitation_view_holder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.r13_invitation, null);
                holder = new r13_invitation_view_holder();
                holder.r13_lbl_date = (TextView) convertView.findViewById(R.id.r13_lbl_date);
                holder.r13_lbl_horse = (TextView) convertView.findViewById(R.id.r13_lbl_horse);
                holder.r13_lbl_email = (TextView) convertView.findViewById(R.id.r13_lbl_email);
                holder.r13_lbl_role = (TextView) convertView.findViewById(R.id.r13_lbl_role);
                holder.r13_img_state = (ImageView) convertView.findViewById(R.id.r13_img_state);
                convertView.setTag(holder);
            } else
                holder = (r13_invitation_view_holder) convertView.getTag();

            try {
                // The date label keeps only the text before the first 'T', so a timestamp of the
                // form dateTtime shows just the date. A value with no 'T' makes indexOf return -1
                // and substring throw; the catch below then leaves this row's remaining labels as
                // the recycled view had them.
                JSONObject row = items.getJSONObject(position);
                //data (senza orario), cavallo, email, ruolo e stato dell'invito
                holder.r13_lbl_date.setText(row.getString("InvitationDate").substring(0, row.getString("InvitationDate").indexOf('T')));
                holder.r13_lbl_horse.setText(row.getString("Horse"));
                holder.r13_lbl_email.setText(row.getString("Email"));
                // Role 0 maps to the owner label and 1 to the associate label. Any other value
                // leaves the label untouched, which on a recycled row means the previous row's
                // text.
                switch (row.getInt("Role")){
                    case 0:
                        holder.r13_lbl_role.setText(activity.getResources().getString(R.string.PROPERTY_ROLE_OWNER));
                        break;
                    case 1:
                        holder.r13_lbl_role.setText(activity.getResources().getString(R.string.PROPERTY_ROLE_ASSOCIATE));
                        break;
                }
                // States 0 to 3 each get their own colour; any other value keeps the recycled
                // row's colour.
                switch (row.getInt("State")){
                    case 0:
                        holder.r13_img_state.setBackgroundColor(Color.YELLOW);
                        break;
                    case 1:
                        holder.r13_img_state.setBackgroundColor(Color.parseColor("#89cc5e"));
                        break;
                    case 2:
                        holder.r13_img_state.setBackgroundColor(Color.RED);
                        break;
                    case 3:
                        holder.r13_img_state.setBackgroundColor(Color.BLACK);
                        break;
                }
            } catch (Exception e) {
                // Errors are caught per row, so one bad entry still returns a view and the rest of
                // the list draws.
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches the five row views so getView can refill a recycled row without searching its layout
     * again.
     */
    private static class r13_invitation_view_holder {
        TextView r13_lbl_date;
        TextView r13_lbl_horse;
        TextView r13_lbl_email;
        TextView r13_lbl_role;
        ImageView r13_img_state;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity go
        // through its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
