/*
 * Checks the scan window reached from the connected scanner's menu. Barcodes read by a simulated
 * scanner appear with their length and symbology, as text or, after the view spinner is switched,
 * as hex. Only a SoftScan device gets a scan button, and that button pulls its trigger.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanWindowActivityTest {
  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  private static String text(ScanWindowActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsReadBarcodesAsTextOrHex() {
    SimulatedScanner scanner = SimulatedScanner.attach("Scanner F", SktScanDeviceType.kSktScanDeviceTypeScanner7, "00:11:22:33:44:AA");
    ScanWindowActivity activity = openFromMenu(scanner, R.id.test);
    // For a scanner that is not SoftScan, the scan button is removed from the layout.
    assertEquals(View.GONE, activity.findViewById(R.id.btnscan).getVisibility());

    // The second argument is the symbology reported with the data: 5 is expected to show as Code
    // 128 and 11 as Code 39.
    scanner.read("ABC123", 5);
    Await.until("text", () -> text(activity, R.id.data).equals("ABC123"));
    assertEquals("Length: 6", text(activity, R.id.datalength));
    assertEquals("Symbology: Code 128", text(activity, R.id.symbology));

    ((Spinner) activity.findViewById(R.id.view)).setSelection(1);
    scanner.read("AB", 11);
    // The hex view holds a header line, then the ASCII bytes 41 and 42 of "AB", then the text
    // itself.
    Await.until("hex", () -> text(activity, R.id.data).equals("0000-0002\n41 42 \nAB"));
    assertEquals("Symbology: Code 39", text(activity, R.id.symbology));
  }

  @Test
  public void aSoftScanDeviceGetsAScanButtonThatTriggersIt() {
    SimulatedScanner softScan = SimulatedScanner.attach("SoftScan", SktScanDeviceType.kSktScanDeviceTypeSoftScan, "00:00:00:00:00:01");
    ScanWindowActivity activity = openFromMenu(softScan, R.id.test);
    View scan = activity.findViewById(R.id.btnscan);
    assertEquals(View.VISIBLE, scan.getVisibility());
    scan.performClick();
    // Tapping the button must set the SoftScan device's trigger property to 1.
    Await.until("trigger", () -> Character.valueOf((char) 1).equals(softScan.get(ScannerSettingsApplication.PROPERTY_TRIGGER)));
    // The overlay map handed to SoftScan must carry this very activity under "SoftScanContext".
    assertSame(activity, ((Map<?, ?>) softScan.get(ScannerSettingsApplication.PROPERTY_SOFTSCAN_OVERLAY)).get("SoftScanContext"));
  }
}
