/*
 * Drives the input method through tap, which touches the centre of each key on the shown keyboard,
 * then checks the field's text or the shown keyboard: typing with shift, symbols, delete and
 * enter, the enter setting changed by broadcast, and which keyboard a restart of input keeps.
 */
package com.belvomex.socketscan.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.text.InputType;

import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.testing.InputMethodFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The on-screen keyboard types into the focused field. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTypingTest {
  private static final int SHIFT = Keyboard.KEYCODE_SHIFT;
  private static final int MODE = Keyboard.KEYCODE_MODE_CHANGE;
  private static final int DELETE = Keyboard.KEYCODE_DELETE;
  /**
   * Char code of line feed, so tapping enter in the multi-line field types a newline.
   */
  private static final int ENTER = 10;
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  @Before
  public void show() {
    f.show();
  }

  private Keyboard shown() {
    return f.keyboardView().getKeyboard();
  }

  @Test
  public void keysTypeLettersShiftSymbolsDeleteAndEnter() {
    // shift capitalizes one letter; twice locks the capitals until the third
    f.tap('h', 'i', SHIFT, 'x', SHIFT, SHIFT, 'o', 'k', SHIFT, 'o', 'z', DELETE, ENTER);
    // DELETE removes the z typed just before it.
    assertEquals("hiXOKo\n", f.text());

    f.tap(MODE, '1', '@');
    // symbols stay when input restarts in the same input class
    f.startInput(true);
    assertSame(f.ime.mSymbolsKeyboard, shown());
    // MODE goes back to letters; key() fails on a code the shown keyboard lacks.
    f.tap(MODE, 'a');
    assertEquals("hiXOKo\n1@a", f.text());
  }

  @Test
  public void enterFollowsTheSoftKeyboardEnterSetting() {
    setEnter(9);
    f.tap('a', ENTER);
    setEnter(0);
    // With 0, enter types nothing, leaving only the tab between a and b.
    f.tap(ENTER, 'b');
    assertEquals("a\tb", f.text());
  }

  @Test
  public void anotherInputClassForgetsTheSymbols() {
    f.tap(MODE);
    f.field.setInputType(InputType.TYPE_CLASS_NUMBER);
    f.startInput(false);
    f.startInput(true);
    assertSame(f.ime.mQwertyKeyboard, shown());
  }

  private void setEnter(int value) {
    f.broadcast(new Intent(SocketScanAndroid.SET_KEY_CONFIG)
        .putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME,
            SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD)
        .putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, value));
  }
}
