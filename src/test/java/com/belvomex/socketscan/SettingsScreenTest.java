/*
 * Tests the settings screen that the home screen's menu opens. Scanner and profiles are set up
 * through the input method, and the test reads what the screen shows, changes each control, and
 * waits until the input method's shared preferences hold the new values. It then reopens the
 * screen from the same intent and checks three things: reopening writes no stale value back, the
 * new values are shown, and the data-editing button opens the profiles screen with the current
 * profile. It relies on WedgeTest having started the input method, held in ime, before the test.
 */
package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvomex.socketscan.SocketScanAndroid.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.belvomex.socketscan.home.DefaultActivity;
import com.belvomex.testing.Await;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends WedgeTest {
  /**
   * The order here fixes the order of the fields in shown(), after the check box state: CR, LF,
   * TAB, CR keyboard, help improve, double tap, then data editing.
   */
  private static final int[] SPINNERS = {R.id.cr_choices, R.id.lf_choices, R.id.tab_choices,
      R.id.cr_keyboard_choices, R.id.help_improve_choices, R.id.double_tap_show_keyboarb, R.id.dataediting_choices};

  @Test
  public void settingsRoundTripThroughTheInputMethod() {
    attachScanner("Scanner 7Xi");
    // The data-editing spinner lists "None" ahead of these names, as the items check below shows,
    // so position 1 in it is "Shipping".
    profiles("Shipping;Returns", "Returns");
    DefaultActivity home = Robolectric.buildActivity(DefaultActivity.class).setup().get();
    shadowOf(home).clickMenuItem(R.id.menu_settings);
    Intent open = shadowOf(home).getNextStartedActivity();

    SettingsActivity settings = loaded(open);
    assertEquals("off|Enter key|Enter key|Tab character|Enter key|Yes|No|Returns", shown(settings));
    assertEquals("None;Shipping;Returns", items(spinner(settings, R.id.dataediting_choices)));
    click(settings, R.id.check1);
    // Position 3 of the CR spinner is shown as "Carriage return character" on reopening and is
    // kept as 13 under the enter key setting.
    select(settings, R.id.cr_choices, 3);
    // Position 0 of the TAB spinner is shown as "None" and kept as 0.
    select(settings, R.id.tab_choices, 0);
    select(settings, R.id.help_improve_choices, 1);
    select(settings, R.id.double_tap_show_keyboarb, 1);
    select(settings, R.id.dataediting_choices, 1);
    // The input method keeps these settings in a private preferences file named after its class
    // with ".Preferences" appended.
    SharedPreferences kept = ime.getSharedPreferences(SocketScanAndroid.class.getName() + ".Preferences", 0);
    // Waits for every change: 13 for CR, 0 for TAB, VIN true from the check box, and 1 for both
    // the help and double-tap choices, which show as "No" and "Yes".
    Await.until("settings kept", () -> kept.getInt(EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA, 0) == 13
        && kept.getInt(EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA, -1) == 0
        && kept.getBoolean("VIN", false) && kept.getInt("IMPROVE_APP", 0) == 1 && kept.getInt("DOUBLE_TAP_SHOW_KEYBOARD", 0) == 1);
    settings.finish();

    // Clearing makes the loop below see only the broadcasts sent while the screen reopens.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    settings = loaded(open);
    // opening it writes back no setting before the input method has told it
    for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
      // A missing extra reads as 1, which is also the kept value of both statuses; a key setting
      // passes only if it equals the kept value for its name, so writing spinner defaults before
      // reading the stored values fails here.
      assertTrue("wrote " + sent.getExtras(), sent.getIntExtra(EXTRA_IMPROVE_APP_STATUS, 1) == 1
          && sent.getIntExtra(EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, 1) == 1 && (!SET_KEY_CONFIG.equals(sent.getAction())
          || sent.getIntExtra(EXTRA_KEY_CONFIG_VALUE, -1) == kept.getInt(sent.getStringExtra(EXTRA_KEY_CONFIG_NAME), -1)));
    }
    assertEquals("on|Carriage return character|Enter key|None|Enter key|No|Yes|Shipping", shown(settings));
    click(settings, R.id.btn_dataediting);
    Intent profiles = shadowOf(settings).getNextStartedActivity();
    assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
    // "Shipping" is the profile picked at position 1 before the screen closed.
    assertEquals("Shipping", profiles.getStringExtra(EXTRA_CURRENTPROFILE));
  }

  /**
   * An enabled data-editing button is taken as the sign that the screen has its settings; until
   * then the shown values could still be defaults.
   */
  private static SettingsActivity loaded(Intent open) {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    Await.until("settings read", () -> settings.findViewById(R.id.btn_dataediting).isEnabled());
    return settings;
  }

  /**
   * Gives "on" or "off" for the check box, then each spinner's selected item in SPINNERS order,
   * joined by '|'.
   */
  private static String shown(SettingsActivity settings) {
    StringBuilder text = new StringBuilder(((CheckBox) settings.findViewById(R.id.check1)).isChecked() ? "on" : "off");
    for (int id : SPINNERS) {
      text.append('|').append(spinner(settings, id).getSelectedItem());
    }
    return text.toString();
  }
}
