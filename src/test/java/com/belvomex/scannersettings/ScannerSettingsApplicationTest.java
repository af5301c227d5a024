/*
 * Checks how ScanAPI passes between the keyboard wedge input method and the settings screens,
 * taking the device arrival and removal broadcasts seen by the wedge as evidence. A receiver
 * registered on the wedge records each such action in order, and count() tallies them. Screens are
 * started through the ScannerSettingsRun helpers. Idling the main looper past RELEASE_DELAY_MS
 * lets any delayed hand-back run before the counts are checked.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsApplication.*;
import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** ScanAPI ownership between the keyboard wedge input method and the scanner settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsApplicationTest {
  @Rule public final InputMethodFixture wedge = new InputMethodFixture();
  private final List<String> received = new ArrayList<>();
  /**
   * Keeps every action, repeats included, so count() can tell how many arrivals happened.
   */
  private final BroadcastReceiver counter = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent.getAction());
    }
  };

  @After
  public void tearDown() {
    // This class has no ScannerSettingsRun rule, so it must destroy the screens the helpers
    // started itself.
    close();
  }

  private int count(String action) {
    return Collections.frequency(received, action);
  }

  /** The wedge's scanner, counting arrivals and removals from now on. */
  private SimulatedScanner attachToTheWedge() {
    // Registered before the scanner is attached so the wedge's first arrival is counted; a count
    // of two later shows the wedge connected the scanner again.
    IntentFilter filter = new IntentFilter(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL);
    filter.addAction(NOTIFY_SCANNER_REMOVAL);
    wedge.ime.registerReceiver(counter, filter);
    return wedge.attachScanner();
  }

  /** The home screen's scanner row opens the connected scanner screen while the wedge has ScanAPI. */
  private ActivityController<ConnectedScannerActivity> openFromTheHomeScreen(SimulatedScanner scanner) {
    // Carries the same name and type extras the list's row puts in its intent.
    Intent row = new Intent(wedge.ime, ConnectedScannerActivity.class)
        .putExtra(EXTRA_DEVICENAME, scanner.getName()).putExtra(EXTRA_DEVICETYPE, scanner.getType());
    return start(ConnectedScannerActivity.class, row);
  }

  @Test
  public void theWedgeLetsScanApiGoToTheScreensAndTakesItBackAfterTheLastOne() {
    SimulatedScanner scanner = attachToTheWedge();
    ActivityController<ConnectedScannerActivity> connected = openFromTheHomeScreen(scanner);
    TextView firmware = (TextView) connected.get().findViewById(R.id.firmwareversion);
    Await.until("the screen has the scanner", () -> firmware.getText().toString().equals("Firmware: 3.2.1.100 04272016"));

    // back home, then straight to the scanner list: ScanAPI stays, the scanner is listed at once
    connected.pause().stop().destroy();
    ScannerSettingsActivity list = launch().get();
    // Twice the release delay passes, yet the list still holds the scanner and no removal was
    // broadcast, so ScanAPI stayed with the screens.
    ShadowLooper.idleMainLooper(RELEASE_DELAY_MS * 2, TimeUnit.MILLISECONDS);
    assertEquals(1, list(list).getCount());
    assertEquals(0, count(NOTIFY_SCANNER_REMOVAL));

    close();
    ShadowLooper.idleMainLooper(RELEASE_DELAY_MS, TimeUnit.MILLISECONDS);
    // A second arrival after exactly one removal shows the wedge reconnected the scanner once the
    // last screen was gone.
    Await.until("the wedge takes the scanner back", () -> count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL) == 2);
    assertEquals(1, count(NOTIFY_SCANNER_REMOVAL));
  }

  @Test
  public void backBeforeTheScreenHasScanApiLeavesItWithTheWedge() {
    // The screen is destroyed before it has taken ScanAPI; after the delay, the wedge must still
    // connect a newly attached scanner, which gives the second arrival.
    openFromTheHomeScreen(attachToTheWedge()).pause().stop().destroy();
    ShadowLooper.idleMainLooper(RELEASE_DELAY_MS * 2, TimeUnit.MILLISECONDS);
    SimulatedScanner.attach("Scanner 2", 0, "00:C0:1B:00:00:02");
    Await.until("the wedge connects a new scanner", () -> count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL) == 2);
  }

  @Test
  public void theWedgeGetsScanApiBackAfterBluetoothWasTurnedOnFromTheScannerList() {
    attachToTheWedge();
    // With Bluetooth off, the list asks for it through an activity started for a result, which the
    // next line takes.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    ActivityController<ScannerSettingsActivity> list = start(ScannerSettingsActivity.class, null);
    Intent request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
    // the request covers the list; the user turns Bluetooth on and comes back
    list.pause();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // told to the list alone: the wedge asking for ScanAPI again on it is another case
    ReflectionHelpers.<BroadcastReceiver>getField(list.get(), "_newItemsReceiver").onReceive(list.get(),
        new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    // The result is delivered before resume, the order Android uses when the user returns from the
    // request.
    shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, null);
    list.resume();
    Await.until("the list has the scanner", () -> list(list.get()).getCount() == 1);

    close();
    ShadowLooper.idleMainLooper(RELEASE_DELAY_MS, TimeUnit.MILLISECONDS);
    Await.until("the wedge takes the scanner back", () -> count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL) == 2);
  }
}
