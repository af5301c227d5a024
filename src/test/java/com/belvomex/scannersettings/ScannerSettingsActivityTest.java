/*
 * Checks the scanner list the app launches into: an arriving scanner is listed by name, tapping
 * its row starts the connected scanner screen with name and type as extras, and removal empties
 * the list. The options menu is rebuilt after each change, since EZ Pair is hidden while a scanner
 * is listed and shown once none is.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static com.belvomex.scannersettings.ScannerSettingsApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.socketezpair.ScannerTypeActivity;
import com.belvomex.testing.Await;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsActivityTest {
  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  /**
   * Builds a fresh menu and runs create and then prepare on it, as the framework does before
   * showing a menu, so item visibility reflects the list's current state.
   */
  private static Menu preparedMenu(ScannerSettingsActivity activity) {
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsScannersOpensTheConnectedOneAndOffersItsMenu() {
    ScannerSettingsActivity activity = launch().get();
    SimulatedScanner scanner = SimulatedScanner.attach("Scanner A", SktScanDeviceType.kSktScanDeviceTypeScanner7x, "00:11:22:33:44:55");
    // Arrival reaches the list asynchronously, so the test waits for the row instead of checking
    // at once.
    Await.until("arrival listed", () -> list(activity).getCount() == 1);
    assertEquals("Scanner A", list(activity).getItemAtPosition(0).toString());
    Menu menu = preparedMenu(activity);
    assertFalse(menu.findItem(R.id.ez_pair).isVisible());
    assertTrue(menu.findItem(R.id.about).isVisible());

    tapFirstRow(activity);
    Intent connected = shadowOf(activity).getNextStartedActivity();
    assertEquals(ConnectedScannerActivity.class.getName(), connected.getComponent().getClassName());
    assertEquals("Scanner A", connected.getStringExtra(EXTRA_DEVICENAME));
    assertEquals(SktScanDeviceType.kSktScanDeviceTypeScanner7x, connected.getLongExtra(EXTRA_DEVICETYPE, 0));

    scanner.detach();
    Await.until("removal unlisted", () -> list(activity).getCount() == 0);
    menu = preparedMenu(activity);
    assertTrue(menu.findItem(R.id.ez_pair).isVisible() && menu.findItem(R.id.about).isVisible());

    // EZ Pair is this app's own
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(activity).clickMenuItem(R.id.ez_pair);
    assertEquals(ScannerTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertNull(ShadowToast.getTextOfLatestToast());
  }
}
