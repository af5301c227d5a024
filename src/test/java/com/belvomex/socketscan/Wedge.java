package com.belvomex.socketscan;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

  /** Sends a request to the input method and returns its answer, the broadcast named answer. */
  public static Intent ask(Intent request, String answer) {
    Context context = RuntimeEnvironment.getApplication();
    AtomicReference<Intent> received = new AtomicReference<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.set(intent);
      }
    };
    context.registerReceiver(receiver, new IntentFilter(answer));
    context.sendBroadcast(request);
    Await.until(answer, () -> received.get() != null);
    context.unregisterReceiver(receiver);
    return received.get();
  }

  /** Sets the data-editing profile names and the current one through the input method. */
  public static void profiles(String names, String current) {
    ask(new Intent(SocketScanAndroid.SET_PROFILES).putExtra(SocketScanAndroid.EXTRA_PROFILES, names),
        SocketScanAndroid.SET_PROFILES_COMPLETE);
    ask(new Intent(SocketScanAndroid.SET_CURRENTPROFILE).putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, current),
        SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE);
  }

  public void stop() {
    controller.destroy();
    SimulatedScanner.reset();
  }
}
