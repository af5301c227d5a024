/*
 * Checks the About screen reached from the scanner list's menu: the version texts, the SoftScan
 * checkbox, the help-improve choice, and that analytics sessions stop once the user opts out. A
 * shadow of the analytics agent counts session starts. The choices are made and the screen is
 * destroyed, then a second About screen must show them again without starting a new session.
 */
package com.belvomex.scannersettings;

import static com.belvomex.scannersettings.ScannerSettingsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import com.belvomex.testing.Await;
import com.flurry.android.FlurryAgent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
  @Rule public final ScannerSettingsRun run = new ScannerSettingsRun();

  /** Counts the analytics sessions started. */
  @Implements(FlurryAgent.class)
  public static class Sessions {
    /**
     * Static, so it carries over between tests in the same JVM; any test that reads it must zero
     * it first.
     */
    static int started;

    @Implementation
    protected static void onStartSession(Context context, String apiKey) {
      started++;
    }
  }

  /**
   * Opens About through the list's menu and waits for the SoftScan checkbox to become enabled,
   * which the test takes as the sign that the SoftScan status was read; checking it sooner could
   * see only the default state.
   */
  private static ActivityController<AboutActivity> open(ScannerSettingsActivity list) {
    shadowOf(list).clickMenuItem(R.id.about);
    ActivityController<AboutActivity> about = follow(list);
    CheckBox softScan = (CheckBox) about.get().findViewById(R.id.softscan);
    Await.until("SoftScan status read", softScan::isEnabled);
    return about;
  }

  @Test
  @Config(shadows = Sessions.class)
  public void showsTheVersionsAndKeepsSoftScanAndImproveAppChoices() {
    Sessions.started = 0;
    ScannerSettingsActivity list = launch().get();
    ActivityController<AboutActivity> about = open(list);
    // Two sessions are expected once the list and About have both started; the second visit, after
    // opting out, must leave the count at 2.
    assertEquals(2, Sessions.started);
    AboutActivity activity = about.get();
    assertEquals("Scanner Settings version 10.3.1.37", ((TextView) activity.findViewById(R.id.TextViewAppVersion)).getText().toString());
    TextView scanApi = (TextView) activity.findViewById(R.id.TextViewScanAPIVersion);
    Await.until("ScanAPI version", () -> scanApi.getText().toString().equals("ScanAPI version: 10.3.1.0 04272016"));
    CheckBox softScan = (CheckBox) activity.findViewById(R.id.softscan);
    assertFalse(softScan.isChecked());

    softScan.performClick();
    ((Spinner) activity.findViewById(R.id.help_improve_choices)).setSelection(1);
    // The preference is read only after destroy, so the choice must be stored by the time the
    // screen is gone.
    about.pause().stop().destroy();
    assertEquals(1, activity.getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0));

    AboutActivity again = open(list).get();
    assertEquals("no session once the user opted out", 2, Sessions.started);
    assertTrue(((CheckBox) again.findViewById(R.id.softscan)).isChecked());
    assertEquals(1, ((Spinner) again.findViewById(R.id.help_improve_choices)).getSelectedItemPosition());
  }
}
