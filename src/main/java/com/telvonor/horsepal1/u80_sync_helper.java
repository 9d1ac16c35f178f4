/*
 * Two-way sync between the local SQLite tables and shared preferences and a remote sync service,
 * driven by syncToCloud. It downloads one JSON document and hands each section to a merge method.
 * Each merge inserts new rows and updates rows whose server copy is newer. For stables, staff
 * members and horses it also deletes local rows that have a positive server ID but are missing
 * from the download. It then builds an upload with prepareJSONForCloud, posts it, and writes the
 * returned server IDs with syncIDsFromCloud. Only after that does it advance last_sync_date and
 * clear the queued registration and deletion rows.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own. Every method works on the SQLiteDatabase, SharedPreferences or
 * Activity passed in, plus the static lists in u60_list_holder that syncStables and syncHorses
 * read.
 */
public class u80_sync_helper {

    /**
     * Copies the downloaded user profile into appSettings and schedules a fetch of the profile
     * picture. Text fields holding JSON null come back from getString as the text null and are
     * stored as an empty string. A missing key throws JSONException before the final apply, so
     * then none of the profile keys are written. A malformed DateOfBirth number throws
     * NumberFormatException, which this catch does not handle, so it reaches the caller.
     */
    public static void syncUserProfile(final Activity context, JSONObject jUserProfile, SharedPreferences appSettings) {
        try{
            Log.e("syncUserProfile", "START");

            // One clock reading serves both the empty birth date fallback and LastUpdate, so both
            // come from the same instant.
            final Date date = new Date(System.currentTimeMillis());
            long l_date_birth;
            String s_date_birth = jUserProfile.getString("DateOfBirth");
            // An empty DateOfBirth falls back to the current time, multiplied by 1000 in the same
            // way as a parsed date, so both branches store the same scale.
            if(s_date_birth.length() == 0){
                l_date_birth = date.getTime()*1000;
            }else{
                // Only the part before the T is used, so any time of day is dropped. For a value
                // shaped yyyy-MM-ddTHH:mm:ss the second split gives three parts: year, month and
                // day. Calendar months start at 0, so a month part of 05 becomes 4 in the call
                // below.
                String[] arr_date = s_date_birth.split("T")[0].split("-");
                Calendar c = Calendar.getInstance();
                // The clock is set to 12:00 in the device's default time zone. Seconds and
                // milliseconds keep the values from getInstance, because this overload of set does
                // not clear them, so the stored number is not rounded to the minute.
                c.set(Integer.parseInt(arr_date[0]), Integer.parseInt(arr_date[1]) - 1, Integer.parseInt(arr_date[2]), 12, 0);
                // getTime gives milliseconds, and DateOfBirth holds that value multiplied by 1000.
                // Any reader of this key has to divide by the same factor to get back to
                // milliseconds.
                l_date_birth = c.getTime().getTime()*1000;
            }

            // All profile keys go into this one editor and are written together by the apply at
            // the end. By that point the picture download has only been scheduled, not finished.
            final SharedPreferences.Editor prefEditor = appSettings.edit();
            prefEditor.putString("UserID", jUserProfile.getString("UserID"));
            prefEditor.putString("Name", jUserProfile.getString("Name"));
            prefEditor.putString("Address", jUserProfile.getString("Address").equals("null") ? "" : jUserProfile.getString("Address"));

            prefEditor.putString("MobilePhoneNumber", jUserProfile.getString("MobilePhoneNumber").equals("null") ? "" : jUserProfile.getString("MobilePhoneNumber"));
            prefEditor.putLong("DateOfBirth", l_date_birth);
            prefEditor.putString("PrimaryInterest", jUserProfile.getString("PrimaryInterest").equals("null") ? "" : jUserProfile.getString("PrimaryInterest"));
            prefEditor.putString("Landline", jUserProfile.getString("Landline").equals("null") ? "" : jUserProfile.getString("Landline"));
            prefEditor.putInt("Gender", jUserProfile.getInt("Gender"));
            prefEditor.putString("Occupation", jUserProfile.getString("Occupation").equals("null") ? "" : jUserProfile.getString("Occupation"));
            prefEditor.putBoolean("BillPayer", jUserProfile.getBoolean("BillPayer"));

            prefEditor.putBoolean("Kids", jUserProfile.getBoolean("Kids"));
            prefEditor.putBoolean("KidsRide", jUserProfile.getBoolean("KidsRide"));
            prefEditor.putBoolean("OwnStable", jUserProfile.getBoolean("OwnStable"));
            prefEditor.putBoolean("ContactForMarketing", jUserProfile.getBoolean("ContactForMarketing"));
            prefEditor.putString("BusinessName", jUserProfile.getString("BusinessName").equals("null") ? "" : jUserProfile.getString("BusinessName"));
            prefEditor.putString("BusinessAddress", jUserProfile.getString("BusinessAddress").equals("null") ? "" : jUserProfile.getString("BusinessAddress"));

            prefEditor.putString("BillingAddress", jUserProfile.getString("BillingAddress").equals("null") ? "" : jUserProfile.getString("BillingAddress"));
            prefEditor.putString("PrimaryContact", jUserProfile.getString("PrimaryContact").equals("null") ? "" : jUserProfile.getString("PrimaryContact"));
            prefEditor.putString("ContactDetails", jUserProfile.getString("ContactDetails").equals("null") ? "" : jUserProfile.getString("ContactDetails"));
            prefEditor.putString("StaffMembersDetails", jUserProfile.getString("StaffMembersDetails").equals("null") ? "" : jUserProfile.getString("StaffMembersDetails"));

            // LastUpdate in the preferences is in milliseconds, unlike the seconds used for
            // ZLASTUPDATE in the stable and staff member tables.
            prefEditor.putLong("LastUpdate", date.getTime());
            // An empty PictureURL skips the download. The emptiness check runs inside the task
            // posted to the UI thread, not here.
            final String picture_url = jUserProfile.getString("PictureURL");
            try{
                // The ImageView is never attached to a layout. It only gives Picasso a target to
                // decode into, and it is created on the calling thread with the Activity as
                // context.
                final ImageView img_user = new ImageView(context);
                // Picasso's into is called on the main thread, so the request is posted there.
                // This method returns without waiting for it, and the image may arrive long after
                // the profile keys are saved.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(picture_url.length() > 0){
                                Picasso.with(context).load(picture_url).into(img_user, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The Handler is created inside a Picasso callback that
                                        // runs on the main thread, so the delayed task also runs
                                        // there. It runs 100 ms later and reads the drawable
                                        // Picasso has already set on the view.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                try {
                                                    // The drawable is cast to BitmapDrawable. Any other
                                                    // drawable type throws ClassCastException, which the
                                                    // catch below prints, and user_img then keeps
                                                    // whatever value it had before.
                                                    Bitmap bitmap = ((BitmapDrawable) img_user.getDrawable()).getBitmap();
                                                    byte[] foto = u70_utility.getBytes(bitmap);
                                                    SharedPreferences.Editor prefEditor = appSettings.edit();
                                                    // The picture is kept as Base64 text under user_img.
                                                    // It is written by its own editor and apply,
                                                    // separately from and later than the profile keys.
                                                    prefEditor.putString("user_img", Base64.encodeToString(foto, Base64.DEFAULT));
                                                    prefEditor.apply();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 100);
                                    }
                                    @Override
                                    public void onError() {}
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }

            // Runs before the picture arrives, so the profile text is saved even when the image
            // download fails or never finishes.
            prefEditor.apply();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the five climate settings into appSettings as strings, without converting units or
     * checking ranges. A missing key throws JSONException before apply, so either all five are
     * written or none is.
     */
    public static void syncUserSettings(JSONObject jUserSettings, SharedPreferences appSettings) {
        try{
            Log.e("syncUserSettings", "START");
            System.out.println("syncUserSettings");
            final SharedPreferences.Editor prefEditor = appSettings.edit();
            prefEditor.putString("TemperatureScale", jUserSettings.getString("TemperatureScale"));
            prefEditor.putString("TemperatureLowerLimit", jUserSettings.getString("TemperatureLowerLimit"));
            prefEditor.putString("TemperatureUpperLimit", jUserSettings.getString("TemperatureUpperLimit"));
            prefEditor.putString("HumidityLowerLimit", jUserSettings.getString("HumidityLowerLimit"));
            prefEditor.putString("HumidityUpperLimit", jUserSettings.getString("HumidityUpperLimit"));
            prefEditor.apply();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the downloaded stables into ZSTABLE and returns one report row per processed stable.
     * text1 names the stable, and text2 says whether it was created, updated, or whether the local
     * copy was newer. Any exception stops the loop, skips the deletion pass and returns the rows
     * built so far.
     */
    public static ArrayList<HashMap<String, String>> syncStables(JSONArray jStables, SQLiteDatabase db) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        try {
            Log.e("syncStables", "START");

            //Sync data
            final JSONArray allStables = new JSONArray(u60_list_holder.stables.toString());
            // allStables, copied above from the serialized list, is separate from u60_list_holder.
            // Matched entries can be removed from it without touching the holder. Stables inserted
            // during this run are never in the copy, so the final pass never deletes them.
            for (int i = 0; i < jStables.length(); i++) {
                boolean is_new = true;
                final HashMap<String, String> item = new HashMap<>();
                JSONObject jStable = jStables.getJSONObject(i);

                //Check if new
                int id = jStable.getInt("ID");
                // Stables are matched by searching the serialized list for the exact text of a
                // ZSERVERID entry whose value is in quotes. For id 7 the search text is
                // "ZSERVERID":"7", so a stored 71 does not match, because a closing quote must
                // follow the 7. An entry that serializes the number without quotes does not match
                // either, and that stable would take the insert branch.
                if(u60_list_holder.stables.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                    is_new = false;
                }
                final String picture_url = jStable.getString("PictureURL");

                // Insert and update use this same set of columns, so an update overwrites every
                // listed column with the server values.
                ContentValues values = new ContentValues();
                values.clear();
                values.put("ZNAME", jStable.getString("Name"));
                values.put("ZADDRESS", jStable.getString("Address"));
                values.put("ZLATITUDE", jStable.getString("Latitude"));
                values.put("ZLONGITUDE", jStable.getString("Longitude"));

                values.put("ZSIZE", jStable.getInt("Size"));
                // ZLASTUPDATE is set to the local time of this sync in seconds, not the server's
                // LastUpdate. On a later sync, the server's time is compared against this value.
                values.put("ZLASTUPDATE", System.currentTimeMillis()/1000);
                values.put("ZSERVERID", jStable.getInt("ID"));
                values.put("ZUSERID", jStable.getString("UserID"));
                values.put("ZCURRENCY", jStable.getString("Currency"));
                // R.string texts are read through a0_app.getContext(), since this method receives
                // no Activity.
                item.put("text1", a0_app.getContext().getString(R.string.obj_stable) + ": " + jStable.getString("Name"));
                if(is_new){
                    Log.e("syncStables", "NEW STABLE: " + jStable.getString("Name"));
                    // insertOrThrow raises SQLException on a constraint failure. The generic catch
                    // below handles it, and that ends the whole run, including the deletion pass.
                    db.insertOrThrow("ZSTABLE", null, values);
                    item.put("text2", a0_app.getContext().getString(R.string.sync_created));
                }else{
                    //Remove all resolved from the list
                    int index = u70_utility.getJSONObjectIndexFromID(allStables, id);
                    if(index >= 0){
                        allStables.remove(index);
                    }
                    //Local stable
                    JSONObject stable = u70_utility.getStableFromServerID(id);
                    long local_stable_last_update = stable.getLong("ZLASTUPDATE");

                    //Server stable
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    Date date = formatter.parse(jStable.getString("LastUpdate"));
                    Calendar cal_server = Calendar.getInstance();
                    cal_server.setTime(date);
                    long server_stable_last_update = cal_server.getTimeInMillis()/1000;

                    //Update
                    if(server_stable_last_update > local_stable_last_update){
                        // Runs only when the server copy is strictly newer, compared in seconds. A
                        // server time one second after the stored ZLASTUPDATE updates the row,
                        // while the same second counts as the local copy being newer.
                        // CONFLICT_FAIL makes a constraint violation throw, which ends the run in
                        // the catch below.
                        db.updateWithOnConflict("ZSTABLE", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                        item.put("text2", a0_app.getContext().getString(R.string.sync_updated));
                    }else{
                        item.put("text2", a0_app.getContext().getString(R.string.sync_newer));
                    }
                }
                items.add(item);
                // Reloads after every row, and again once the deletion pass below has run.
                u05_cursor_helper.load_stables(db);
            }

            //at the end, remove stables that are not resolved
            if(allStables.length() > 0){
                // Only entries with a positive ZSERVERID are deleted. Stables with zero or a
                // negative server ID stay, as do all rows inserted in this run.
                for (int i = 0; i < allStables.length(); i++) {
                    JSONObject jsonObject = allStables.getJSONObject(i);
                    //Remove local stable
                    int current_id = jsonObject.getInt("ZSERVERID");
                    if(current_id > 0){
                        db.delete("ZSTABLE", "ZSERVERID=" + current_id, null);
                    }
                }
            }
            u05_cursor_helper.load_stables(db);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Merges downloaded staff members into ZSTAFFMEMBER. It uses the same insert, compare and
     * delete steps as syncStables, but it skips server rows listed by get_deleted and returns no
     * report. Any exception stops the loop and skips the deletion pass.
     */
    public static void syncStaffMembers(JSONArray jStaffMembers, SQLiteDatabase db) {
        try {
            Log.e("syncStaffMembers", "START");

            // Read from the database directly, not from u60_list_holder. The array serves both for
            // the new check and as the list of rows to remove at the end.
            final JSONArray allStaffMembers = u05_cursor_helper.get_all_staff_members(db);
            for (int i = 0; i < jStaffMembers.length(); i++) {
                boolean is_new = true;
                JSONObject jStaffMember = jStaffMembers.getJSONObject(i);
                //Check if deleted
                int id = jStaffMember.getInt("ID");
                // Looked up for each staff member. A server row whose id appears in this result is
                // skipped entirely: nothing is inserted or updated, and it is not taken out of
                // allStaffMembers. A local row with that server ID is therefore deleted in the
                // final pass.
                final JSONArray arrDeleted = u05_cursor_helper.get_deleted(db, id, 5);
                if(!arrDeleted.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                    //Check if new
                    if(allStaffMembers.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                        is_new = false;
                    }

                    //Create values
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("ZNAME", jStaffMember.getString("Name"));
                    values.put("ZADDRESS", jStaffMember.getString("Address"));
                    values.put("ZROLE", jStaffMember.getInt("Role"));
                    values.put("ZMOBILEPHONENUMBER", jStaffMember.getString("MobilePhoneNumber"));
                    values.put("ZLANDLINE", jStaffMember.getString("Landline"));
                    values.put("ZEMAIL", jStaffMember.getString("Email"));
                    values.put("ZBUSINESSNAME", jStaffMember.getString("BusinessName"));
                    values.put("ZBUSINESSADDRESS", jStaffMember.getString("BusinessAddress"));
                    values.put("ZBILLINGADDRESS", jStaffMember.getString("BillingAddress"));
                    values.put("ZPRIMARYCONTACT", jStaffMember.getString("PrimaryContact"));
                    values.put("ZCONTACTDETAILS", jStaffMember.getString("ContactDetails"));
                    values.put("ZSTAFFMEMBERSDETAILS", jStaffMember.getString("StaffMembersDetails"));

                    values.put("ZLASTUPDATE", System.currentTimeMillis()/1000);
                    values.put("ZSERVERID", jStaffMember.getInt("ID"));

                    //Takes stable_pk and adds to stable relation
                    JSONObject stable = u70_utility.getStableFromServerID(jStaffMember.getInt("StableID"));
                    // The server StableID is turned into the local stable key Z_PK. When no stable
                    // matches, ZSTABLE is set to 0, so the staff member is still stored but has no
                    // stable link.
                    if(stable != null){
                        values.put("ZSTABLE", stable.getInt("Z_PK"));
                    }else{
                        values.put("ZSTABLE", 0);
                    }
                    if(is_new){
                        Log.e("syncStaffMembers", "NEW STAFF MEMBER: "+ jStaffMember.getString("Name"));
                        db.insertOrThrow("ZSTAFFMEMBER", null, values);
                    }else{
                        //Remove resolved staff members
                        int index = u70_utility.getJSONObjectIndexFromID(allStaffMembers, id);
                        if(index >= 0){
                            allStaffMembers.remove(index);
                        }
                        //Local staff member
                        JSONObject staff_member = u05_cursor_helper.get_staff_member_from_id(db, id);
                        // Fetched by server ID. It is read without a null check, so the row is
                        // expected to exist because the text search found that ID in
                        // allStaffMembers.
                        long local_staff_member_last_update = staff_member.getLong("ZLASTUPDATE");

                        //Server staff member
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        Date date = formatter.parse(jStaffMember.getString("LastUpdate"));
                        Calendar cal_server = Calendar.getInstance();
                        cal_server.setTime(date);
                        long server_staff_member_last_update = cal_server.getTimeInMillis()/1000;

                        //Update
                        if(server_staff_member_last_update > local_staff_member_last_update){
                            // Both sides are whole seconds here, so the server copy must be at
                            // least one second newer than the stored ZLASTUPDATE to overwrite the
                            // row.
                            db.updateWithOnConflict("ZSTAFFMEMBER", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                        }
                    }
                }
            }

            //at the end, remove remaining staff members which are not in the server list
            if(allStaffMembers.length() > 0){
                for (int i = 0; i < allStaffMembers.length(); i++) {
                    JSONObject jsonObject = allStaffMembers.getJSONObject(i);
                    //Remove local staff member
                    int current_id = jsonObject.getInt("ZSERVERID");
                    // Deletes by server ID. Rows without a positive server ID are kept, and so is
                    // any staff member inserted during this run, since allStaffMembers was read
                    // before the loop.
                    if(current_id > 0){
                        db.delete("ZSTAFFMEMBER", "ZSERVERID=" + current_id, null);
                    }
                }
            }
            u05_cursor_helper.load_horses(db);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges farrier services into ZFARRIERSERVICES. It inserts new entries and updates existing
     * ones when the server's LastUpdated is strictly newer. There is no deletion pass, so local
     * rows missing from the download remain. Any exception stops processing of the remaining
     * entries.
     */
    public static void syncFarrierServices(JSONArray jFarrierServices, SQLiteDatabase db) {
        try {
            Log.e("syncFarrierServices", "START");


            final JSONArray allFarrierServices = u05_cursor_helper.get_all_farrier_services(db);
            for (int i = 0; i < jFarrierServices.length(); i++) {
                boolean is_new = true;
                JSONObject jFarrierService = jFarrierServices.getJSONObject(i);
                System.out.println(jFarrierService);
                // Farrier records use the lowercase id key, unlike the ID key of stables, staff
                // and horses. A record without it throws JSONException and ends the run.
                int id = jFarrierService.getInt("id");
                //Check if new
                if(allFarrierServices.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                    is_new = false;
                }

                //formating the date
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // LastUpdated is parsed and then formatted back with the same pattern, so
                // ZLASTUPDATED gets a uniform text that the comparison below can parse again. For
                // instance, a month written as 3 is stored as 03. A value that does not fit the
                // pattern throws ParseException and ends the run.
                Date date = formatter.parse(jFarrierService.getString("LastUpdated"));
                String finalDateString = formatter.format(date);

                //Create values
                ContentValues values = new ContentValues();
                values.clear();
                values.put("ZCURRENCY", jFarrierService.getString("Currency"));
                values.put("ZDATE", jFarrierService.getString("Date"));
                values.put("ZHORSEID", jFarrierService.getInt("HorseID"));
                values.put("ZINVOICEID", jFarrierService.getString("InvoiceID"));
                values.put("ZNOTE", jFarrierService.getString("Note"));
                values.put("ZPRICE", jFarrierService.getString("Price"));
                values.put("ZDESCRIPTION", jFarrierService.getString("Description"));
                values.put("ZSTAFFID", jFarrierService.getString("StaffID"));
                values.put("ZSTATUS", jFarrierService.getString("Status"));
                values.put("ZLASTUPDATED", finalDateString);
                values.put("ZSERVERID", jFarrierService.getInt("id"));
                if(is_new){
                    Log.e("syncFarrierServices", "NEW FARRIER SERVICE: "+ jFarrierService.getString("Description"));
                    db.insertOrThrow("ZFARRIERSERVICES", null, values);
                }else{

                    //Remove resolved farrier services
                    int index = u70_utility.getJSONObjectIndexFromID(allFarrierServices, id);
                    if(index >= 0){
                        allFarrierServices.remove(index);
                    }
                    //Local farrier service
                    JSONObject farrier_service = u05_cursor_helper.get_farrier_services_from_id(db, id);
                    //formating local date
                    Date localDate = formatter.parse(farrier_service.getString("ZLASTUPDATED"));
                    // The stored ZLASTUPDATED is parsed with the same pattern that wrote it, so
                    // the local and server times share one zone and seconds precision. A stored
                    // text in another format throws ParseException and stops the run.
                    Calendar cal_server = Calendar.getInstance();
                    cal_server.setTime(localDate);
                    long local_farrier_service_last_update = cal_server.getTimeInMillis()/1000;


                    //Update
                    cal_server.setTime(date);
                    long server_farrier_service_last_update = cal_server.getTimeInMillis()/1000;
                    // Strictly newer wins. When both readings fall in the same second, the local
                    // row is kept.
                    if(server_farrier_service_last_update > local_farrier_service_last_update){
                        db.updateWithOnConflict("ZFARRIERSERVICES", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Same steps as syncFarrierServices, applied to ZFARRIERSERVICESLIST, keyed by the lowercase
     * id, with no deletion pass. Any exception stops the remaining entries.
     */
    public static void syncFarrierServicesList(JSONArray jFarrierServicesList, SQLiteDatabase db) {
        try {
            Log.e("syncFarrierServicesList", "START");


            final JSONArray allFarrierServicesList = u05_cursor_helper.get_all_farrier_services_list(db);
            for (int i = 0; i < jFarrierServicesList.length(); i++) {
                boolean is_new = true;
                JSONObject jFarrierService = jFarrierServicesList.getJSONObject(i);
                System.out.println(jFarrierService);
                int id = jFarrierService.getInt("id");
                //Check if new
                if(allFarrierServicesList.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                    is_new = false;
                }

                //formating the date
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Parse and re-format normalise LastUpdated so that the later comparison can read
                // ZLASTUPDATED back with this same pattern.
                Date date = formatter.parse(jFarrierService.getString("LastUpdated"));
                String finalDateString = formatter.format(date);

                //Create values
                ContentValues values = new ContentValues();
                values.clear();
                values.put("ZUSERID", jFarrierService.getString("UserID"));
                // The server's Price field is stored as ZPRICEEUR. PriceGBP and PriceUSD go to
                // their own columns, all kept as text.
                values.put("ZPRICEEUR", jFarrierService.getString("Price"));
                values.put("ZPRICEGBP", jFarrierService.getString("PriceGBP"));
                values.put("ZPRICEUSD", jFarrierService.getString("PriceUSD"));
                values.put("ZDESCRIPTION", jFarrierService.getString("Description"));
                values.put("ZLASTUPDATED", finalDateString);
                values.put("ZSERVERID", jFarrierService.getInt("id"));

                if(is_new){
                    Log.e("syncFarrierServicesList", "NEW FARRIER SERVICE: "+ jFarrierService.getString("Description"));
                    db.insertOrThrow("ZFARRIERSERVICESLIST", null, values);
                }else{
                    System.out.println("NOT NEW");
                    //Remove resolved farrier services
                    int index = u70_utility.getJSONObjectIndexFromID(allFarrierServicesList, id);
                    if(index >= 0){
                        allFarrierServicesList.remove(index);
                    }
                    //Local farrier service
                    JSONObject farrier_service = u05_cursor_helper.get_farrier_services_list_from_id(db, id);
                    //formating local date
                    Date localDate = formatter.parse(farrier_service.getString("ZLASTUPDATED"));
                    // Parsing the stored text with this pattern requires every existing row to
                    // hold a value in the same layout. A row that does not throws ParseException
                    // and stops the loop.
                    Calendar cal_server = Calendar.getInstance();
                    cal_server.setTime(localDate);
                    long local_farrier_service_last_update = cal_server.getTimeInMillis()/1000;


                    //Update
                    cal_server.setTime(date);
                    long server_farrier_service_last_update = cal_server.getTimeInMillis()/1000;
                    // The update happens only for a strictly newer server time. Equal seconds keep
                    // the local row.
                    if(server_farrier_service_last_update > local_farrier_service_last_update){
                        System.out.println("UPDATE");
                        db.updateWithOnConflict("ZFARRIERSERVICESLIST", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                    }

                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges farrier calendar entries into ZFARRIERCALENDAR, keyed by the lowercase id and
     * LastUpdated. It uses the same insert and strictly newer update steps as the two farrier
     * service methods. No local rows are deleted.
     */
    public static void syncFarrierCalendar(JSONArray jFarrierCalendar, SQLiteDatabase db) {
        try {
            Log.e("syncFarrierServicesList", "START");


            final JSONArray allFarrierCalendar = u05_cursor_helper.get_all_farrier_calendar(db);
            for (int i = 0; i < jFarrierCalendar.length(); i++) {
                boolean is_new = true;
                JSONObject jFarrierCal = jFarrierCalendar.getJSONObject(i);
                int id = jFarrierCal.getInt("id");
                //Check if new
                if(allFarrierCalendar.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                    is_new = false;
                }

                //formating the date
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // A LastUpdated that does not fit this pattern throws ParseException, and the
                // remaining calendar entries are not processed.
                Date date = formatter.parse(jFarrierCal.getString("LastUpdated"));
                String finalDateString = formatter.format(date);

                //Create values
                ContentValues values = new ContentValues();
                values.clear();
                values.put("ZADDRESS", jFarrierCal.getString("Address"));
                values.put("ZCALENDARID", jFarrierCal.getString("CalendarID"));
                values.put("ZDATE", jFarrierCal.getString("Date"));
                values.put("ZNOTE", jFarrierCal.getString("Note"));
                values.put("ZREMINDER", jFarrierCal.getString("Reminder"));
                values.put("ZTITLE", jFarrierCal.getString("Title"));
                values.put("ZUSERID", jFarrierCal.getString("UserID"));
                values.put("ZLASTUPDATED", finalDateString);
                values.put("ZSERVERID", jFarrierCal.getInt("id"));

                if(is_new){
                    Log.e("syncFarrierCalendar", "NEW FARRIER CALENDAR: "+ jFarrierCal.getString("Title"));
                    db.insertOrThrow("ZFARRIERCALENDAR", null, values);
                }else{
                    System.out.println("NOT NEW");
                    //Remove resolved calendar entries
                    int index = u70_utility.getJSONObjectIndexFromID(allFarrierCalendar, id);
                    if(index >= 0){
                        allFarrierCalendar.remove(index);
                    }
                    //Local calendar entry
                    JSONObject calendar_entry = u05_cursor_helper.get_farrier_calendar_from_id(db, id);
                    //formating local date
                    Date localDate = formatter.parse(calendar_entry.getString("ZLASTUPDATED"));
                    Calendar cal_server = Calendar.getInstance();
                    cal_server.setTime(localDate);
                    long local_calendar_entry_last_update = cal_server.getTimeInMillis()/1000;


                    //Update
                    cal_server.setTime(date);
                    long server_calendar_entry_last_update = cal_server.getTimeInMillis()/1000;
                    // The server copy replaces the local row only when it is at least one second
                    // newer.
                    if(server_calendar_entry_last_update > local_calendar_entry_last_update){
                        System.out.println("UPDATE");
                        db.updateWithOnConflict("ZFARRIERCALENDAR", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                    }

                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges downloaded horses into ZHORSE, adds beacons, schedules image downloads and returns
     * one report row per horse it processed. Horses listed by get_deleted produce no report row.
     * As in syncStables, a local horse with a positive server ID that the download does not
     * mention is deleted at the end, unless an exception ended the loop first.
     */
    public static ArrayList<HashMap<String, String>> syncHorses(final Activity context, JSONArray jHorses, SQLiteDatabase db) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        try {
            Log.e("syncHorses", "START");
            // A copy of the loaded horse list taken before any insert. Removing matched entries
            // does not change u60_list_holder, and horses inserted in this run are never deleted
            // by the final pass.
            final JSONArray allHorses = new JSONArray(u60_list_holder.horses.toString());
            for (int i = 0; i < jHorses.length(); i++) {
                boolean is_new = true;
                final HashMap<String, String> item = new HashMap<>();
                JSONObject jHorse = jHorses.getJSONObject(i);
                //Check if deleted
                int id = jHorse.getInt("ID");
                // A horse whose id appears here gets no insert, update, beacon or report row. It
                // also stays in allHorses, so a local row with that server ID is deleted in the
                // final pass.
                final JSONArray arrDeleted = u05_cursor_helper.get_deleted(db, id, 1);
                if(!arrDeleted.toString().contains("\"ZSERVERID\":\"" + id + "\"")) {
                    //Check if new
                    if(u60_list_holder.horses.toString().contains("\"ZSERVERID\":\"" + id + "\"")){
                        is_new = false;
                    }

                    // horse_pk stays 0 unless the horse was inserted or updated, and a 0 skips the
                    // image download. beacon_horse_pk is set for every horse, so a beacon links to
                    // the horse even when the local copy is kept.
                    int horse_pk = 0;
                    int beacon_horse_pk = 0;
                    // Breed is stored as its index in u60_list_holder.horse_breeds. A name not in
                    // that array gives indexOf -1, which prepareJSONForCloud turns back into an
                    // empty Breed.
                    final List<String> list = Arrays.asList(u60_list_holder.horse_breeds);
                    final String picture_url = jHorse.getString("PictureURL");

                    //Parsing horse to values
                    final ContentValues values = new ContentValues();
                    // Declared final because the image callback later adds ZIMAGE to this same
                    // object and rewrites the whole row with it.
                    values.clear();
                    values.put("ZNAME", jHorse.getString("Name"));
                    values.put("ZSERVERID", jHorse.getInt("ID"));
                    values.put("ZROLE", jHorse.getInt("Role"));
                    values.put("ZYOB", jHorse.getInt("YOB"));

                    values.put("ZRFID", jHorse.getString("RFID"));
                    values.put("ZHEIGHT", jHorse.getLong("Height"));
                    values.put("ZDATEOFDEATH", u70_utility.getDate(jHorse.getString("DateOfDeath")));
                    values.put("ZPASSPORTNUMBER", jHorse.getString("PassportNumber"));
                    values.put("ZCONDITION", jHorse.getInt("Condition"));
                    values.put("ZCOLOUR", jHorse.getInt("Color"));

                    values.put("ZBREEDDAD", jHorse.getString("BreedDad"));
                    values.put("ZBREEDMOM", jHorse.getString("BreedMom"));
                    values.put("ZBREEDGRANPADAD", jHorse.getString("BreedGranPaDad"));
                    values.put("ZBREEDGRANMADAD", jHorse.getString("BreedGranMaDad"));
                    values.put("ZBREEDGRANPAMOM", jHorse.getString("BreedGranPaMom"));

                    values.put("ZBREEDGRANMAMOM", jHorse.getString("BreedGranMaMom"));
                    values.put("ZPETNAME", jHorse.getString("PetName"));
                    values.put("ZIMMAGINE", picture_url);
                    values.put("ZBREED", list.indexOf(jHorse.getString("Breed")));
                    //Selecting stable pk from given stable id and adding to |stables| relation
                    values.put("ZSTABLE", u70_utility.getStablePKFromServerID(jHorse.getInt("StableID")));

                    values.put("ZISCLIPPED", jHorse.getBoolean("Clipped"));
                    values.put("ZISPONY", jHorse.getBoolean("Pony"));
                    values.put("ZRUGTYPE", jHorse.getInt("RugType"));
                    // Horses keep ZLASTUPDATE in milliseconds, unlike the seconds used for stables
                    // and staff members. The comparison below and prepareJSONForCloud both treat
                    // this column as milliseconds.
                    values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime());

                    //PARSING FINISHED - ADDING TO DB
                    item.put("text1", a0_app.getContext().getString(R.string.obj_horse) + ": " + jHorse.getString("Name"));
                    if(is_new){
                        Log.e("syncHorses", "NEW HORSE: "+ jHorse.getString("Name"));
                        // insertOrThrow returns the new row's Z_PK. Both the beacon link and the
                        // image update use that key.
                        horse_pk = (int)db.insertOrThrow("ZHORSE", null, values);
                        beacon_horse_pk = horse_pk;
                        item.put("text2", a0_app.getContext().getString(R.string.sync_created));
                    }else{
                        //Remove resolved horses
                        int index = u70_utility.getJSONObjectIndexFromID(allHorses, id);
                        if(index >= 0){
                            allHorses.remove(index);
                        }
                        //Local horse
                        JSONObject horse = u70_utility.getHorseFromServerID(id);
                        // Read without a null check, so the horse found by the text search is
                        // expected to be found here too. Its Z_PK is taken for the beacon even
                        // when no update follows.
                        long local_horse_last_update = horse.getLong("ZLASTUPDATE");
                        beacon_horse_pk = horse.getInt("Z_PK");

                        //Server horse
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        // The server timestamp is parsed in the device's default zone. The pattern
                        // has no milliseconds, so the parsed value always ends in 000 ms.
                        Date date = formatter.parse(jHorse.getString("LastUpdate"));
                        Calendar cal_server = Calendar.getInstance();
                        cal_server.setTime(date);

                        //Update
                        if(cal_server.getTimeInMillis()>local_horse_last_update){
                            // Both sides are in milliseconds, with no rounding to seconds. For
                            // example, a stored 1000500 against a server value of 1001000 updates
                            // the row, while a stored 1001000 against the same server value does
                            // not.
                            db.updateWithOnConflict("ZHORSE", values, "ZSERVERID=" + id, null, SQLiteDatabase.CONFLICT_FAIL);
                            // Re-reads the key by server ID so the image update below targets the
                            // row that was just changed.
                            horse_pk = u70_utility.getHorsePKFromServerID(id);
                            item.put("text2", a0_app.getContext().getString(R.string.sync_updated));
                        }else{
                            item.put("text2", a0_app.getContext().getString(R.string.sync_newer));
                        }
                    }

                    //ADD BEACON
                    if(jHorse.getString("BeaconID").length() > 4){
                        // Only a BeaconID longer than four characters reaches this block. Shorter
                        // values, including an empty string, add no beacon.
                        ContentValues values1 = new ContentValues();
                        values1.clear();
                        values1.put("ZNAME", jHorse.getString("BeaconName"));
                        values1.put("ZHORSE", beacon_horse_pk);
                        values1.put("ZUUID", jHorse.getString("BeaconID"));
                        //Check if it already exist
                        if(u70_utility.getBeaconFromAddress(jHorse.getString("BeaconID")) == null){
                            // When a beacon with this address already exists, it is left
                            // unchanged, including its name and horse link. Only the log line
                            // below is printed for it.
                            db.insertOrThrow("ZBEACON", null, values1);
                            System.out.println("ADD NEW");
                        }else{
                            System.out.println("ADD UPDATE " + values1);
                        }
                        // Reloads only when a beacon was considered. Horses without a usable
                        // BeaconID skip this reload.
                        u05_cursor_helper.load_beacons(db);
                    }

                    //DOWNLOADING AND SETTING OF THE IMAGE
                    if(horse_pk > 0){
                        // The download is scheduled only for horses that were inserted or updated.
                        // Keeping a newer local copy also keeps its existing image.
                        try {
                            final ImageView img_horse = new ImageView(context);
                            final int horsePkFinal = horse_pk;
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(picture_url.length() > 0){
                                            // Picasso's into is called on the main thread, inside
                                            // the posted task. An empty PictureURL skips it, and a
                                            // failed load reaches the empty onError, which leaves
                                            // ZIMAGE untouched.
                                            Picasso.with(context).load(picture_url).into(img_horse, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    // The Handler is created on the main thread inside
                                                    // the callback, so this delayed task runs there 100
                                                    // ms later and reads the drawable Picasso has set.
                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                Bitmap bitmap= ((BitmapDrawable)img_horse.getDrawable()).getBitmap();
                                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                // The bitmap is re-encoded as JPEG at quality 100
                                                                // and stored as bytes in ZIMAGE.
                                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                                byte[] imageInByte = baos.toByteArray();
                                                                values.put("ZIMAGE", imageInByte);
                                                                // Writes every column held in values again, not only
                                                                // ZIMAGE, to the row with this key. This runs on the
                                                                // main thread after syncHorses has returned, and it
                                                                // then reloads the horse list.
                                                                db.updateWithOnConflict("ZHORSE", values, "Z_PK = " + horsePkFinal, null, SQLiteDatabase.CONFLICT_FAIL);
                                                                u05_cursor_helper.load_horses(db);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, 100);
                                                }
                                                @Override
                                                public void onError() {}
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    items.add(item);
                    u05_cursor_helper.load_horses(db);
                }
            }

            //at the end, remove remaining horses which are not in the server list
            if(allHorses.length() > 0){
                // Deletes by server ID. Horses with zero or a negative server ID are kept, as are
                // horses inserted during this run.
                for (int i = 0; i < allHorses.length(); i++) {
                    JSONObject jsonObject = allHorses.getJSONObject(i);
                    //Remove local horse
                    int current_id = jsonObject.getInt("ZSERVERID");
                    if(current_id > 0){
                        db.delete("ZHORSE", "ZSERVERID="+current_id, null);
                    }
                }
            }
            u05_cursor_helper.load_horses(db);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Replaces the whole ZPURCHASEHISTORY table with the downloaded rows: every row is deleted
     * first, then each entry is inserted. If an exception occurs part way, the table holds only
     * the entries inserted before it, because the delete has already run.
     */
    public static void syncPurchaseHistories(JSONArray jPurchaseHistories, SQLiteDatabase db) {
        System.out.println("PURCHASE1S " + jPurchaseHistories);
        try {
            Log.e("syncPurchaseHistories", "START");
            // Runs before the loop, so even an empty download array leaves the table empty.
            db.delete("ZPURCHASEHISTORY", null, null);
            for (int i = 0; i < jPurchaseHistories.length(); i++) {
                JSONObject jPurchaseHistory = jPurchaseHistories.getJSONObject(i);
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                //formating date of purchase
                long lDateOfPurchase = 0;
                System.out.println("PURCHASES " + jPurchaseHistories);
                // Purchase and sale dates become Unix seconds in the device's default zone. An
                // empty string stores 0, and a non-empty value that does not parse ends the run.
                String DateOfPurchase = jPurchaseHistory.getString("DateOfPurchase");
                if (DateOfPurchase.length() > 0) {
                    Date dDateOfPurchase = formatter.parse(DateOfPurchase);
                    lDateOfPurchase = dDateOfPurchase.getTime() / 1000;
                }

                //formating date of sold
                long lDateSold = 0;
                String DateSold = jPurchaseHistory.getString("DateSold");
                if (DateSold.length() > 0) {
                    Date dDateSold = formatter.parse(DateSold);
                    lDateSold = dDateSold.getTime() / 1000;
                }

                //Create values
                ContentValues values = new ContentValues();
                values.clear();
                // A missing or non-numeric AmountPaid, including JSON null, stores 0 instead of
                // ending the run. PricePaid below is handled the same way.
                try {
                    values.put("ZAMOUNTPAID", jPurchaseHistory.getInt("AmountPaid"));
                } catch (JSONException ex){
                    values.put("ZAMOUNTPAID", 0);
                }
                try {
                    values.put("ZPRICEPAID", jPurchaseHistory.getInt("PricePaid"));
                } catch (JSONException ex){
                    values.put("ZPRICEPAID", 0);
                }
                // The horse link is the local key for the server HorseID. syncToCloud runs
                // syncHorses before this method, so horses from the same download are already in
                // ZHORSE.
                values.put("ZHORSE", u70_utility.getHorsePKFromServerID(jPurchaseHistory.getInt("HorseID")));
                values.put("ZDATEOFPURCHASE", lDateOfPurchase);
                values.put("ZDATESOLD", lDateSold);
                // JSON null arrives from getString as the text null and is stored as an empty
                // string, for both the buyer and the seller names.
                values.put("ZNAMEOFBUYER", jPurchaseHistory.getString("NameOfBuyer").equals("null") ? "" : jPurchaseHistory.getString("NameOfBuyer"));
                values.put("ZPURCHASEDFROM", jPurchaseHistory.getString("PurchasedFrom").equals("null") ? "" : jPurchaseHistory.getString("PurchasedFrom"));
                db.insertOrThrow("ZPURCHASEHISTORY", null, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the upload as text in the fixed order Stables, StaffMembers, FarrierServices,
     * FarrierServicesList, Horses, Registrations, Deleted. Every value is sent as a JSON string.
     * It returns "" when every section is empty, and passes a JSONException on to the caller.
     */
    public static String prepareJSONForCloud(SQLiteDatabase db, long lastSyncDate, long dateSyncFromCloud) throws JSONException {
        //Data format
        String jsonForCloud = "{";
        // Set when any section has at least one row. It decides whether the built text or an empty
        // string is returned, while the section brackets are built either way.
        boolean isDataPresent = false; // If there aren't the data present in jsonArray
        // The +0000 in the pattern is literal text, not a zone field. It matches the output only
        // because the next line sets the zone to UTC.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +0000", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Log.e("prepareJSONForCloud", "START");
            jsonForCloud += "\"Stables\":[";
            // Which stables count as changed is decided inside get_stables_to_sync from
            // lastSyncDate and dateSyncFromCloud. This method only formats the rows it returns.
            JSONArray arrStables = u05_cursor_helper.get_stables_to_sync(db, lastSyncDate, dateSyncFromCloud);
            if(arrStables.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrStables.length(); i++) {
                    JSONObject jStable = arrStables.getJSONObject(i);
                    // Stable ZLASTUPDATE is in seconds, so it is scaled to milliseconds for the
                    // formatter. For example, 1000 seconds becomes 1000000 ms.
                    String stableLastUpdate = format.format(jStable.getLong("ZLASTUPDATE")*1000);
                    // Free text goes through JSONObject.quote, which adds the quotes and escapes
                    // the content. The remaining fields are placed between plain quotes, so every
                    // value reaches the server as a JSON string.
                    jsonForCloud +=
                            "{\"Name\":" + JSONObject.quote(jStable.getString("ZNAME")) + "," +
                                    "\"Address\":" + JSONObject.quote(jStable.getString("ZADDRESS")) + "," +
                                    "\"Latitude\":\"" +jStable.getString("ZLATITUDE") + "\"," +
                                    "\"Longitude\":\"" + jStable.getString("ZLONGITUDE") + "\"," +
                                    "\"Size\":\"" + jStable.getString("ZSIZE") + "\"," +
                                    "\"Currency\":\"" + jStable.getString("ZCURRENCY") + "\","+
                                    "\"LastUpdate\":\"" + stableLastUpdate + "\"," +
                                    "\"ID\":\"" + jStable.getString("ZSERVERID") + "\"},";

                }
                // Each object ends with a comma, so the last character is cut before the array is
                // closed. For two stables the text ends in },{...}, and only that final comma is
                // removed. The cut happens only when the array has rows; for an empty section it
                // would remove the opening bracket instead.
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"StaffMembers\":[";
            }else{jsonForCloud += "],\"StaffMembers\":[";}

            JSONArray arrStaffMembers = u05_cursor_helper.get_staff_members_to_sync(db, lastSyncDate, dateSyncFromCloud);
            if(arrStaffMembers.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrStaffMembers.length(); i++) {
                    JSONObject jStaffMember = arrStaffMembers.getJSONObject(i);
                    // Staff ZLASTUPDATE is also in seconds and is scaled by 1000, the same way as
                    // stables.
                    String staffMemberLastUpdate = format.format(jStaffMember.getLong("ZLASTUPDATE")*1000);
                    jsonForCloud +=
                            "{\"Name\":" + JSONObject.quote(jStaffMember.getString("ZNAME")) + "," +
                                    "\"Address\":" + JSONObject.quote(jStaffMember.getString("ZADDRESS")) + "," +
                                    "\"Role\":\"" + jStaffMember.getString("ZROLE") + "\"," +
                                    "\"MobilePhoneNumber\":" + JSONObject.quote(jStaffMember.getString("ZMOBILEPHONENUMBER")) + "," +
                                    "\"Landline\":" + JSONObject.quote(jStaffMember.getString("ZLANDLINE")) + "," +
                                    "\"Email\":" + JSONObject.quote(jStaffMember.getString("ZEMAIL")) + "," +
                                    "\"BusinessName\":" + JSONObject.quote(jStaffMember.getString("ZBUSINESSNAME")) + "," +
                                    "\"BusinessAddress\":" + JSONObject.quote(jStaffMember.getString("ZBUSINESSADDRESS")) + "," +
                                    "\"BillingAddress\":" + JSONObject.quote(jStaffMember.getString("ZBILLINGADDRESS")) + "," +
                                    "\"PrimaryContact\":" + JSONObject.quote(jStaffMember.getString("ZPRIMARYCONTACT")) + "," +
                                    "\"ContactDetails\":" + JSONObject.quote(jStaffMember.getString("ZCONTACTDETAILS")) + "," +
                                    "\"StaffMembersDetails\":" + JSONObject.quote(jStaffMember.getString("ZSTAFFMEMBERSDETAILS")) + "," +
                                    "\"LastUpdate\":\"" + staffMemberLastUpdate + "\"," +
                                    "\"StableID\":\"" + jStaffMember.getString("StableID") + "\"," +
                                    "\"ID\":\"" + jStaffMember.getString("ZSERVERID") + "\"},";
                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"FarrierServices\":[";
            }else{jsonForCloud += "],\"FarrierServices\":[";}


            JSONArray arrFarrierServices = u05_cursor_helper.get_farrier_services_to_sync(db, lastSyncDate, dateSyncFromCloud);
            if(arrFarrierServices.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrFarrierServices.length(); i++) {
                    JSONObject jFarrierService = arrFarrierServices.getJSONObject(i);
                    String finalDateString = "";
                    try {
                        // Farrier times are read and rewritten with a minutes-only pattern, so
                        // seconds are dropped and the text stays in local time, not UTC. If
                        // ZLASTUPDATED does not parse, LastUpdate is sent as an empty string and
                        // the row is still included.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        Date date = formatter.parse(jFarrierService.getString("ZLASTUPDATED"));
                        finalDateString = formatter.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    jsonForCloud +=
                            "{\"StaffID\":\"" + jFarrierService.getString("ZSTAFFID") + "\"," +
                                    "\"HorseID\":\"" + jFarrierService.getString("ZHORSEID") + "\"," +
                                    "\"Description\":" + JSONObject.quote(jFarrierService.getString("ZDESCRIPTION")) + "," +
                                    "\"Date\":\"" + jFarrierService.getString("ZDATE") + "\"," +
                                    "\"Status\":\"" + jFarrierService.getString("ZSTATUS") + "\"," +

                                    "\"Note\":" + JSONObject.quote(jFarrierService.getString("ZNOTE")) + "," +
                                    "\"Price\":\"" + jFarrierService.getString("ZPRICE") + "\"," +
                                    "\"InvoiceID\":\"" + jFarrierService.getString("ZINVOICEID") + "\"," +
                                    "\"Currency\":\"" + jFarrierService.getString("ZCURRENCY") + "\"," +
                                    "\"LastUpdate\":\"" + finalDateString + "\"," +

                                    "\"ID\":\"" + jFarrierService.getString("ZSERVERID") + "\"},";

                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"FarrierServicesList\":[";
            }else{jsonForCloud += "],\"FarrierServicesList\":[";}

            JSONArray arrFarrierServicesList = u05_cursor_helper.get_farrier_services_list_to_sync(db, lastSyncDate, dateSyncFromCloud);
            if(arrFarrierServicesList.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrFarrierServicesList.length(); i++) {
                    JSONObject jFarrierServiceList = arrFarrierServicesList.getJSONObject(i);
                    String finalDateStringlist = "";
                    try {
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        Date date = formatter.parse(jFarrierServiceList.getString("ZLASTUPDATED"));
                        finalDateStringlist = formatter.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    jsonForCloud +=
                            "{\"UserID\":\"" + jFarrierServiceList.getString("ZUSERID") + "\"," +
                                    "\"Description\":" + JSONObject.quote(jFarrierServiceList.getString("ZDESCRIPTION")) + "," +
                                    "\"PriceEUR\":\"" + jFarrierServiceList.getString("ZPRICEEUR") + "\"," +
                                    "\"PriceUSD\":\"" + jFarrierServiceList.getString("ZPRICEUSD") + "\"," +
                                    "\"PriceGBP\":\"" + jFarrierServiceList.getString("ZPRICEGBP") + "\"," +
                                    "\"LastUpdate\":\"" + finalDateStringlist + "\"," +
                                    "\"ID\":\"" + jFarrierServiceList.getString("ZSERVERID") + "\"},";

                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"Horses\":[";
            }else{jsonForCloud += "],\"Horses\":[";}
            JSONArray arrHorses = u05_cursor_helper.get_horses_to_sync(db, lastSyncDate, dateSyncFromCloud);
            if(arrHorses.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrHorses.length(); i++) {
                    JSONObject jHorse = arrHorses.getJSONObject(i);
                    // Horse ZLASTUPDATE is already in milliseconds, so unlike stables and staff
                    // members it is not multiplied by 1000.
                    String horseLastUpdate = format.format(jHorse.getLong("ZLASTUPDATE"));
                    System.out.println(horseLastUpdate + " " + jHorse.getString("ZLASTUPDATE"));
                    // The index stored by syncHorses. It is mapped back to a breed name when the
                    // object is built below.
                    int horseBreedPosition = jHorse.getInt("ZBREED");

                    // Defaults sent when no beacon row points at this horse: an empty name, and
                    // the text 0 as BeaconUUID.
                    String beaconName = "";
                    String beaconAddress = "0";
                    System.out.println(jHorse.getInt("ZSERVERID"));
                    //Find the beacon assigned to this horse
                    String QUERY = "SELECT Z_PK, ZNAME, ZHORSE, ZUUID FROM ZBEACON ORDER BY ZNAME;";
                    // Every beacon row is read for each horse and compared by ZHORSE against the
                    // horse's Z_PK as text. The loop does not stop at a match, so when one horse
                    // has several beacons, the last one in ZNAME order is sent.
                    Cursor cursor = db.rawQuery(QUERY, null);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        // Any exception for one beacon row, including a horse object without Z_PK,
                        // is ignored and the scan moves on to the next row.
                        try{
                            if(jHorse.getString("Z_PK").equals(cursor.getString(cursor.getColumnIndex("ZHORSE")))){
                                beaconName = cursor.getString(cursor.getColumnIndex("ZNAME"));
                                beaconAddress = cursor.getString(cursor.getColumnIndex("ZUUID"));
                                System.out.println("FOUND MATCH" + cursor.getString(cursor.getColumnIndex("ZNAME")));
                            }
                        }catch (JSONException e){

                        }catch (Exception e){

                        }
                        cursor.moveToNext();
                    }
                    System.out.println("beacon " + beaconName + " id " + beaconAddress);

                    // A negative breed index, as stored for an unknown breed, sends an empty
                    // Breed. DateOfBirth and DateOfDeath are always sent as the text null and
                    // Weight as 0, whatever the local row holds.
                    jsonForCloud +=
                            "{" +
                                    "\"Name\":" + JSONObject.quote(jHorse.getString("ZNAME")) + "," +
                                    "\"Breed\":" + JSONObject.quote(horseBreedPosition >= 0 ? u60_list_holder.horse_breeds[horseBreedPosition] : "") + "," +
                                    "\"StableID\":\"" + jHorse.getString("StableID") + "\"," +
                                    "\"PetName\":" + JSONObject.quote(jHorse.getString("ZPETNAME")) + "," +

                                    "\"StableName\":" + JSONObject.quote(jHorse.getString("StableName")) + "," +
                                    "\"StableAddress\":" + JSONObject.quote(jHorse.getString("StableAddress")) + "," +

                                    "\"BeaconName\":" + JSONObject.quote(beaconName) + "," +
                                    "\"BeaconUUID\":\"" + beaconAddress + "\"," +
                                    "\"PassportNumber\":" + JSONObject.quote(jHorse.getString("ZPASSPORTNUMBER")) + "," +
                                    "\"RFID\":" + JSONObject.quote(jHorse.getString("ZRFID")) + "," +

                                    "\"YOB\":\"" + jHorse.getString("ZYOB") + "\"," +
                                    "\"DateOfBirth\":\"" + "null" + "\"," +
                                    "\"Weight\":\"" + "0" + "\"," +
                                    "\"Condition\":\"" + jHorse.getString("ZCONDITION") + "\"," +
                                    "\"Height\":\"" + jHorse.getString("ZHEIGHT") + "\"," +

                                    "\"LastUpdate\":\"" + horseLastUpdate + "\"," +
                                    "\"Role\":\"" + jHorse.getString("ZROLE") + "\"," +

                                    "\"ID\":\"" + jHorse.getString("ZSERVERID") + "\"," +

                                    "\"BreedDad\":" + JSONObject.quote(jHorse.getString("ZBREEDDAD")) + "," +
                                    "\"BreedGranPaDad\":" + JSONObject.quote(jHorse.getString("ZBREEDGRANPADAD")) + "," +
                                    "\"BreedGranMaDad\":" + JSONObject.quote(jHorse.getString("ZBREEDGRANMADAD")) + "," +
                                    "\"BreedMom\":" + JSONObject.quote(jHorse.getString("ZBREEDMOM")) + "," +
                                    "\"BreedGranPaMom\":" + JSONObject.quote(jHorse.getString("ZBREEDGRANPAMOM")) + "," +
                                    "\"BreedGranMaMom\":" + JSONObject.quote(jHorse.getString("ZBREEDGRANMAMOM")) + "," +
                                    "\"RugType\":\"" + jHorse.getString("ZRUGTYPE") + "\"," +
                                    "\"Color\":\"" + jHorse.getString("ZCOLOUR") + "\"," +
                                    "\"DateOfDeath\":\"" + "null" + "\"},";
                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"Registrations\":[";
            }else{jsonForCloud += "],\"Registrations\":[";}

            // Registrations are fetched without any date bounds, unlike the sections above.
            JSONArray arrRegs = u05_cursor_helper.get_registrations_to_sync(db);
            if(arrRegs.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrRegs.length(); i++) {
                    JSONObject jReg = arrRegs.getJSONObject(i);
                    // ZDATE is read as milliseconds and written in UTC with the same literal +0000
                    // pattern used for stables and horses.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +0000", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String sregDate = formatter.format(new Date(jReg.getLong("ZDATE")));
                    jsonForCloud += "{" +
                            "\"RegistrationDate\":\"" + sregDate + "\"," +
                            "\"Temperature\":\"" + jReg.getString("ZTEMPERATURE") + "\"," +
                            "\"Humidity\":\"" + jReg.getString("ZHUMIDITY") + "\"," +
                            "\"RugType\":\"" + jReg.getString("ZRUGTYPE") + "\"," +
                            "\"HorseID\":\"" + jReg.getString("HorseID") + "\"},";
                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                jsonForCloud += "],\"Deleted\":[";
            }else{
                System.out.println("NO REGISTRATIONS!!!!!");
                jsonForCloud += "],\"Deleted\":[";
            }

            // Deletions are filtered by lastSyncDate alone, without dateSyncFromCloud.
            JSONArray arrDeleted = u05_cursor_helper.get_deleted_to_sync(db, lastSyncDate);
            if(arrDeleted.length() > 0){
                isDataPresent = true;
                for (int i = 0; i < arrDeleted.length(); i++) {
                    JSONObject jDel = arrDeleted.getJSONObject(i);
                    jsonForCloud += "{" +
                            "\"Type\":\"" + jDel.getString("ZTYPE") + "\"," +
                            "\"ID\":\"" + jDel.getString("ZSERVERID") + "\"},";
                }
                jsonForCloud = jsonForCloud.substring(0, jsonForCloud.length()-1);
                // The last section closes both its array and the outer object.
                jsonForCloud += "]}";
            }else{
                jsonForCloud += "]}";
            }
        } catch (JSONException e) {
            // On JSONException the partial text is dropped and the exception is passed on.
            // syncToCloud then neither uploads nor advances last_sync_date.
            isDataPresent = false;
            e.printStackTrace();
            throw e;
        }

        String s;
        // An empty return means no section had rows, and syncToCloud then skips the upload.
        if(isDataPresent){
            System.out.print("data for clouc " + jsonForCloud);
            s = jsonForCloud;
        }else{
            System.out.println("NO DATAAAA ");
            s = "";
        }
        return s;
    }

    /**
     * Applies the server's reply to an upload by writing each returned server ID into the matching
     * local row. Type 1 updates ZHORSE, 5 ZSTAFFMEMBER, 98 ZFARRIERSERVICES and 99
     * ZFARRIERSERVICESLIST. Types 1 and 5 are applied whatever the Action; 98 and 99 only when
     * Action is Created. Any other type is ignored.
     */
    public static void syncIDsFromCloud(JSONArray jsonArray, SQLiteDatabase db){
        for (int i = 0; i < jsonArray.length(); i++) {
            // The try sits inside the loop, so an entry with a missing key is skipped and the
            // remaining entries are still applied.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int obj_type = jsonObject.getInt("Type");
                String obj_action = jsonObject.getString("Action");
                //Horse
                if(obj_type == 1){
                    // The local row is found by name together with the local stable key derived
                    // from StableID. When no row matches, nothing is written for this entry.
                    int stablePK = u70_utility.getStablePKFromServerID(jsonObject.getInt("StableID"));
                    String name = jsonObject.getString("Name");
                    JSONObject horse = u70_utility.getHorseLocalFromNameAndStable(name, stablePK);
                    if(horse != null){
                        int horse_pk = horse.getInt("Z_PK");
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("ZSERVERID", jsonObject.getInt("ID"));
                        db.updateWithOnConflict("ZHORSE", values, "Z_PK = " + horse_pk, null, SQLiteDatabase.CONFLICT_FAIL);
                        u05_cursor_helper.load_horses(db);
                    }
                }
                //Staff member
                if(obj_type == 5){
                    int stablePK = u70_utility.getStablePKFromServerID(jsonObject.getInt("StableID"));
                    String name = jsonObject.getString("Name");
                    JSONObject staff_member = u05_cursor_helper.get_staff_member_local_from_name_and_stable(db, name, stablePK);
                    if(staff_member != null){
                        int staff_member_pk = staff_member.getInt("Z_PK");
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("ZSERVERID", jsonObject.getInt("ID"));
                        db.updateWithOnConflict("ZSTAFFMEMBER", values, "Z_PK = " + staff_member_pk, null, SQLiteDatabase.CONFLICT_FAIL);
                    }
                }
                //Farrier service
                if(obj_type == 98 && obj_action.equals("Created")){
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("ZSERVERID", jsonObject.getInt("ID"));
                    values.put("ZSTAFFID", jsonObject.getString("UserID"));
                    // The row is found by a current ZSERVERID equal to the reply's StableID field,
                    // and both ZSERVERID and ZSTAFFID are then replaced. If no row holds that
                    // value, the update changes nothing.
                    db.updateWithOnConflict("ZFARRIERSERVICES", values, "ZSERVERID = " + jsonObject.getInt("StableID"), null, SQLiteDatabase.CONFLICT_FAIL);
                }
                //Farrier services list
                if(obj_type == 99 && obj_action.equals("Created")){
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("ZSERVERID", jsonObject.getInt("ID"));
                    values.put("ZUSERID", jsonObject.getString("UserID"));
                    // Same lookup as the farrier service case: the row whose ZSERVERID equals
                    // StableID gets the new ZSERVERID and ZUSERID.
                    db.updateWithOnConflict("ZFARRIERSERVICESLIST", values, "ZSERVERID = " + jsonObject.getInt("StableID"), null, SQLiteDatabase.CONFLICT_FAIL);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a full sync: download, merge, then upload of local changes. All of it happens on OkHttp
     * worker threads after this call has returned. last_sync_date advances only when the upload
     * succeeds or there is nothing to upload, so a failed run starts again from the same point
     * next time.
     */
    public static void syncToCloud(final Activity context, final  SharedPreferences appSettings, final SQLiteDatabase db){
        Log.e("syncToCloud", "START");
        // An empty token means not logged in, and the call then only logs.
        final String token = appSettings.getString("access_token", "");
        // When u70_utility.isOnline reports offline, no request is made and nothing local changes.
        if(u70_utility.isOnline(context)){
            if(token.length() > 0){
                // last_sync_date is in Unix seconds. When none is stored, a fixed start value is
                // used instead, so the first upload still has a lower bound.
                long unixTime = appSettings.getLong("last_sync_date", 0);
                if(unixTime == 0){
                    unixTime = 1483228800;
                }

                // The download uses OkHttp's default timeouts. Only the upload client below sets
                // its own.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://sync.example/apiv2/SyncData.php")
                        .addHeader("Authorization","bearer " + token)
                        .build();
                Log.e("syncToCloud", "GET DATA");
                final long syncSince = unixTime;
                // enqueue returns at once, and the callbacks run on an OkHttp worker thread. That
                // is why dialogs and image loads are posted with runOnUiThread, while database and
                // preference writes run on the worker.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    // A network failure only logs. No preference or table is changed.
                    @Override public void onFailure(Call call, IOException e) {
                        Log.e("syncToCloud", "FAILURE: " + e.getLocalizedMessage());
                    }
                    @Override public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so it is kept in result and used for
                        // both the error log and the parse.
                        String result = response.body().string();
                        System.out.println("resp " + response);
                        // A response outside 2xx is logged and the sync stops without touching
                        // local data.
                        if (!response.isSuccessful()) {
                            Log.e("syncToCloud", "UNSUCCESSFUL: " + result);
                        } else {
                            // dateSyncFromCloud is taken when the download arrives, in seconds. It
                            // is passed to prepareJSONForCloud along with the previous
                            // last_sync_date.
                            try {
                                //Time stamp of this sync
                                final long dateSyncFromCloud = Calendar.getInstance().getTimeInMillis()/1000;
                                final JSONObject json = new JSONObject(result);
                                ArrayList<HashMap<String, String>> sync_report = new ArrayList<>();
                                Log.e("syncToCloud", "SYNC DATA FROM CLOUD");

                                //USER
                                JSONObject jUserProfile = null;
                                // UserProfile and UserSettings are optional. A missing or
                                // non-object value leaves the variable null, and that step is
                                // skipped.
                                try {
                                    jUserProfile = json.getJSONObject("UserProfile");
                                }catch (Exception ignored){}
                                if(jUserProfile != null){
                                    syncUserProfile(context, jUserProfile, appSettings);
                                }

                                //SETTINGS
                                JSONObject jUserSettings = null;
                                try {
                                    jUserSettings = json.getJSONObject("UserSettings");
                                }catch (Exception ignored){}
                                if(jUserSettings != null){
                                    syncUserSettings(jUserSettings, appSettings);
                                }
                                // Stables are merged before horses and staff members, whose merges
                                // look up stables by server ID. Horses come before purchase
                                // histories, which look up horses. Stables, Horses, StaffMembers
                                // and PurchaseHistories are required: getJSONArray throws when one
                                // is missing, the catch at the end stops the sync, and no upload
                                // is made.
                                System.out.println("fulljson " + json);
                                //STABLES
                                sync_report.addAll(syncStables(json.getJSONArray("Stables"), db));

                                //HORSES
                                sync_report.addAll(syncHorses(context, json.getJSONArray("Horses"), db));
                                // Staff members and purchase histories add nothing to the report.
                                // Only stables and horses appear in the dialog.
                                syncStaffMembers(json.getJSONArray("StaffMembers"), db);
                                syncPurchaseHistories(json.getJSONArray("PurchaseHistories"), db);
                                // Farrier data is merged only when acctype is F. Other accounts
                                // never read those three sections, so the download need not
                                // contain them.
                                String accType = appSettings.getString("acctype", "");
                                //check if farrier to sync farrier services
                                if (accType.equals("F")){
                                    syncFarrierServices(json.getJSONArray("FarrierServices"), db);
                                    syncFarrierServicesList(json.getJSONArray("FarrierServicesList"), db);
                                    syncFarrierCalendar(json.getJSONArray("FarrierCalendar"), db);
                                }



                                //SYNC REPORT, shown over the calling screen
                                if(sync_report.size() > 0){
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(context).setAdapter(new u30_1_sync_report_adapter(context, sync_report), null).show();
                                        }
                                    });
                                }

                                //SYNC NEW DATA TO CLOUD
                                // Upload timeouts are 10 s to connect and to write, and 30 s to
                                // read.
                                OkHttpClient client1 = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                                // The last queued reading and deletion as the payload is built:
                                // only these are cleared once the upload is done.
                                final long lastRegistration = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ROWID), 0) FROM ZREGISTRATION", null);
                                // IFNULL turns the MAX of an empty table into 0. The later delete
                                // of rows up to 0 then removes nothing, since row ids start above
                                // 0.
                                final long lastDeleted = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ROWID), 0) FROM ZDELETED", null);
                                // syncSince is the previous last_sync_date or the fixed start
                                // value. A JSONException here skips the upload and leaves
                                // last_sync_date as it was.
                                String jsonForCloud = prepareJSONForCloud(db, syncSince, dateSyncFromCloud);
                                if(jsonForCloud.length() > 0){
                                    Log.e("syncToCloud", "START SENDING DATA TO CLOUD: " + jsonForCloud);
                                    // The payload is sent as UTF-8 JSON text.
                                    okhttp3.RequestBody jsonBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonForCloud);
                                    // The later post call sets the body that is actually sent,
                                    // replacing the empty body given to method. The same bearer
                                    // token as in the download is attached.
                                    Request request = new Request.Builder()
                                            .url("https://sync.example/apiv2/SyncDataToCloud.php")
                                            .addHeader("Authorization","bearer " + token)
                                            .method("POST", okhttp3.RequestBody.create(null, new byte[0]))
                                            .post(jsonBody)
                                            .build();
                                    client1.newCall(request).enqueue(new okhttp3.Callback() {
                                        // An upload failure only logs. last_sync_date and the
                                        // queued tables stay as they were, so the same changes are
                                        // built again on the next sync.
                                        @Override public void onFailure(Call call, IOException e) {
                                            Log.e("syncToCloud", "SENDING DATA TO CLOUD FAILURE: " + e.getLocalizedMessage());
                                            e.printStackTrace();
                                        }
                                        @Override public void onResponse(Call call, Response response) throws IOException {
                                            String result = response.body().string();
                                            Log.e("syncToCloud", "GET1 RESPONSE AFTER SENDING DATA TO CLOUD " + response);
                                            System.out.println("RESP " + response);
                                            Log.e("syncToCloud", result);
                                            // isSuccessful accepts any 2xx code, but local changes
                                            // are applied only for exactly 200. Other 2xx codes
                                            // leave everything as it was.
                                            if (!response.isSuccessful()) {
                                                Log.e("syncToCloud", "SENDING DATA TO CLOUD UNSUCCESSFUL: " + result);
                                            } else {
                                                if(response.code() == 200){
                                                    Log.e("syncToCloud", "SENDING DATA TO CLOUD SUCCESS");
                                                    try {
                                                        // The reply must be a JSON array. If it is not,
                                                        // JSONException skips the ID writes, the date
                                                        // update, the clears and the broadcast.
                                                        JSONArray json = new JSONArray(result);
                                                        syncIDsFromCloud(json, db);
                                                        SharedPreferences.Editor prefEditor = appSettings.edit();
                                                        // The new last_sync_date is the time the upload
                                                        // finished, in seconds, not dateSyncFromCloud.
                                                        prefEditor.putLong("last_sync_date", System.currentTimeMillis()/1000);
                                                        prefEditor.apply();
                                                        // Both tables are emptied up to the rows there when
                                                        // the payload was built. Any registration or
                                                        // deletion recorded since stays for the next sync.
                                                        // Registrations are not filtered by date when the
                                                        // payload is built, so this clear is what stops
                                                        // them from being sent again.
                                                        db.execSQL("DELETE FROM ZREGISTRATION WHERE ROWID <= ?", new Object[]{lastRegistration});
                                                        db.execSQL("DELETE FROM ZDELETED WHERE ROWID <= ?", new Object[]{lastDeleted});
                                                        //Notify listeners that the dashboard needs reloading
                                                        Intent intent = new Intent("DASHBOARD_NEEDS_RELOAD");
                                                        // Sent through LocalBroadcastManager, so only
                                                        // receivers in this app that registered for
                                                        // DASHBOARD_NEEDS_RELOAD get it.
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });

                                }else{
                                    // A payload that can't be built throws instead, so this
                                    // branch only advances last_sync_date when nothing changed.
                                    Log.e("syncToCloud", "NOTHING TO SEND TO CLOUD");
                                    //Notify listeners that the dashboard needs reloading
                                    Intent intent = new Intent("DASHBOARD_NEEDS_RELOAD");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    // Here too the date comes from the current clock in seconds.
                                    // ZREGISTRATION and ZDELETED are not touched on this path.
                                    SharedPreferences.Editor prefEditor = appSettings.edit();
                                    prefEditor.putLong("last_sync_date", System.currentTimeMillis()/1000);
                                    prefEditor.apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else{
                // Without an access_token neither request is made and last_sync_date is unchanged.
                Log.e("syncToCloud", "NOT LOGGED IN");
            }
        }else{
            // Offline: the call ends here after logging, and the next call starts from the same
            // last_sync_date.
            Log.e("syncToCloud", "NOT ONLINE");

        }
    }
}
