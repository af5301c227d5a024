package com.belvomex.scannerregistrationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import com.belvomex.registrationserver.RegistrationServer;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.testing.Await;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The input method reads an attached scanner's Bluetooth address and starts the registration
 * service, which asks the stand-in registration server and posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerRegistrationTest {
  private static final String ADDRESS = "001A2B3C4D5E";
  private static final String REQUEST = "GET /registration/scanners/" + ADDRESS;
  private static final int NOTIFICATION_ID = 38;

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private ServiceController<SocketScanAndroid> ime;
  private RegistrationServer server;

  @Before
  public void startInputMethodWithScanner() {
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    ime = Robolectric.buildService(SocketScanAndroid.class).create();
    SimulatedScanner.attach("Scanner 7Xi", SktScanDeviceType.kSktScanDeviceTypeScanner7xi, "00:1a:2b:3c:4d:5e");
  }

  @After
  public void tearDown() {
    ime.destroy();
    SimulatedScanner.reset();
    if (server != null) {
      server.stop();
    }
    System.clearProperty(RegistrationServer.PROPERTY);
  }

  private void useServer(String... registered) throws Exception {
    server = RegistrationServer.start(0, registered);
    System.setProperty(RegistrationServer.PROPERTY, server.base());
  }

  /** The intent the input method started the registration service with. */
  private Intent startedByInputMethod() {
    Await.until("the registration service started", () -> {
      Intent started = shadowOf(app).peekNextStartedService();
      return started != null && started.getComponent().getClassName().equals(ScannerRegistrationLibActivity.class.getName());
    });
    return shadowOf(app).getNextStartedService();
  }

  /** Runs the registration service for that intent until it has handled it. */
  private void check(Intent intent) {
    ScannerRegistrationLibActivity service =
        Robolectric.buildService(ScannerRegistrationLibActivity.class, intent).create().startCommand(0, 1).get();
    Await.until("the check done", () -> shadowOf(service).isStoppedBySelf());
  }

  private Notification notification() {
    return shadowOf(nm).getNotification(NOTIFICATION_ID);
  }

  private void tap(String actionTitle) throws Exception {
    for (Notification.Action action : notification().actions) {
      if (action.title.toString().equals(actionTitle)) {
        action.actionIntent.send();
      }
    }
    Await.until("notification removed", () -> notification() == null);
  }

  private boolean doNotAsk() {
    return app.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE).getBoolean("Donotask", false);
  }

  @Test
  public void unregisteredScannerGetsTheNotification() throws Exception {
    useServer("0000AAAABBBB");
    check(startedByInputMethod());

    Notification n = notification();
    assertNotNull(n);
    assertEquals("Register your scanner", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tap to register your scanner and get product support", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(2, n.actions.length);
    assertEquals("Never", n.actions[0].title.toString());
    assertEquals("Later", n.actions[1].title.toString());
    assertEquals(Collections.singletonList(REQUEST), server.requests());
  }

  @Test
  public void registeredScannerIsCachedAndNotAskedAgain() throws Exception {
    useServer(ADDRESS);
    Intent intent = startedByInputMethod();
    check(intent);
    assertNull(notification());

    check(intent);
    assertNull(notification());
    assertEquals(Collections.singletonList(REQUEST), server.requests());
  }

  @Test
  public void unreachableServerStillAsks() throws Exception {
    useServer(ADDRESS);
    server.stop();
    check(startedByInputMethod());
    assertNotNull(notification());
  }

  @Test
  public void laterOnlyRemovesNeverStopsAsking() throws Exception {
    useServer();
    Intent intent = startedByInputMethod();
    check(intent);
    tap("Later");
    assertFalse(doNotAsk());

    check(intent);
    tap("Never");
    assertTrue(doNotAsk());

    check(intent);
    assertNull(notification());
    assertEquals(Collections.nCopies(2, REQUEST), server.requests());
  }
}
