/*
 * Receives the outcome of a BluetoothPairing bond attempt as one of its Error codes, together with
 * the device name and address.
 */
package com.belvomex.socketezpair;

interface IBluetoothPairingNotification {
    void OnPairingResult(int result, String deviceName, String deviceAddress);
}
