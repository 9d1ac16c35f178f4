/*
 * Turns rows of the app's SQLite tables into org.json values, one JSONObject per row, with the
 * column names as keys and the column text as values. Every method runs one query and walks the
 * cursor from moveToFirst until isAfterLast. It fills the object inside a try and calls moveToNext
 * outside it, so a failing row is dropped, not retried. List methods return a JSONArray and
 * lookups return the first match or null. load_stables, load_horses and load_beacons instead
 * replace a static array on u60_list_holder. No call order is needed; each method opens its own
 * cursor on the database passed in.
 */
package com.telvonor.horsepal1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so it keeps no state of its own. Each caller supplies
 * the database handle, and results either go back to that caller or into u60_list_holder.
 */
public class u05_cursor_helper {

    /**
     * Reads every ZSTABLE row, ordered by ZNAME, into a new array and stores it in
     * u60_list_holder.stables. Nothing is returned, so callers read the stored array afterwards.
     * ZIMAGE is not selected here, unlike get_stables_to_sync, so these objects carry no image
     * key.
     */
    public static void load_stables(SQLiteDatabase theDB){
        String QUERY = "SELECT Z_PK, ZNAME, ZADDRESS, ZLATITUDE, ZLONGITUDE, ZSIZE, ZLASTUPDATE, ZSERVERID, ZUSERID, ZCURRENCY FROM ZSTABLE ORDER BY ZNAME;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        // On an empty result, moveToFirst returns false and isAfterLast is already true. The loop
        // body then never runs, and an empty array is stored rather than null.
        cursor.moveToFirst();
        // The loop tests isAfterLast rather than the result of moveToNext. That way the same
        // condition covers both the empty cursor left by moveToFirst and the step past the last
        // row.
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject stable = new JSONObject();
                // getString hands back integers and reals as their text, so Z_PK 12 becomes the
                // string "12". A NULL column gives null, and put with a null value removes the
                // key. Such columns are therefore missing from the object instead of holding JSON
                // null.
                stable.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                stable.put("ZNAME",  cursor.getString(cursor.getColumnIndex("ZNAME")));
                stable.put("ZADDRESS",  cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                stable.put("ZLATITUDE",  cursor.getString(cursor.getColumnIndex("ZLATITUDE")));
                stable.put("ZLONGITUDE",  cursor.getString(cursor.getColumnIndex("ZLONGITUDE")));
                stable.put("ZSIZE",  cursor.getString(cursor.getColumnIndex("ZSIZE")));
                stable.put("ZLASTUPDATE",  cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                stable.put("ZSERVERID",  cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                stable.put("ZUSERID",  cursor.getString(cursor.getColumnIndex("ZUSERID")));
                stable.put("ZCURRENCY",  cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                items.put(stable);
            }catch (JSONException e){
                // A JSONException while filling the object prints this marker and skips the row.
                // Objects already in items are kept.
                System.out.println("ERROR 3");
            }catch(Exception e){
                // Any other failure also just skips the row after printing its message. One
                // example is a read with the -1 index that getColumnIndex gives for a column
                // absent from the result.
                System.out.println("ERROR 4");
                System.out.println(e.getMessage());
            }
            // moveToNext stays outside the try so the cursor advances even when a row throws.
            // Inside the try, a failing row would be read again on every pass and the loop would
            // never end.
            cursor.moveToNext();
        }
        // The array is assigned only after every row has been read, replacing whatever list was
        // stored there before.
        u60_list_holder.stables = items;
    }

    /**
     * Returns ZSTABLE rows whose ZLASTUPDATE lies strictly between dateFrom and dateTo. Each row
     * has the same text fields as load_stables plus ZIMAGE as Base64 text. An empty window gives
     * an empty array, never null.
     */
    public static JSONArray get_stables_to_sync(SQLiteDatabase theDB, long dateFrom, long dateTo){
        // Both bounds are exclusive. With dateFrom 100 and dateTo 200, rows stamped 100 and 200
        // are left out and a row stamped 150 is returned. dateFrom 100 with dateTo 101 matches no
        // whole-number stamp.
        String QUERY = String.format(Locale.getDefault(),"SELECT Z_PK, ZNAME, ZADDRESS, ZLATITUDE, ZLONGITUDE, ZSIZE, ZLASTUPDATE, ZSERVERID, ZUSERID, ZCURRENCY, ZIMAGE FROM ZSTABLE WHERE ZLASTUPDATE > %d AND ZLASTUPDATE < %d ORDER BY ZNAME;", dateFrom, dateTo);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject stable = new JSONObject();
                stable.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                stable.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                stable.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                stable.put("ZLATITUDE", cursor.getString(cursor.getColumnIndex("ZLATITUDE")));
                stable.put("ZLONGITUDE", cursor.getString(cursor.getColumnIndex("ZLONGITUDE")));
                stable.put("ZSIZE", cursor.getString(cursor.getColumnIndex("ZSIZE")));
                stable.put("ZLASTUPDATE",  cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                stable.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                stable.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                stable.put("ZCURRENCY", cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                // ZIMAGE is read as raw bytes rather than text. A NULL column gives a null array,
                // which the check below catches before encoding.
                byte[] img = cursor.getBlob(cursor.getColumnIndex("ZIMAGE"));
                if (img != null && img.length > 0){
                    // Base64.DEFAULT wraps output into lines of 76 characters and ends it with a
                    // newline. Three bytes become four characters plus "\n", and 57 bytes fill
                    // exactly one line.
                    stable.put("ZIMAGE", Base64.encodeToString(img, Base64.DEFAULT));
                }else{
                    // A missing or zero-length image is stored as the empty string, so every
                    // returned stable has a ZIMAGE key. The other columns, by contrast, vanish
                    // from the object when NULL.
                    stable.put("ZIMAGE", "");
                }
                items.put(stable);
            }catch (JSONException e){
                // A failing row is skipped after this marker is printed. Rows already added stay
                // in items, and the loop goes on with the next row.
                System.out.println("ERROR 1");
            }catch(Exception e){
                System.out.println("ERROR 2");
            }
            cursor.moveToNext();
        }
        // The array goes back to the caller and is not stored anywhere, unlike in load_stables.
        return items;
    }

    /**
     * Looks up one ZSTAFFMEMBER by Z_PK and returns all sixteen selected columns as one object. It
     * returns null when no row matches or when the only row fails to convert.
     */
    public static JSONObject get_staff_member(SQLiteDatabase theDB, int pk){
        JSONObject staff = null;
        // pk goes into the SQL as a plain number, so pk 7 yields WHERE Z_PK = 7. rawQuery runs
        // before the try, so an SQL error reaches the caller instead of turning into null.
        String QUERY = String.format(Locale.getDefault(),"SELECT Z_PK, ZROLE, ZSERVERID, ZSTABLE, ZLASTUPDATE, ZADDRESS, ZBILLINGADDRESS, ZBUSINESSADDRESS, ZBUSINESSNAME, ZCONTACTDETAILS, ZEMAIL, ZLANDLINE, ZMOBILEPHONENUMBER, ZNAME, ZPRIMARYCONTACT, ZSTAFFMEMBERSDETAILS FROM ZSTAFFMEMBER WHERE Z_PK = %d",pk);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        // Rows are gathered into an array first and only its first element is kept. The lookup
        // therefore behaves the same whether the query returns one row or several.
        JSONArray staffArr = new JSONArray();
        try {
            // The outer try makes any failure after the query, including the final getJSONObject,
            // end in a null return.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject mem = new JSONObject();
                    mem.put("Z_PK", cursor.getString(cursor.getColumnIndex("Z_PK")));
                    mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                    mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                    mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                    mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                    mem.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                    mem.put("ZBILLINGADDRESS", cursor.getString(cursor.getColumnIndex("ZBILLINGADDRESS")));
                    mem.put("ZBUSINESSADDRESS", cursor.getString(cursor.getColumnIndex("ZBUSINESSADDRESS")));
                    mem.put("ZBUSINESSNAME", cursor.getString(cursor.getColumnIndex("ZBUSINESSNAME")));
                    mem.put("ZCONTACTDETAILS", cursor.getString(cursor.getColumnIndex("ZCONTACTDETAILS")));
                    mem.put("ZEMAIL", cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                    mem.put("ZLANDLINE", cursor.getString(cursor.getColumnIndex("ZLANDLINE")));
                    mem.put("ZMOBILEPHONENUMBER", cursor.getString(cursor.getColumnIndex("ZMOBILEPHONENUMBER")));
                    mem.put("ZPRIMARYCONTACT", cursor.getString(cursor.getColumnIndex("ZPRIMARYCONTACT")));
                    mem.put("ZSTAFFMEMBERSDETAILS", cursor.getString(cursor.getColumnIndex("ZSTAFFMEMBERSDETAILS")));
                    // If any field read throws, the catch below drops the whole member without
                    // output, so staffArr can end up shorter than the row count.
                    staffArr.put(mem);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            // getJSONObject(0) throws on an empty array, and the outer catch turns that into the
            // null return. The same happens when every row was dropped by the inner catch.
            staff = staffArr.getJSONObject(0);
        }catch (Exception e){}
        return staff;
    }

    /**
     * Works like get_staff_member but matches ZSERVERID instead of Z_PK. When several members
     * share one ZSERVERID, only the first row SQLite returns is kept. That order is unspecified,
     * since the query has no ORDER BY.
     */
    public static JSONObject get_staff_member_from_id(SQLiteDatabase theDB, int id){
        JSONObject staff = null;
        // id 42 becomes WHERE ZSERVERID = 42, a numeric literal. Whether a row matches depends on
        // how ZSERVERID values are stored and compared under the column's affinity.
        String QUERY = String.format(Locale.getDefault(),"SELECT Z_PK, ZROLE, ZSERVERID, ZSTABLE, ZLASTUPDATE, ZADDRESS, ZBILLINGADDRESS, ZBUSINESSADDRESS, ZBUSINESSNAME, ZCONTACTDETAILS, ZEMAIL, ZLANDLINE, ZMOBILEPHONENUMBER, ZNAME, ZPRIMARYCONTACT, ZSTAFFMEMBERSDETAILS FROM ZSTAFFMEMBER WHERE ZSERVERID = %d",id);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray staffArr = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject mem = new JSONObject();
                    mem.put("Z_PK", cursor.getString(cursor.getColumnIndex("Z_PK")));
                    mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                    mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                    mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                    mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                    mem.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                    mem.put("ZBILLINGADDRESS", cursor.getString(cursor.getColumnIndex("ZBILLINGADDRESS")));
                    mem.put("ZBUSINESSADDRESS", cursor.getString(cursor.getColumnIndex("ZBUSINESSADDRESS")));
                    mem.put("ZBUSINESSNAME", cursor.getString(cursor.getColumnIndex("ZBUSINESSNAME")));
                    mem.put("ZCONTACTDETAILS", cursor.getString(cursor.getColumnIndex("ZCONTACTDETAILS")));
                    mem.put("ZEMAIL", cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                    mem.put("ZLANDLINE", cursor.getString(cursor.getColumnIndex("ZLANDLINE")));
                    mem.put("ZMOBILEPHONENUMBER", cursor.getString(cursor.getColumnIndex("ZMOBILEPHONENUMBER")));
                    mem.put("ZPRIMARYCONTACT", cursor.getString(cursor.getColumnIndex("ZPRIMARYCONTACT")));
                    mem.put("ZSTAFFMEMBERSDETAILS", cursor.getString(cursor.getColumnIndex("ZSTAFFMEMBERSDETAILS")));
                    staffArr.put(mem);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            // As in get_staff_member, no match yields null through the caught exception, not an
            // empty object.
            staff = staffArr.getJSONObject(0);
        }catch (Exception e){}
        return staff;
    }

    /**
     * Finds a staff member by exact ZNAME within one stable and returns an object holding only
     * Z_PK. It returns null when there is no match. The name comparison follows the column's
     * collation.
     */
    public static JSONObject get_staff_member_local_from_name_and_stable(SQLiteDatabase theDB, String name, int stable_pk){
        JSONObject staff = null;
        String QUERY = "SELECT Z_PK FROM ZSTAFFMEMBER WHERE ZNAME = ? AND ZSTABLE = ?";
        // Both values go in as bound string arguments, so a name containing quotes needs no
        // escaping, and stable_pk 3 is passed as "3". rawQuery throws on a null bind value before
        // the try is entered, so name must not be null.
        Cursor cursor = theDB.rawQuery(QUERY, new String[]{name, String.valueOf(stable_pk)});
        JSONArray staffArr = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject mem = new JSONObject();
                    mem.put("Z_PK", cursor.getString(cursor.getColumnIndex("Z_PK")));
                    staffArr.put(mem);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            // Only Z_PK is read. A caller needing other fields has to do a further lookup, such as
            // get_staff_member with this value.
            staff = staffArr.getJSONObject(0);
        }catch (Exception e){}
        return staff;
    }

    /**
     * Returns every ZSTAFFMEMBER ordered by ZNAME, but puts only six keys in each object: Z_PK,
     * ZNAME, ZROLE, ZSERVERID, ZSTABLE and ZLASTUPDATE. get_all_staff_members_a17 runs the same
     * query and keeps all sixteen.
     */
    public static JSONArray get_all_staff_members(SQLiteDatabase theDB){
        String QUERY = "SELECT Z_PK, ZROLE, ZSERVERID, ZSTABLE, ZLASTUPDATE, ZADDRESS, ZBILLINGADDRESS, ZBUSINESSADDRESS, ZBUSINESSNAME, ZCONTACTDETAILS, ZEMAIL, ZLANDLINE, ZMOBILEPHONENUMBER, ZNAME, ZPRIMARYCONTACT, ZSTAFFMEMBERSDETAILS FROM ZSTAFFMEMBER ORDER BY ZNAME;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray staffArr = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject mem = new JSONObject();
                mem.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                staffArr.put(mem);
            }catch(Exception e){}
            // Advancing outside the try keeps the loop moving after a row whose reads fail. That
            // row is omitted without any output.
            cursor.moveToNext();
        }
        return staffArr;
    }

    /**
     * Returns every ZFARRIERSERVICES row ordered by ZSERVERID, with eleven text fields per object.
     * Z_PK is not selected, so ZSERVERID is the only row identifier in the result.
     */
    public static JSONArray get_all_farrier_services(SQLiteDatabase theDB){
        // ORDER BY ZSERVERID sorts by the stored values. Numeric ids come out as 2, 10, 11, while
        // ids stored as text would sort as 10, 11, 2.
        String QUERY = "SELECT ZSERVERID, ZCURRENCY, ZDATE, ZHORSEID, ZINVOICEID, ZLASTUPDATED, ZNOTE, ZPRICE, ZDESCRIPTION, ZSTAFFID, ZSTATUS FROM ZFARRIERSERVICES ORDER BY ZSERVERID;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray services = new JSONArray();
        // The array is created before the loop, so an empty table returns an empty array, never
        // null.
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject service = new JSONObject();
                service.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                service.put("ZCURRENCY", cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                service.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                service.put("ZHORSEID", cursor.getString(cursor.getColumnIndex("ZHORSEID")));
                service.put("ZINVOICEID", cursor.getString(cursor.getColumnIndex("ZINVOICEID")));
                service.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                service.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                service.put("ZPRICE", cursor.getString(cursor.getColumnIndex("ZPRICE")));
                service.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                service.put("ZSTAFFID", cursor.getString(cursor.getColumnIndex("ZSTAFFID")));
                service.put("ZSTATUS", cursor.getString(cursor.getColumnIndex("ZSTATUS")));
                services.put(service);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return services;
    }

    /**
     * Returns every ZFARRIERSERVICESLIST row ordered by ZSERVERID. Each object carries the three
     * price columns ZPRICEEUR, ZPRICEGBP and ZPRICEUSD side by side, instead of the single ZPRICE
     * with ZCURRENCY that ZFARRIERSERVICES rows have.
     */
    public static JSONArray get_all_farrier_services_list(SQLiteDatabase theDB){
        String QUERY = "SELECT ZSERVERID, ZUSERID, ZPRICEEUR, ZPRICEGBP, ZPRICEUSD, ZLASTUPDATED, ZDESCRIPTION FROM ZFARRIERSERVICESLIST ORDER BY ZSERVERID;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray services = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject service = new JSONObject();
                service.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                service.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                service.put("ZPRICEEUR", cursor.getString(cursor.getColumnIndex("ZPRICEEUR")));
                service.put("ZPRICEGBP", cursor.getString(cursor.getColumnIndex("ZPRICEGBP")));
                service.put("ZPRICEUSD", cursor.getString(cursor.getColumnIndex("ZPRICEUSD")));
                service.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                service.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                services.put(service);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return services;
    }

    /**
     * Returns every ZFARRIERCALENDAR row ordered by ZSERVERID, with nine fields per object. ZDATE
     * and ZREMINDER come back as text, whatever number or string is stored in them.
     */
    public static JSONArray get_all_farrier_calendar(SQLiteDatabase theDB){
        String QUERY = "SELECT ZSERVERID, ZADDRESS, ZCALENDARID, ZDATE, ZNOTE, ZLASTUPDATED, ZREMINDER, ZTITLE, ZUSERID FROM ZFARRIERCALENDAR ORDER BY ZSERVERID;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray entries = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                entry.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                entry.put("ZCALENDARID", cursor.getString(cursor.getColumnIndex("ZCALENDARID")));
                entry.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                entry.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                entry.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                entry.put("ZREMINDER", cursor.getString(cursor.getColumnIndex("ZREMINDER")));
                entry.put("ZTITLE", cursor.getString(cursor.getColumnIndex("ZTITLE")));
                entry.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                entries.put(entry);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return entries;
    }

    /**
     * Looks up one ZFARRIERSERVICES row by ZSERVERID and returns it with the same eleven keys as
     * get_all_farrier_services. It returns null when nothing matches or the row cannot be read.
     */
    public static JSONObject get_farrier_services_from_id(SQLiteDatabase theDB, int id){
        JSONObject service = null;
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZCURRENCY, ZDATE, ZHORSEID, ZINVOICEID, ZLASTUPDATED, ZNOTE, ZPRICE, ZDESCRIPTION, ZSTAFFID, ZSTATUS FROM ZFARRIERSERVICES WHERE ZSERVERID = %d",id);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray serviceArr = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    data.put("ZCURRENCY", cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                    data.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                    data.put("ZHORSEID", cursor.getString(cursor.getColumnIndex("ZHORSEID")));
                    data.put("ZINVOICEID", cursor.getString(cursor.getColumnIndex("ZINVOICEID")));
                    data.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                    data.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                    data.put("ZPRICE", cursor.getString(cursor.getColumnIndex("ZPRICE")));
                    data.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                    data.put("ZSTAFFID", cursor.getString(cursor.getColumnIndex("ZSTAFFID")));
                    data.put("ZSTATUS", cursor.getString(cursor.getColumnIndex("ZSTATUS")));
                    serviceArr.put(data);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            // The first collected object is the answer. An empty array makes getJSONObject throw,
            // and the catch below turns that into null.
            service = serviceArr.getJSONObject(0);
        }catch (Exception e){}
        return service;
    }

    /**
     * Returns the services whose ZHORSEID equals horse_id, newest server id first. No match gives an
     * empty array; null comes back only when the outer try fails.
     */
    public static JSONArray get_farrier_services_from_horse_id(SQLiteDatabase theDB, String horse_id){
        JSONArray services;
        String QUERY = "SELECT ZSERVERID, ZCURRENCY, ZDATE, ZHORSEID, ZINVOICEID, ZLASTUPDATED, ZNOTE, ZPRICE, ZDESCRIPTION, ZSTAFFID, ZSTATUS FROM ZFARRIERSERVICES WHERE ZHORSEID = ? ORDER BY ZSERVERID DESC";
        // The horse id is bound as a string, so it matches a stored value only under SQLite's usual
        // comparison rules for the column's affinity.
        Cursor cursor = theDB.rawQuery(QUERY, new String[]{horse_id});
        services = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // Each row is filled inside its own try. One unreadable row is therefore dropped,
                // and the rest still arrive in descending ZSERVERID order.
                try {
                    JSONObject data = new JSONObject();
                    data.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    data.put("ZCURRENCY", cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                    data.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                    data.put("ZHORSEID", cursor.getString(cursor.getColumnIndex("ZHORSEID")));
                    data.put("ZINVOICEID", cursor.getString(cursor.getColumnIndex("ZINVOICEID")));
                    data.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                    data.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                    data.put("ZPRICE", cursor.getString(cursor.getColumnIndex("ZPRICE")));
                    data.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                    data.put("ZSTAFFID", cursor.getString(cursor.getColumnIndex("ZSTAFFID")));
                    data.put("ZSTATUS", cursor.getString(cursor.getColumnIndex("ZSTATUS")));
                    services.put(data);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            // Rows already collected are thrown away here, so the caller gets null rather than a
            // partial list.
            services=null;
        }
        return services;
    }

    /**
     * Looks up one ZFARRIERSERVICESLIST row by ZSERVERID, returning its seven fields, or null when
     * nothing matches.
     */
    public static JSONObject get_farrier_services_list_from_id(SQLiteDatabase theDB, int id){
        JSONObject farrierservice = null;
        // %s prints the int through its toString, so id 15 gives WHERE ZSERVERID = 15.
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZUSERID, ZPRICEEUR, ZPRICEGBP, ZPRICEUSD, ZLASTUPDATED, ZDESCRIPTION FROM ZFARRIERSERVICESLIST WHERE ZSERVERID = %s ORDER BY ZSERVERID;",id);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray services = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject service = new JSONObject();
                    service.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    service.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                    service.put("ZPRICEEUR", cursor.getString(cursor.getColumnIndex("ZPRICEEUR")));
                    service.put("ZPRICEGBP", cursor.getString(cursor.getColumnIndex("ZPRICEGBP")));
                    service.put("ZPRICEUSD", cursor.getString(cursor.getColumnIndex("ZPRICEUSD")));
                    service.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                    service.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                    services.put(service);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            // When several rows share the id, only the first one returned is kept; none gives null
            // through the catch below.
            farrierservice = services.getJSONObject(0);
        }catch (Exception e){}
        return farrierservice;
    }

    /**
     * Looks up one ZFARRIERCALENDAR row by ZSERVERID and returns its nine fields, or null when
     * none matches. When several rows share the id, the first is kept.
     */
    public static JSONObject get_farrier_calendar_from_id(SQLiteDatabase theDB, int id){
        JSONObject farriercalendar = null;
        // As in get_farrier_services_list_from_id, the id is inserted with %s, so id 8 yields
        // WHERE ZSERVERID = 8.
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZADDRESS, ZCALENDARID, ZDATE, ZNOTE, ZLASTUPDATED, ZREMINDER, ZTITLE, ZUSERID FROM ZFARRIERCALENDAR WHERE ZSERVERID = %s ORDER BY ZSERVERID;",id);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray entries = new JSONArray();
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                    entry.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                    entry.put("ZCALENDARID", cursor.getString(cursor.getColumnIndex("ZCALENDARID")));
                    entry.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                    entry.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                    entry.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                    entry.put("ZREMINDER", cursor.getString(cursor.getColumnIndex("ZREMINDER")));
                    entry.put("ZTITLE", cursor.getString(cursor.getColumnIndex("ZTITLE")));
                    entry.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                    entries.put(entry);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            farriercalendar = entries.getJSONObject(0);
        }catch (Exception e){}
        return farriercalendar;
    }

    /**
     * Returns every ZSTAFFMEMBER ordered by ZNAME with all sixteen selected columns. This is the
     * full form of what get_all_staff_members returns with six keys.
     */
    public static JSONArray get_all_staff_members_a17(SQLiteDatabase theDB){
        String QUERY = "SELECT Z_PK, ZROLE, ZSERVERID, ZSTABLE, ZLASTUPDATE, ZADDRESS, ZBILLINGADDRESS, ZBUSINESSADDRESS, ZBUSINESSNAME, ZCONTACTDETAILS, ZEMAIL, ZLANDLINE, ZMOBILEPHONENUMBER, ZNAME, ZPRIMARYCONTACT, ZSTAFFMEMBERSDETAILS FROM ZSTAFFMEMBER ORDER BY ZNAME;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray staffArr = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject mem = new JSONObject();
                mem.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                mem.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                mem.put("ZBILLINGADDRESS", cursor.getString(cursor.getColumnIndex("ZBILLINGADDRESS")));
                mem.put("ZBUSINESSADDRESS",  cursor.getString(cursor.getColumnIndex("ZBUSINESSADDRESS")));
                mem.put("ZBUSINESSNAME", cursor.getString(cursor.getColumnIndex("ZBUSINESSNAME")));
                mem.put("ZCONTACTDETAILS", cursor.getString(cursor.getColumnIndex("ZCONTACTDETAILS")));
                mem.put("ZEMAIL", cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                mem.put("ZLANDLINE", cursor.getString(cursor.getColumnIndex("ZLANDLINE")));
                mem.put("ZMOBILEPHONENUMBER", cursor.getString(cursor.getColumnIndex("ZMOBILEPHONENUMBER")));
                mem.put("ZPRIMARYCONTACT", cursor.getString(cursor.getColumnIndex("ZPRIMARYCONTACT")));
                mem.put("ZSTAFFMEMBERSDETAILS", cursor.getString(cursor.getColumnIndex("ZSTAFFMEMBERSDETAILS")));
                staffArr.put(mem);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return staffArr;
    }

    /**
     * Counts all ZSTAFFMEMBER rows through a compiled statement, whose simpleQueryForLong reads
     * the single value of the first row.
     */
    public static int get_number_of_staff(SQLiteDatabase db){
        SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM ZSTAFFMEMBER");

        int count=0;
        try{
            long all_staff = stmt.simpleQueryForLong();
            // The long is narrowed to int, so counts stay exact up to 2147483647.
            count = (int)all_staff;
        }catch (Exception e ){}
        return count;
    }

    /**
     * Returns the staff of one stable that have one ZROLE, ordered by ZNAME, with all sixteen
     * fields. No match gives an empty array.
     */
    public static JSONArray get_staff_members(SQLiteDatabase theDB, int stable_pk, int role){
        // Both ints are formatted in as numbers: stable_pk 2 and role 1 give WHERE ZSTABLE = 2 AND
        // ZROLE = 1. A member appears only when both conditions hold.
        String QUERY = String.format(Locale.getDefault(),"SELECT Z_PK, ZROLE, ZSERVERID, ZSTABLE, ZLASTUPDATE, ZADDRESS, ZBILLINGADDRESS, ZBUSINESSADDRESS, ZBUSINESSNAME, ZCONTACTDETAILS, ZEMAIL, ZLANDLINE, ZMOBILEPHONENUMBER, ZNAME, ZPRIMARYCONTACT, ZSTAFFMEMBERSDETAILS FROM ZSTAFFMEMBER WHERE ZSTABLE = %d AND ZROLE = %d ORDER BY ZNAME;", stable_pk, role);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray staffArr = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject mem = new JSONObject();
                mem.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                mem.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                mem.put("ZBILLINGADDRESS", cursor.getString(cursor.getColumnIndex("ZBILLINGADDRESS")));
                mem.put("ZBUSINESSADDRESS",  cursor.getString(cursor.getColumnIndex("ZBUSINESSADDRESS")));
                mem.put("ZBUSINESSNAME", cursor.getString(cursor.getColumnIndex("ZBUSINESSNAME")));
                mem.put("ZCONTACTDETAILS", cursor.getString(cursor.getColumnIndex("ZCONTACTDETAILS")));
                mem.put("ZEMAIL", cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                mem.put("ZLANDLINE", cursor.getString(cursor.getColumnIndex("ZLANDLINE")));
                mem.put("ZMOBILEPHONENUMBER", cursor.getString(cursor.getColumnIndex("ZMOBILEPHONENUMBER")));
                mem.put("ZPRIMARYCONTACT", cursor.getString(cursor.getColumnIndex("ZPRIMARYCONTACT")));
                mem.put("ZSTAFFMEMBERSDETAILS", cursor.getString(cursor.getColumnIndex("ZSTAFFMEMBERSDETAILS")));
                staffArr.put(mem);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return staffArr;
    }

    /**
     * Returns staff members whose ZLASTUPDATE lies strictly between dateFrom and dateTo. Each has
     * the sixteen staff fields plus StableID taken from the joined ZSTABLE row.
     */
    public static JSONArray get_staff_members_to_sync(SQLiteDatabase theDB, long dateFrom, long dateTo){
        // The INNER JOIN keeps only members whose ZSTABLE equals the Z_PK of an existing stable,
        // so a member pointing at a missing stable is left out even inside the window. With
        // dateFrom 500 and dateTo 900, a member stamped 700 is returned and one stamped 900 is
        // not.
        String QUERY = String.format(Locale.getDefault(),"SELECT sm.Z_PK, sm.ZROLE, sm.ZSERVERID, sm.ZSTABLE, sm.ZLASTUPDATE, sm.ZADDRESS, sm.ZBILLINGADDRESS, sm.ZBUSINESSADDRESS, sm.ZBUSINESSNAME, sm.ZCONTACTDETAILS, sm.ZEMAIL, sm.ZLANDLINE, sm.ZMOBILEPHONENUMBER, sm.ZNAME, sm.ZPRIMARYCONTACT, sm.ZSTAFFMEMBERSDETAILS, s.ZSERVERID as StableID FROM ZSTAFFMEMBER sm INNER JOIN ZSTABLE s ON s.Z_PK = sm.ZSTABLE WHERE sm.ZLASTUPDATE > %d AND sm.ZLASTUPDATE < %d ORDER BY sm.ZNAME;", dateFrom, dateTo);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray staffArr = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject mem = new JSONObject();
                mem.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                mem.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                mem.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                mem.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                mem.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                mem.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                mem.put("ZADDRESS", cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                mem.put("ZBILLINGADDRESS", cursor.getString(cursor.getColumnIndex("ZBILLINGADDRESS")));
                mem.put("ZBUSINESSADDRESS",  cursor.getString(cursor.getColumnIndex("ZBUSINESSADDRESS")));
                mem.put("ZBUSINESSNAME", cursor.getString(cursor.getColumnIndex("ZBUSINESSNAME")));
                mem.put("ZCONTACTDETAILS", cursor.getString(cursor.getColumnIndex("ZCONTACTDETAILS")));
                mem.put("ZEMAIL", cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                mem.put("ZLANDLINE", cursor.getString(cursor.getColumnIndex("ZLANDLINE")));
                mem.put("ZMOBILEPHONENUMBER", cursor.getString(cursor.getColumnIndex("ZMOBILEPHONENUMBER")));
                mem.put("ZPRIMARYCONTACT", cursor.getString(cursor.getColumnIndex("ZPRIMARYCONTACT")));
                mem.put("ZSTAFFMEMBERSDETAILS", cursor.getString(cursor.getColumnIndex("ZSTAFFMEMBERSDETAILS")));
                // StableID is the stable's ZSERVERID, read through the alias given in the query.
                // ZSTABLE above holds the stable's Z_PK instead.
                mem.put("StableID", cursor.getString(cursor.getColumnIndex("StableID")));
                staffArr.put(mem);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return staffArr;
    }

    /**
     * Returns ZFARRIERSERVICES rows ordered by ZSERVERID with the same eleven keys as
     * get_all_farrier_services.
     */
    public static JSONArray get_farrier_services_to_sync(SQLiteDatabase theDB, long dateFrom, long dateTo){
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZCURRENCY, ZDATE, ZHORSEID, ZINVOICEID, ZLASTUPDATED, ZNOTE, ZPRICE, ZDESCRIPTION, ZSTAFFID, ZSTATUS FROM ZFARRIERSERVICES ORDER BY ZSERVERID;", dateFrom, dateTo);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray services = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject service = new JSONObject();
                service.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                service.put("ZCURRENCY", cursor.getString(cursor.getColumnIndex("ZCURRENCY")));
                service.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                service.put("ZHORSEID", cursor.getString(cursor.getColumnIndex("ZHORSEID")));
                service.put("ZINVOICEID", cursor.getString(cursor.getColumnIndex("ZINVOICEID")));
                service.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                service.put("ZNOTE", cursor.getString(cursor.getColumnIndex("ZNOTE")));
                service.put("ZPRICE", cursor.getString(cursor.getColumnIndex("ZPRICE")));
                service.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                service.put("ZSTAFFID", cursor.getString(cursor.getColumnIndex("ZSTAFFID")));
                service.put("ZSTATUS", cursor.getString(cursor.getColumnIndex("ZSTATUS")));
                services.put(service);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return services;
    }

    /**
     * Returns ZFARRIERSERVICESLIST rows ordered by ZSERVERID with the same seven keys as
     * get_all_farrier_services_list.
     */
    public static JSONArray get_farrier_services_list_to_sync(SQLiteDatabase theDB, long dateFrom, long dateTo){
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZUSERID, ZPRICEEUR, ZPRICEGBP, ZPRICEUSD, ZLASTUPDATED, ZDESCRIPTION FROM ZFARRIERSERVICESLIST ORDER BY ZSERVERID;", dateFrom, dateTo);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray services = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject service = new JSONObject();
                service.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                service.put("ZUSERID", cursor.getString(cursor.getColumnIndex("ZUSERID")));
                service.put("ZPRICEEUR", cursor.getString(cursor.getColumnIndex("ZPRICEEUR")));
                service.put("ZPRICEGBP", cursor.getString(cursor.getColumnIndex("ZPRICEGBP")));
                service.put("ZPRICEUSD", cursor.getString(cursor.getColumnIndex("ZPRICEUSD")));
                service.put("ZLASTUPDATED", cursor.getString(cursor.getColumnIndex("ZLASTUPDATED")));
                service.put("ZDESCRIPTION", cursor.getString(cursor.getColumnIndex("ZDESCRIPTION")));
                services.put(service);
            }catch(Exception e){}
            cursor.moveToNext();
        }
        return services;
    }

    /**
     * Reads every horse joined to its stable, ordered by the horse's ZNAME, and stores the array
     * in u60_list_holder.horses; nothing is returned. Horses whose ZSTABLE matches no ZSTABLE row
     * are not loaded.
     */
    public static void load_horses(SQLiteDatabase theDB){
        // STABLE_PK is s.Z_PK, which the join condition makes equal to h.ZSTABLE. Both keys
        // therefore hold the same text for each horse.
        String QUERY = "SELECT h.Z_PK, h.ZNAME, h.ZSERVERID, h.ZROLE, h.ZYOB, h.ZRFID, h.ZHEIGHT, h.ZDATEOFDEATH, h.ZPASSPORTNUMBER, h.ZCONDITION, h.ZCOLOUR, h.ZBREEDDAD, h.ZBREEDMOM, h.ZBREEDGRANPADAD, h.ZBREEDGRANMADAD, h.ZBREEDGRANPAMOM, h.ZBREEDGRANMAMOM, h.ZPETNAME, h.ZIMMAGINE, h.ZRUGTYPE, h.ZBREED, h.ZSTABLE, h.ZISCLIPPED, h.ZISPONY, h.ZLASTUPDATE, h.ZIMAGE, s.Z_PK as STABLE_PK FROM ZHORSE h INNER JOIN ZSTABLE s ON s.Z_PK = h.ZSTABLE ORDER BY h.ZNAME;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject horse = new JSONObject();
                System.out.println(cursor);
                horse.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                horse.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                horse.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                horse.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                horse.put("ZYOB", cursor.getString(cursor.getColumnIndex("ZYOB")));
                horse.put("ZRFID", cursor.getString(cursor.getColumnIndex("ZRFID")));
                horse.put("ZHEIGHT", cursor.getString(cursor.getColumnIndex("ZHEIGHT")));
                horse.put("ZDATEOFDEATH", cursor.getString(cursor.getColumnIndex("ZDATEOFDEATH")));
                horse.put("ZPASSPORTNUMBER", cursor.getString(cursor.getColumnIndex("ZPASSPORTNUMBER")));
                horse.put("ZCONDITION", cursor.getString(cursor.getColumnIndex("ZCONDITION")));
                horse.put("ZCOLOUR", cursor.getString(cursor.getColumnIndex("ZCOLOUR")));
                horse.put("ZBREEDDAD", cursor.getString(cursor.getColumnIndex("ZBREEDDAD")));
                horse.put("ZBREEDMOM", cursor.getString(cursor.getColumnIndex("ZBREEDMOM")));
                horse.put("ZBREEDGRANPADAD", cursor.getString(cursor.getColumnIndex("ZBREEDGRANPADAD")));
                horse.put("ZBREEDGRANMADAD", cursor.getString(cursor.getColumnIndex("ZBREEDGRANMADAD")));
                horse.put("ZBREEDGRANPAMOM", cursor.getString(cursor.getColumnIndex("ZBREEDGRANPAMOM")));
                horse.put("ZBREEDGRANMAMOM", cursor.getString(cursor.getColumnIndex("ZBREEDGRANMAMOM")));
                horse.put("ZPETNAME", cursor.getString(cursor.getColumnIndex("ZPETNAME")));
                horse.put("ZIMMAGINE",  cursor.getString(cursor.getColumnIndex("ZIMMAGINE")));
                horse.put("ZBREED",  cursor.getString(cursor.getColumnIndex("ZBREED")));
                horse.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                horse.put("ZISCLIPPED", cursor.getString(cursor.getColumnIndex("ZISCLIPPED")));
                horse.put("ZISPONY", cursor.getString(cursor.getColumnIndex("ZISPONY")));
                horse.put("ZRUGTYPE", cursor.getString(cursor.getColumnIndex("ZRUGTYPE")));
                horse.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                horse.put("STABLE_PK", cursor.getString(cursor.getColumnIndex("STABLE_PK")));
                // The horse image is a blob. An empty or NULL one becomes the empty string;
                // anything else becomes Base64 text wrapped at 76 characters with a trailing
                // newline, as in get_stables_to_sync.
                byte[] img = cursor.getBlob(cursor.getColumnIndex("ZIMAGE"));
                if (img != null && img.length > 0){
                    horse.put("ZIMAGE", Base64.encodeToString(img, Base64.DEFAULT));
                }else{
                    horse.put("ZIMAGE", "");
                }
                items.put(horse);
            }catch (JSONException e){

            }catch(Exception e){
                // Other failures print a stack trace and drop the row. A JSONException above is
                // dropped without any output.
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        // The stored array replaces the previous one only after the whole cursor has been walked.
        u60_list_holder.horses = items;
    }

    /**
     * Returns horses joined to their stables, ordered by horse ZNAME. Beside the fields of
     * load_horses it adds ZWEIGHT and the stable's ZSERVERID, ZNAME and ZADDRESS under StableID,
     * StableName and StableAddress. It leaves out ZIMAGE and STABLE_PK.
     */
    public static JSONArray get_horses_to_sync(SQLiteDatabase theDB, long dateFrom, long dateTo){
        String QUERY = String.format(Locale.getDefault(),"SELECT h.Z_PK, h.ZNAME, h.ZSERVERID, h.ZROLE, h.ZYOB, h.ZRFID, h.ZHEIGHT, h.ZWEIGHT, h.ZDATEOFDEATH, h.ZPASSPORTNUMBER, h.ZCONDITION, h.ZCOLOUR, h.ZBREEDDAD, h.ZBREEDMOM, h.ZBREEDGRANPADAD, h.ZBREEDGRANMADAD, h.ZBREEDGRANPAMOM, h.ZBREEDGRANMAMOM, h.ZPETNAME, h.ZIMMAGINE, h.ZBREED, h.ZSTABLE, h.ZISCLIPPED, h.ZISPONY, h.ZRUGTYPE, h.ZLASTUPDATE, s.ZSERVERID as StableID, s.ZNAME as StableName, s.ZADDRESS as StableAddress FROM ZHORSE h INNER JOIN ZSTABLE s ON s.Z_PK = h.ZSTABLE ORDER BY h.ZNAME;", dateFrom, dateTo);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject horse = new JSONObject();
                horse.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                horse.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                horse.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                horse.put("ZROLE", cursor.getString(cursor.getColumnIndex("ZROLE")));
                horse.put("ZYOB", cursor.getString(cursor.getColumnIndex("ZYOB")));
                horse.put("ZRFID", cursor.getString(cursor.getColumnIndex("ZRFID")));
                horse.put("ZHEIGHT", cursor.getString(cursor.getColumnIndex("ZHEIGHT")));
                horse.put("ZWEIGHT", cursor.getString(cursor.getColumnIndex("ZWEIGHT")));
                horse.put("ZDATEOFDEATH", cursor.getString(cursor.getColumnIndex("ZDATEOFDEATH")));
                horse.put("ZPASSPORTNUMBER", cursor.getString(cursor.getColumnIndex("ZPASSPORTNUMBER")));
                horse.put("ZCONDITION", cursor.getString(cursor.getColumnIndex("ZCONDITION")));
                horse.put("ZCOLOUR", cursor.getString(cursor.getColumnIndex("ZCOLOUR")));
                horse.put("ZBREEDDAD", cursor.getString(cursor.getColumnIndex("ZBREEDDAD")));
                horse.put("ZBREEDMOM", cursor.getString(cursor.getColumnIndex("ZBREEDMOM")));
                horse.put("ZBREEDGRANPADAD", cursor.getString(cursor.getColumnIndex("ZBREEDGRANPADAD")));
                horse.put("ZBREEDGRANMADAD", cursor.getString(cursor.getColumnIndex("ZBREEDGRANMADAD")));
                horse.put("ZBREEDGRANPAMOM", cursor.getString(cursor.getColumnIndex("ZBREEDGRANPAMOM")));
                horse.put("ZBREEDGRANMAMOM", cursor.getString(cursor.getColumnIndex("ZBREEDGRANMAMOM")));
                horse.put("ZPETNAME", cursor.getString(cursor.getColumnIndex("ZPETNAME")));
                horse.put("ZIMMAGINE",  cursor.getString(cursor.getColumnIndex("ZIMMAGINE")));
                horse.put("ZBREED",  cursor.getString(cursor.getColumnIndex("ZBREED")));
                horse.put("ZSTABLE", cursor.getString(cursor.getColumnIndex("ZSTABLE")));
                horse.put("ZISCLIPPED", cursor.getString(cursor.getColumnIndex("ZISCLIPPED")));
                horse.put("ZISPONY", cursor.getString(cursor.getColumnIndex("ZISPONY")));
                horse.put("ZRUGTYPE", cursor.getString(cursor.getColumnIndex("ZRUGTYPE")));
                horse.put("ZLASTUPDATE", cursor.getString(cursor.getColumnIndex("ZLASTUPDATE")));
                // The aliases keep the stable's ZSERVERID and ZNAME apart from the horse's own
                // columns of the same names.
                horse.put("StableID", cursor.getString(cursor.getColumnIndex("StableID")));
                horse.put("StableName", cursor.getString(cursor.getColumnIndex("StableName")));
                horse.put("StableAddress", cursor.getString(cursor.getColumnIndex("StableAddress")));
                items.put(horse);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Reports whether at least one ZREGISTRATION row is joined to an existing horse. It runs the
     * same query as get_registrations_to_sync, so at the moment of the call true means that method
     * would find at least one row.
     */
    public static boolean registratons_need_to_sync(SQLiteDatabase theDB){
        boolean retCode = false;
        String QUERY = "SELECT r.Z_PK, r.ZTEMPERATURE, r.ZHUMIDITY, r.ZDOWNLOADED, r.ZDATE, r.ZHORSE, r.ZRUGTYPE, h.ZNAME as HorseName, h.ZSERVERID as HorseID FROM ZREGISTRATION r INNER JOIN ZHORSE h ON h.Z_PK = r.ZHORSE;";

        Cursor cursor = theDB.rawQuery(QUERY, null);
        try {
            cursor.moveToFirst();
            // One matching row is enough to return true; the remaining rows are never read.
            if (cursor.isAfterLast() == false) {
                retCode = true;
            }
        }catch (Exception e){e.printStackTrace();}

        // A failure caught above prints its stack trace and leaves false as the result.
        return retCode;
    }

    /**
     * Returns every registration whose ZHORSE matches a horse's Z_PK, in whatever order SQLite
     * yields them, since the query has no ORDER BY. The INNER JOIN leaves out registrations of a
     * horse absent from ZHORSE.
     */
    public static JSONArray get_registrations_to_sync(SQLiteDatabase theDB){
        String QUERY = "SELECT r.Z_PK, r.ZTEMPERATURE, r.ZHUMIDITY, r.ZDOWNLOADED, r.ZDATE, r.ZHORSE, r.ZRUGTYPE, h.ZNAME as HorseName, h.ZSERVERID as HorseID FROM ZREGISTRATION r INNER JOIN ZHORSE h ON h.Z_PK = r.ZHORSE;";

        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            System.out.println("GET REG TO SYNC");
            try {

                JSONObject reg = new JSONObject();
                reg.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                reg.put("ZTEMPERATURE", cursor.getString(cursor.getColumnIndex("ZTEMPERATURE")));
                reg.put("ZHUMIDITY", cursor.getString(cursor.getColumnIndex("ZHUMIDITY")));
                reg.put("ZRUGTYPE", cursor.getString(cursor.getColumnIndex("ZRUGTYPE")));
                reg.put("ZDOWNLOADED", cursor.getString(cursor.getColumnIndex("ZDOWNLOADED")));
                reg.put("ZDATE", cursor.getString(cursor.getColumnIndex("ZDATE")));
                // ZHORSE is the horse's Z_PK as stored on the registration, while HorseID is that
                // horse's ZSERVERID from the join. Each object thus carries both keys for the same
                // horse.
                reg.put("ZHORSE", cursor.getString(cursor.getColumnIndex("ZHORSE")));
                reg.put("HorseID", cursor.getString(cursor.getColumnIndex("HorseID")));
                items.put(reg);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Returns the ZSERVERID and ZTYPE of each ZDELETED row whose ZDATE is strictly after dateFrom.
     * There is no upper bound and no ordering.
     */
    public static JSONArray get_deleted_to_sync(SQLiteDatabase theDB, long dateFrom){
        // With dateFrom 1000, a row dated 1000 is excluded and one dated 1001 is included.
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID, ZTYPE FROM ZDELETED WHERE ZDATE > %d;", dateFrom);

        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject del = new JSONObject();
                del.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                del.put("ZTYPE", cursor.getString(cursor.getColumnIndex("ZTYPE")));
                items.put(del);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Returns the ZDELETED rows that match both serverID and type, each as an object with only
     * ZSERVERID. The array is empty when none match, so its length tells whether such an entry
     * exists.
     */
    public static JSONArray get_deleted(SQLiteDatabase theDB, int serverID, int type){
        // serverID 5 and type 2 give WHERE ZSERVERID = 5 AND ZTYPE = 2. The same ZSERVERID under
        // another type does not match.
        String QUERY = String.format(Locale.getDefault(),"SELECT ZSERVERID FROM ZDELETED WHERE ZSERVERID = %d AND ZTYPE = %d;", serverID, type);

        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject del = new JSONObject();
                del.put("ZSERVERID", cursor.getString(cursor.getColumnIndex("ZSERVERID")));
                items.put(del);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Reads every ZBEACON row, ordered by ZNAME, into u60_list_holder.beacons, with Z_PK, ZNAME,
     * ZHORSE and ZUUID as text; nothing is returned.
     */
    public static void load_beacons(SQLiteDatabase theDB){
        String QUERY = "SELECT Z_PK, ZNAME, ZHORSE, ZUUID FROM ZBEACON ORDER BY ZNAME;";
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject beacon = new JSONObject();
                beacon.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                beacon.put("ZNAME", cursor.getString(cursor.getColumnIndex("ZNAME")));
                beacon.put("ZHORSE", cursor.getString(cursor.getColumnIndex("ZHORSE")));
                beacon.put("ZUUID", cursor.getString(cursor.getColumnIndex("ZUUID")));
                items.put(beacon);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        // Assigned once after the loop, so the previous beacon list stays in place until all rows
        // are read.
        u60_list_holder.beacons = items;
    }

    /**
     * Returns every ZPURCHASEHISTORY row whose ZHORSE equals horse_pk, eight text fields each, in
     * no set order. An unknown horse_pk gives an empty array.
     */
    public static JSONArray get_purchase_histories(SQLiteDatabase theDB, int horse_pk){
        // horse_pk 4 becomes WHERE ZHORSE = 4, matching the horse's Z_PK as stored in ZHORSE.
        String QUERY = String.format(Locale.getDefault(),"SELECT Z_PK, ZAMOUNTPAID, ZPRICEPAID, ZHORSE, ZDATEOFPURCHASE, ZDATESOLD, ZNAMEOFBUYER, ZPURCHASEDFROM FROM ZPURCHASEHISTORY WHERE ZHORSE = %d;", horse_pk );
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                purchase.put("ZAMOUNTPAID", cursor.getString(cursor.getColumnIndex("ZAMOUNTPAID")));
                purchase.put("ZPRICEPAID", cursor.getString(cursor.getColumnIndex("ZPRICEPAID")));
                purchase.put("ZHORSE", cursor.getString(cursor.getColumnIndex("ZHORSE")));
                purchase.put("ZDATEOFPURCHASE", cursor.getString(cursor.getColumnIndex("ZDATEOFPURCHASE")));
                purchase.put("ZDATESOLD", cursor.getString(cursor.getColumnIndex("ZDATESOLD")));
                purchase.put("ZNAMEOFBUYER", cursor.getString(cursor.getColumnIndex("ZNAMEOFBUYER")));
                purchase.put("ZPURCHASEDFROM", cursor.getString(cursor.getColumnIndex("ZPURCHASEDFROM")));
                items.put(purchase);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Returns an array holding at most one object: the horse's ZREGISTRATION row with the greatest
     * ZDATE. The array is empty when the horse has no registration.
     */
    public static JSONArray get_horse_local_registrations(SQLiteDatabase theDB, int horse_pk ){
        // ORDER BY r.ZDATE DESC LIMIT 1 keeps only the newest row, so with dates 10, 30 and 20 the
        // row dated 30 is returned. The join with ZHORSE only filters here, since no horse column
        // is selected.
        String QUERY = String.format(Locale.getDefault(),"SELECT r.Z_PK, r.ZTEMPERATURE, r.ZHUMIDITY, r.ZRUGTYPE, r.ZDATE FROM ZREGISTRATION r INNER JOIN ZHORSE h ON h.Z_PK = r.ZHORSE WHERE h.Z_PK = %d ORDER BY r.ZDATE DESC LIMIT 1", horse_pk);
        Cursor cursor = theDB.rawQuery(QUERY, null);
        JSONArray items = new JSONArray();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            try {
                JSONObject reg = new JSONObject();
                reg.put("Z_PK",  cursor.getString(cursor.getColumnIndex("Z_PK")));
                // These keys are renamed from the column names: Temperature, Humidity, RugType and
                // RegistrationDate, while Z_PK keeps its name. Readers of this array must use
                // these keys rather than the Z-prefixed ones.
                reg.put("Temperature", cursor.getString(cursor.getColumnIndex("ZTEMPERATURE")));
                reg.put("Humidity", cursor.getString(cursor.getColumnIndex("ZHUMIDITY")));
                reg.put("RugType", cursor.getString(cursor.getColumnIndex("ZRUGTYPE")));
                reg.put("RegistrationDate", cursor.getString(cursor.getColumnIndex("ZDATE")));
                items.put(reg);
            }catch (JSONException e){

            }catch(Exception e){

            }
            cursor.moveToNext();
        }
        return items;
    }
}
