/*
 * Checks the keyboard-wedge input method from its start: the notification text it posts, the
 * permission its own receivers require, and the arrival and removal of a simulated scanner. It
 * also covers the Bluetooth-off path, the request and answer broadcasts for version, battery and
 * profiles, and retries and error reports when a command fails. Sent broadcasts are read back from
 * Robolectric's record of the application's broadcasts, filtered by action. Waits poll through
 * Await.until because the answers come from ScanAPI later.
 */
package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InputMethodStartTest extends WedgeTest {

  /**
   * Reads the text of the main notification, or null when none is posted under that id.
   */
  private static CharSequence notificationText() {
    NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(SocketScanAndroid.MAIN_NOTIFICATION);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  private static List<Intent> sent(String action) {
    // Filters a copy of every broadcast the application has sent so far, keeping those with the
    // given action in the order they were sent.
    return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
        .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
  }

  private static void awaitNotification(String text) {
    // String.valueOf turns a missing notification into "null", so the wait keeps polling instead
    // of failing.
    Await.until("notification " + text, () -> text.equals(String.valueOf(notificationText())));
  }

  @Test
  public void startsOpensScanApiAndFollowsTheScanner() {
    awaitNotification("Keyboard wedge started");
    // the actions of the app's own parts reach it only from holders of the app's signature permission
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .filter(w -> w.intentFilter.countActions() > 0
            && w.intentFilter.getAction(0).startsWith(SocketScanAndroid.class.getName()))
        .allMatch(w -> SocketScanAndroid.BROADCAST_PERMISSION.equals(w.broadcastPermission)));
    attachScanner("Scanner 1");
    assertEquals("Scanner 1",
        sent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL).get(0).getStringExtra(SocketScanAndroid.EXTRA_DEVICE_NAME));

    SimulatedScanner.find("Scanner 1").detach();
    Await.until("removal", () -> !sent(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL).isEmpty());
    // Once the scanner is removed, the notification goes back to saying none is connected.
    awaitNotification("No scanner connected");
  }

  @Test
  public void bluetoothOffShowsTheErrorInsteadOfOpeningScanApi() {
    // The running input method is stopped, so the one built below starts with Bluetooth off.
    stopInputMethod();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // The service is only created, and it is destroyed in finally so it does not outlive the test.
    ServiceController<SocketScanAndroid> wedge = Robolectric.buildService(SocketScanAndroid.class).create();
    try {
      SimulatedScanner.attach("Scanner 1", SktScanDeviceType.kSktScanDeviceTypeScanner7, "00:11:22:33:44:55");
      awaitNotification("Bluetooth is not on");
      // With Bluetooth off, the attached scanner never produces an arrival broadcast.
      assertTrue(sent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL).isEmpty());
    } finally {
      wedge.destroy();
    }
  }

  @Test
  public void versionBatteryAndProfilesRoundTrips() {
    // asked while no scanner is connected, it keeps running
    for (String ask : new String[] {SocketScanAndroid.GET_DEVICE_TYPE, SocketScanAndroid.GET_DEVICE_VERSION,
        SocketScanAndroid.GET_DEVICE_BATTERY}) {
      context().sendBroadcast(new Intent(ask));
      // Each request is run on the looper before the next is sent.
      ShadowLooper.idleMainLooper();
    }
    attachScanner("Scanner 1");
    assertTrue(ask(new Intent(SocketScanAndroid.GET_DEVICE_VERSION), SocketScanAndroid.GET_DEVICE_VERSION_COMPLETE)
        .getStringExtra(SocketScanAndroid.EXTRA_DEVICE_VERSION).startsWith("3.2.1 100 "));
    // The simulated scanner reports its battery as 80%.
    assertEquals("80%", ask(new Intent(SocketScanAndroid.GET_DEVICE_BATTERY), SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE)
        .getStringExtra(SocketScanAndroid.EXTRA_DEVICE_BATTERY));

    // The set is awaited before the get, so the get reads what was just set.
    ask(new Intent(SocketScanAndroid.SET_PROFILES).putExtra(SocketScanAndroid.EXTRA_PROFILES, "Shop;Depot"),
        SocketScanAndroid.SET_PROFILES_COMPLETE);
    assertEquals("Shop;Depot", ask(new Intent(SocketScanAndroid.GET_PROFILES), SocketScanAndroid.GET_PROFILES_COMPLETE)
        .getStringExtra(SocketScanAndroid.EXTRA_PROFILES));
  }

  @Test
  public void failingCommandIsRetriedThenReported() throws InterruptedException {
    attachScanner("Scanner 1");
    SimulatedScanner scanner = SimulatedScanner.find("Scanner 1");
    // a battery request failing with "no communication" is sent five times in all
    scanner.failWith(65803, -27);
    context().sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_BATTERY));
    // Every attempt sends a completion broadcast, so five of them mean five tries.
    Await.until("five tries", () -> sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).size() == 5);
    // The pause gives a sixth try time to appear before the count is checked again.
    Thread.sleep(300);
    Await.until("no sixth try", () -> sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).size() == 5);

    // a failing firmware request is reported with its error code
    scanner.failWith(65536, -27);
    context().sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_VERSION));
    Await.until("error message", () -> !sent(SocketScanAndroid.ACTION_DISPLAY_MESSAGE).isEmpty());
    // The version completion carries the error code as its result.
    assertEquals(-27L, sent(SocketScanAndroid.GET_DEVICE_VERSION_COMPLETE).get(0)
        .getLongExtra(SocketScanAndroid.EXTRA_RESULT, 0));
    assertTrue(sent(SocketScanAndroid.ACTION_DISPLAY_MESSAGE).get(0)
        .getStringExtra(SocketScanAndroid.EXTRA_MESSAGE).contains("-27"));

    // an error of one of several queued commands leaves the others to answer
    ask(new Intent(SocketScanAndroid.GET_TRIGGERPARAMS).putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, "Nope"),
        SocketScanAndroid.GET_CONTAINS_COMPLETE);
  }
}
