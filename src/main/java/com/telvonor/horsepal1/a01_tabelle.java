package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
 * The app's table and pick-list screen, switched by the int extra ID_TABELLA.
 */
public class a01_tabelle extends u10_base_activity {

    JSONObject horse;
    int id_tabella;
    ListView listView;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a01_tabelle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();

        listView = (ListView) findViewById(R.id.a01_list);
        id_tabella = getIntent().getIntExtra("ID_TABELLA", 0);

        this.load();
    }

    /** Fills the list for the current table; called again when a table needs a refresh. */
    protected void load() {
        switch (id_tabella) {
        case 6: case 21: loadHorsePicker(); break;
        case 201: loadRolePicker(getResources().getStringArray(R.array.property_roles)); break;
        case 206: loadRolePicker(getResources().getStringArray(R.array.staff_member_roles)); break;
        case 301: load_registrations(); break;
        }
    }

    /**
     * 301: the readings of HORSE_PK through u30_3, first those kept on this device (not uploaded yet), then
     * the server's of the last 7 days, each newest first.
     */
    private void load_registrations() {
        final JSONArray items = new JSONArray();
        final u30_3_registrations_adapter adapter = new u30_3_registrations_adapter(this, items, appSettings);
        listView.setAdapter(adapter);
        int horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
        horse = u70_utility.getHorseFromPK(horse_pk);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Cursor cursor = db.rawQuery("SELECT ZDATE, ZRUGTYPE, ZTEMPERATURE, ZHUMIDITY FROM ZREGISTRATION WHERE ZHORSE = ? ORDER BY ZDATE DESC",
                new String[] { String.valueOf(horse_pk) });
        try {
            while (cursor.moveToNext()) {
                JSONObject reg = new JSONObject();
                reg.put("RegistrationDate", formatter.format(new Date(cursor.getLong(0))));
                reg.put("RugType", cursor.getInt(1));
                reg.put("Temperature", String.valueOf(cursor.getFloat(2)));
                reg.put("Humidity", String.valueOf(cursor.getFloat(3)));
                items.put(reg);
            }
            String token = appSettings.getString("access_token", "");
            if (horse == null || token.isEmpty()) {
                return;
            }
            mTitle.setText(horse.getString("ZNAME"));
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_YEAR, -7);
            DateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String url = "https://sensors.example/apiv2/GetRegistrations.php?ID=" + horse.getString("ZSERVERID")
                    + "&start=" + day.format(start.getTime()) + "&end=" + day.format(new Date());
            Request request = new Request.Builder().url(url).addHeader("Authorization", "bearer " + token).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        final JSONArray json = new JSONArray(body);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < json.length(); i++) {
                                    items.put(json.opt(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /** Horses pick-lists (6, and 21 for invoicing by horse): answers the chosen horse's NOME, PK and SERVERID. */
    private void loadHorsePicker() {
        mTitle.setText(getResources().getString(R.string.a13_btn_select_horse));
        u05_cursor_helper.load_horses(db);
        final JSONArray horses = u60_list_holder.horses;
        String[] names = new String[horses.length()];
        for (int i = 0; i < names.length; i++) names[i] = horses.optJSONObject(i).optString("ZNAME");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject horse = horses.optJSONObject(position);
                Intent result = new Intent();
                result.putExtra("NOME", horse.optString("ZNAME"));
                result.putExtra("PK", horse.optInt("Z_PK"));
                result.putExtra("SERVERID", horse.optInt("ZSERVERID"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Role pick-lists (201 invitation roles, 206 staff roles): answers ITEM_VALUE and its index ITEM_ID. */
    private void loadRolePicker(final String[] roles) {
        mTitle.setText(getResources().getString(R.string.a13_btn_select_role));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, roles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("ITEM_VALUE", roles[position]);
                result.putExtra("ITEM_ID", position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
