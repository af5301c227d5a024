package com.belvomex.scannersettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Runs the scanner settings as Android does: the launcher screen first, then the screens it opens. */
final class ScannerSettingsRun {
  private ScannerSettingsRun() {}

  static ActivityController<ScannerSettingsActivity> launch() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    return Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
  }

  /** The scanner list with the scanner in it. */
  static ScannerSettingsActivity launchWith(SimulatedScanner scanner) {
    ScannerSettingsActivity list = launch().get();
    Await.until(scanner.getName() + " listed", () -> list(list).getCount() == 1);
    return list;
  }

  static ListView list(ScannerSettingsActivity activity) {
    return (ListView) activity.findViewById(R.id.device_list);
  }

  /** Builds and resumes the activity the given one started last. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> ActivityController<T> follow(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(type, intent).setup();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The connected scanner screen as a tap on the scanner list's first row opens it. */
  static ActivityController<ConnectedScannerActivity> openConnected(ScannerSettingsActivity list) {
    ListView rows = list(list);
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    return follow(list);
  }

  /** A screen of the connected scanner's menu, the scanner known to it. */
  static <T extends Activity> ActivityController<T> openFromMenu(SimulatedScanner scanner, int item) {
    ConnectedScannerActivity connected = openConnected(launchWith(scanner)).get();
    shadowOf(connected).clickMenuItem(item);
    return follow(connected);
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }
}
