package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InputMethodStartTest {
  private Application app;
  private ServiceController<SocketScanAndroid> wedge;

  @Before
  public void setUp() {
    SimulatedScanner.reset();
    app = RuntimeEnvironment.getApplication();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  @After
  public void tearDown() {
    if (wedge != null) {
      wedge.destroy();
    }
    SimulatedScanner.reset();
  }

  private CharSequence notificationText() {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(SocketScanAndroid.MAIN_NOTIFICATION);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  private List<Intent> sent(String action) {
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
  }

  private void awaitNotification(String text) {
    Await.until("notification " + text, () -> text.equals(String.valueOf(notificationText())));
  }

  private SimulatedScanner startWithScanner() {
    wedge = Robolectric.buildService(SocketScanAndroid.class).create();
    awaitNotification("Keyboard wedge started");
    SimulatedScanner scanner =
        SimulatedScanner.attach("Scanner 1", SktScanDeviceType.kSktScanDeviceTypeScanner7, "00:11:22:33:44:55");
    Await.until("arrival", () -> !sent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL).isEmpty());
    // the notification drops the commands queued before it
    awaitNotification("Scanner connected");
    return scanner;
  }

  @Test
  public void startsOpensScanApiAndFollowsTheScanner() {
    SimulatedScanner scanner = startWithScanner();
    assertEquals("Scanner 1",
        sent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL).get(0).getStringExtra(SocketScanAndroid.EXTRA_DEVICE_NAME));

    scanner.detach();
    Await.until("removal", () -> !sent(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL).isEmpty());
    awaitNotification("No scanner connected");
  }

  @Test
  public void bluetoothOffShowsTheErrorInsteadOfOpeningScanApi() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    wedge = Robolectric.buildService(SocketScanAndroid.class).create();
    SimulatedScanner.attach("Scanner 1", SktScanDeviceType.kSktScanDeviceTypeScanner7, "00:11:22:33:44:55");
    awaitNotification("Bluetooth is not on");
    assertTrue(sent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL).isEmpty());
  }

  @Test
  public void versionBatteryAndProfilesRoundTrips() {
    startWithScanner();
    app.sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_VERSION));
    Await.until("version", () -> !sent(SocketScanAndroid.GET_DEVICE_VERSION_COMPLETE).isEmpty());
    assertTrue(sent(SocketScanAndroid.GET_DEVICE_VERSION_COMPLETE).get(0)
        .getStringExtra(SocketScanAndroid.EXTRA_DEVICE_VERSION).startsWith("3.2.1 100 "));

    app.sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_BATTERY));
    Await.until("battery", () -> !sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).isEmpty());
    assertEquals("80%", sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).get(0)
        .getStringExtra(SocketScanAndroid.EXTRA_DEVICE_BATTERY));

    app.sendBroadcast(new Intent(SocketScanAndroid.SET_PROFILES).putExtra(SocketScanAndroid.EXTRA_PROFILES, "Shop;Depot"));
    Await.until("profiles set", () -> !sent(SocketScanAndroid.SET_PROFILES_COMPLETE).isEmpty());
    app.sendBroadcast(new Intent(SocketScanAndroid.GET_PROFILES));
    Await.until("profiles", () -> !sent(SocketScanAndroid.GET_PROFILES_COMPLETE).isEmpty());
    assertEquals("Shop;Depot", sent(SocketScanAndroid.GET_PROFILES_COMPLETE).get(0)
        .getStringExtra(SocketScanAndroid.EXTRA_PROFILES));
  }

  @Test
  public void failingCommandIsRetriedThenReported() throws InterruptedException {
    SimulatedScanner scanner = startWithScanner();
    // a battery request failing with "no communication" is sent five times in all
    scanner.failWith(65803, -27);
    app.sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_BATTERY));
    Await.until("five tries", () -> sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).size() == 5);
    Thread.sleep(300);
    Await.until("no sixth try", () -> sent(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE).size() == 5);

    // a failing firmware request is reported with its error code
    scanner.failWith(65536, -27);
    app.sendBroadcast(new Intent(SocketScanAndroid.GET_DEVICE_VERSION));
    Await.until("error message", () -> !sent(SocketScanAndroid.ACTION_DISPLAY_MESSAGE).isEmpty());
    assertEquals(-27L, sent(SocketScanAndroid.GET_DEVICE_VERSION_COMPLETE).get(0)
        .getLongExtra(SocketScanAndroid.EXTRA_RESULT, 0));
    assertTrue(sent(SocketScanAndroid.ACTION_DISPLAY_MESSAGE).get(0)
        .getStringExtra(SocketScanAndroid.EXTRA_MESSAGE).contains("-27"));
  }
}
