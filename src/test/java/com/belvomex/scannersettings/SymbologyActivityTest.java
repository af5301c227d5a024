/*
 * Checks the symbology screen opened from the connected scanner's menu. It asks the scanner about
 * each symbology ID from 1 to 47 in order, lists only the supported ones as checkable rows, and
 * toggles one when it is tapped. The questions are observed as GET_SYMBOLOGY_COMPLETE broadcasts,
 * which asked() collects. A refused toggle must show a toast and put the check mark back.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static com.belvomex.scannersettings.ScannerSettingsApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SymbologyActivityTest {
  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  private static void tap(ListView list, int position) {
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  @Test
  public void asksEverySymbologyListsTheSupportedOnesAndTogglesThem() {
    // the simulated scanner has IDs 1..5 on, 6..15 off and the others unsupported
    SimulatedScanner scanner = SimulatedScanner.attach("Scanner E", SktScanDeviceType.kSktScanDeviceTypeScanner9, "00:11:22:33:44:99");
    SymbologyActivity activity = openFromMenu(scanner, R.id.symbologies);
    ListView list = (ListView) activity.findViewById(R.id.list);
    Await.until("47 symbologies asked", () -> asked().size() == 47);
    // Lets the list apply the answers before its rows are counted.
    ShadowLooper.idleMainLooper();
    for (int id = 1; id <= 47; id++) {
      assertEquals(id, asked().get(id - 1).intValue());
    }
    // IDs 1 to 15 are supported, giving 15 rows, and row n holds ID n + 1, so row 4 (ID 5) is on
    // and row 5 (ID 6) is off.
    assertEquals("the list view knows every row", 15, list.getCount());
    assertEquals("EAN-13", list.getAdapter().getItem(0).toString());
    assertTrue(list.isItemChecked(4));
    assertFalse(list.isItemChecked(5));

    tap(list, 5);
    Await.until("GS1-128 on", () -> scanner.getSymbologyStatus(6) == 1);
    assertTrue(list.isItemChecked(5));

    // With ID 1's status set to 2, the tap on its row is expected to fail with -15 and leave the
    // row checked.
    scanner.setSymbologyStatus(1, 2);
    tap(list, 0);
    Await.until("check mark put back", () -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(list.isItemChecked(0));
    assertEquals("Unable to change the symbology EAN-13 (-15)", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withNoScannerItClosesAndAsksNothing() {
    assertTrue(start(SymbologyActivity.class, null).get().isFinishing());
    // Runs pending main looper work so any question the screen had posted would already be
    // broadcast.
    ShadowLooper.idleMainLooper();
    assertTrue(asked().isEmpty());
  }

  private static List<Integer> asked() {
    // Copies the broadcasts before streaming them, keeps those with the GET_SYMBOLOGY_COMPLETE
    // action and maps each to its ID, or -1 when the extra is absent, in broadcast order.
    return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
        .filter(i -> GET_SYMBOLOGY_COMPLETE.equals(i.getAction()))
        .map(i -> i.getIntExtra(EXTRA_SYMBOLOGY_ID, -1))
        .collect(Collectors.toList());
  }
}
