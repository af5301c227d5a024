package com.belvomex.socketscan;

import static com.belvomex.socketscan.SocketScanAndroid.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs each test with the input method started as Android starts it, ScanAPI opened; the simulated scanner at hand. */
public abstract class WedgeTest {
  protected SocketScanAndroid ime;
  private ServiceController<SocketScanAndroid> service;

  @Before
  public void startInputMethod() {
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    service = Robolectric.buildService(SocketScanAndroid.class).create();
    ime = service.get();
    Await.until("ScanAPI opened", () -> ime._scanAPIVersion != null);
  }

  @After
  public void stopInputMethod() {
    if (service != null) {
      service.destroy();
      service = null;
    }
    SimulatedScanner.reset();
  }

  /** Attaches a scanner and waits until the input method shows it connected (which drops its pending commands). */
  protected static void attachScanner(String name) {
    SimulatedScanner.attach(name, SktScanDeviceType.kSktScanDeviceTypeScanner7xi, "00:11:22:33:44:55");
    NotificationManager notifications =
        (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Await.until("scanner connected", () -> shadowOf(notifications).getAllNotifications().stream()
        .anyMatch(n -> "Scanner connected".equals(String.valueOf(n.tickerText))));
  }

  /** Sends a request to the input method and returns its answer, the broadcast named answer. */
  protected static Intent ask(Intent request, String answer) {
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
  protected static void profiles(String names, String current) {
    ask(new Intent(SET_PROFILES).putExtra(EXTRA_PROFILES, names),
        SET_PROFILES_COMPLETE);
    ask(new Intent(SET_CURRENTPROFILE).putExtra(EXTRA_CURRENTPROFILE, current),
        SET_CURRENTPROFILE_COMPLETE);
  }

  /** The activity that from started, built and resumed. */
  protected static <T extends Activity> T started(Activity from, Class<T> type) {
    return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
  }

  protected static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  protected static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  protected static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  protected static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
