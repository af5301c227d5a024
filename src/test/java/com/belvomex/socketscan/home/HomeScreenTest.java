/*
 * Walks the home screen's setup checklist. Each of its four steps is read as one string holding
 * number, title, help text and check box state, then tapped, then read again once the system state
 * behind it changes. The test then checks the scanner list before and after a scanner attaches.
 * Last, an error broadcast by the input method must show as a dialog both on the open screen and
 * on one opened from the error notification. The helpers measure and lay out the RecyclerView by
 * hand so its rows have views to read and click.
 */
package com.belvomex.socketscan.home;

import static com.belvomex.socketscan.SocketScanAndroid.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.scannersettings.ConnectedScannerActivity;
import com.belvomex.scannersettings.ScannerSettingsApplication;
import com.belvomex.socketezpair.MethodActivity;
import com.belvomex.socketscan.R;
import com.belvomex.socketscan.WedgeTest;
import com.belvomex.testing.Await;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends WedgeTest {
  @Test
  public void setupChecklistConnectedScannerAndErrorMessages() {
    ActivityController<DefaultActivity> controller = Robolectric.buildActivity(DefaultActivity.class).setup();
    DefaultActivity home = controller.get();
    RecyclerView steps = (RecyclerView) home.findViewById(R.id.setup_list);
    // Step 2 starts done because WedgeTest turned Bluetooth on; step 3 stays disabled until the
    // keyboard is enabled.
    assertEquals("1.|Enable the keyboard|Tap to turn on the Keyboard Wedge in the keyboard settings.|enabled", step(steps, 0));
    assertEquals("2.|Turn on Bluetooth|Scanners connect to this device over Bluetooth. Tap to turn it on.|enabled|done", step(steps, 1));
    assertEquals("3.|Select the keyboard|Tap to choose the Keyboard Wedge as the current keyboard.", step(steps, 2));
    assertEquals("4.|Connect a scanner|Tap to pair a scanner with this device and connect it.|enabled", step(steps, 3));

    // 1: the input method settings; checked when the user comes back from them; then 3 can be done
    tap(steps, 0);
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    // Fakes the system's list of enabled input methods; the screen checks it on resume, hence the
    // pause and resume.
    shadowOf((InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
        Collections.singletonList(new InputMethodInfo("com.BelvoMex.SocketScan", "SocketScanAndroid", "Keyboard Wedge", null)));
    controller.pause().resume();
    assertTrue(step(steps, 0).endsWith("|enabled|done") && step(steps, 2).endsWith("|enabled"));
    // 3: the input method picker; the choice comes back as a broadcast
    tap(steps, 2);
    // Stores this input method as the default and sends the broadcast the system sends after the
    // picker changes keyboards.
    Settings.Secure.putString(home.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, INPUT_METHOD_INFO_ID);
    broadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
    // The row view is taken before the refresh, so the click below lands on a view of the old
    // layout.
    View select = item(steps, 2);
    steps.getAdapter().notifyDataSetChanged(); // as a step's change does
    select.performClick(); // a tap before the refreshed list is laid out goes nowhere
    // step() lays the list out again, so this reads the refreshed row.
    assertTrue(step(steps, 2).endsWith("|enabled|done"));
    // 2: turning Bluetooth off asks first, turning it on does not
    tap(steps, 1);
    // Turning Bluetooth off first asks in a dialog; the positive button confirms.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    tap(steps, 1);
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

    // 4: pairing while no scanner is connected; the scanner's row opens the connected scanner screen
    ListView scanners = (ListView) home.findViewById(android.R.id.list);
    // With no scanner connected the list still has one placeholder row.
    assertEquals("No device connected|Battery level: n/a", row(scanners));
    shadowOf(scanners).performItemClick(0);
    assertNull("the empty row opens nothing", shadowOf(home).getNextStartedActivity());
    tap(steps, 3);
    assertEquals(MethodActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    attachScanner("Scanner 7Xi");
    // The row changes once the input method reports the attached scanner, with the battery level
    // the simulated scanner gives.
    Await.until("scanner row", () -> row(scanners).equals("Scanner 7Xi|Battery level: 80%"));
    assertTrue(step(steps, 3).endsWith("|enabled|done"));
    shadowOf(scanners).performItemClick(0);
    Intent connected = shadowOf(home).getNextStartedActivity();
    assertEquals(ConnectedScannerActivity.class.getName(), connected.getComponent().getClassName());
    // The connected scanner screen gets the scanner's name as an extra.
    assertEquals("Scanner 7Xi", connected.getStringExtra(ScannerSettingsApplication.EXTRA_DEVICENAME));

    // an error of the input method: shown on the open home screen, and on the one its notification opens
    broadcast(new Intent(SET_CURRENTPROFILE).putExtra(EXTRA_CURRENTPROFILE, "Nope"));
    // No profiles were set in this test, so making "Nope" current fails; the message holds the
    // error code and the operation.
    String error = "Received an unexpected error (-17) during Writing current data editing profile";
    Await.until("error shown", () -> dialog() != null && error.equals(shadowOf(dialog()).getMessage().toString()));
    Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    // Reset so the dialog read next can only come from the screen opened below.
    ShadowAlertDialog.reset();
    // getSavedIntent gives the intent wrapped by the notification's pending intent, so the screen
    // opens as a tap on the notification would open it.
    Robolectric.buildActivity(DefaultActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
    assertEquals(error, shadowOf(dialog()).getMessage().toString());
  }

  /**
   * Idles the main looper so registered receivers have run before the test goes on.
   */
  private static void broadcast(Intent intent) {
    context().sendBroadcast(intent);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Measures at 1000 pixels wide with unlimited height, then lays out, so each row gets a view
   * holder; without layout the lookup finds no holder for the position.
   */
  private static View item(RecyclerView steps, int position) {
    steps.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    steps.layout(0, 0, 1000, steps.getMeasuredHeight());
    return steps.findViewHolderForAdapterPosition(position).itemView;
  }

  private static void tap(RecyclerView steps, int position) {
    item(steps, position).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Number, title, help, and whether its check box is enabled and checked. */
  private static String step(RecyclerView steps, int position) {
    View item = item(steps, position);
    CheckBox done = (CheckBox) item.findViewById(R.id.setup_item_done_checkbox);
    return text(item, R.id.setup_item_step_number) + "|" + text(item, R.id.setup_item_title) + "|"
        + text(item, R.id.setup_item_help_text) + (done.isEnabled() ? "|enabled" : "") + (done.isChecked() ? "|done" : "");
  }

  private static String row(ListView scanners) {
    // Builds row 0 straight from the adapter, with no layout needed.
    View item = scanners.getAdapter().getView(0, null, scanners);
    return text(item, android.R.id.text1) + "|" + text(item, android.R.id.text2);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }
}
