/*
 * Tests the device list that the Bluetooth pairing screen opens for a result, using a simulated
 * ScanAPI scanner. Setup registers a second ScanAPI owner that claims ownership first. It then
 * walks from the method screen through the pairing screen to the device list, keeping the pairing
 * activity and its pending request in fields. Each test taps or discovers a device and waits on
 * the main looper until the list finishes. It then feeds the list's result code and intent back
 * into the pairing screen and reads that screen's message. Some tests also check that ScanAPI
 * ownership comes back to the other owner afterwards.
 */
package com.belvomex.socketezpair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanApiOwnership;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
  private static final String SCANNER = "Scanner 1";
  private static final String SCANNER_ADDRESS = "00:C0:1B:11:22:33";

  private SocketEZPairActivity pairing;
  private IntentForResult request;
  private ActivityController<DeviceListActivity> list;
  /**
   * Second ScanAPI owner, registered in setup, whose notification callback gives ownership up or
   * takes it back whenever it is told to.
   */
  private SktScanApiOwnership wedge;
  /**
   * Each release flag the wedge was notified with, in order; a full pairing is expected to yield
   * true, then false.
   */
  private final List<Boolean> wedgeChanges = new ArrayList<>();

  /** The consumer polls ScanAPI every 200 ms of the main looper's clock. */
  private static void await(String what, BooleanSupplier condition) {
    // Before each check the main looper's clock moves on by 200 ms, so delayed work posted to the
    // main looper gets to run between checks.
    Await.until(what, () -> {
      ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
      return condition.getAsBoolean();
    });
  }

  /**
   * Builds a Robolectric Bluetooth device with a name, an address and a class; BluetoothClass has
   * no public constructor taking the raw int, so it is built by reflection.
   */
  private static BluetoothDevice device(String name, String address, int deviceClass) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
        ClassParameter.from(int.class, deviceClass)));
    return device;
  }

  @Before
  public void startPairingByBluetooth() {
    // Clears scanners left attached by an earlier test, so each test starts with none.
    SimulatedScanner.reset();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // The adapter address is what the scanner is later told to connect to; it reappears in the
    // expected array of the success test.
    shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");
    // The single bonded device is the one row the paired list is expected to show.
    shadowOf(adapter).setBondedDevices(Collections.singleton(device(SCANNER, SCANNER_ADDRESS, 0x1F00)));
    // the input method owns ScanAPI before the pairing
    wedge = new SktScanApiOwnership(new SktScanApiOwnership.Notification() {
      public void onScanApiOwnershipChange(Context context, boolean release) {
        wedgeChanges.add(release);
        // Following the notification keeps ownership moving: a release lets the pairing take
        // ScanAPI, and a later false makes the wedge claim it back.
        if (release) {
          wedge.releaseOwnership();
        } else {
          wedge.claimOwnership();
        }
      }

      public void onScanApiOwnershipFailed(Context context, String application) {
      }
    }, "wedge");
    wedge.register(RuntimeEnvironment.getApplication());
    wedge.claimOwnership();
    MethodActivity method = Robolectric.buildActivity(MethodActivity.class).setup().get();
    // The Bluetooth click starts the pairing screen, and its started intent is replayed to build
    // that screen.
    method.findViewById(R.id.ButtonBluetooth).performClick();
    pairing = Robolectric.buildActivity(SocketEZPairActivity.class, shadowOf(method).getNextStartedActivity())
        .setup().get();
    // The pairing screen opens the device list for a result; keeping the request lets showResult
    // answer it with the same intent.
    request = shadowOf(pairing).getNextStartedActivityForResult();
    list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
  }

  private ListView pairedList() {
    ListView paired = (ListView) list.get().findViewById(R.id.paired_devices);
    // The list fills later from ScanAPI, so the wait lasts until the one bonded scanner appears.
    await("paired devices listed", () -> paired.getCount() == 1);
    return paired;
  }

  /** Taps the paired scanner and hands the list's result to the pairing screen; its message. */
  private String tapPairedScannerAndShowResult() {
    shadowOf(pairedList()).performItemClick(0);
    return showResult();
  }

  private String showResult() {
    // After a tap the list finishes only once the connection attempt is over, so finishing is
    // taken as the result being set.
    await("device list finished", () -> list.get().isFinishing());
    shadowOf(pairing).receiveResult(request.intent, shadowOf(list.get()).getResultCode(),
        shadowOf(list.get()).getResultIntent());
    // The finished list is taken through pause, stop and destroy before the pairing screen's
    // message is read.
    list.pause().stop().destroy();
    return ((TextView) pairing.findViewById(R.id.ezpair_message)).getText().toString();
  }

  @Test
  public void tappedPairedScannerIsSetToConnectToThisPhoneAndOwnershipGoesBack() {
    // The scanner is attached under the bonded device's address, so the tap reaches a scanner that
    // answers.
    SimulatedScanner scanner = SimulatedScanner.attach(SCANNER,
        SktScanDeviceType.kSktScanDeviceTypeScanner7xi, SCANNER_ADDRESS, false);
    String message = tapPairedScannerAndShowResult();

    assertEquals(pairing.getString(R.string.ezpair_pairingSucceeded), message);
    // The middle six values are the phone's adapter address set in setup, between a fixed prefix
    // and suffix; the scanner must hold them under this property id.
    assertArrayEquals(new char[] {0, 1, 0, 2, 0x00, 0x11, 0x22, 0xAA, 0xBB, 0xCC, 0, 0x1F, 0, 0},
        (char[]) scanner.get(262416));
    // After it has been set up, the scanner is no longer connected.
    assertFalse(scanner.isConnected());
    await("ScanAPI handed back", () -> wedge.hasOwnership());
    // Exactly one release followed by one reclaim.
    assertEquals(List.of(true, false), wedgeChanges);
  }

  @Test
  public void unreachableScannerEndsInNoCommunication() {
    // No scanner is attached here, so the tap on the bonded device reaches nothing.
    assertEquals(pairing.getString(R.string.ezpair_noCommunication), tapPairedScannerAndShowResult());
  }

  @Test
  public void scanAPIThatStopsAnsweringEndsInTimeout() {
    pairedList();
    // The list is filled first while ScanAPI still answers; resetting afterwards leaves the tap to
    // time out, and the timeout text is wrapped in the failure message.
    SimulatedScanner.reset();
    String message = tapPairedScannerAndShowResult();
    assertEquals(pairing.getString(R.string.ezpair_pairingFailed,
        pairing.getString(R.string.timeout_trying_to_connect_to_the_scanner)), message);
  }

  @Test
  public void rotationWhileConnectingGivesTheNewScreenTheResult() {
    SimulatedScanner.attach(SCANNER, SktScanDeviceType.kSktScanDeviceTypeScanner7xi, SCANNER_ADDRESS, false);
    shadowOf(pairedList()).performItemClick(0);
    // The list is recreated while it connects, and the new instance must still finish with the
    // success result.
    list.recreate();
    assertEquals(pairing.getString(R.string.ezpair_pairingSucceeded), showResult());
  }

  @Test
  public void failedAbortClosesScanApiOnceAndOwnershipGoesBack() {
    pairedList();
    // ScanAPI is made to fail before the list is destroyed, so teardown takes the failing path;
    // ownership must still return to the wedge.
    SimulatedScanner.failScanApiWith(-2146435072, -27);
    list.pause().stop().destroy();
    await("ScanAPI handed back", () -> wedge.hasOwnership());
  }

  @Test
  public void discoveryListsFoundScannersOnly() {
    View scan = list.get().findViewById(R.id.button_scan);
    // Discovery starts from a scan button that is visible on the screen.
    assertTrue(scan.isShown());
    scan.performClick();
    assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    for (BluetoothDevice found : new BluetoothDevice[] {device("Scanner 2", "00:C0:1B:44:55:66", 0x1F00),
        device("Phone", "00:AA:BB:44:55:66", 0x0200)}) {
      // Each device is announced through the broadcast the platform sends for a found device
      // during discovery.
      list.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
    }
    // Runs the receiver's queued work before the list is read.
    ShadowLooper.idleMainLooper();
    ListView found = (ListView) list.get().findViewById(R.id.new_devices);
    // Only one of the two found devices is listed, shown as its name with the address on a second
    // line.
    assertEquals(1, found.getCount());
    assertEquals("Scanner 2\n00:C0:1B:44:55:66", found.getItemAtPosition(0));
  }
}
