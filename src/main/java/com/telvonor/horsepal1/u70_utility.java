/*
 * Static helpers for stream copying, a connectivity check, alert dialog builders, date parsing,
 * temperature conversion and byte and image conversion. Most methods are linear searches over the
 * shared JSONArrays beacons, horses and stables kept in u60_list_holder. Each search matches one
 * key and returns the first hit, or a not-found value that differs by method. The lookups only
 * read those arrays, so the arrays must be filled before the lookups are called. The stored
 * JSONObject itself is returned, so edits to it show up in the shared list. Beacons point at
 * horses through ZHORSE, which is matched against a horse's Z_PK.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class u70_utility {

    /**
     * Copies is to os in 1024-byte chunks until read reports end of stream (-1), writing only the
     * count actually read each time. Any exception ends the copy quietly, so the caller cannot
     * tell a partial copy from a full one. Neither stream is closed here; the caller owns both.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try
        {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    /**
     * getActiveNetworkInfo gives null when there is no default network, which is read as offline.
     * A network that is still connecting already counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Only builds the dialog; the caller must call show() on the returned builder. OK just
     * dismisses.
     */
    public static AlertDialog.Builder showAppDialog(final Activity context, String title, String message) {

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

    }

    /**
     * Same as showAppDialog but with the fixed error title from resources; the caller still calls
     * show().
     */
    public static AlertDialog.Builder showErrorDialog(final Activity context, String message) {

        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

    }

    /**
     * Only the OK button finishes the activity; closing the dialog any other way leaves the
     * activity open.
     */
    public static AlertDialog.Builder showErrorDialogAndFinish(final Activity context, String message) {

        return new AlertDialog.Builder(context)
            .setTitle(R.string.title_error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // AlertDialog activity finish.
                    context.finish();
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert);

    }

    /**
     * Returns epoch milliseconds. An empty string gives 0, and a string that does not parse gives
     * the current time instead of failing.
     */
    public static long getDate(String sDate) {

        long l = 0;

        if (sDate.length() == 0) {

            return l;

        }

        try {
            // The pattern has no zone part, so the text is read in the device's default time zone.
            // For example, "2020-01-02T03:04:05" parses, but a value with trailing milliseconds or
            // a zone suffix fails and falls through to the current time.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date oDate = format.parse(sDate);
            l = oDate.getTime();
        } catch (Exception ex) {

            /// Return the local date
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            l = date.getTime();

        }

        return l;

    }

    /**
     * Despite "Last", the loop stops at the first object whose HorseID matches and returns its
     * index, or -1 if none does. A row that lacks HorseID is logged and skipped.
     */
    public static int getLastRegistrationIndex(JSONArray jRegistrations, int horseID) {

        int iReturn = -1;
        for (int i=0; i < jRegistrations.length(); i++) {

            try {

                JSONObject oCurrent = jRegistrations.getJSONObject(i);
                int current_horseID = oCurrent.getInt("HorseID");

                if (current_horseID == horseID) {

                    iReturn = i;
                    break;

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return iReturn;

    }

    /**
     * Index of the first beacon whose ZNAME equals name, or -1. The comparison is case-sensitive.
     */
    public static int getBeaconIndex(String name)  {

        int iReturn = -1;
        for (int i=0; i < u60_list_holder.beacons.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.beacons.getJSONObject(i);
                String current_value = oCurrent.getString("ZNAME");
                System.out.println("HORSE ZN " + current_value);
                if (current_value.equals(name)) {
                    iReturn = i;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return iReturn;

    }

    /**
     * First beacon whose ZUUID equals address exactly, or null. Rows missing ZUUID are logged and
     * skipped.
     */
    public static JSONObject getBeaconFromAddress(String address)  {

        JSONObject oBeacon = null;
        for (int i=0; i < u60_list_holder.beacons.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.beacons.getJSONObject(i);
                String current_address = oCurrent.getString("ZUUID");

                if (current_address.equals(address)) {

                    oBeacon = oCurrent;
                    break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oBeacon;

    }

    /**
     * First beacon whose ZHORSE equals horse_pk, or null.
     */
    public static JSONObject getBeaconFromHorsePK(int horse_pk)  {

        JSONObject oBeacon = null;

        for (int i=0; i < u60_list_holder.beacons.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.beacons.getJSONObject(i);
                int current_horse_pk = oCurrent.getInt("ZHORSE");

                    if (current_horse_pk == horse_pk) {
                        oBeacon = oCurrent;
                        break;
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oBeacon;

    }

    /**
     * Compares the beacon's ZUUID, its address, then resolves ZHORSE against the horses' Z_PK.
     */
    public static JSONObject getHorseFromBeaconAddress(String beacon_address)  {

        JSONObject oHorse = null;

        // A JSONException in the inner horse loop also lands in the outer catch, and the search
        // moves on to the next beacon.
        for (int i=0; i < u60_list_holder.beacons.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.beacons.getJSONObject(i);
                String current_value = oCurrent.getString("ZUUID");

                if (current_value.equals(beacon_address)) {

                    int horseID = oCurrent.getInt("ZHORSE");

                    for (int j=0; j < u60_list_holder.horses.length(); j++) {

                        JSONObject oCurrentHorse  = u60_list_holder.horses.getJSONObject(j);
                        int current_horseID = oCurrentHorse.getInt("Z_PK");

                        if (horseID == current_horseID) {

                            oHorse = oCurrentHorse;
                            break;

                        }
                    }

                    // The search ends at the first beacon with this ZUUID. If no horse has its
                    // ZHORSE as Z_PK, the result stays null and later beacons are not tried.
                    break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oHorse;

    }

    /**
     * This is the only lookup here that returns null when the horses array has not been loaded
     * yet.
     */
    public static JSONObject getHorseFromPK(int horse_pk)  {

        JSONObject oHorse = null;

        System.out.println("HORSESSSS " + u60_list_holder.horses);

        if (u60_list_holder.horses == null)
            return oHorse;

        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                int current_pk = oCurrent.getInt("Z_PK");

                if (current_pk == horse_pk) {
                    oHorse =  oCurrent;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oHorse;

    }

    /**
     * First horse whose ZSERVERID equals horse_serverID, or null.
     */
    public static JSONObject getHorseFromServerID(int horse_serverID)  {

        JSONObject oHorse = null;

        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                int current_serverID = oCurrent.getInt("ZSERVERID");

                if (current_serverID == horse_serverID) {
                    oHorse =  oCurrent;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oHorse;

    }

    /**
     * First horse whose ZNAME equals name, or null. If several horses share a name, the earliest
     * in the list wins.
     */
    public static JSONObject getHorseFromName(String name) {

        JSONObject oHorse = null;
        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                String current_name = oCurrent.getString("ZNAME");

                if (current_name.equals(name)) {
                    oHorse = oCurrent;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oHorse;

    }

    /**
     * Matches on name and STABLE_PK, and only takes rows whose ZSERVERID is 0. A row that lacks
     * any of the three fields is skipped.
     */
    public static JSONObject getHorseLocalFromNameAndStable(String name, int stable_pk) {

        JSONObject oHorse = null;
        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                String current_name = oCurrent.getString("ZNAME");
                int current_stablePK = oCurrent.getInt("STABLE_PK");
                int current_horseID = oCurrent.getInt("ZSERVERID");

                if ((current_name.equals(name)) && (current_stablePK == stable_pk) && (current_horseID == 0)) {
                    oHorse = oCurrent;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oHorse;

    }

    /**
     * Returns 0 rather than -1 when no horse matches, so callers must treat 0 as not found.
     */
    public static int getHorsePKFromServerID(int ServerID)  {

        int iHorsePK = 0;

        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                int current_serverID = oCurrent.getInt("ZSERVERID");

                    if (current_serverID == ServerID) {
                        iHorsePK = oCurrent.getInt("Z_PK");
                        break;
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return iHorsePK;

    }

    /**
     * Unlike the other lookups, this collects every horse whose ZSTABLE equals the argument into a
     * new array. The result is empty, never null, when none match.
     */
    public static JSONArray getStableHorses(int stable_serverID)  {

        JSONArray jReturn = new JSONArray();

        for (int i=0; i < u60_list_holder.horses.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.horses.getJSONObject(i);
                int current_stable = oCurrent.getInt("ZSTABLE");

                if (current_stable == stable_serverID) {
                    jReturn.put(oCurrent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return jReturn;

    }


    /**
     * Returns the stable's Z_PK for a ZSERVERID, with 0 when not found, like
     * getHorsePKFromServerID.
     */
    public static int getStablePKFromServerID(int ServerID)  {

        int iStablePK = 0;

        for (int i=0; i < u60_list_holder.stables.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.stables.getJSONObject(i);
                int current_serverID = oCurrent.getInt("ZSERVERID");

                    if (current_serverID == ServerID) {
                        iStablePK = oCurrent.getInt("Z_PK");
                        break;
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return iStablePK;

    }

    /**
     * First stable whose Z_PK equals iPK, or null.
     */
    public static JSONObject getStableFromPK(int iPK)  {

        JSONObject oStable = null;

        for (int i=0; i < u60_list_holder.stables.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.stables.getJSONObject(i);
                int current_PK = oCurrent.getInt("Z_PK");

                if (current_PK == iPK) {

                    oStable = oCurrent;
                    break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oStable;

    }

    /**
     * First stable whose ZSERVERID equals ServerID, or null.
     */
    public static JSONObject getStableFromServerID(int ServerID)  {

        JSONObject oStable = null;

        for (int i=0; i < u60_list_holder.stables.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.stables.getJSONObject(i);
                int current_serverID = oCurrent.getInt("ZSERVERID");

                if (current_serverID == ServerID) {

                    oStable = oCurrent;
                    break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oStable;

    }


    /**
     * Both ZNAME and ZADDRESS must match exactly and case-sensitively; the first such stable is
     * returned, else null.
     */
    public static JSONObject getStableFromNameAndAddress(String sName, String sAddress)  {

        JSONObject oStable = null;

        for (int i=0; i < u60_list_holder.stables.length(); i++) {

            try {

                JSONObject oCurrent = u60_list_holder.stables.getJSONObject(i);
                String current_name = oCurrent.getString("ZNAME");
                String current_address = oCurrent.getString("ZADDRESS");

                if (current_name.equals(sName) && current_address.equals(sAddress)) {

                    oStable = oCurrent;
                    break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return oStable;

    }

    /**
     * Works on any array passed in, not only the shared lists, and keys on ZSERVERID. Returns -1
     * when no element matches.
     */
    public static int getJSONObjectIndexFromID(JSONArray jsonArray, int iID)  {

        int iReturn = -1;

        for (int i=0; i < jsonArray.length(); i++) {

            try {

                JSONObject oCurrent = jsonArray.getJSONObject(i);
                int current_id = oCurrent.getInt("ZSERVERID");

                if (current_id == iID) {

                    iReturn = i;
                    break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return iReturn;

    }

    /**
     * The division is done on floats, so the tenths are kept. For example, 100 gives
     * 68 * 5 / 9 = 340 / 9 = 37.8.
     */
    public static float fahrenheitToCelsius(float fDegreesF) {

        return (fDegreesF - 32) * 5 / 9;

    }

    public static float celsiusToFahrenheit(float fDegreesC) {

        // Floats here too. For example, 28.5 gives 256.5 / 5 + 32 = 51.3 + 32 = 83.3.
        return 9 * fDegreesC / 5 + 32;

    }

    /**
     * Keeps only the low 16 bits, high byte first. For example, 300 gives {1, 44} because 300 = 1
     * * 256 + 44; any bits above 16 are dropped.
     */
    public static byte[] toBytes(int i)
    {
        byte[] result = new byte[2];

        result[0] = (byte) (i >> 8);
        result[1] = (byte) (i);

        return result;
    }

    /**
     * Each pair of hex characters becomes one byte, the first character being the high nibble. For
     * example, "0aFF" gives {10, -1}, and upper and lower case are both accepted.
     */
    public static byte[] hexStringToByteArray(String s) {

        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    // convert from bitmap to byte array
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is JPEG's highest setting, but JPEG keeps no transparency, so alpha is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    // convert from byte array to bitmap
    public static Bitmap getImage(byte[] image) {
        // BitmapFactory returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }


}
