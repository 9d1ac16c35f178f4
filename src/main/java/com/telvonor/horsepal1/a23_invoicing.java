/*
 * Runs a farrier's invoicing screens in one activity, with the mode chosen by the ID_TABELLA
 * extra: a services list and its edit form, adding a service to a horse, generating invoices from
 * pending services by horse, stable or owner, the invoice list and details with an email send, and
 * an appointment calendar. onCreate starts a network speed test and calls reloadItems, which sets
 * the title and bottom button, then fills arrItems from local helper rows (parseLocalData) or from
 * the server (getCloudData); both end in loadList, which binds the list or shows a form. Server
 * lists wait for the speed test. Moving between modes relaunches this activity with its own intent
 * and a new ID_TABELLA. onBottomButtonClick saves, generates or sends, posting to the server when
 * the network tested good and writing straight to the local tables when it did not.
 */
package com.telvonor.horsepal1;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a23_invoicing extends u10_base_activity {

    /**
     * Mode number, read once in onCreate from the ID_TABELLA extra. When the extra is absent it is
     * 0, the invoice list. Every switch in the class keys on it. It never changes during an
     * instance's life, so moving to another mode means starting a new instance with a different
     * extra.
     */
    private int id_tabella;
    TextView mTitle;
    /**
     * Bound in loadList to the input fields of the form for modes 2, 3 and 12, and read back by
     * onBottomButtonClick. In list modes they stay null, and the bottom-button branches for those
     * modes never read them.
     */
    EditText text1, text2, text3, text4, text5;
    Button a23_btn_bottom;
    ListView a23_lst_tabelle;
    /**
     * One map of strings per list row, shared by the parsers, the cloud loaders, the adapters and
     * the save code. The adapters are built on this same list, so a clear or remove shows up once
     * the adapter is notified or replaced. The loaders only append, so callers clear it first when
     * a mode is reloaded.
     */
    ArrayList<HashMap<String, String>> arrItems;
    /**
     * Rows returned by the u05_cursor_helper calls for the local modes 1, 3 and 11. parseLocalData
     * reads them by keys such as ZSERVERID and ZDESCRIPTION.
     */
    protected JSONArray localItems;
    /**
     * Compared only against "YES" (add a service) and "NO" (edit one), taken from the ISNEW extra.
     * The mode 2 title, the form prefill and the choice of server endpoint all follow it.
     */
    String isNew = "";
    /**
     * mReminder is "ON" or "OFF", following the reminder switch in mode 12. It is set when that
     * form is built, and the appointment save both stores it and decides by it whether to make a
     * device calendar event.
     */
    String horseName, mReminder;
    /**
     * Set from the HORSEID extra in modes 3 and 4. In modes 9 and 10 the generate button fills it
     * from the first listed row instead.
     */
    String horseID;
    /**
     * CURRENCY extra for mode 3. It picks which stored price column fills the price field, and it
     * is sent and stored with the new horse service.
     */
    String stableCurrency;
    Context mContext;
    /**
     * Running sum of the integer prices listed for invoice generation. The loader adds each row's
     * price, the row's remove button subtracts it, and the generate call posts the result as
     * Total. For example, rows priced 40 and 25 give 65, and removing the 25 row leaves 40.
     */
    int total;
    /**
     * Starts true, and only a speed-test answer under 2000 ms sets it false. While it is true,
     * saves are written only to the local tables, the generate and send buttons do nothing, and
     * getCloudData closes the screen with the not-reachable message.
     */
    Boolean isPoorNetwork=true;
    // Cloud lists wait for the speed test, which answers after onCreate and onResume have run.
    boolean speedTestDone, cloudDataWaiting;
    /**
     * Created with the activity on the main thread, so the timeout runnable runs on the main
     * looper. doSpeedTest posts it 2000 ms ahead, and both speed-test callbacks remove it.
     */
    Handler speedTimeoutHandler = new Handler();
    /**
     * Fires only when the test file has not arrived within 2000 ms. Cancelling the call makes
     * OkHttp report it through onFailure, which marks the test done and leaves isPoorNetwork true.
     */
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };

    /**
     * Kept in a field so the timeout runnable can cancel the request that doSpeedTest started.
     */
    Call speedCall;

    /**
     * Bound to the main thread. The speed-test callbacks run on an OkHttp background thread and
     * post cloudDataRunnable here, so reloadItems and the views it touches are handled on the main
     * thread.
     */
    Handler cloudDataHandler = new Handler();
    /**
     * Reruns the whole setup for the mode rather than the single deferred request. getCloudData
     * drops the URL it was given when it defers, and reloadItems builds the same URL again from
     * id_tabella and the intent extras.
     */
    Runnable cloudDataRunnable = new Runnable() {
        @Override
        public void run() {
            reloadItems();
        }
    };

    /**
     * These indexes follow the column order of EVENT_PROJECTION below. Only PROJECTION_ID_INDEX is
     * read, to take the id of the calendar that mode 12 writes into.
     */
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_ID_INDEX = 0;
    /**
     * Columns fetched when looking up a device calendar for a new appointment. Keep their order in
     * step with the index constants above.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
    };

    /**
     * The order of steps matters. setToolbarAndTitle assigns mTitle, which reloadItems writes to.
     * doSpeedTest must be started before reloadItems so that cloud modes can find the test pending
     * and register as waiting instead of failing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a23_invoicing);

        // SET TOOLBAR AND TITLE
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setToolbarAndTitle then works on the action bar provided by the toolbar installed here.
        setSupportActionBar(toolbar);
        setToolbarAndTitle();

        // TEST SPEED
        doSpeedTest();

        // DEFINE / INITIALIZE VARIABLES

        total=0;
        // isNew is read only in modes 2 and 12 and in the mode 2 save, and the callers that open
        // mode 2 always put ISNEW.
        isNew = getIntent().getStringExtra("ISNEW");
        arrItems = new ArrayList<HashMap<String, String>>();
        a23_lst_tabelle = (ListView) findViewById(R.id.a23_lst_tabelle);
        a23_btn_bottom = (Button) findViewById(R.id.a23_btn_bottom);
        // A missing extra gives 0, which makes this the invoice list.
        id_tabella = getIntent().getIntExtra("ID_TABELLA", 0);

        // In cloud modes the speed test has not answered yet at this point, so this call only sets
        // cloudDataWaiting. The rows arrive once cloudDataRunnable runs.
        reloadItems();

    }

    /**
     * The modes listed here are reloaded every time the screen comes back to the front. Rows added
     * or changed in a screen opened from them, which closes with finish, therefore appear on
     * return. Each case clears arrItems first, because onCreate already filled it in local modes
     * and the loaders only append.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("ON RESUME");

        switch (id_tabella) {

            // Reruns the full setup, including title and button, and parses the local services
            // list again.
            case 1:
                arrItems.clear();
                reloadItems();
                break;

            // total is reset together with the rows so that prices are not counted twice. The
            // horse id stored here is the one the generate button sends.
            case 4:
                arrItems.clear();
                total = 0;
                horseID = getIntent().getStringExtra("HORSEID");
                // LOAD DATA
                getCloudData("https://backend.example/apiv2/GetHorseServices?id=" + horseID + "&type=pending");
                break;

            // Reloads the stable choices, so returning from an invoice screen shows a fresh list
            // instead of rows appended twice.
            case 7:
                arrItems.clear();
                // LOAD DATA
                getCloudData("https://backend.example/apiv2/GetInvoiceStables.php");
                break;

            case 8:
                arrItems.clear();
                // LOAD DATA
                getCloudData("https://backend.example/apiv2/GetInvoiceOwners.php");
                break;

            // The calendar rows come only from here, because reloadItems for mode 11 sets only the
            // title and button.
            case 11:
                arrItems.clear();
                localItems = u05_cursor_helper.get_all_farrier_calendar(db);
                parseLocalData();
                break;
        }
    }

    /**
     * Sets up one mode: its title, its bottom button, and where its rows come from. Local modes go
     * through parseLocalData, cloud modes through getCloudData, and the form modes 2 and 12
     * straight to loadList. cloudDataRunnable also calls it after the speed test, so each cloud
     * case must build its URL from intent extras, which are still present then.
     */
    private void reloadItems() {

        switch (id_tabella) {
            // Invoice list. Each row's button opens mode 5 for that invoice.
            case 0: { // INVOICES
                mTitle.setText("INVOICES");
                getCloudData("https://backend.example/apiv2/GetInvoices.php");
            }
            break;

            // Services list. ADD NEW opens mode 2 with ISNEW set to YES, and each row's edit
            // button opens mode 2 with NO.
            case 1: { // SERVICES EXPENSE TYPE
                a23_btn_bottom.setText("ADD NEW");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("SERVICES");
                localItems = u05_cursor_helper.get_all_farrier_services_list(db);
                parseLocalData();
            }
            break;

            // Form mode. The list is hidden, and loadList shows the service form and prefills it
            // when editing. Any ISNEW value other than YES or NO leaves the title unchanged.
            case 2: { // ADD SERVICE
                a23_btn_bottom.setText("SAVE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                if (isNew.equals("YES")) {
                    mTitle.setText("ADD SERVICE");
                } else if (isNew.equals("NO")) {
                    mTitle.setText("EDIT SERVICE");
                }

                a23_lst_tabelle.setVisibility(View.INVISIBLE);
                loadList();
            }
            break;

            // The caller supplies horse id, name and stable currency. The services are parsed into
            // arrItems, but loadList for mode 3 shows the form; the services appear as a list only
            // after the select button is pressed.
            case 3: { // ADD SERVICE TO HORSE
                a23_btn_bottom.setText("SAVE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("ADD SERVICE TO HORSE");
                horseID = getIntent().getStringExtra("HORSEID");
                horseName = getIntent().getStringExtra("HORSENAME");
                stableCurrency = getIntent().getStringExtra("CURRENCY");

                localItems = u05_cursor_helper.get_all_farrier_services_list(db);
                parseLocalData();
            }
            break;

            // Pending services of one horse. The URL uses the HORSEID extra directly, while
            // onResume also copies that extra into horseID for the generate call.
            case 4: { // GENERATE INVOICE
                a23_btn_bottom.setText("GENERATE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("GENERATE INVOICE");
                getCloudData("https://backend.example/apiv2/GetHorseServices?id=" + getIntent().getStringExtra("HORSEID") + "&type=pending");

            }
            break;

            // INVOICEID is either the server row id from the invoice list or the body returned by
            // AddInvoice after generating.
            case 5: { // INVOICE DETAILS
                a23_btn_bottom.setText("SEND EMAIL TO OWNER");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("INVOICE DETAILS");

                String InvoiceID = getIntent().getStringExtra("INVOICEID");
                // LOAD DATA
                getCloudData("https://backend.example/apiv2/GetInvoicesDetails.php?invoiceid=" + InvoiceID);
            }
            break;
            // No data source: parseLocalData writes three fixed choices, and the bottom button is
            // removed from the layout.
            case 6: { // CREATE INVOICE BY
                a23_btn_bottom.setVisibility(View.GONE);
                mTitle.setText("CREATE INVOICE");
                parseLocalData();

            }
            break;
            // Lists the stables to invoice. Picking one opens mode 9 with that stable's id.
            case 7: { // SELECT STABLE for INVOICE

                a23_btn_bottom.setVisibility(View.GONE);
                mTitle.setText("SELECT STABLE");
                getCloudData("https://backend.example/apiv2/GetInvoiceStables.php");
            }
            break;
            // Lists the owners to invoice. Picking one opens mode 10 with that owner's id.
            case 8: { // SELECT OWNER for INVOICE

                a23_btn_bottom.setVisibility(View.GONE);
                mTitle.setText("SELECT OWNER");
                getCloudData("https://backend.example/apiv2/GetInvoiceOwners.php");
            }
            break;
            // Pending services for a whole stable, requested with type pendingstable. The rows and
            // the generate flow are shared with modes 4 and 10.
            case 9: { // GENERATE INVOICE BY STABLE

                a23_btn_bottom.setText("GENERATE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("Generate Invoice");
                String StableID = getIntent().getStringExtra("STABLEID");

                getCloudData("https://backend.example/apiv2/GetHorseServices?id=" + StableID + "&type=pendingstable");
            }
            break;
            // Pending services for one owner, requested with type pendingall.
            case 10: { // GENERATE INVOICE BY OWNER

                a23_btn_bottom.setText("GENERATE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("Generate Invoice");
                String OwnerID = getIntent().getStringExtra("OWNERID");

                getCloudData("https://backend.example/apiv2/GetHorseServices?id=" + OwnerID + "&type=pendingall");
            }
            break;
            // Only the title and button are set here; onResume loads the calendar rows.
            case 11: { // CALENDAR
                a23_btn_bottom.setText("ADD NEW");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("CALENDAR");


            }
            break;
            // Appointment form. The list is hidden, and loadList shows the fields and wires the
            // date and time pickers.
            case 12: { // ADD APPOINTMENT
                a23_btn_bottom.setText("SAVE");
                a23_btn_bottom.setVisibility(View.VISIBLE);
                mTitle.setText("ADD APPOINTMENT");


                a23_lst_tabelle.setVisibility(View.INVISIBLE);
                loadList();
            }
            break;

        }
    }

    /**
     * Turns localItems, or a fixed list in mode 6, into row maps, then calls loadList. Shown keys
     * carry a label prefix, while the keys ending in 1 keep raw values for the edit form and the
     * select list. For example, a row with ZPRICEEUR "30" gives "Price EUR: 30" and ZPRICEEUR1
     * "30". A missing key throws JSONException, which is caught here: the rows after it are
     * skipped and loadList is not reached.
     */
    private void parseLocalData() {

        switch (id_tabella) {

            case 1:
            // Mode 3 needs the same service rows as mode 1, so that picking one can fill the
            // description and the price in the stable's currency.
            case 3: {

                try {
                    for (int i = 0; i < localItems.length(); i++) {
                        JSONObject item = localItems.getJSONObject(i);
                        HashMap<String, String> service = new HashMap<>();

                        service.put("ZSERVERID", item.getString("ZSERVERID"));
                        service.put("ZDESCRIPTION", "Name: " + item.getString("ZDESCRIPTION"));
                        service.put("ZPRICEEUR", "Price EUR: " + item.getString("ZPRICEEUR"));
                        service.put("ZDESCRIPTION1", item.getString("ZDESCRIPTION"));
                        service.put("ZPRICEEUR1", item.getString("ZPRICEEUR"));
                        service.put("ZPRICEUSD", item.getString("ZPRICEUSD"));
                        service.put("ZPRICEGBP", item.getString("ZPRICEGBP"));

                        arrItems.add(service);

                    }
                    loadList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            // The order of these labels matters, because the mode 6 click handler in loadList
            // picks its action by position 0, 1 or 2.
            case 6: {

                ArrayList<String> data = new ArrayList<String>();
                data.add("Create invoice by Stable");
                data.add("Create invoice by Horse");
                data.add("Create invoice by Owner");

                for (int i = 0; i < data.size(); i++) {
                    HashMap<String, String> service = new HashMap<>();
                    service.put("ZNAME", data.get(i));
                    arrItems.add(service);
                }
                loadList();
            }
            break;

            // ZCALENDARID and ZSERVERID stay unlabelled, because the delete button parses the
            // first as a device event id and sends the second to the server and the local delete.
            case 11:
                try {
                    for (int i = 0; i < localItems.length(); i++) {
                        JSONObject item = localItems.getJSONObject(i);
                        HashMap<String, String> service = new HashMap<>();

                        service.put("ZSERVERID", item.getString("ZSERVERID"));
                        service.put("ZADDRESS", "Address: " + item.getString("ZADDRESS"));
                        service.put("ZCALENDARID", item.getString("ZCALENDARID"));
                        service.put("ZDATE", "Date: " + item.getString("ZDATE"));
                        service.put("ZNOTE", "Note: " + item.getString("ZNOTE"));
                        service.put("ZLASTUPDATED", item.getString("ZLASTUPDATED"));
                        service.put("ZREMINDER", "Reminder: " + item.getString("ZREMINDER"));
                        service.put("ZTITLE", "Title: " + item.getString("ZTITLE"));

                        arrItems.add(service);

                    }
                    loadList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Binds arrItems to a fresh adapter in list modes, or shows and fills the form in modes 2, 3
     * and 12, and wires the buttons and clicks that open other modes or remove rows. Every parse
     * and loader ends here, so it runs again whenever rows are rebuilt.
     */
    private void loadList() {

        switch (id_tabella) {

            case 0: {

                // The three keys fill the three view ids in order. The row button opens the
                // details for that row's server id (ZSERVERID), not for the shown invoice number.
                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_invoices,
                        new String[]{"ZINVOICEID", "ZINVOICEDATE", "ZTOTAL"},
                        new int[]{R.id.item_name, R.id.item_price, R.id.item_date}) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        Button b = (Button) v.findViewById(R.id.a04_btn_edit);

                        // position is the row that getView is binding, captured when the listener
                        // is made. Views are rebound whenever the adapter is notified, so the
                        // captured position stays current.
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // getIntent returns this activity's own intent, so these extras
                                // stay on it too. The new instance also receives every extra
                                // already there, such as HORSEID. id_tabella was read in onCreate,
                                // so this screen keeps its mode.
                                Intent intent = getIntent();
                                intent.putExtra("ID_TABELLA", 5);
                                intent.putExtra("INVOICEID", arrItems.get(position).get("ZSERVERID"));

                                // With CLEAR_TOP, the details screen replaces this list in the
                                // task instead of stacking on top of it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                        return v;
                    }
                };

                a23_lst_tabelle.setAdapter(mAdapter);

            }
            break;

            case 1: {

                System.out.println("SL " + arrItems);
                // Shows the labelled name and EUR price. The edit button passes the raw copies, so
                // the form gets plain numbers and not labelled text.
                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_services,
                        new String[]{"ZDESCRIPTION", "ZPRICEEUR"},
                        new int[]{R.id.item_name, R.id.item_price}) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        Button b = (Button) v.findViewById(R.id.a04_btn_edit);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // Opens the form in edit mode. ZSERVERID travels with it so the
                                // save can name the server row and the local row to update.
                                Intent intent = getIntent();
                                intent.putExtra("ID_TABELLA", 2);
                                intent.putExtra("ZSERVERID", arrItems.get(position).get("ZSERVERID"));
                                intent.putExtra("ZDESCRIPTION", arrItems.get(position).get("ZDESCRIPTION1"));
                                intent.putExtra("ZPRICEEUR", arrItems.get(position).get("ZPRICEEUR1"));
                                intent.putExtra("ZPRICEUSD", arrItems.get(position).get("ZPRICEUSD"));
                                intent.putExtra("ZPRICEGBP", arrItems.get(position).get("ZPRICEGBP"));
                                intent.putExtra("ISNEW", "NO");

                                startActivity(intent);

                            }
                        });
                        return v;
                    }
                };

                a23_lst_tabelle.setAdapter(mAdapter);

            }
            break;

            case 2: {

                // When editing, the fields are filled from the extras: USD goes into text3 and GBP
                // into text4, the same field order the save code reads.
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.a23_farrier_add_services);
                linearLayout.setVisibility(View.VISIBLE);

                text1 = (EditText) findViewById(R.id.a23_farrier_service_add_1);
                text2 = (EditText) findViewById(R.id.a23_farrier_service_add_2);
                text3 = (EditText) findViewById(R.id.a23_farrier_service_add_3);
                text4 = (EditText) findViewById(R.id.a23_farrier_service_add_4);

                if (isNew.equals("NO")) {

                    text1.setText(getIntent().getStringExtra("ZDESCRIPTION"));
                    text2.setText(getIntent().getStringExtra("ZPRICEEUR"));
                    text3.setText(getIntent().getStringExtra("ZPRICEUSD"));
                    text4.setText(getIntent().getStringExtra("ZPRICEGBP"));
                }
            }
            break;

            case 3: {

                // Add-to-horse form. text1 holds the horse name, text2 and text3 the chosen
                // service's name and price, and text4 today's date as yyyy-MM-dd, which the save
                // posts as the service date.
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.a23_farrier_add_service_to_horse);
                linearLayout.setVisibility(View.VISIBLE);

                text1 = (EditText) findViewById(R.id.a23_farrier_service_add_to_horse_1);
                text2 = (EditText) findViewById(R.id.a23_farrier_service_add_to_horse_2);
                text3 = (EditText) findViewById(R.id.a23_farrier_service_add_to_horse_3);
                text4 = (EditText) findViewById(R.id.a23_farrier_service_add_to_horse_4);

                Date c = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = df.format(c);

                // Because the horse name is prefilled, the save path's check that text1 is
                // non-empty holds whenever the HORSENAME extra was given.
                text1.setText(horseName);
                text4.setText(formattedDate);

                // Each press installs a new row-click handler and a new adapter over arrItems. It
                // shows only the raw service names, hides the form and shows the list; a row tap
                // fills the form and swaps back.
                Button selectBtn = (Button) findViewById(R.id.a23_farrier_service_add_to_horse_select);

                // SELECTS SERVICE BTN

                selectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        a23_lst_tabelle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Log.i("TEST", "onListItemClick: " + position);
                                text2.setText(arrItems.get(position).get("ZDESCRIPTION1"));

                                // The price column follows the stable currency. A currency other
                                // than these three leaves the price field as it was.
                                if (stableCurrency.equals("EUR")) {
                                    text3.setText(arrItems.get(position).get("ZPRICEEUR1"));
                                } else if (stableCurrency.equals("GBP")) {
                                    text3.setText(arrItems.get(position).get("ZPRICEGBP"));
                                } else if (stableCurrency.equals("USD")) {
                                    text3.setText(arrItems.get(position).get("ZPRICEUSD"));
                                }

                                linearLayout.setVisibility(View.VISIBLE);
                                a23_lst_tabelle.setVisibility(View.INVISIBLE);

                            }
                        });
                        // get servces
                        System.out.println("ITEMS " + arrItems);
                        // The same row layout as the services list, with its edit button hidden
                        // and the name padded so that only the name shows.
                        ListAdapter mAdapter = new SimpleAdapter(a23_invoicing.this, arrItems, R.layout.farrier_list_services,
                                new String[]{"ZDESCRIPTION1"},
                                new int[]{R.id.item_name}) {

                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);

                                Button b = (Button) v.findViewById(R.id.a04_btn_edit);
                                TextView tv = (TextView) v.findViewById(R.id.item_name);
                                tv.setPadding(10, 30, 0, 0);

                                b.setVisibility(View.GONE);

                                return v;
                            }
                        };

                        a23_lst_tabelle.setAdapter(mAdapter);

                        // INVISIBLE keeps the form's space in the layout while the list is in
                        // front.
                        linearLayout.setVisibility(View.INVISIBLE);
                        a23_lst_tabelle.setVisibility(View.VISIBLE);
                    }
                });
            }
            break;

            case 4:
            case 9:
            case 10: {
                // Modes 4, 9 and 10 list pending services with their name, price with currency
                // symbol, and date. The row button drops that service from the invoice: it
                // subtracts the row's raw price from total and removes the row. Whatever rows
                // remain when generate is pressed become the invoice.
                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_services_generate_invoice,
                        new String[]{"ZDESCRIPTION", "ZPRICE", "ZDATE"},
                        new int[]{R.id.item_name, R.id.item_price, R.id.item_date}) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        Button b = (Button) v.findViewById(R.id.a04_btn_edit);
                        // This stays in step with the loader, which added the same ZPRICE1 value
                        // with Integer.parseInt. It therefore subtracts exactly what was counted.
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // An empty price was not counted in the total (see the loader).
                                if (!arrItems.get(position).get("ZPRICE1").equals("")) {
                                    total = total - Integer.parseInt(arrItems.get(position).get("ZPRICE1"));
                                }
                                System.out.println("TOTAL " + total);
                                // notifyDataSetChanged rebinds the rows on screen, so every
                                // button's captured position matches the list after the removal.
                                arrItems.remove(position);
                                notifyDataSetChanged();
                            }
                        });
                        return v;
                    }
                };

                a23_lst_tabelle.setAdapter(mAdapter);
            }
            break;

            case 5: { // INVOICE DETAILS

                // The invoice header is read from the first row. The loader copies the
                // invoice-wide fields into every row of the details response, so any row would do.
                // With an empty response, get(0) throws; the try around loadList in getCloudData
                // catches it, and nothing is shown.
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.a23_farrier_invoice_details);
                linearLayout.setVisibility(View.VISIBLE);

                ListView lv = (ListView) findViewById(R.id.a23_lst_tabelle1);

                TextView heading1 = (TextView) findViewById(R.id.a23_invoincing_farrier_heading1);
                TextView heading2 = (TextView) findViewById(R.id.a23_invoincing_farrier_heading2);
                TextView heading3 = (TextView) findViewById(R.id.a23_invoincing_farrier_heading3);
                TextView heading4 = (TextView) findViewById(R.id.a23_invoincing_farrier_heading4);
                heading1.setText(arrItems.get(0).get("Heading1"));
                heading2.setText(arrItems.get(0).get("Heading2"));
                heading3.setText(arrItems.get(0).get("Heading3"));
                heading4.setText(arrItems.get(0).get("Heading4"));

                TextView toName = (TextView) findViewById(R.id.a23_invoincing_farrier_to_name);
                TextView toAddress = (TextView) findViewById(R.id.a23_invoincing_farrier_to_address);
                TextView toEmail = (TextView) findViewById(R.id.a23_invoincing_farrier_to_email);
                TextView toPhone = (TextView) findViewById(R.id.a23_invoincing_farrier_to_phone);
                TextView invoiceNumber = (TextView) findViewById(R.id.a23_invoincing_farrier_invoice_number);
                TextView invoiceDate = (TextView) findViewById(R.id.a23_invoincing_farrier_invoice_date);

                toName.setText(arrItems.get(0).get("Name"));
                toAddress.setText(arrItems.get(0).get("Address"));
                toEmail.setText(arrItems.get(0).get("Email"));
                toPhone.setText(arrItems.get(0).get("Phone"));
                invoiceNumber.setText(arrItems.get(0).get("InvoiceID"));
                invoiceDate.setText(arrItems.get(0).get("InvoiceDate"));

                // The line items go in a second list inside the details layout. Horse name,
                // description and price fill the three view ids in that order.
                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_invoice_details,
                        new String[]{"HorseName", "Description", "Price"},
                        new int[]{R.id.item_name, R.id.item_price, R.id.item_date}) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        return v;
                    }
                };

                lv.setAdapter(mAdapter);
            }
            break;

            case 6: {
                // Position 0 opens the stable picker (mode 7). Position 1 opens the horse picker
                // in a01_tabelle with request code 1, answered in onActivityResult. Position 2
                // opens the owner picker (mode 8).
                a23_lst_tabelle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                        if (position == 0) {
                            Intent intent = getIntent();
                            intent.putExtra("ID_TABELLA", 7);
                            startActivity(intent);
                        } else if (position == 1) {
                            Intent intent = new Intent(a23_invoicing.this, a01_tabelle.class);
                            intent.putExtra("ID_TABELLA", 21);
                            startActivityForResult(intent, 1);
                        } else if (position == 2) {
                            Intent intent = getIntent();
                            intent.putExtra("ID_TABELLA", 8);
                            startActivity(intent);
                        }

                    }
                });

                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_1_row,
                        new String[]{"ZNAME"},
                        new int[]{R.id.item_name});

                a23_lst_tabelle.setAdapter(mAdapter);
            }
            break;

            case 7: {
                // A tap opens mode 9 with the stable id of the tapped row. The intent keeps the
                // extras already on it.
                a23_lst_tabelle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

                        Intent intent = getIntent();
                        intent.putExtra("ID_TABELLA", 9);
                        intent.putExtra("STABLEID", arrItems.get(position).get("StableID"));

                        startActivity(intent);
                    }
                });

                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_1_row,
                        new String[]{"StableName"},
                        new int[]{R.id.item_name});

                a23_lst_tabelle.setAdapter(mAdapter);
            }
            break;


            case 8: {
                // A tap opens mode 10 with the owner id of the tapped row.
                a23_lst_tabelle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {


                        Intent intent = getIntent();
                        intent.putExtra("ID_TABELLA", 10);
                        intent.putExtra("OWNERID", arrItems.get(position).get("OwnerID"));

                        startActivity(intent);

                    }
                });

                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_1_row,
                        new String[]{"OwnerName"},
                        new int[]{R.id.item_name});

                a23_lst_tabelle.setAdapter(mAdapter);
            }
            break;

            case 11: {
                // Calendar rows with five labelled fields. The row button deletes the device
                // event, then deletes the appointment on the server when the network is good, and
                // removes the local row and list entry.
                ListAdapter mAdapter = new SimpleAdapter(this, arrItems, R.layout.farrier_list_calendar,
                        new String[]{"ZTITLE", "ZDATE", "ZADDRESS", "ZNOTE", "ZREMINDER"},
                        new int[]{R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5}) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        Button b = (Button) v.findViewById(R.id.a04_btn_edit);


                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The row tapped, kept by itself: an earlier delete still under way moves the
                                // positions once it removes its own row.
                                final HashMap<String, String> entry = arrItems.get(position);
                                // Deletes the device event through the id stored when the
                                // appointment was saved. The stored id is parsed as a long, so it
                                // must be a number string; appointments saved without an event
                                // hold 0.
                                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(String.valueOf(arrItems.get(position).get("ZCALENDARID"))));
                                getContentResolver().delete(deleteUri, null, null);

                                u05_cursor_helper.load_horses(db);

                                // The row's server id goes both in the query string and in the
                                // form body of the remove request.
                                String token = appSettings.getString("access_token", "");
                                String id = "?ID=" + arrItems.get(position).get("ZSERVERID");

                                // With a good network, the local row is removed once the server
                                // call returns, from its callback. Otherwise it is removed right
                                // away, with a bound where argument.
                                if (!isPoorNetwork) {

                                    if (token.length() > 0 && id.length() > 0) {
                                        final OkHttpClient client = new OkHttpClient();
                                        final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                                        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                                        message.setText(getResources().getString(R.string.deleting));

                                        RequestBody formBody = new FormBody.Builder()
                                                .add("ID", arrItems.get(position).get("ZSERVERID"))
                                                .build();


                                        Request request = new Request.Builder()
                                                .url("https://backend.example/apiv2/RemoveCalendarFarrier.php" + id)
                                                .addHeader("Authorization", "bearer " + token)
                                                .method("POST", RequestBody.create(null, new byte[0]))
                                                .post(formBody)
                                                .build();

                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a23_invoicing.this);
                                        dialogBuilder.setView(view);
                                        final AlertDialog dialog = dialogBuilder.show();

                                        // The callbacks run on an OkHttp thread, so the local
                                        // delete and the list change are posted to the main
                                        // thread. A network failure, a non-2xx reply and a 200 all
                                        // remove the row. Only a 2xx other than 200, for example
                                        // 204, leaves it.
                                        client.newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                dialog.cancel();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        db.delete("ZFARRIERCALENDAR", "ZSERVERID=" + entry.get("ZSERVERID"), null);
                                                        // remove(Object) drops the first map equal in
                                                        // content to the captured entry, which is the tapped
                                                        // row unless two rows hold identical values.
                                                        arrItems.remove(entry);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                dialog.cancel();
                                                // The body is read in full and discarded, which also
                                                // closes the response.
                                                response.body().string();
                                                if (!response.isSuccessful()) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            System.out.println("DELETE INTERNET ERROR");
                                                            db.delete("ZFARRIERCALENDAR", "ZSERVERID=" + entry.get("ZSERVERID"), null);
                                                            arrItems.remove(entry);
                                                            notifyDataSetChanged();
                                                        }
                                                    });

                                                } else {
                                                    if (response.code() == 200) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                System.out.println("DELETE INTERNET ESUCCESS");
                                                                db.delete("ZFARRIERCALENDAR", "ZSERVERID=" + entry.get("ZSERVERID"), null);
                                                                arrItems.remove(entry);
                                                                notifyDataSetChanged();

                                                            }
                                                        });
                                                    } else {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                        });
                                    }
                                } else {
                                    // Poor network: only the local row and the list entry go. The
                                    // server keeps its copy.
                                    db.delete("ZFARRIERCALENDAR", "ZSERVERID=?", new String[]{entry.get("ZSERVERID")});
                                    arrItems.remove(entry);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                        return v;
                    }
                };

                a23_lst_tabelle.setAdapter(mAdapter);

            }
            break;

            case 12: {

                // Appointment form: title, note, date, address and time. The date and time fields
                // open pickers instead of taking typed text.
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.a23_farrier_add_calendar);
                linearLayout.setVisibility(View.VISIBLE);

                text1 = (EditText) findViewById(R.id.a23_farrier_calendar_add_1);
                text2 = (EditText) findViewById(R.id.a23_farrier_calendar_add_2);
                text3 = (EditText) findViewById(R.id.a23_farrier_calendar_add_3);
                text4 = (EditText) findViewById(R.id.a23_farrier_calendar_add_4);
                text5 = (EditText) findViewById(R.id.a23_farrier_calendar_add_5);

                final Calendar myCalendar = Calendar.getInstance();

                // Writes the picked date as dd/MM/yyyy into text3. The save joins it with the time
                // and parses both with the matching pattern dd/MM/yyyy HH:mm.
                final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

                        text3.setText(sdf.format(myCalendar.getTime()));
                    }

                };

                // myCalendar is shared between this click and the date listener, so reopening the
                // picker starts on the date picked last.
                text3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(a23_invoicing.this, date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                text5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker();
                    }
                });

                // mReminder takes the switch's current state when the form is built. Turning the
                // switch on asks for calendar read and write permission with request code 2. The
                // save checks both permissions again, so after a refusal the appointment is saved
                // without a device event.
                Switch reminder=(Switch)findViewById(R.id.a23_reminder);
                mReminder = reminder.isChecked() ? "ON" : "OFF";
                reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                          mReminder="ON";
                          ActivityCompat.requestPermissions(a23_invoicing.this, new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, 2);
                        }else{
                            mReminder="OFF";
                        }
                    }
                });

            }
            break;
        }
    }

    /**
     * Answers the horse picker opened from the mode 6 menu. The horse's SERVERID comes back as an
     * int and goes on as a string in HORSEID, and the screen opens mode 4 for that horse. A
     * missing extra gives "0".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The horse picked for "Create invoice by Horse" (a01_tabelle 21).
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent intent = getIntent();
            intent.putExtra("ID_TABELLA", 4);
            intent.putExtra("HORSEID", String.valueOf(data.getIntExtra("SERVERID", 0)));
            startActivity(intent);
        }
    }

    /**
     * Opens a 12-hour time picker that starts at the current time. The picked time is written
     * without zero padding, so 9 h 5 min becomes "9:5", which the save's HH:mm pattern still reads
     * as 09:05.
     */
    public void showTimePicker(){
        // Get Current Time
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        text5.setText(hourOfDay + ":"+ minute);
                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }



    /**
     * One handler for the bottom button in every mode. token is the stored access token that all
     * server calls send as a bearer header, and the yyyy-MM-dd HH:mm timestamp is sent and stored
     * as the last-updated value.
     */
    public void onBottomButtonClick(View v) {
        String token = appSettings.getString("access_token", "");
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String formattedDate = df.format(c);


        switch (id_tabella) {
            // ADD NEW on the services list opens the form in add mode.
            case 1:
                Intent intent = getIntent();
                intent.putExtra("ID_TABELLA", 2);
                intent.putExtra("ISNEW", "YES");
                startActivity(intent);
                break;

            case 2:
                // The local row values are built first, so the server callback and the offline
                // path store the same columns. Only ZSERVERID differs: it comes from the server's
                // reply or from a random number.
                final ContentValues values = new ContentValues();
                values.clear();
                values.put("ZDESCRIPTION", text1.getText().toString());
                values.put("ZPRICEEUR",text2.getText().toString());
                values.put("ZPRICEUSD",text3.getText().toString());
                values.put("ZPRICEGBP",text4.getText().toString());
                values.put("ZUSERID", appSettings.getString("UserID", ""));
                values.put("ZLASTUPDATED", formattedDate);

                // Online saving needs a token and a non-empty description. If either is empty,
                // nothing happens: no dialog, no request and no local row.
                if (!isPoorNetwork) {
                    if (token.length() > 0 && text1.getText().toString().length() > 0) {
                        final OkHttpClient client = new OkHttpClient();
                        final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                        message.setText("Saving");

                        RequestBody formBody = null;
                        Request request = null;

                        // Price is the EUR column. Editing names the server row by ZSERVERID, and
                        // adding lets the server assign the id.
                        if (isNew.equals("NO")) {

                            formBody = new FormBody.Builder()
                                    .add("ID", getIntent().getStringExtra("ZSERVERID"))
                                    .add("Description", text1.getText().toString())
                                    .add("Price", text2.getText().toString())
                                    .add("PriceGBP", text4.getText().toString())
                                    .add("PriceUSD", text3.getText().toString())
                                    .add("LastUpdated", formattedDate)
                                    .build();


                            request = new Request.Builder()
                                    .url("https://backend.example/apiv2/UpdateService.php")
                                    .addHeader("Authorization", "bearer " + token)
                                    .method("POST", RequestBody.create(null, new byte[0]))
                                    .post(formBody)
                                    .build();


                        } else {

                            formBody = new FormBody.Builder()
                                    .add("Description", text1.getText().toString())
                                    .add("Price", text2.getText().toString())
                                    .add("PriceGBP", text4.getText().toString())
                                    .add("PriceUSD", text3.getText().toString())
                                    .add("LastUpdated", formattedDate)
                                    .build();


                            request = new Request.Builder()
                                    .url("https://backend.example/apiv2/AddNewService.php")
                                    .addHeader("Authorization", "bearer " + token)
                                    .method("POST", RequestBody.create(null, new byte[0]))
                                    .post(formBody)
                                    .build();

                        }

                        System.out.println(formBody);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setView(view);
                        final AlertDialog dialog = dialogBuilder.show();

                        // A failed request, a non-2xx reply, or a 2xx other than 200 closes the
                        // progress dialog and leaves the form open with nothing saved.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                dialog.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                dialog.cancel();
                                final String result = response.body().string();
                                if (!response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });

                                } else {
                                    if (response.code() == 200) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // finish only schedules the close, so the local
                                                // update on the next line still runs. The row is
                                                // matched by the server id that came with the edit
                                                // intent.
                                                if (isNew.equals("NO")) {

                                                    finish();
                                                    db.updateWithOnConflict("ZFARRIERSERVICESLIST", values, "ZSERVERID = " + getIntent().getStringExtra("ZSERVERID"), null, SQLiteDatabase.CONFLICT_FAIL);

                                                } else if (isNew.equals("YES")) {

                                                    // The new row takes the server's id from the reply's
                                                    // ID field. A reply without it throws JSONException,
                                                    // which is logged; finally still closes the form,
                                                    // and no local row is written.
                                                    try {
                                                        JSONObject json = new JSONObject(result);
                                                        values.put("ZSERVERID", json.getInt("ID"));
                                                        db.insertOrThrow("ZFARRIERSERVICESLIST", null, values);

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        finish();
                                                    }
                                                }
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                            }

                        });
                    }
                } else {

                    // With a poor network, only the local table changes and nothing is sent.
                    if (isNew.equals("NO")) {

                        finish();
                        db.updateWithOnConflict("ZFARRIERSERVICESLIST", values, "ZSERVERID = " + getIntent().getStringExtra("ZSERVERID"), null, SQLiteDatabase.CONFLICT_FAIL);

                    } else if (isNew.equals("YES")) {

                        // nextInt(1000) returns 0 to 999, so the local id falls between 5000 and
                        // 5999. For example, 237 gives 5237.
                        Random r = new Random();
                        int Low = 5000;
                        int Result = r.nextInt(1000) + Low;
                        values.put("ZSERVERID", Result);
                        db.insertOrThrow("ZFARRIERSERVICESLIST", null, values);
                        finish();
                    }
                }

                break;

            case 3:
                // Local row for a service given to a horse. ZSTATUS "0" marks it pending, and the
                // invoice generate step later sets it to "1". ZINVOICEID and ZNOTE start empty.
                final ContentValues values1 = new ContentValues();
                values1.clear();
                values1.put("ZCURRENCY", stableCurrency);
                values1.put("ZDATE",text4.getText().toString());
                values1.put("ZHORSEID",horseID);
                values1.put("ZINVOICEID","");
                values1.put("ZLASTUPDATED",formattedDate);
                values1.put("ZNOTE","");
                values1.put("ZPRICE",text3.getText().toString());
                values1.put("ZDESCRIPTION",text2.getText().toString());
                values1.put("ZSTAFFID",token);
                values1.put("ZSTATUS","0");

                if (!isPoorNetwork) {
                    // text1 holds the horse name prefilled by loadList, so this check in effect
                    // requires only the token.
                    if (token.length() > 0 && text1.getText().toString().length() > 0) {
                        final OkHttpClient client = new OkHttpClient();
                        final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                        message.setText("Saving");

                        RequestBody formBody = null;
                        Request request = null;


                        formBody = new FormBody.Builder()
                                .add("HorseID", horseID)
                                .add("Description", text2.getText().toString())
                                .add("Price", text3.getText().toString())
                                .add("Date", text4.getText().toString())
                                .add("Currency", stableCurrency)
                                .add("LastUpdated", formattedDate)
                                .build();

                        request = new Request.Builder()
                                .url("https://backend.example/apiv2/AddServiceToHorse.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(formBody)
                                .build();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setView(view);
                        final AlertDialog dialog = dialogBuilder.show();

                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                dialog.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                dialog.cancel();
                                final String result = response.body().string();
                                if (!response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });

                                } else {
                                    if (response.code() == 200) {

                                        // The server's ID becomes the local ZSERVERID, which is
                                        // the id that the generate step matches when it marks
                                        // services invoiced.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {

                                                    JSONObject json = new JSONObject(result);
                                                    values1.put("ZSERVERID", json.getInt("ID"));
                                                    db.insertOrThrow("ZFARRIERSERVICES", null, values1);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    finish();
                                                }
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                            }

                        });
                    }

                } else {

                    // With a poor network the service is stored only locally, with an id from 5000
                    // to 5999 drawn as in the service form.
                    Random r = new Random();
                    int Low = 5000;
                    int Result = r.nextInt(1000) + Low;
                    values1.put("ZSERVERID", Result);
                    db.insertOrThrow("ZFARRIERSERVICES", null, values1);
                    finish();
                }

                break;

            case 4:
            case 9:
            case 10:
                // Nothing left to invoice.
                if (arrItems.isEmpty()) {
                    break;
                }
                // In mode 4, onResume already set horseID from the intent. In modes 9 and 10 it is
                // taken from the first listed row, so the invoice is filed under that row's horse.
                if (horseID != null) {
                    System.out.println("iff");
                } else {
                    horseID = arrItems.get(0).get("HorseID");
                    System.out.println("else " + arrItems.get(0).get("HorseID"));
                }
                System.out.println("hid " + horseID);

                // There is no offline path here: with a poor network, or without a token, the
                // button does nothing.
                if (!isPoorNetwork) {

                    if (token.length() > 0) {
                        final OkHttpClient client = new OkHttpClient();

                        final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                        message.setText("Saving");

                        RequestBody formBody = null;
                        Request request = null;

                        // Each row map becomes a JSON object carrying its labelled display
                        // strings, its raw price and its service id "id". The server receives the
                        // rows still listed after any removals.
                        JSONArray jarray = new JSONArray(arrItems);

                        formBody = new FormBody.Builder()
                                .add("HorseID", horseID)
                                .add("json", jarray.toString())
                                .add("Total", String.valueOf(total))
                                .add("LastUpdated", formattedDate)
                                .build();

                        request = new Request.Builder()
                                .url("https://backend.example/apiv2/AddInvoice.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(formBody)
                                .build();

                        System.out.println(jarray.toString());

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a23_invoicing.this);
                        dialogBuilder.setView(view);
                        final AlertDialog dialog = dialogBuilder.show();

                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                dialog.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                dialog.cancel();
                                final String result = response.body().string();
                                if (!response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });

                                } else {
                                    if (response.code() == 200) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marks every invoiced service as billed in the
                                                // local table, matching rows by the server id kept
                                                // under "id".
                                                for (int i = 0; i < arrItems.size(); i++) {
                                                    ContentValues values = new ContentValues();
                                                    values.clear();
                                                    values.put("ZSTATUS", "1");
                                                    db.updateWithOnConflict("ZFARRIERSERVICES", values, "ZSERVERID=" + arrItems.get(i).get("id"), null, SQLiteDatabase.CONFLICT_FAIL);
                                                }
                                                System.out.println("RESULT " + result);
                                                // The reply body is used as the new invoice's id and
                                                // opens its details in mode 5, in a new instance on
                                                // top of this one.
                                                Intent intent = getIntent();
                                                intent.putExtra("ID_TABELLA", 5);
                                                intent.putExtra("INVOICEID", result);

                                                startActivity(intent);

                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                            }

                        });
                    }
                }
                break;

            case 5:

                // Asks the server to email the shown invoice. The id travels in the query string,
                // the form field exists only so the POST has a body, and the JSONArray is only
                // logged.
                if (!isPoorNetwork) {

                    if (token.length() > 0) {
                        final OkHttpClient client = new OkHttpClient();

                        final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                        TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                        message.setText("Sending Email");

                        RequestBody formBody = null;
                        Request request = null;

                        JSONArray jarray = new JSONArray(arrItems);


                        formBody = new FormBody.Builder()
                                .add("test", "")
                                .build();

                        request = new Request.Builder()
                                .url("https://backend.example/apiv2/SendInvoice.php?ID=" + getIntent().getStringExtra("INVOICEID"))
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(formBody)
                                .build();

                        System.out.println(jarray.toString());

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a23_invoicing.this);
                        dialogBuilder.setView(view);
                        final AlertDialog dialog = dialogBuilder.show();

                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                dialog.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                dialog.cancel();
                                final String result = response.body().string();
                                if (!response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });

                                } else {
                                    // Only a 200 closes the details screen. Every other outcome
                                    // just closes the progress dialog.
                                    if (response.code() == 200) {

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
                                            }
                                        });
                                    }
                                }
                            }

                        });
                    }

                }
                break;
            // ADD NEW on the calendar opens the appointment form as a new instance. On return,
            // onResume reloads the list.
            case 11:
                Intent intent1 = getIntent();
                intent1.putExtra("ID_TABELLA", 12);
                startActivity(intent1);
                break;
            case 12:

                // All five fields must be filled, or a toast asks for them and nothing is saved.
                if(text1.getText().toString().length()!=0&&text2.getText().toString().length()!=0&&text3.getText().toString().length()!=0&&text4.getText().toString().length()!=0&&text5.getText().toString().length()!=0){

                    // eventID stays 0 unless a device event is made. It is stored as ZCALENDARID
                    // and sent as CalendarID, so appointments without an event carry 0.
                    long calID = 0;
                    long eventID = 0;
                    // A device event is made only with the reminder on and both calendar
                    // permissions granted at save time.
                    if(mReminder.equals("ON")) {

    // The query takes calendars the user may at least contribute to, with the primary ones first;
    // the first row's id is used. When there is none, calID stays 0 and no event is inserted.
    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    // The device's own calendar that takes new events, its primary one first.
                    Cursor calendars = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
                            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?", new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                            CalendarContract.Calendars.IS_PRIMARY + " DESC");
                    if (calendars != null && calendars.moveToFirst()) {
                        calID = calendars.getLong(PROJECTION_ID_INDEX);
                    }
                    if (calendars != null) {
                        calendars.close();
                    }

                    // Both start and end come from the same date and time text, so the event
                    // begins and ends at the same instant. A text that does not parse throws, the
                    // catch logs it, and the appointment is still saved without an event.
                    long startMillis = 0;
                    long endMillis = 0;
                    try {
                        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                        Date date = formatter.parse(text3.getText().toString() + " " + text5.getText().toString());
                        Date date1 = formatter.parse(text3.getText().toString() + " " + text5.getText().toString());
                        Calendar beginTime = Calendar.getInstance();
                        beginTime.setTime(date);

                        startMillis = beginTime.getTimeInMillis();
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(date1);
                        endMillis = endTime.getTimeInMillis();


                        ContentResolver cr = getContentResolver();
                        ContentValues eventValues = new ContentValues();
                        eventValues.put(CalendarContract.Events.DTSTART, startMillis);
                        eventValues.put(CalendarContract.Events.DTEND, endMillis);
                        eventValues.put(CalendarContract.Events.TITLE, text1.getText().toString());
                        eventValues.put(CalendarContract.Events.DESCRIPTION, text2.getText().toString());
                        eventValues.put(CalendarContract.Events.CALENDAR_ID, calID);
                        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles");
                        // With no such calendar, or no event made, the appointment is saved without one.
                        Uri uri = calID > 0 ? cr.insert(CalendarContract.Events.CONTENT_URI, eventValues) : null;
                        // The new event's id is the last segment of the returned URI. The reminder
                        // row needs it, and it is stored so the calendar list can later delete the
                        // event.
                        if (uri != null) {
                            eventID = Long.parseLong(uri.getLastPathSegment());

                            System.out.println("EVNET EADDED " + eventID);

                            ContentValues reminders = new ContentValues();
                            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                            // 24 * 60 = 1440 minutes, so the alert comes one day before the start.
                            reminders.put(CalendarContract.Reminders.MINUTES, 24 * 60);
                            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                    }

                    // Local appointment row. ZDATE keeps the joined text as typed, for example
                    // "dd/MM/yyyy 9:5", and the calendar list shows it with a "Date: " label.
                    final ContentValues values2 = new ContentValues();
                    values2.clear();
                    values2.put("ZTITLE", text1.getText().toString());
                    values2.put("ZNOTE",text2.getText().toString());
                    values2.put("ZDATE",text3.getText().toString()+" "+text5.getText().toString());
                    values2.put("ZADDRESS",text4.getText().toString());
                    values2.put("ZREMINDER",mReminder);
                    values2.put("ZCALENDARID", eventID);
                    values2.put("ZLASTUPDATED", formattedDate);

                    // Online saving follows the same pattern as the other forms: the row is
                    // written locally only after a 200 that carries the server's ID. Any other
                    // outcome leaves the form open.
                    if (!isPoorNetwork) {
                        if (token.length() > 0 && text1.getText().toString().length() > 0) {
                            final OkHttpClient client = new OkHttpClient();
                            final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                            TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);
                            message.setText("Saving");

                            RequestBody formBody = null;
                            Request request = null;

                            formBody = new FormBody.Builder()
                                    .add("Title", text1.getText().toString())
                                    .add("Note", text2.getText().toString())
                                    .add("Date", text3.getText().toString()+" "+text5.getText().toString())
                                    .add("Address", text4.getText().toString())
                                    .add("Reminder", mReminder)
                                    .add("CalendarID", String.valueOf(eventID))
                                    .add("LastUpdated", formattedDate)
                                    .build();


                            request = new Request.Builder()
                                    .url("https://backend.example/apiv2/AddCalendarFarrier.php")
                                    .addHeader("Authorization", "bearer " + token)
                                    .method("POST", RequestBody.create(null, new byte[0]))
                                    .post(formBody)
                                    .build();

                            System.out.println(formBody);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setView(view);
                            final AlertDialog dialog = dialogBuilder.show();

                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    dialog.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    dialog.cancel();
                                    final String result = response.body().string();
                                    if (!response.isSuccessful()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });

                                    } else {
                                        if (response.code() == 200) {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        JSONObject json = new JSONObject(result);
                                                        values2.put("ZSERVERID", json.getInt("ID"));
                                                        db.insertOrThrow("ZFARRIERCALENDAR", null, values2);

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        finish();
                                                    }
                                                }
                                            });

                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                }
                                            });
                                        }
                                    }
                                }

                            });
                        }
                    } else {

                        // With a poor network the appointment is stored only locally, with an id
                        // from 5000 to 5999.
                        Random r = new Random();
                        int Low = 5000;
                        int Result = r.nextInt(1000) + Low;
                        values2.put("ZSERVERID", Result);
                        db.insertOrThrow("ZFARRIERCALENDAR", null, values2);
                        finish();
                    }
                }else{
                    Toast.makeText(this, "Please fill all the fields", Toast.LENGTH_LONG).show();
                }
                break;

        }

    }


    /**
     * Fetches a JSON array for the current mode and turns it into rows. Before the speed test ends
     * it only sets cloudDataWaiting, and cloudDataRunnable later reruns reloadItems. A poor
     * network, no connection, or no token each show an error dialog that also closes the screen.
     * Request errors show the message or body and keep the screen open.
     */
    private void getCloudData(final String cloudUrl) {

        String token = appSettings.getString("access_token", "");

        // The deferred call does not keep cloudUrl; reloadItems builds it again once the test is
        // done.
        if (!speedTestDone) {
            cloudDataWaiting = true;
            return;
        }
        if (!isPoorNetwork) {
            if (u70_utility.isOnline(a23_invoicing.this)) {
                if (token.length() > 0) {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(cloudUrl)
                            .addHeader("Authorization", "bearer " + token)
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                        // A transport failure shows its message in a dialog, switching to the main
                        // thread because OkHttp calls back on its own thread.
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    u70_utility.showErrorDialog(a23_invoicing.this, e.getLocalizedMessage()).show();
                                }
                            });
                        }

                        // The body is read and parsed on the OkHttp thread, while row building and
                        // loadList are posted to the main thread, which owns arrItems and the
                        // views. A body that is not a JSON array is logged and nothing is shown.
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String result = response.body().string();
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        u70_utility.showErrorDialog(a23_invoicing.this, result).show();

                                    }
                                });

                            } else {
                                try {
                                    final JSONArray json = new JSONArray(result);

                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // Rows are appended, never replaced. Clearing before
                                                          // a reload is the caller's job, as onResume does.
                                                          // Modes without a case here ignore the reply.
                                                          switch (id_tabella) {

                                                              case 0:  {

                                                                  try {
                                                                      for (int i = 0; i < json.length(); i++) {
                                                                          JSONObject item = json.getJSONObject(i);
                                                                          String currency="";
                                                                          // Only EUR, GBP and USD get a symbol; any other code
                                                                          // shows the amount with no symbol. For example, EUR
                                                                          // with Total "120" shows "Total: €120".
                                                                          String ZCURRENCY=item.getString("InvoiceCurrency");

                                                                          if(ZCURRENCY.equals("EUR")){
                                                                              currency="€";
                                                                          }
                                                                          else if(ZCURRENCY.equals("GBP")){
                                                                              currency="£";
                                                                          }
                                                                          else if(ZCURRENCY.equals("USD")){
                                                                              currency="$";
                                                                          }
                                                                          HashMap<String, String> service = new HashMap<>();
                                                                          // The row's "id" opens the details later; InvoiceID
                                                                          // is shown only as the invoice number.
                                                                          service.put("ZSERVERID", item.getString("id"));
                                                                          service.put("ZINVOICEID", "No.: " + item.getString("InvoiceID"));
                                                                          service.put("ZINVOICEDATE", "Date: " + item.getString("InvoiceDate"));
                                                                          service.put("ZTOTAL", "Total: " + currency + item.getString("Total"));
                                                                          System.out.println(service);
                                                                          arrItems.add(service);

                                                                      }
                                                                      loadList();
                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }


                                                              }
                                                              break;

                                                              case 4:
                                                              case 9:
                                                              case 10:  {
                                                                  System.out.println(json);
                                                                  try {
                                                                      for (int i = 0; i < json.length(); i++) {
                                                                          JSONObject item = json.getJSONObject(i);

                                                                          String currency="";
                                                                          String ZCURRENCY=item.getString("Currency");

                                                                          if(ZCURRENCY.equals("EUR")){
                                                                              currency="€";
                                                                          }
                                                                          else if(ZCURRENCY.equals("GBP")){
                                                                              currency="£";
                                                                          }
                                                                          else if(ZCURRENCY.equals("USD")){
                                                                              currency="$";
                                                                          }
                                                                          // An empty price adds nothing, and the remove button
                                                                          // skips it the same way. A price that is not a whole
                                                                          // number, such as "12.50", makes parseInt throw; the
                                                                          // catch below ends the loop, and loadList is not
                                                                          // reached.
                                                                          if (!item.getString("Price").equals("")) {
                                                                              total = total + Integer.parseInt(item.getString("Price"));
                                                                          }
                                                                          HashMap<String, String> service = new HashMap<>();
                                                                          // "id" is the service's server id, which the
                                                                          // generate step uses to mark local rows billed.
                                                                          // ZPRICE1 keeps the raw price for the remove button.
                                                                          service.put("id", item.getString("id"));
                                                                          service.put("ZDESCRIPTION", "Name: " + item.getString("Description"));
                                                                          service.put("ZPRICE", "Price: " + currency + item.getString("Price"));
                                                                          service.put("ZPRICE1", item.getString("Price"));
                                                                          service.put("ZDATE", "Date: " + item.getString("Date"));
                                                                          // The server's hid field gives the horse that the
                                                                          // generate button files the invoice under in modes 9
                                                                          // and 10.
                                                                          service.put("HorseID", item.getString("hid"));

                                                                          arrItems.add(service);

                                                                      }
                                                                      loadList();
                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }

                                                              }
                                                              break;

                                                              case 5: {

                                                                  try {
                                                                      for (int i = 0; i < json.length(); i++) {
                                                                          JSONObject item = json.getJSONObject(i);

                                                                          String currency="";
                                                                          String ZCURRENCY=item.getString("Currency");

                                                                          if(ZCURRENCY.equals("EUR")){
                                                                              currency="€";
                                                                          }
                                                                          else if(ZCURRENCY.equals("GBP")){
                                                                              currency="£";
                                                                          }
                                                                          else if(ZCURRENCY.equals("USD")){
                                                                              currency="$";
                                                                          }
                                                                          // Each line-item row also carries the invoice-wide
                                                                          // header and recipient fields, which loadList reads
                                                                          // from the first row.
                                                                          HashMap<String, String> service = new HashMap<>();
                                                                          service.put("id", item.getString("id"));
                                                                          service.put("StaffID", item.getString("StaffID"));
                                                                          service.put("HorseID", item.getString("HorseID"));
                                                                          service.put("Description", "Description: " + item.getString("Description"));
                                                                          service.put("Date", item.getString("Date"));
                                                                          service.put("Price", "Price: " + currency + item.getString("Price"));
                                                                          service.put("Heading1", item.getString("Heading1"));
                                                                          service.put("Heading2", item.getString("Heading2"));
                                                                          service.put("Heading3", item.getString("Heading3"));
                                                                          service.put("Heading4", item.getString("Heading4"));
                                                                          service.put("Currency", currency);
                                                                          service.put("InvoicePrefix", item.getString("InvoicePrefix"));
                                                                          service.put("InvoiceDate", item.getString("InvoiceDate"));
                                                                          service.put("InvoiceID", item.getString("InvoiceID"));
                                                                          service.put("Total", item.getString("Total"));
                                                                          service.put("HorseName", "Horse: " + item.getString("HorseName"));
                                                                          service.put("Name", item.getString("Name"));
                                                                          service.put("Address", item.getString("Address"));
                                                                          service.put("Email", item.getString("Email"));
                                                                          service.put("Phone", item.getString("Phone"));

                                                                          arrItems.add(service);

                                                                      }
                                                                      loadList();
                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }


                                                              }
                                                              break;

                                                              case 7: {

                                                                  try {
                                                                      for (int i = 0; i < json.length(); i++) {
                                                                          JSONObject item = json.getJSONObject(i);
                                                                          HashMap<String, String> service = new HashMap<>();
                                                                          // The stable picker shows StableName and sends
                                                                          // StableID on a tap.
                                                                          service.put("StableID", item.getString("stableID"));
                                                                          service.put("StableName", item.getString("stableName"));

                                                                          arrItems.add(service);
                                                                      }
                                                                      loadList();

                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              }
                                                              break;

                                                              case 8: {

                                                                  try {
                                                                      for (int i = 0; i < json.length(); i++) {
                                                                          JSONObject item = json.getJSONObject(i);
                                                                          HashMap<String, String> service = new HashMap<>();
                                                                          // The owner picker shows OwnerName and sends OwnerID
                                                                          // on a tap.
                                                                          service.put("OwnerID", item.getString("id"));
                                                                          service.put("OwnerName", item.getString("Name"));

                                                                          arrItems.add(service);
                                                                      }
                                                                      loadList();

                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              }
                                                              break;

                                                              default:
                                                                  break;
                                                          }
                                                      }
                                                  }
                                    );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    u70_utility.showErrorDialogAndFinish(a23_invoicing.this, getResources().getString(R.string.MSG_NOT_LOGGED)).show();
                }
            } else {
                u70_utility.showErrorDialogAndFinish(a23_invoicing.this, getResources().getString(R.string.MSG_NOT_REACHABLE)).show();
            }
        } else {
            u70_utility.showErrorDialogAndFinish(a23_invoicing.this, getResources().getString(R.string.MSG_NOT_REACHABLE)).show();
        }
    }

    /**
     * Times a download of a small test file from the backend. A complete, successful answer in
     * under 2000 ms sets isPoorNetwork false. A failure, an error reply, a slow answer or the
     * timeout leave it true. Each path ends by marking the test done and, if a cloud list was
     * waiting, posting the reload to the main thread.
     */
    protected void doSpeedTest(){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://backend.example/apiv2/speed.txt")
                .build();
        // The clock starts before the request is queued, and the body is read in full before the
        // clock stops. The elapsed time therefore covers connecting and downloading.
        final long startTime = System.currentTimeMillis();
        // The timeout is scheduled before the call starts, so the call cannot run unbounded. Both
        // callbacks remove it.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);
        speedCall = client.newCall(request);
        speedCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                speedTestDone = true;
                if (cloudDataWaiting) cloudDataHandler.post(cloudDataRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // The body is read, and the response closed, before the success check. An error
                // reply then counts the same as a failure for the network state.
                response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                } else {
                    long timeElapsed=System.currentTimeMillis() - startTime;
                    // For example, an answer after 350 ms counts as a good network. The timeout
                    // cancels any call still running at 2000 ms, so slower answers end in
                    // onFailure.
                    if (timeElapsed<2000){
                        Log.e("SPEEDTEST", "GOOD NETWORK: "+timeElapsed);
                        isPoorNetwork = false;
                    }
                    else {
                        Log.e("SPEEDTEST", "POOR NETWORK: "+timeElapsed);
                    }

                }

                // speedTestDone is set before the post, so the rerun reloadItems gets past the
                // check in getCloudData and makes the real request.
                speedTestDone = true;
                if (cloudDataWaiting) cloudDataHandler.post(cloudDataRunnable);
            }
        });
    }

    /**
     * Replaces the action bar title with a centred custom view and keeps its text view in mTitle,
     * which every mode setup writes to. It also turns on the up arrow that onOptionsItemSelected
     * handles, and gives the bar a left-to-right two-colour gradient.
     */
    public void setToolbarAndTitle() {
        final ActionBar abar = getSupportActionBar();

        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }

    /**
     * Wraps the base context with CalligraphyContextWrapper, so the Calligraphy library can apply
     * its fonts to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The up arrow enabled in setToolbarAndTitle closes this instance and returns to the screen
     * below it. All other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledResult;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handledResult = true;
                break;

            default:
                handledResult = super.onOptionsItemSelected(item);
        }
        return handledResult;
    }

}
