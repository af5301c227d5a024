/*
 * Helpers shared by the screen tests. They start activities through Robolectric controllers,
 * record each one in a static list, and destroy them all after every test. Navigation chains:
 * launch shows the list with Bluetooth on, launchWith waits for one row, openConnected taps that
 * row and runs the screen it started, and openFromMenu goes one menu item further. follow is the
 * common step that turns the last intent an activity started into a running activity.
 */
package com.belvomex.scannersettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the scanner settings as Android does: the launcher screen, then the screens it opens. As a
 * rule: a fresh SDK stand-in before, every screen destroyed after.
 */
final class ScannerSettingsRun extends ExternalResource {
  /**
   * Static so the static helpers can reach it; it stays valid across tests only because close()
   * empties it afterwards.
   */
  private static final List<ActivityController<?>> opened = new ArrayList<>();

  @Override
  protected void before() {
    SimulatedScanner.reset();
  }

  @Override
  protected void after() {
    close();
  }

  static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
    // setup() takes the activity through create, start and resume, so it is running and visible
    // when returned.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    opened.add(controller);
    return controller;
  }

  static ActivityController<ScannerSettingsActivity> launch() {
    // Turning Bluetooth on keeps the list from first asking the user to enable it.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    return start(ScannerSettingsActivity.class, null);
  }

  static ScannerSettingsActivity launchWith(SimulatedScanner scanner) {
    ScannerSettingsActivity list = launch().get();
    Await.until("scanner listed", () -> list(list).getCount() == 1);
    return list;
  }

  static ListView list(ScannerSettingsActivity activity) {
    return (ListView) activity.findViewById(R.id.device_list);
  }

  /** Builds and resumes the activity the given one started last. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> ActivityController<T> follow(Activity from) {
    // Takes the last started intent and removes it, so each started activity is followed at most
    // once; if nothing was started, the intent is null and this call fails.
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    } catch (ClassNotFoundException e) {
      // An unknown class fails the test instead of escaping as a checked exception.
      throw new AssertionError(e);
    }
  }

  static ActivityController<ConnectedScannerActivity> openConnected(ScannerSettingsActivity list) {
    tapFirstRow(list);
    return follow(list);
  }

  static void tapFirstRow(ScannerSettingsActivity list) {
    ListView rows = list(list);
    // Clicks row 0 with a view from the adapter, position 0 and id 0, the way a user tap reaches
    // the list's click listener.
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
  }

  /** A screen from the connected scanner's menu. */
  static <T extends Activity> T openFromMenu(SimulatedScanner scanner, int item) {
    ConnectedScannerActivity connected = openConnected(launchWith(scanner)).get();
    shadowOf(connected).clickMenuItem(item);
    return ScannerSettingsRun.<T>follow(connected).get();
  }

  static void close() {
    // Newest first, so a screen is destroyed before the one that opened it; screens a test already
    // destroyed are skipped.
    for (int i = opened.size() - 1; i >= 0; i--) {
      ActivityController<?> controller = opened.get(i);
      if (!controller.get().isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
    opened.clear();
  }
}
