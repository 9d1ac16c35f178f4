/*
 * Finds nearby Bluetooth LE beacons linked to horses, downloads the temperature and humidity
 * reading each one holds for every 15-minute slot since the horse's last registration, stores the
 * readings in the local table and uploads them to a server. Control runs through the scan
 * (startScanning, leScanCallback, stopScanning), then one beacon at a time through connectDevice,
 * readSlot and the GATT broadcast receiver, then syncToCloud and readNextBeacon. Three delayed
 * runnables end a stalled scan, a stalled beacon or a stalled upload and move on. The fields
 * current_device, memSlot, memSlotTot, jsonForCloud, arrRegs and isAlertOnBeacon describe the one
 * beacon being read, and connectDevice resets them for each beacon. dictBeaconsToRead maps each
 * beacon address to a report row that the inner adapter renders, while a rotating image banner
 * runs beside the reading once the Bluetooth service is bound.
 */
package com.telvonor.horsepal1;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Uses the preferences object appSettings and the database db inherited from u10_base_activity.
 * appSettings holds the access token, the alert limits and the ad list, and db holds the
 * ZREGISTRATION table that receives every downloaded slot.
 */
public class a15_read_beacons extends u10_base_activity {
    private final static String TAG = a15_read_beacons.class.getSimpleName();

    /**
     * Request code for the system dialog that turns Bluetooth on. It shares the value 1 with
     * PERMISSION_REQUEST_COARSE_LOCATION without clashing, because the two results come back
     * through different callbacks.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    /**
     * Limit in milliseconds used three ways: for a beacon to connect, for each slot to answer, and
     * for the upload in syncToCloud. When it passes, beaconTimeoutRunnable or
     * connectionTimeoutRunnable moves on to the next beacon.
     */
    private static final long BEACON_TIMEOUT = 20000;
    /**
     * Index into mLeDevices of the beacon being read. It only grows, and the reading is over when
     * it reaches mLeDevices.size().
     */
    int current_device;
    String current_beacon_name;
    String current_beacon_address;
    /**
     * Horse record linked to the current beacon. Its name, server id, rug type and local key are
     * read when each registration is built.
     */
    JSONObject current_horse;

    /**
     * Main-thread handler for the ad rotation, created at the end of onCreate. mInterval is the
     * 5000 ms gap between two ad images.
     */
    private Handler mHandler;
    private int mInterval = 5000;

    TextView a15_lbl_message;
    ProgressBar a15_bar;
    TextView a15_txt_readings;
    TextView a15_txt_reading_from;
    TextView a15_txt_status;
    ListView a15_lst_report;
    /**
     * False while Bluetooth is off or the location permission is missing. In that case
     * onActivityResult or onRequestPermissionsResult starts the scan instead of onCreate.
     */
    boolean canStartScan;
    TextView a15_txt_read_slots;
    /**
     * Beacons accepted during the scan, in the order they were found. This order is the order in
     * which they are read.
     */
    private ArrayList<BluetoothDevice> mLeDevices;
    private u90_BluetoothLeService mBluetoothLeService;
    /**
     * Guards startScanning and stopScanning so each runs its body once per scan. Because
     * stopScanning also launches the reading, the guard keeps a second stop from starting the
     * reading again.
     */
    boolean is_scanning;
    /**
     * memSlot is the slot number to request next, counted down from memSlotTot to 1, where slot n
     * is the reading taken n quarter-hours before downloadDate. memSlotTot is the number of slots
     * to read for the current beacon, at most 288, which is three days of 96 quarters.
     */
    int memSlot;
    int memSlotTot;

    /**
     * Ring showing the slots left for the current beacon. Its maximum is memSlotTot and its
     * progress follows memSlot down.
     */
    DonutProgress donutProgress;

    /**
     * Database keys of the ZREGISTRATION rows inserted for the current beacon. They are deleted
     * after a successful upload or a beacon timeout. connectDevice clears the list without
     * deleting anything.
     */
    List<Integer> arrRegs = new ArrayList<>();
    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    /**
     * Blocks leaving the screen through back or home until every beacon has been handled, no
     * beacon was found, or the activity is destroyed.
     */
    boolean canGoBack;
    /**
     * Progress dialog shown while the upload runs. Either upload callback or the connection
     * timeout closes it.
     */
    AlertDialog dialogSaving;
    u15_read_report_adapter u15_read_report_adapter;
    /**
     * Report rows keyed by beacon address. Each value is [label, state code, alert flag]: state 0
     * is waiting, 1 reading, 2 beacon timeout, 3 upload timeout, 4 horse without server id, 5 no
     * token, 7 slow or failed network, 8 done. The flag is "99" until state 8 sets "0" or "1".
     * Every change replaces the whole list and then calls notifyDataSetChanged.
     */
    HashMap<String, ArrayList<String>> dictBeaconsToRead = new HashMap<>();

    /**
     * Set from the IS_SINGLE_READ and HORSE_PK intent extras. In single-read mode only the beacon
     * linked to that horse key is taken, and singleReadStarted makes sure it is taken once.
     */
    boolean isSingleRead;
    int horse_pk_for_single_read;
    boolean singleReadStarted;

    /**
     * Index of the next ad to show, restored from the adposition preference and saved back to it
     * so the rotation continues across screens. arrItems holds the parsed ads.
     */
    int adPosition;
    ArrayList<HashMap<String, String>> arrItems;
    TextView mTitle;

    /**
     * Times one small download to decide whether uploads are worth trying. isPoorNetwork starts
     * true and becomes false only when the response succeeds in under 2000 ms: 850 ms counts as
     * good, while 2300 ms leaves it poor. The test runs once, from onCreate, and syncToCloud reads
     * its result for every beacon.
     */
    protected void doSpeedTest() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.example/apiv2/speed.txt")
                .build();

        final long startTime=System.currentTimeMillis();
        // Arms the 2 s limit before sending. If the limit fires, speedTimeoutRunnable cancels the
        // call, the call ends in onFailure, and isPoorNetwork stays true.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);
        speedCall = client.newCall(request);
        speedCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SPEEDTEST","POOR NETWORK ON FAILURE");
                // Clears the pending limit so it cannot run after the call has already ended.
                // isPoorNetwork keeps its starting value.
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // Reads the whole body before taking the time, so the elapsed value covers the
                // download as well as the headers. Reading it to a string also closes the
                // response.
                response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST","POOR NETWORK ON ERROR");
                }
                else {
                    // Measured from just before the call was created. For example, 1999 ms counts
                    // as good and exactly 2000 ms does not.
                    final long elapsed = (System.currentTimeMillis() - startTime);
                    if (elapsed < 2000) {
                        Log.e("SPEEDTEST","GOOD NETWORK: " + elapsed);
                        isPoorNetwork = false;
                    }
                    else {
                        Log.e("SPEEDTEST","POOR NETWORK: " + elapsed);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a15_read_beacons);

        // Keeps the screen on through the scan, the slot reads and the upload, none of which needs
        // a touch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before mTitle is used on the next line, because setToolbarAndTitle is what
        // assigns mTitle.
        setToolbarAndTitle();
        mTitle.setText(getResources().getString(R.string.a11_btn_read_beacons));

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        // Position saved by an earlier visit. setAd resets it to 0 if the ad list is now shorter.
        adPosition = appSettings.getInt("adposition", 0);
        // No ad service is served: its list is a plain stand-in (strings.xml ads_stand_in)
        if (appSettings.getString("ads", "").isEmpty()) appSettings.edit().putString("ads", getString(R.string.ads_stand_in)).apply();
        arrItems = new ArrayList<>();

        // A missing HORSE_PK extra gives 0. leScanCallback then takes the multi-beacon path even
        // when IS_SINGLE_READ is true, because it also requires horse_pk_for_single_read > 0.
        isSingleRead = getIntent().getBooleanExtra("IS_SINGLE_READ", false);
        horse_pk_for_single_read = getIntent().getIntExtra("HORSE_PK", 0);
        singleReadStarted = false;

        // Started first, so it has the whole scan and read time to answer before syncToCloud
        // consults isPoorNetwork.
        doSpeedTest();
        // State for a fresh session: no devices, index 0, not scanning, no stored rows, and back
        // blocked.
        mLeDevices = new ArrayList<BluetoothDevice>();
        current_device = 0;
        is_scanning = false;
        arrRegs=new ArrayList<>();
        // Null makes readSlot look the characteristic up again on the first slot of a beacon.
        characteristicTempHumi = null;
        canGoBack = false;

        a15_lst_report = (ListView) findViewById(R.id.a15_lst_report);
        // The adapter keeps a reference to dictBeaconsToRead itself. Later puts into the map show
        // up after notifyDataSetChanged, without handing the adapter new data.
        u15_read_report_adapter = new u15_read_report_adapter(this, dictBeaconsToRead);
        a15_lst_report.setAdapter(u15_read_report_adapter);

        a15_txt_readings = (TextView) findViewById(R.id.a15_txt_readings);
        a15_txt_reading_from = (TextView) findViewById(R.id.a15_txt_reading_from);
        a15_txt_status = (TextView) findViewById(R.id.a15_txt_status);
        a15_txt_read_slots = (TextView) findViewById(R.id.a15_txt_read_slots);


        // Initializes Bluetooth adapter.
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();

        a15_txt_status.setText(getResources().getString(R.string.LBL_READ_BEACONS));

        canStartScan = true;
        // Asks the system to turn Bluetooth on. The answer arrives in onActivityResult with
        // REQUEST_ENABLE_BT, which either finishes the screen or starts the scan.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            canStartScan = false;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        // Make sure we have access coarse location enabled, if not, prompt the user to enable it
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            canStartScan = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect peripherals.");
            builder.setPositiveButton(android.R.string.ok, null);
            // The permission request is made when the explanation dialog is dismissed, whether by
            // OK or otherwise, so the request follows the dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();
        }
        // Scanning and binding start here only when nothing is pending. The service has to be
        // bound by the time the scan stops, because stopScanning starts reading only when
        // mBluetoothLeService is set.
        if (canStartScan) {
            startScanning();

            Intent gattServiceIntent = new Intent(this, u90_BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
        // Created after the bind request. onServiceConnected, which reaches this handler through
        // startRepeatingTask, is delivered later on the main thread, after onCreate has returned.
        mHandler = new Handler();
    }

    /**
     * Each run shows one ad. After the first direct call from startRepeatingTask, it runs from
     * mHandler every mInterval ms until stopRepeatingTask removes it.
     */
    Runnable mAdRotator = new Runnable() {
        @Override
        public void run() {
            try {
                setLocalAd();
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(mAdRotator, mInterval);
            }
        }
    };

    /**
     * Shows the first ad at once on the calling thread; the runnable schedules the later runs
     * itself.
     */
    void startRepeatingTask() {
        mAdRotator.run();
    }

    /**
     * Removes the pending run. It is called only from onDestroy, and only while the service is
     * still bound.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mAdRotator);
    }

    /**
     * Home finishes only after canGoBack is set. Returning false while a read is running leaves
     * the press unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (canGoBack) {
                    finish();
                }
                else {
                    success = false;
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is resumed. Broadcasts from
        // u90_BluetoothLeService sent while it is paused are not received, and the pending beacon
        // timeout then ends that beacon.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * These three actions drive the reading. ACTION_GATT_CONNECTED starts the slot loop,
     * ACTION_WRITE_TEMP_HUMI follows each slot request, and ACTION_DATA_AVAILABLE carries one
     * slot's values.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(u90_BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(u90_BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(u90_BluetoothLeService.ACTION_WRITE_TEMP_HUMI);
        return intentFilter;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. unregisterReceiver throws for a receiver that
        // is not registered, and this pairing keeps the two balanced.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        // The service reference is cleared before stopScanning runs. Stopping a scan that is still
        // in progress here therefore does not call connectDevice on a screen that is going away.
        super.onDestroy();
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
            canGoBack = true;
            stopRepeatingTask();
        }

        stopScanning();
    }

    /**
     * Refusing Bluetooth ends the screen. When Bluetooth was turned on and location is already
     * granted, the scanner is fetched again and scanning and binding start. If location is still
     * missing, onRequestPermissionsResult does this instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != RESULT_OK) {
                finish();
            } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                btScanner = btAdapter.getBluetoothLeScanner();
                startScanning();
                bindService(new Intent(this, u90_BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The scanner taken in onCreate is null if Bluetooth was off then
                    btScanner = btAdapter.getBluetoothLeScanner();
                    startScanning();

                    // The service was not bound in onCreate while the permission was missing
                    Intent gattServiceIntent = new Intent(this, u90_BluetoothLeService.class);
                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                } else {
                    // Without the permission the screen cannot scan, so dismissing this notice
                    // finishes it.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }

                    });
                    builder.show();

                }
                return;
            }
        }
    }

    /**
     * Kept as fields so the timeout runnables can cancel them. cloudCall holds the upload in
     * flight for the current beacon.
     */
    Call speedCall;
    Call cloudCall;
    /**
     * Starts true, so the network counts as poor until doSpeedTest shows it fast.
     */
    Boolean isPoorNetwork = true;
    Handler speedTimeoutHandler = new Handler();
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling makes the call end in onFailure, so isPoorNetwork keeps its starting
            // value true.
            speedCall.cancel();
            Log.e("SPEEDTEST","POOR NETWORK ON TIMEOUT");
        }
    };

    private BluetoothLeScanner btScanner;

    /**
     * Starts an unfiltered low-latency scan on a background thread and arms scanRunnable to stop
     * it after SCAN_PERIOD. Every advertiser is reported, and leScanCallback keeps only the named
     * ones known to u70_utility.getBeaconFromAddress. is_scanning is set before the background
     * start, so a second call inside the window does nothing.
     */
    public void startScanning() {
        if (!is_scanning) {
            is_scanning = true;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    ScanSettings scanSettings = scanSettingsBuilder.build();
                    btScanner.startScan(new ArrayList<ScanFilter>(), scanSettings, leScanCallback);
                }
            });
            // The stop timer goes on the main-thread scanHandler, whenever the background start
            // actually runs.
            scanHandler.postDelayed(scanRunnable, SCAN_PERIOD);
        }
    }

    /**
     * Ends the scan window. In single-read mode, leScanCallback removes this runnable and stops at
     * once when the wanted beacon appears.
     */
    Handler scanHandler = new Handler();
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };

    /**
     * Stops the scan and, when the service is bound, begins the reading. downloadDate is fixed at
     * this moment for the whole session, so every slot of every beacon is dated from it, and the
     * first device is connected. With no beacon found, it shows an error dialog that finishes the
     * screen.
     */
    public void stopScanning() {
        if (is_scanning) {
            is_scanning = false;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // stopScan needs the same callback object that was passed to startScan.
                    btScanner.stopScan(leScanCallback);
                }
            });
            if (mBluetoothLeService != null) {
                if (mLeDevices.size() > 0) {
                    downloadDate=Calendar.getInstance().getTimeInMillis();
                    connectDevice(0);
                }
                else {
                    canGoBack = true;
                    u70_utility.showErrorDialogAndFinish(this, getResources().getString(R.string.LBL_READ_BEACONS_NO_DEVICES_FOUND)).show();
                }
            }
        }
    }

    /**
     * Accepts a result only when the device has a name, is not already listed, and has a beacon
     * record for its address. Unnamed devices are dropped even when their address is known. An
     * exception, for example a missing ZHORSE or ZNAME field, skips that result without ending the
     * scan.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            try {
                if (result.getDevice().getName() != null) {
                    Log.w("a15_beacons", result.getDevice().getName());
                    BluetoothDevice device = result.getDevice();
                    // BluetoothDevice equality compares addresses, so repeated advertisements from
                    // one beacon add it once.
                    if (!mLeDevices.contains(device)) {
                        JSONObject beacon = u70_utility.getBeaconFromAddress(device.getAddress());
                        if (beacon != null) {

                            // Single-read path: other beacons are ignored, and the first match
                            // ends the scan early by removing scanRunnable and calling
                            // stopScanning directly.
                            if (isSingleRead && horse_pk_for_single_read > 0) {
                                if (beacon.getInt("ZHORSE") == horse_pk_for_single_read) {
                                    if (!singleReadStarted) {
                                        singleReadStarted = true;
                                        scanHandler.removeCallbacks(scanRunnable);
                                        JSONObject horse = u70_utility.getHorseFromPK(horse_pk_for_single_read);
                                        ArrayList<String> arrValues = new ArrayList<>();
                                        // The row label is "<device name> <linked-to text> <horse
                                        // name>". The state starts at 0 (waiting) and the alert
                                        // flag at "99".
                                        arrValues.add(String.format(Locale.getDefault(), "%s %s %s", device.getName(), getResources().getString(R.string.LBL_LINKED_TO), horse.getString("ZNAME")));
                                        arrValues.add(String.format(Locale.getDefault(), "%d", 0));
                                        arrValues.add("99");
                                        dictBeaconsToRead.put(device.getAddress(), arrValues);
                                        u15_read_report_adapter.notifyDataSetChanged();
                                        mLeDevices.add(device);
                                        a15_txt_status.setText(String.format(Locale.getDefault(), getResources().getString(R.string.LBL_READ_BEACONS_DEVICES_FOUND), mLeDevices.size()));
                                        stopScanning();
                                    }
                                }
                            }
                            else {
                                // Multi-beacon path: every known beacon is accepted until the 10 s
                                // window ends.
                                JSONObject horse = u70_utility.getHorseFromPK(beacon.getInt("ZHORSE"));
                                ArrayList<String> arrValues = new ArrayList<>();
                                arrValues.add(String.format(Locale.getDefault(), "%s %s %s", device.getName(), getResources().getString(R.string.LBL_LINKED_TO), horse.getString("ZNAME")));
                                arrValues.add(String.format(Locale.getDefault(), "%d", 0));
                                arrValues.add("99");

                                dictBeaconsToRead.put(device.getAddress(), arrValues);
                                u15_read_report_adapter.notifyDataSetChanged();
                                mLeDevices.add(device);

                                // The progress ring is made visible only in the multi-beacon path.
                                donutProgress.setVisibility(View.VISIBLE);
                                a15_txt_status.setText(String.format(Locale.getDefault(), getResources().getString(R.string.LBL_READ_BEACONS_DEVICES_FOUND), mLeDevices.size()));
                                System.out.println("TRACE: " + String.format(Locale.getDefault(), getResources().getString(R.string.LBL_READ_BEACONS_DEVICES_FOUND), mLeDevices.size()));
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On bind, the service is initialised and the ad rotation starts; if initialisation fails, the
     * screen finishes. mBluetoothLeService stays null until this callback runs, which is why
     * stopScanning checks it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((u90_BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // The rotation starts only once the service is bound. onDestroy stops it under the
            // same condition.
            startRepeatingTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared if the service goes away. stopScanning then no longer starts any reads.
            mBluetoothLeService = null;
        }
    };

    /**
     * Fires when a beacon neither connects nor answers a slot within BEACON_TIMEOUT. It marks the
     * row as state 2, disconnects, and deletes the rows already stored for this beacon, so a
     * partial read leaves nothing behind. It then moves to the next beacon the same way
     * readNextBeacon does. Because those rows are gone, the next read of this horse recomputes
     * memSlotTot from the last registration still present.
     */
    Handler beaconTimeoutHandler = new Handler();
    Runnable beaconTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            a15_txt_read_slots.setText("");
            a15_txt_readings.setText("");
            a15_txt_reading_from.setText("");
            a15_txt_status.setText(String.format(Locale.getDefault(), getResources().getString(R.string.LBL_READ_BEACONS_TIMEOUT), current_beacon_name));
            System.out.println("TRACE: " + String.format(Locale.getDefault(), getResources().getString(R.string.LBL_READ_BEACONS_TIMEOUT), current_beacon_name));
            // Every beacon in mLeDevices got a row from leScanCallback, so this lookup finds the
            // label to keep.
            ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
            ArrayList<String> arrNewValues = new ArrayList<>();
            arrNewValues.add(arrValues.get(0));
            arrNewValues.add(String.format(Locale.getDefault(),"%d", 2));
            arrNewValues.add("99");
            dictBeaconsToRead.put(current_beacon_address, arrNewValues);
            u15_read_report_adapter.notifyDataSetChanged();

            // Removes any further pending copies of this runnable before moving on.
            beaconTimeoutHandler.removeCallbacks(beaconTimeoutRunnable);
            // Null forces readSlot to fetch the characteristic afresh on the next beacon's
            // connection.
            characteristicTempHumi = null;
            // Wrapped so that an exception from disconnect cannot stop the move to the next
            // beacon.
            try {
                mBluetoothLeService.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Same advance as readNextBeacon: when the index reaches the device count, all beacons
            // are handled and leaving the screen is allowed.
            current_device++;

            try {
                // Deletes only this beacon's rows, listed in arrRegs. A failure is logged and does
                // not stop the advance.
                for (Integer i : arrRegs){
                    db.delete("ZREGISTRATION", "Z_PK=" + i, null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (current_device != mLeDevices.size()) {
                connectDevice(current_device);
            } else {
                canGoBack = true;
            }
        }
    };

    /**
     * Fires when the upload does not finish within BEACON_TIMEOUT of being sent. Cancelling
     * cloudCall makes its onFailure return early on isCanceled, so only this runnable moves on.
     * Unlike a beacon timeout, this keeps the stored rows, so get_horse_local_registrations can
     * find them when this horse is read again.
     */
    Handler connectionTimeoutHandler = new Handler();
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime=Calendar.getInstance().getTimeInMillis();

            DateFormat formatter1 = new SimpleDateFormat("HH:mm:ss:SSSS", Locale.getDefault());
            Log.e("connectionTimeout",String.format(Locale.getDefault(),"SYNC FAILED AT: %s",formatter1.format(new Date(currentTime))));
            cloudCall.cancel();
            dialogSaving.cancel();
            a15_txt_read_slots.setText("");
            a15_txt_readings.setText("");
            a15_txt_reading_from.setText("");
            a15_txt_status.setText(getResources().getString(R.string.LBL_READ_BEACONS_CONNECTION_TIMEOUT));
            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
            ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
            ArrayList<String> arrNewValues = new ArrayList<>();
            arrNewValues.add(arrValues.get(0));
            arrNewValues.add(String.format(Locale.getDefault(),"%d", 3));
            arrNewValues.add("99");
            dictBeaconsToRead.put(current_beacon_address, arrNewValues);
            u15_read_report_adapter.notifyDataSetChanged();
            readNextBeacon();
        }
    };

    /**
     * downloadDate is the epoch-millisecond moment stopScanning began the reading. jsonForCloud
     * collects the upload body for the current beacon, and newest_registration is built from its
     * last slot.
     */
    private long downloadDate;
    private JSONObject newest_registration;
    private StringBuilder jsonForCloud;
    private String mDeviceAddress;

    /**
     * Prepares and starts reading the beacon at device_index. The number of slots is the time
     * since the horse's last registration in whole quarter-hours, capped at 288. That time comes
     * from local rows when any exist, otherwise from the cached server list
     * u60_list_holder.last_registrations. With nothing to read, or on any exception during the
     * lookup, the row gets state 8 and the next beacon is tried at once.
     */
    private void connectDevice(int device_index) {

        // The alert flag belongs to one beacon, and checkReadingForAlerts only ever sets it, so it
        // is reset here.
        isAlertOnBeacon = false;
        if (mLeDevices.size() > 0) {

            try {
                // Clears the keys without deleting the rows, so rows of a beacon whose upload was
                // skipped or failed stay in the database.
                arrRegs.clear();
                BluetoothDevice device = mLeDevices.get(device_index);
                mDeviceAddress = device.getAddress();
                current_beacon_name = device.getName();
                current_beacon_address = device.getAddress();

                JSONObject beacon = u70_utility.getBeaconFromAddress(mDeviceAddress);
                int horse_pk = beacon.getInt("ZHORSE");

                current_horse = u70_utility.getHorseFromPK(horse_pk);
                // The server id is the key into the cached server registrations. Whether it is
                // above 0 is checked only at upload time.
                int horse_id = current_horse.getInt("ZSERVERID");

                Date date = null;

                // Local rows are readings downloaded earlier and not yet removed by a successful
                // upload. When any exist, they take priority over the server list.
                JSONArray horse_local_registrations = u05_cursor_helper.get_horse_local_registrations(db, horse_pk);
                if (horse_local_registrations.length() > 0) {
                    // Takes the first entry as the last registration, relying on the order in
                    // which get_horse_local_registrations returns them.
                    JSONObject last_registration = horse_local_registrations.getJSONObject(0);
                    long last_reg_date = last_registration.getLong("RegistrationDate");
                    date = new Date(last_reg_date);
                    Log.e(TAG, "LOCAL REGISTRATIONS");
                } else {
                    // Index of this horse in the cached server list, negative when the horse is
                    // absent.
                    int last_reg_index = u70_utility.getLastRegistrationIndex(u60_list_holder.last_registrations, horse_id);
                    if (last_reg_index >= 0) {
                        JSONObject last_registration = u60_list_holder.last_registrations.getJSONObject(last_reg_index);
                        // Server dates carry no zone and are parsed in the device's default time
                        // zone.
                        final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        date = formatter.parse(last_registration.getString("RegistrationDate"));
                        Log.e(TAG, "CLOUD REGISTRATIONS");
                    }
                }

                // Example: a last registration 1 day, 2 h and 40 min ago gives diffDays 1,
                // diffHours 2 and diffMinutes 40. That makes minSlots 2 and memSlotTot 96 + 8 + 2
                // = 106. Anything past three days is capped at 288.
                if (date != null) {
                    Calendar cal_reg = Calendar.getInstance();
                    cal_reg.setTime(date);

                    Calendar cal_today = Calendar.getInstance();
                    long diff = cal_today.getTimeInMillis() - cal_reg.getTimeInMillis();

                    // Splits diff into whole days, remaining hours and remaining minutes. Leftover
                    // seconds are dropped, and the minutes are rounded down to whole quarters
                    // below.
                    long diffDays = diff / (24 * 60 * 60 * 1000);
                    long diffHours = (diff - (diffDays * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                    long diffMinutes = (diff - (diffDays * 24 * 60 * 60 * 1000) - (diffHours * 60 * 60 * 1000)) / (60 * 1000);

                    int minSlots = 0;
                    if (diffMinutes >= 45) {
                        minSlots = 3;
                    } else if (diffMinutes >= 30) {
                        minSlots = 2;
                    } else if (diffMinutes >= 15) {
                        minSlots = 1;
                    }

                    memSlotTot = (int) diffDays * 24 * 4 + (int) diffHours * 4 + minSlots;
                    memSlotTot = memSlotTot > 96 * 3 ? 96 * 3 : memSlotTot;
                } else {
                    // With no registration anywhere, the full three days of slots are read.
                    Log.e(TAG, "NO REGISTRATIONS");
                    memSlotTot = 96 * 3;
                }

                // A last registration less than 15 minutes ago gives 0, and one in the future
                // gives 0 or less. For example, −2 h gives diffHours −2 and memSlotTot −8. Either
                // way the beacon is marked done without connecting.
                if (memSlotTot > 0) {
                    Log.e(TAG, "memSlotTot = " + memSlotTot);
                    // The body starts as {"Registrations":[ and each slot appends one object
                    // followed by a comma. The last slot trims that comma and closes the array and
                    // object.
                    jsonForCloud = new StringBuilder();
                    jsonForCloud.append("{\"Registrations\":[");
                    memSlot = memSlotTot;

                    // This beacon timeout covers the connection; ACTION_GATT_CONNECTED removes it.
                    beaconTimeoutHandler.postDelayed(beaconTimeoutRunnable, BEACON_TIMEOUT);
                    // The boolean result is only logged. A connection that never arrives is
                    // handled by the timeout posted just above.
                    boolean result = mBluetoothLeService.connect(mDeviceAddress);
                    Log.d(TAG, "Connect request result=" + result);
                } else {
                    // No new slots on the beacon: it is marked done with no alert and skipped
                    // without connecting.
                    ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                    ArrayList<String> arrNewValues = new ArrayList<>();
                    arrNewValues.add(arrValues.get(0));
                    arrNewValues.add(String.format(Locale.getDefault(),"%d", 8));
                    arrNewValues.add(isAlertOnBeacon ? "1" : "0");
                    dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                    u15_read_report_adapter.notifyDataSetChanged();
                    readNextBeacon();
                }
            } catch (Exception e) {
                // Lookup failures, such as an unknown address or a missing horse field, land here.
                // They are reported with the same state 8 as a beacon with nothing new.
                ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                ArrayList<String> arrNewValues = new ArrayList<>();
                arrNewValues.add(arrValues.get(0));
                arrNewValues.add(String.format(Locale.getDefault(),"%d", 8));
                arrNewValues.add(isAlertOnBeacon ? "1" : "0");
                dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                u15_read_report_adapter.notifyDataSetChanged();
                readNextBeacon();
            }
        } else {
            canGoBack = true;
            u70_utility.showErrorDialogAndFinish(this, getResources().getString(R.string.LBL_READ_BEACONS_NO_DEVICES_FOUND)).show();
        }
    }

    /**
     * Requests one slot by writing memSlot to the beacon's characteristic. The receiver answers
     * ACTION_WRITE_TEMP_HUMI by reading the same characteristic, and the slot's values are then
     * expected as ACTION_DATA_AVAILABLE. Each call arms a fresh beacon timeout, so every slot gets
     * its own BEACON_TIMEOUT to answer.
     */
    private void readSlot() {
        // Looked up once per beacon and cached. syncToCloud and beaconTimeoutRunnable set it back
        // to null.
        if (characteristicTempHumi==null) {
            characteristicTempHumi = mBluetoothLeService.getCharacteristic(UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));
        }
        // The slot number as encoded by u70_utility.toBytes. The same bytes go through either
        // write call below.
        byte[] value = u70_utility.toBytes(memSlot);
        try {
            System.out.println("TRACE: " + getResources().getString(R.string.LBL_READ_BEACONS_READING_SLOTS, current_beacon_name, current_horse.getString("ZNAME"), memSlot));

            donutProgress.setMax(memSlotTot);
            System.out.println("trace slots:  " + memSlot);
            // The counter text is set here only on the first request of a full 288-slot read.
            // Otherwise the receiver updates it after each reading.
            if (memSlot == 96 * 3) {
                a15_txt_readings.setText("" + memSlot);
            }
            a15_txt_read_slots.setText(getResources().getString(R.string.LBL_SLOT_LEFT));

            a15_txt_status.setText("");
            a15_txt_reading_from.setText(getResources().getString(R.string.LBL_READING, current_beacon_name, current_horse.getString("ZNAME")));
            beaconTimeoutHandler.postDelayed(beaconTimeoutRunnable, BEACON_TIMEOUT);
            // If the lookup returned null, the service is asked to write by service and
            // characteristic UUID instead.
            if (characteristicTempHumi == null) {
                mBluetoothLeService.writeCharacteristic(UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"), value);
            }
            else {
                mBluetoothLeService.writeCharacteristic(characteristicTempHumi, value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothGattCharacteristic characteristicTempHumi;

    /**
     * Disconnects the beacon, then posts jsonForCloud with a bearer token. This happens only when
     * the speed test passed, an access token exists and the horse has a server id; each refusal
     * sets its own state (7, 5 or 4) and moves on. After sending, the next beacon is started from
     * onFailure, from onResponse or from connectionTimeoutRunnable.
     */
    private void syncToCloud() {
        // Cleared before disconnecting, so the next beacon's first readSlot fetches its own
        // characteristic.
        characteristicTempHumi = null;
        mBluetoothLeService.disconnect();

        // An empty token means the user is not logged in.
        String token = appSettings.getString("access_token", "");
        try {

            if (!isPoorNetwork) {
                if (token.length() > 0) {
                    if (current_horse.getInt("ZSERVERID") > 0) {
                        Log.e("syncToCloud","READY TO SYNC");
                        OkHttpClient client = new OkHttpClient();
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                        RequestBody jsonBody = RequestBody.create(JSON, jsonForCloud.toString());
                        System.out.println(jsonForCloud.toString());

                        // The Authorization header carries the stored token. The .method call with
                        // an empty body is overridden by the .post(jsonBody) after it, so the
                        // request sent is a POST of jsonForCloud.
                        Request request = new Request.Builder()
                                .url("https://api.example/apiv2/AddRegistrations.php")
                                .addHeader("Authorization", "bearer " + token)
                                .method("POST", RequestBody.create(null, new byte[0]))
                                .post(jsonBody)
                                .build();

                        // Progress dialog built from d99_msg_progress. Every upload outcome
                        // cancels it.
                        LayoutInflater inflater = getLayoutInflater();
                        View alertLayout = inflater.inflate(R.layout.d99_msg_progress, null);
                        TextView message = (TextView) alertLayout.findViewById(R.id.d99_lbl_message);
                        message.setText(getResources().getString(R.string.saving));

                        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setView(alertLayout);
                        dialogSaving = alert.show();

                        cloudCall = client.newCall(request);
                        // The upload limit starts just before enqueue, and both callbacks remove
                        // it.
                        connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable, BEACON_TIMEOUT);
                        final long startTime=Calendar.getInstance().getTimeInMillis();
                        final DateFormat formatter1 = new SimpleDateFormat("HH:mm:ss:SSSS", Locale.getDefault());
                        Log.e("syncToCloud",String.format(Locale.getDefault(),"SYNC STARTED AT: %s",formatter1.format(new Date(startTime))));
                        cloudCall.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (call.isCanceled()) return; // cancelled by connectionTimeoutRunnable, which already moved on
                                long currentTime=Calendar.getInstance().getTimeInMillis();
                                Log.e("syncToCloud",String.format(Locale.getDefault(),"SYNC FAILED AT: %s",formatter1.format(new Date(currentTime))));
                                dialogSaving.cancel();
                                connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                                // The report changes run through runOnUiThread because OkHttp
                                // calls these callbacks on a background thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                                        ArrayList<String> arrNewValues = new ArrayList<>();
                                        arrNewValues.add(arrValues.get(0));
                                        arrNewValues.add(String.format(Locale.getDefault(),"%d", 7));
                                        arrNewValues.add("99");
                                        dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                                        u15_read_report_adapter.notifyDataSetChanged();
                                        readNextBeacon();
                                    }

                                });

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final long currentTime=Calendar.getInstance().getTimeInMillis();
                                final long elapsed=(currentTime-startTime);
                                Log.e("READ_BEACONS",String.format(Locale.getDefault(),"Elapsed to send %d: %d.%d",memSlotTot,elapsed/1000,elapsed%1000));
                                dialogSaving.cancel();
                                connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);

                                // A non-2xx reply is handled like a network failure with state 7,
                                // and its body is logged.
                                if (!response.isSuccessful()) {
                                    Log.e("syncToCloud",String.format(Locale.getDefault(),"SYNC FAILED AT: %s",formatter1.format(new Date(startTime))));
                                    Log.e("syncToCloud",String.format(Locale.getDefault(),"RESPONSE BODY: %s",response.body().string()));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                                            ArrayList<String> arrNewValues = new ArrayList<>();
                                            arrNewValues.add(arrValues.get(0));
                                            arrNewValues.add(String.format(Locale.getDefault(),"%d", 7));
                                            arrNewValues.add("99");
                                            dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                                            u15_read_report_adapter.notifyDataSetChanged();
                                            readNextBeacon();
                                        }

                                    });
                                }
                                else {
                                    // Only 200 counts as stored. Any other 2xx code also gets
                                    // state 7 and keeps the local rows.
                                    if (response.code() == 200) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The uploaded slots no longer need local copies, so
                                                // this beacon's rows are deleted. The cached server
                                                // list then gets newest_registration in place of the
                                                // horse's old entry, so a later read of this horse,
                                                // with no local rows left, counts its slots from
                                                // this reading.
                                                for (Integer i : arrRegs){
                                                    db.delete("ZREGISTRATION", "Z_PK=" + i, null);
                                                }
                                                int last_reg_index = u70_utility.getLastRegistrationIndex(u60_list_holder.last_registrations, newest_registration.optInt("HorseID"));
                                                if (last_reg_index >= 0) u60_list_holder.last_registrations.remove(last_reg_index);
                                                u60_list_holder.last_registrations.put(newest_registration);
                                                ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                                                ArrayList<String> arrNewValues = new ArrayList<>();
                                                arrNewValues.add(arrValues.get(0));
                                                arrNewValues.add(String.format(Locale.getDefault(),"%d", 8));
                                                // Done state 8 with this beacon's alert flag: "1"
                                                // when any slot was out of range.
                                                arrNewValues.add(isAlertOnBeacon ? "1" : "0");
                                                dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                                                u15_read_report_adapter.notifyDataSetChanged();
                                                readNextBeacon();
                                            }

                                        });
                                    }
                                    else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                                                ArrayList<String> arrNewValues = new ArrayList<>();
                                                arrNewValues.add(arrValues.get(0));
                                                arrNewValues.add(String.format(Locale.getDefault(),"%d", 7));
                                                arrNewValues.add("99");
                                                dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                                                u15_read_report_adapter.notifyDataSetChanged();
                                                readNextBeacon();
                                            }

                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        // The horse has no server id, so its readings stay only in the local
                        // table; state 4.
                        Log.e("syncToCloud", "SYNC FAILED: HORSE NOT IN CLOUD");
                        ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                        ArrayList<String> arrNewValues = new ArrayList<>();
                        arrNewValues.add(arrValues.get(0));
                        arrNewValues.add(String.format(Locale.getDefault(), "%d", 4));
                        arrNewValues.add("99");
                        dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                        u15_read_report_adapter.notifyDataSetChanged();
                        readNextBeacon();
                    }
                } else {
                    // No token: the upload is skipped with state 5, and the rows stay local.
                    Log.e("syncToCloud", "SYNC FAILED: USER NOT LOGGED IN");
                    ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                    ArrayList<String> arrNewValues = new ArrayList<>();
                    arrNewValues.add(arrValues.get(0));
                    arrNewValues.add(String.format(Locale.getDefault(), "%d", 5));
                    arrNewValues.add("99");
                    dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                    u15_read_report_adapter.notifyDataSetChanged();
                    readNextBeacon();
                }
            } else {
                // isPoorNetwork is still true because the speed test failed, timed out or has not
                // answered yet. The upload is skipped with state 7, and the rows stay local.
                Log.e("syncToCloud", "SYNC FAILED: POOR NETWORK");
                ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                ArrayList<String> arrNewValues = new ArrayList<>();
                arrNewValues.add(arrValues.get(0));
                arrNewValues.add(String.format(Locale.getDefault(), "%d", 7));
                arrNewValues.add("99");
                dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                u15_read_report_adapter.notifyDataSetChanged();
                readNextBeacon();
            }
        } catch (Exception e) {
            e.printStackTrace();

            ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
            ArrayList<String> arrNewValues = new ArrayList<>();
            arrNewValues.add(arrValues.get(0));
            arrNewValues.add(String.format(Locale.getDefault(), "%d", 7));
            arrNewValues.add("99");
            dictBeaconsToRead.put(current_beacon_address, arrNewValues);
            u15_read_report_adapter.notifyDataSetChanged();
            readNextBeacon();
        }
    }

    /**
     * Advances to the next beacon that was found or, after the last, allows leaving the screen;
     * the report rows keep each beacon's outcome. Every per-beacon path ends here or in the copy
     * inside beaconTimeoutRunnable, which keeps current_device in step with the rows.
     */
    private void readNextBeacon() {
        current_device++;

        if (current_device != mLeDevices.size()) {
            connectDevice(current_device);
        } else {
            canGoBack = true;
        }
    }

    boolean isAlertOnBeacon;
    /**
     * Limits are stored as tenths in strings. The defaults 280 and 320 give a temperature range of
     * 28.0 to 32.0, and 400 and 600 give a humidity range of 40.0 to 60.0. A reading outside
     * either range, bounds excluded, sets isAlertOnBeacon: 32.5 with 50.0 alerts on temperature,
     * while 32.0 with 60.0 does not. Once set, the flag stays for the beacon. A stored limit that
     * is not a number makes parseFloat throw.
     */
    private void checkReadingForAlerts(float fTemp, float fHumi) {
        String tempLower_str = appSettings.getString("TemperatureLowerLimit", "280");
        String tempUpper_str = appSettings.getString("TemperatureUpperLimit", "320");

        float fTempLower = Float.parseFloat(tempLower_str) / 10;
        float fTempUpper = Float.parseFloat(tempUpper_str) / 10;

        String humiLower_str = appSettings.getString("HumidityLowerLimit", "400");
        String humiUpper_str = appSettings.getString("HumidityUpperLimit", "600");

        float fHumiLower = Float.parseFloat(humiLower_str) / 10;
        float fHumiUpper = Float.parseFloat(humiUpper_str) / 10;

        if (!isAlertOnBeacon) {
            if (fTemp > fTempUpper || fTemp < fTempLower) {
                isAlertOnBeacon = true;
            }
            if (!isAlertOnBeacon) {
                if (fHumi > fHumiUpper || fHumi < fHumiLower) {
                    isAlertOnBeacon = true;
                }
            }
        }
    }

    // Handles the events fired by the Bluetooth LE service: connection, written slot request and received slot data.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (u90_BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // The connection arrived, so the connect timeout is dropped. No timeout is pending
                // during the 2 s before readSlot arms a new one.
                beaconTimeoutHandler.removeCallbacks(beaconTimeoutRunnable);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrValues = dictBeaconsToRead.get(current_beacon_address);
                        ArrayList<String> arrNewValues = new ArrayList<>();
                        arrNewValues.add(arrValues.get(0));
                        arrNewValues.add(String.format(Locale.getDefault(),"%d", 1));
                        arrNewValues.add("99");
                        dictBeaconsToRead.put(current_beacon_address, arrNewValues);
                        u15_read_report_adapter.notifyDataSetChanged();

                        readSlot();
                    }
                }, 2000);
            } else if (u90_BluetoothLeService.ACTION_WRITE_TEMP_HUMI.equals(action)) {

                // Follows each written slot request by reading the same characteristic. The slot's
                // values are then expected as ACTION_DATA_AVAILABLE.
                mBluetoothLeService.readCharacteristic(UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));

            } else if (u90_BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                beaconTimeoutHandler.removeCallbacks(beaconTimeoutRunnable);
                try {
                    // Both extras are strings. They go into the upload body as they are and into
                    // the table as floats, so a value that is not a number ends this slot in the
                    // catch below.
                    final String sTemp = intent.getStringExtra(u90_BluetoothLeService.DEVICE_TEMPERATURE);
                    final String sHumi = intent.getStringExtra(u90_BluetoothLeService.DEVICE_HUMIDITY);
                    float fTemp = Float.parseFloat(sTemp);
                    float fHumi = Float.parseFloat(sHumi);

                    if (!isAlertOnBeacon) {
                        checkReadingForAlerts(fTemp, fHumi);
                    }

                    // Each memory slot covers 15 minutes, counted back from the download time
                    long currSlotDate = downloadDate - (15 * 60 * 1000 * memSlot);

                    // currSlotDate is in epoch milliseconds, so these days, hours and minutes are
                    // counted from the epoch, and the minutes come out as the UTC minute of the
                    // hour. For example, downloadDate at 10:52:30 UTC with memSlot 3 gives
                    // 10:07:30, minute 7, labelled 10:00, while memSlot 1 gives 10:37:30, labelled
                    // 10:30. At 288 slots, 15*60*1000*288 = 259,200,000, which still fits the int
                    // product.
                    long diffDays = currSlotDate / (24 * 60 * 60 * 1000);
                    long diffHours = (currSlotDate - diffDays * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);

                    long diffMinutes = (currSlotDate - (diffDays * 24 * 60 * 60 * 1000) - (diffHours * 60 * 60 * 1000)) / (60 * 1000);

                    String normalizedMins;
                    if (diffMinutes >= 45) {
                        normalizedMins = "45";
                    } else if (diffMinutes >= 30) {
                        normalizedMins = "30";
                    } else if (diffMinutes >= 15) {
                        normalizedMins = "15";
                    } else {
                        normalizedMins = "00";
                    }

                    // UTC, as the "+0000" label and the minutes above say
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The cloud date is "yyyy-MM-dd HH:mm:00 +0000" with the rounded quarter.
                    // Parsing it back in UTC gives the rounded time as a Date for the local row.
                    String normalizedSlotDateForCloud = String.format(Locale.getDefault(), "%s:%s:00 +0000", formatter.format(new Date(currSlotDate)), normalizedMins);

                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +0000", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dNormalizedSlotDateForCloud = formatter.parse(normalizedSlotDateForCloud);

                    // The horse name goes through JSONObject.quote, which adds its own quotes and
                    // escapes. Every other value is written between quotes, so temperature,
                    // humidity, rug type and server id reach the server as strings.
                    jsonForCloud.append("{").append("\"RegistrationDate\":\"").append(normalizedSlotDateForCloud).append("\",").append("\"Temperature\":\"").append(sTemp).append("\",").append("\"Humidity\":\"").append(sHumi).append("\",").append("\"HorseName\":").append(JSONObject.quote(current_horse.getString("ZNAME"))).append(",").append("\"RugType\":\"").append(current_horse.getString("ZRUGTYPE")).append("\",").append("\"HorseID\":\"").append(current_horse.getString("ZSERVERID")).append("\"},");

                    // The local row keeps floats and the rounded slot time. ZDOWNLOADED ties every
                    // row of this session to downloadDate.
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("ZTEMPERATURE", fTemp);
                    values.put("ZHUMIDITY", fHumi);
                    values.put("ZDOWNLOADED", downloadDate);
                    values.put("ZDATE", dNormalizedSlotDateForCloud.getTime());
                    values.put("ZRUGTYPE", current_horse.getInt("ZRUGTYPE"));
                    values.put("ZHORSE", current_horse.getInt("Z_PK"));
                    // insertOrThrow raises an exception instead of returning -1, so a failed
                    // insert ends in the catch. The new key is remembered so the row can be
                    // removed after the upload or on a timeout.
                    long curr_id = db.insertOrThrow("ZREGISTRATION", null, values);
                    arrRegs.add((int) curr_id);

                    // Slots run from memSlotTot down to 1, oldest first. After each reading, the
                    // counter and the ring show how many remain, and the next request goes out at
                    // once.
                    if (memSlot > 1) {

                        memSlot--;

                        donutProgress.setProgress(memSlot);
                        a15_txt_readings.setText("" + (memSlot));
                        a15_txt_readings.setTextColor(Color.parseColor("#051d39"));
                        readSlot();
                    } else {
                        // Replace the trailing comma and close the JSON array
                        jsonForCloud.setLength(jsonForCloud.length() - 1);
                        jsonForCloud.append("]}");
                        // The newest reading, as the server gives it back: the horse's last once uploaded
                        newest_registration = new JSONObject().put("HorseID", current_horse.getInt("ZSERVERID"))
                                .put("RegistrationDate", normalizedSlotDateForCloud.substring(0, 19).replace(' ', 'T'))
                                .put("Temperature", sTemp).put("Humidity", sHumi);

                        // Slot 1 was the last one. The screen shows completion, and the upload
                        // begins, which also disconnects the beacon.
                        a15_txt_status.setText("");
                        a15_txt_read_slots.setText("Reading");
                        a15_txt_readings.setText("DONE");
                        a15_txt_reading_from.setText("for " + current_horse.getString("ZNAME"));
                        a15_txt_readings.setTextColor(Color.parseColor("#89cc5e"));
                        donutProgress.setProgress(0);

                        syncToCloud();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebuilds arrItems from the JSON array in the ads preference on every rotation tick, so a new
     * list saved there takes effect at the next tick. Each entry needs Name, Image, Locations,
     * Link and Type. A missing key, invalid JSON or an empty list ends the tick in the catch with
     * no image change.
     */
    public void setLocalAd() {
        String ads = appSettings.getString("ads", "");
        arrItems.clear();
        try {
            JSONArray json = new JSONArray(ads);
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                HashMap<String, String> service = new HashMap<>();
                service.put("Name", item.getString("Name"));
                service.put("Image", item.getString("Image"));
                service.put("Locations", item.getString("Locations"));
                service.put("Link", item.getString("Link"));
                service.put("Type", item.getString("Type"));

                arrItems.add(service);
            }

            setAd();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the image at adPosition, then advances it with wraparound and saves the new value.
     * With 3 ads, a saved position 2 shows the third ad and stores 0, while a saved 5 is first
     * reset to 0 because the list is shorter. After this call, adPosition names the ad to show
     * next, not the one on screen.
     */
    public void setAd() {
        if (adPosition > arrItems.size() - 1) {
            adPosition = 0;
        } //to restart roate from first, this will happen when new data have less ads than last one.
        ImageView imgAd = (ImageView) findViewById(R.id.img_ad);
        String imgUrl = arrItems.get(adPosition).get("Image");
        // Picasso loads the image URL asynchronously into the banner view.
        Picasso.with(this).load(imgUrl).into(imgAd);

        if (adPosition < arrItems.size() - 1) {//update adPosition for next run
            adPosition++;
        } else {
            adPosition = 0;
        }

        // Saved so the next screen resumes the rotation at the following ad.
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putInt("adposition", adPosition);
        prefEditor.apply();
    }

    /**
     * Opens the Link of the entry at adPosition in a Custom Tab with a coloured toolbar. Entries
     * whose Type is not "Website" do nothing on click.
     */
    public void onAdClicked(View v) {
        String url = arrItems.get(adPosition).get("Link");
        if (arrItems.get(adPosition).get("Type").equals("Website")) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(Color.parseColor("#89cc5e"));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        }
    }

    /**
     * Renders dictBeaconsToRead as one row per beacon. Rows follow the HashMap's key order, which
     * is not the order the beacons were found and can change as keys are added. Each getView
     * converts the key set to an array to find its row.
     */
    private class u15_read_report_adapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Activity activity;
        protected HashMap<String, ArrayList<String>> items;

        public u15_read_report_adapter(Activity activity, HashMap<String, ArrayList<String>> items) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Counts the live map, so it stays correct as long as notifyDataSetChanged follows
            // each put.
            return items.keySet().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, since getView looks up its own row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            // Holder reuse: the three labels are found once per inflated row and kept in its tag.
            r15_read_report_view_holder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.r15_read_report, null);
                viewHolder = new r15_read_report_view_holder();

                viewHolder.r15_lbl_beacon = (TextView) view.findViewById(R.id.r15_lbl_beacon);
                viewHolder.r15_lbl_state = (TextView) view.findViewById(R.id.r15_lbl_state);
                viewHolder.r15_lbl_message = (TextView) view.findViewById(R.id.r15_lbl_message);

                viewHolder.r15_lbl_beacon.setPadding(10, 0, 0, 0);
                viewHolder.r15_lbl_state.setPadding(10, 0, 0, 0);
                viewHolder.r15_lbl_message.setPadding(10, 0, 0, 0);

                view.setTag(viewHolder);
            } else {
                viewHolder = (r15_read_report_view_holder) view.getTag();
            }

            try {
                // Finds the row by position in the current key order. State and flag are strings
                // parsed here, so a state that is not a number ends in the catch with only the
                // label updated.
                ArrayList<String> item = items.get(items.keySet().toArray()[pos]);
                String beacon_name = item.get(0);
                String state = item.get(1);

                viewHolder.r15_lbl_beacon.setText(beacon_name);

                // Each case sets the state text and colour and, for failures, an explanatory
                // message. Case 8 also reads the alert flag.
                switch (Integer.parseInt(state)) {
                    case 0: { // WAITING
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_WAITING));
                        viewHolder.r15_lbl_state.setTextColor(Color.BLACK);
                        viewHolder.r15_lbl_message.setText("");
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_WAITING)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });

                        break;
                    }
                    case 1: { // READING...
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_READING));
                        viewHolder.r15_lbl_state.setTextColor(Color.rgb(255, 127, 80));
                        viewHolder.r15_lbl_message.setText("");
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_READING)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });

                        break;
                    }
                    case 2: { // TIMOUT ON BEACON
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_BEACON_TIMEOUT));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_BEACON_TIMEOUT_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_BEACON_TIMEOUT)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 3: { // TIMEOUT ON CONNECTION
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_CONNECTION_TIMEOUT));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_CONNECTION_TIMEOUT_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_CONNECTION_TIMEOUT)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 4: { // HORSE NOT IN CLOUD
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_HORSE_NOT_IN_CLOUD));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_HORSE_NOT_IN_CLOUD_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_HORSE_NOT_IN_CLOUD)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 5: { // USER NOT LOGGED IN
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_USER_NOT_LOGGED_IN));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_USER_NOT_LOGGED_IN_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_USER_NOT_LOGGED_IN)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 6: { // NO NETWORK ONLINE
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_NO_NETWORK));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_NO_NETWORK_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_NO_NETWORK)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 7: { // NETWORK TOO SLOW
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_POOR_NETWORK));
                        viewHolder.r15_lbl_state.setTextColor(Color.RED);
                        viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_POOR_NETWORK_MESSAGE));
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_POOR_NETWORK)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 8: { // READING COMPLETE
                        viewHolder.r15_lbl_state.setText(activity.getResources().getString(R.string.READ_BEACONS_COMPLETED));
                        viewHolder.r15_lbl_state.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));

                        String model = "Model: " + Build.MODEL;
                        String brand = "Brand: " + Build.BRAND;
                        String device = "Device: " + Build.DEVICE;
                        String product = "Product: " + Build.PRODUCT;
                        String version = "Android Version: " + Build.VERSION.RELEASE;

                        String deviceInfo = model + " | " + brand + " | " + device + " | " + product + " | " + version;
                        String urlPrefix = "https://debug.example/dev/test.php?";
                        String urlQuery = "message=" + Uri.encode(activity.getResources().getString(R.string.READ_BEACONS_COMPLETED)) + "&phoneinfo=" + Uri.encode(deviceInfo);
                        String url = urlPrefix + urlQuery;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                        // Flag "0" means every reading stayed within the limits; "1" shows the
                        // alerts message.
                        if (Integer.parseInt(item.get(2)) == 0) {
                            viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_NO_ALERTS));
                            viewHolder.r15_lbl_message.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
                        } else {
                            viewHolder.r15_lbl_message.setText(activity.getResources().getString(R.string.READ_BEACONS_WITH_ALERTS));
                            viewHolder.r15_lbl_message.setTextColor(Color.RED);
                        }
                        break;
                    }
                    // Unknown codes clear both labels and reset their colours.
                    default: {
                        viewHolder.r15_lbl_state.setText("");
                        viewHolder.r15_lbl_state.setTextColor(Color.BLACK);
                        viewHolder.r15_lbl_message.setText("");
                        viewHolder.r15_lbl_message.setTextColor(Color.BLACK);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Per-row cache of the three labels, stored in the row's tag by getView.
     */
    private static class r15_read_report_view_holder {
        TextView r15_lbl_beacon;
        TextView r15_lbl_state;
        TextView r15_lbl_message;
    }

    /**
     * Replaces the action bar title with the centred text from app_bar and keeps the up arrow that
     * onOptionsItemSelected handles through android.R.id.home. It then paints a left-to-right
     * two-colour gradient behind the bar. It assigns mTitle, which onCreate uses right after this
     * call.
     */
    public void setToolbarAndTitle() {

        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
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

        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{
                Color.parseColor("#157ae2"),
                Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }
}
