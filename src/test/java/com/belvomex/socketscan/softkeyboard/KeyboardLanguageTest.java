/*
 * Checks that the soft keyboard's layout follows the language choice, made either from the menu or
 * in the stored preference. The test reads the labels of the keys whose y is 0, picks a language
 * from the menu opened by a long press on the cancel key, then writes the preference directly and
 * restarts input. Both paths share the "language_options" key, which stores the chosen item's
 * index as a string.
 */
package com.belvomex.socketscan.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.inputmethodservice.Keyboard;

import com.belvomex.testing.InputMethodFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language menu and the language preference switch the keyboard's layout. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardLanguageTest {
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  /**
   * Joins the labels of the keys on the top row, in the keyboard's key order.
   */
  private String topRow() {
    StringBuilder row = new StringBuilder();
    for (Keyboard.Key key : f.keyboardView().getKeyboard().getKeys()) {
      if (key.y == 0) {
        row.append(key.label);
      }
    }
    return row.toString();
  }

  @Test
  public void languageMenuAndPreferenceSwitchLayouts() {
    f.show();
    assertEquals("qwertyuiop", topRow());

    f.longPress(Keyboard.KEYCODE_CANCEL);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(1);
    assertEquals("qwertzuiopü", topRow());
    // The menu stores index 1 as the string "1".
    assertEquals("1", f.keyboardPreferences().getString("language_options", null));

    f.keyboardPreferences().edit().putString("language_options", "2").commit();
    // Restarts input so the keyboard is built again from the preference written above.
    f.startInput(true);
    assertEquals("azertyuiop", topRow());
    f.tap('a', 'z');
    assertEquals("az", f.text());
  }
}
