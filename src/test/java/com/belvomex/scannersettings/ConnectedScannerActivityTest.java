/*
 * Checks the connected scanner screen opened by tapping the list's first row. It covers the name,
 * type, battery, firmware, health and stand mode shown, stand mode and name changes written back
 * to a simulated scanner, and the menu leading to the test, configuration and symbology screens.
 * Properties set on the scanner before open() are what the screen reads. When the scanner refuses
 * a change, the screen must show the old value again, and when the scanner is removed, the screen
 * closes.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static com.belvomex.scannersettings.ScannerSettingsApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.concurrent.TimeUnit;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectedScannerActivityTest {
  private SimulatedScanner scanner;
  private ConnectedScannerActivity activity;

  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  @Before
  public void setUp() {
    scanner = SimulatedScanner.attach("Scanner B", SktScanDeviceType.kSktScanDeviceTypeScanner7xi, "00:11:22:33:44:66");
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private Spinner standMode() {
    return (Spinner) activity.findViewById(R.id.scannersettings_spinner_stand_mode);
  }

  /** The stand mode shown, once laid out. */
  private int standModeShown() {
    // Runs 50 ms of main looper work so the spinner has laid out and applied its selection before
    // the position is read.
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    return standMode().getSelectedItemPosition();
  }

  private void open() {
    activity = openConnected(launchWith(scanner)).get();
    // The spinner stays disabled until the stand mode is read, so its becoming enabled marks the
    // screen as loaded.
    Await.until("stand mode read", () -> standMode().isEnabled());
  }

  /**
   * Opens the rename dialog from the name field, types the name and presses the positive button,
   * as a user would.
   */
  private void rename(String name) {
    activity.findViewById(R.id.scannerName).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.EditScannerName)).setText(name);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void showsTheScannerAndChangesItsStandModeAndName() {
    scanner.set(PROPERTY_STAND_MODE, 3L);
    scanner.set(PROPERTY_HEALTH, new char[] {0, 0, 0x1A, 0xBE});
    open();
    assertEquals("Scanner B", text(R.id.scannerName));
    assertEquals("CHS 7Xi/7Qi Scanner", text(R.id.type));
    Await.until("battery", () -> text(R.id.batteryfield).equals("Battery: 80%"));
    assertEquals("Firmware: 3.2.1.100 04272016", text(R.id.firmwareversion));
    assertEquals(3, standModeShown());
    Await.until("health", () -> text(R.id.textViewHealth).equals("Health: bad"));
    Button moreInfo = (Button) activity.findViewById(R.id.button_health_more_info);
    assertEquals(View.VISIBLE, moreInfo.getVisibility());
    moreInfo.performClick();
    // The more-info dialog shows the health value as two hex words, built from the four chars set
    // at the start of the test.
    assertEquals("0x0000 0x1abe", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMoreInfoData)).getText().toString());

    standMode().setSelection(1);
    Await.until("stand mode set", () -> Long.valueOf(1).equals(scanner.get(PROPERTY_STAND_MODE)));
    Await.until("description", () -> text(R.id.textViewStandModeDescription)
        .equals(activity.getResources().getStringArray(R.array.scannersettings_stand_mode_descriptions)[1]));

    rename("Dock 1");
    Await.until("renamed", () -> "Dock 1".equals(scanner.get(PROPERTY_FRIENDLY_NAME)));
    assertEquals("Dock 1", text(R.id.scannerName));

    // screens[i] is the screen expected for items[i], so both arrays must keep the same order and
    // length.
    Class<?>[] screens = {ScanWindowActivity.class, ConfigurationActivity.class, SymbologyActivity.class};
    int[] items = {R.id.test, R.id.configuration, R.id.symbologies};
    for (int i = 0; i < items.length; i++) {
      // getNextStartedActivity removes the intent it returns, so each pass sees only the screen
      // its own click started.
      shadowOf(activity).clickMenuItem(items[i]);
      assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Removing the scanner must finish the screen.
    scanner.detach();
    Await.until("closed on removal", () -> activity.isFinishing());
  }

  @Test
  public void goodHealthAndChangesThatFailAreRolledBack() {
    open();
    Await.until("health", () -> text(R.id.textViewHealth).equals("Health: good"));
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_health_more_info).getVisibility());

    // Both properties refuse writes with -27, and the rename toast must quote that code.
    scanner.failWith(PROPERTY_FRIENDLY_NAME, -27);
    scanner.failWith(PROPERTY_STAND_MODE, -27);
    rename("Refused");
    Await.until("refused", () -> "Unable to change the scanner name (-27)".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Scanner B", text(R.id.scannerName));
    standMode().setSelection(2);
    // The refused selection must be undone, leaving position 0 shown.
    Await.until("stand mode rolled back", () -> standModeShown() == 0);
  }

  @Test
  public void aScannerWithoutStandModesKeepsTheSpinnerOff() {
    scanner.set(PROPERTY_STAND_MODE, 5L);
    activity = openConnected(launchWith(scanner)).get();
    // Description 5 is the text expected for stand mode 5.
    String none = activity.getResources().getStringArray(R.array.scannersettings_stand_mode_descriptions)[5];
    Await.until("no stand modes", () -> text(R.id.textViewStandModeDescription).equals(none));
    // Called only so the layout settles; the position it returns is ignored because the spinner
    // must simply stay disabled.
    standModeShown();
    assertFalse(standMode().isEnabled());
  }
}
