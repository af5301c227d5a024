package com.belvomex.socketscan;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The input method running as Android starts it, with ScanAPI opened, and the simulated scanner. */
public final class Wedge {
  public final ServiceController<SocketScanAndroid> controller;
  public final SocketScanAndroid ime;

  private Wedge() {
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    controller = Robolectric.buildService(SocketScanAndroid.class).create();
    ime = controller.get();
    Await.until("ScanAPI opened", () -> ime._scanAPIVersion != null);
  }

  public static Wedge start() {
    return new Wedge();
  }

  public SimulatedScanner attach(String name) {
    SimulatedScanner scanner =
        SimulatedScanner.attach(name, SktScanDeviceType.kSktScanDeviceTypeScanner7xi, "00:11:22:33:44:55");
    Await.until("scanner connected", scanner::isConnected);
    return scanner;
  }

  public void stop() {
    controller.destroy();
    SimulatedScanner.reset();
  }
}
