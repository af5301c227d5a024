/*
 * Base for tests that need a running input method. Before each test the simulated scanner is
 * reset, Bluetooth is turned on, and the SocketScanAndroid service is created as Android creates
 * it; the test starts only once ScanAPI reports a version. After each test the service is
 * destroyed and the scanner is reset again. The helpers reach the input method through broadcasts,
 * build activities that another activity started, and drive views. After clicks and selections
 * they idle the main looper, so posted work has run before a test checks the result.
 */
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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

/** Each test runs with the input method started as Android starts it and ScanAPI opened. */
public abstract class WedgeTest {
  /**
   * Set in startInputMethod; subclasses read the input method's preferences through it.
   */
  protected SocketScanAndroid ime;
  /**
   * Kept so stopInputMethod can destroy the same service it created.
   */
  private ServiceController<SocketScanAndroid> service;

  @Before
  public void startInputMethod() {
    // Resetting first keeps a scanner attached by an earlier test from showing up in this one.
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    service = Robolectric.buildService(SocketScanAndroid.class).create();
    ime = service.get();
    // A non-null version is the sign that ScanAPI opened; no test body starts before it.
    Await.until("ScanAPI opened", () -> ime._scanAPIVersion != null);
  }

  @After
  public void stopInputMethod() {
    // The field stays null if building the service threw, and is cleared so a second call destroys
    // nothing.
    if (service != null) {
      service.destroy();
      service = null;
    }
    SimulatedScanner.reset();
  }

  /** Attaches a scanner; waits until the input method shows it connected. */
  protected static void attachScanner(String name) {
    // Attaches as a 7Xi with a fixed address; the "Scanner connected" notification ticker is then
    // the sign that the input method saw the scanner.
    SimulatedScanner.attach(name, SktScanDeviceType.kSktScanDeviceTypeScanner7xi, "00:11:22:33:44:55");
    NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    Await.until("scanner connected", () -> shadowOf(notifications).getAllNotifications().stream()
        .anyMatch(n -> "Scanner connected".equals(String.valueOf(n.tickerText))));
  }

  /** Sends a request to the input method and returns its answer, the broadcast named answer. */
  protected static Intent ask(Intent request, String answer) {
    // Holds the answer across threads: the receiver sets it and the wait reads it.
    AtomicReference<Intent> received = new AtomicReference<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.set(intent);
      }
    };
    // Registered before sending, so an answer broadcast at once is not missed.
    context().registerReceiver(receiver, new IntentFilter(answer));
    context().sendBroadcast(request);
    Await.until(answer, () -> received.get() != null);
    // Unregistered after the wait so later answers with the same action are not caught.
    context().unregisterReceiver(receiver);
    return received.get();
  }

  /** Sets the data-editing profile names and the current one through the input method. */
  protected static void profiles(String names, String current) {
    // Names are set and confirmed before the current profile, so the current one can name a
    // profile that already exists.
    ask(new Intent(SET_PROFILES).putExtra(EXTRA_PROFILES, names), SET_PROFILES_COMPLETE);
    ask(new Intent(SET_CURRENTPROFILE).putExtra(EXTRA_CURRENTPROFILE, current), SET_CURRENTPROFILE_COMPLETE);
  }

  protected static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** The activity that from started, built and resumed. */
  protected static <T extends Activity> T started(Activity from, Class<T> type) {
    // getNextStartedActivity takes the intent off the queue, so each started activity is built
    // once.
    return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
  }

  /** The activity that from started for a result, built and resumed. */
  protected static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
    // Peeks rather than takes, leaving the intent queued for result() to consume.
    return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
  }

  /** Hands the result of the activity that from started back to it. */
  protected static void result(Activity from, Activity started) {
    // Passes the started activity's result code and data back to the activity that started it.
    shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
        shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
  }

  protected static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Idles the main looper so work posted by the click has run before the caller checks anything.
    ShadowLooper.idleMainLooper();
  }

  protected static AlertDialog dialog() {
    // Null while no alert dialog has been shown since the shadow was last reset.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  protected static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  protected static Spinner spinner(Activity activity, int id) {
    return (Spinner) activity.findViewById(id);
  }

  protected static void select(Activity activity, int id, int position) {
    spinner(activity, id).setSelection(position);
    ShadowLooper.idleMainLooper();
  }

  protected static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  protected static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The items of a list or spinner, joined by ';'. */
  protected static String items(AdapterView<?> list) {
    // Joins items with ';' and no trailing separator, for example "None;Shipping;Returns"; an
    // empty adapter gives "".
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      items.append(i > 0 ? ";" : "").append(list.getItemAtPosition(i));
    }
    return items.toString();
  }
}
