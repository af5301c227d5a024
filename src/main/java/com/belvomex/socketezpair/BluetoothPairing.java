/*
 * Tries to bond with a Bluetooth device by opening and closing an RFCOMM connection on a
 * background thread, then reports the outcome through IBluetoothPairingNotification. bond stores
 * the target and listener in fields that the thread reads and returns pending at once. The result
 * arrives later on the worker thread, not on the caller's thread.
 */
package com.belvomex.socketezpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPairing {
    private BluetoothAdapter _btAdapter = null;
    private IBluetoothPairingNotification _notification = null;
    private BluetoothDevice _btDevice;
    private String _deviceAddress;
    private String _deviceName;


    public BluetoothPairing()
    {
        _btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Result codes: values at or above 0 count as success, so noError and pending both pass
     * isSuccess while unableToConnect (-1) fails.
     */
    static class Error
    {
        public static final int noError = 0;
        public static final int unableToConnect = -1;
        public static final int pending = 1;

        public static boolean isSuccess( int error )
        {
            return error >= 0;
        }
    }

    public int bond(String deviceAddress, String deviceName, IBluetoothPairingNotification notification )
    {
        _deviceName = deviceName;
        _deviceAddress = deviceAddress;
        _notification = notification;

        int result = Error.pending;
        // The device object is resolved on the caller's thread before the worker starts.
        _btDevice = _btAdapter.getRemoteDevice( deviceAddress );

        BondingInBackGround bondingInBackGround = new BondingInBackGround();
        bondingInBackGround.start();

        return result;
    }

    class BondingInBackGround extends Thread {
        @Override
        public void run()
        {
            int result = Error.noError;
            // Prepares a Looper for this worker thread.
            Looper.prepare();
            BluetoothSocket socket = null;
            try {
                socket = _btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // The connection exists only to trigger the bond; the socket is closed as soon as
                // connect returns.
                socket.connect();
                socket.close();
            } catch (IOException e) {
                // Any IOException from creating, connecting or closing maps to unableToConnect;
                // the socket is then closed if it exists, and an error during that close is
                // ignored.
                result = Error.unableToConnect;
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException closeError) {
                }
            }

            if( _notification != null)
            {
                _notification.OnPairingResult(result, _deviceName, _deviceAddress);
            }
        }
    }

}
