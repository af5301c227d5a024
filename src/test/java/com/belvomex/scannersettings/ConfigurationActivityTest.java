/*
 * Checks the configuration screen opened from a connected scanner's menu: a checkable list of
 * decode actions and a radio group choosing the suffix sent after each barcode, both read from and
 * written to a simulated scanner. setUp gives the scanner decode action 3 before any screen opens,
 * so open() can wait for row 0 to be checked as proof the value was read. The rumble capability
 * decides the row count: three with it, two without.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static com.belvomex.scannersettings.ScannerSettingsApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.testing.Await;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
  private SimulatedScanner scanner;
  private ConfigurationActivity activity;
  private ListView actions;

  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  @Before
  public void setUp() {
    scanner = SimulatedScanner.attach("Scanner D", SktScanDeviceType.kSktScanDeviceTypeScanner7x, "00:11:22:33:44:88");
    // 3 checks rows 0 and 1, and the expected values below fit row n adding 1 << n: rows 1 and 2
    // give 6, and row 1 alone gives 2.
    scanner.set(PROPERTY_DECODE_ACTION, (char) 3);
  }

  private void open() {
    activity = openFromMenu(scanner, R.id.configuration);
    actions = (ListView) activity.findViewById(R.id.ListView01);
    Await.until("decode action read", () -> actions.isItemChecked(0));
  }

  /**
   * Clicks a row with the adapter's own view, as a user tap reaches the list, using the position
   * as the id.
   */
  private void tap(int position) {
    actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, position);
  }

  @Test
  public void readsAndWritesTheDecodeActionAndTheSuffix() {
    // Both are set before open() because the screen reads them on start; the rumble capability
    // adds the third row and the carriage return selects the return radio button.
    scanner.set(PROPERTY_RUMBLE_CAPABILITY, 1L);
    scanner.set(PROPERTY_POSTAMBLE, "\r");
    open();
    assertEquals(3, actions.getCount());
    assertTrue(actions.isItemChecked(1));
    assertFalse(actions.isItemChecked(2));
    RadioGroup suffixes = (RadioGroup) activity.findViewById(R.id.suffix);
    Await.until("suffix read", () -> suffixes.getCheckedRadioButtonId() == R.id.suffixreturn);
    assertTrue(((CheckBox) activity.findViewById(R.id.check1)).isChecked());

    tap(2);
    tap(0);
    Await.until("flash and rumble", () -> Character.valueOf((char) 6).equals(scanner.get(PROPERTY_DECODE_ACTION)));

    activity.findViewById(R.id.suffixtab).performClick();
    Await.until("tab", () -> "\t".equals(scanner.get(PROPERTY_POSTAMBLE)));
    activity.findViewById(R.id.suffixselectedchar).performClick();
    ((Spinner) activity.findViewById(R.id.chars)).setSelection('+' - 1);
    Await.until("a character", () -> "+".equals(scanner.get(PROPERTY_POSTAMBLE)));
    // Unticking check1 turns the suffix off, which the scanner receives as an empty postamble.
    activity.findViewById(R.id.check1).performClick();
    Await.until("no suffix", () -> "".equals(scanner.get(PROPERTY_POSTAMBLE)));
  }

  @Test
  public void aScannerThatCantRumbleIsOfferedBeepAndFlash() {
    open();
    assertEquals(2, actions.getCount());
    assertTrue(actions.isItemChecked(1));
    assertFalse(((CheckBox) activity.findViewById(R.id.check1)).isChecked());
    // the character list's first layout sends nothing: a later change arrives, no suffix did
    tap(0);
    Await.until("beep off", () -> Character.valueOf((char) 2).equals(scanner.get(PROPERTY_DECODE_ACTION)));
    // Nothing was ever written to the postamble, so the simulated scanner still holds none.
    assertNull(scanner.get(PROPERTY_POSTAMBLE));
  }

  @Test
  public void withNoScannerItClosesAndShowsNothing() {
    // Started with no intent, the screen has no scanner and must finish at once without showing a
    // dialog.
    assertTrue(start(ConfigurationActivity.class, null).get().isFinishing());
    assertNull(ShadowDialog.getLatestDialog());
  }
}
