/*
 * A bound client calls initialize, then connect with an address. Connection, completed writes and
 * decoded reads come back as broadcasts that the client filters by the action names. One
 * BluetoothGatt is kept at a time, and it is closed on each new connect and on unbind. Writes and
 * reads go through the characteristic of a discovered service, so they do nothing until discovery
 * has finished.
 */
package com.telvonor.horsepal1;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Locale;
import java.util.UUID;

/**
 * Bound service that talks to one beacon at a time over Bluetooth LE GATT for a15_read_beacons: it
 * connects, writes the memory slot the screen asks for, reads the slot back and decodes it, and tells
 * the screen through plain broadcasts. A slot read answers 4 bytes, high byte first: the temperature in
 * tenths of a degree Celsius (signed) and the humidity in tenths of a percent.
 */
public class u90_BluetoothLeService extends Service {
    /**
     * Action names and extra keys shared with the client's broadcast receiver; DEVICE_TEMPERATURE
     * and DEVICE_HUMIDITY are extras of ACTION_DATA_AVAILABLE.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_WRITE_TEMP_HUMI = "com.example.bluetooth.le.ACTION_WRITE_TEMP_HUMI";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String DEVICE_TEMPERATURE = "com.example.bluetooth.le.DEVICE_TEMEPERATURE";
    public final static String DEVICE_HUMIDITY = "com.example.bluetooth.le.DEVICE_HUMIDITY";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process reach this service instance directly through the
         * IBinder from onBind.
         */
        u90_BluetoothLeService getService() {
            return u90_BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT, so no connection outlives the bound clients.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // False when the device has no Bluetooth adapter; connect then refuses every address.
        return mBluetoothAdapter != null;
    }

    /** Connects to the beacon at this address, dropping the previous one; the result comes as ACTION_GATT_CONNECTED. */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        close();
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only disconnects; the GATT object stays until the next connect or unbind closes it.
            mBluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /** The characteristic of a discovered service, or null while it is not (yet) known. */
    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // Null until services are discovered, since getService searches only the discovered ones.
        BluetoothGattService gattService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public void writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        if (gattCharacteristic != null) {
            writeCharacteristic(gattCharacteristic, value);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Needs a connected GATT; the outcome arrives later in onCharacteristicWrite.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void readCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        if (gattCharacteristic != null) {
            // The value arrives later in onCharacteristicRead.
            mBluetoothGatt.readCharacteristic(gattCharacteristic);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only connecting is reported; a disconnect sends no broadcast. Discovery starts right
            // after, and getCharacteristic returns null until it completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed write broadcasts nothing.
                sendBroadcast(new Intent(ACTION_WRITE_TEMP_HUMI));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // Failed or short reads broadcast nothing; bytes beyond the fourth are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length >= 4) {
                // The short cast makes the temperature signed: bytes 0xFF 0x38 give 0xFF38, which
                // is -200, sent as "-20.0".
                int temperature = (short) (((value[0] & 0xff) << 8) | (value[1] & 0xff));
                // Humidity stays unsigned: bytes 0x02 0x6C give 620, sent as "62.0".
                int humidity = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                // Locale.ROOT keeps the decimal separator a point whatever the device language.
                intent.putExtra(DEVICE_TEMPERATURE, String.format(Locale.ROOT, "%.1f", temperature / 10f));
                intent.putExtra(DEVICE_HUMIDITY, String.format(Locale.ROOT, "%.1f", humidity / 10f));
                sendBroadcast(intent);
            }
        }
    };
}
