package com.telvonor.horsepal1;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * The hub after sign-in, skip or offline entry: it reaches the screens that nothing else starts.
 */
public class a00_dashboard extends u10_base_activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a00_dashboard);
        loadLastRegistrations();
    }

    /**
     * Fills u60_list_holder.last_registrations (read by the horse dashboard, the horses list and
     * a15_read_beacons) with the newest server reading of each uploaded horse, tagged with its
     * HorseID. It starts empty, so a horse without a reading shows the "no readings" state.
     */
    void loadLastRegistrations() {
        final JSONArray last_registrations = new JSONArray();
        u60_list_holder.last_registrations = last_registrations;
        String token = appSettings.getString("access_token", "");
        if (token.length() == 0) return;
        u05_cursor_helper.load_horses(db);
        // GetRegistrations.php gives one horse's readings between two days, newest first. The end
        // is tomorrow, so a reading stamped in a zone ahead of the device's is still included.
        String end = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < u60_list_holder.horses.length(); i++) {
            final int horse_id = u60_list_holder.horses.optJSONObject(i).optInt("ZSERVERID");
            // 0: not uploaded yet, so the server has no readings for it
            if (horse_id == 0) continue;
            Request request = new Request.Builder()
                    .url("https://sensors.example/apiv2/GetRegistrations.php?ID=" + horse_id + "&start=1970-01-01&end=" + end)
                    .addHeader("Authorization", "bearer " + token)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    if (!response.isSuccessful()) return;
                    try {
                        JSONArray json = new JSONArray(result);
                        if (json.length() > 0) {
                            final JSONObject last = json.getJSONObject(0).put("HorseID", horse_id);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    last_registrations.put(last);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
