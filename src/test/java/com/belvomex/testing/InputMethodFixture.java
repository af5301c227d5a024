package com.belvomex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.socketscan.SocketScanAndroid;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The keyboard wedge input method created by Robolectric (Bluetooth on, so it opens ScanAPI) and
 * bound, through its public {@link InputMethod} interface as the system binds it, to the input
 * connection of a real multi-line EditText focused in an activity. Key events the input method
 * sends reach the EditText through its window. A JUnit rule:
 * {@code @Rule public final InputMethodFixture f = new InputMethodFixture();}
 */
public final class InputMethodFixture extends ExternalResource {
  public ServiceController<SocketScanAndroid> controller;
  public SocketScanAndroid ime;
  public InputMethod inputMethod;
  public EditText field;

  @Override
  protected void before() {
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    controller = Robolectric.buildService(SocketScanAndroid.class).create();
    ime = controller.get();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    field = new EditText(activity);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    activity.setContentView(field);
    field.requestFocus();
    inputMethod = ime.onCreateInputMethodInterface();
    // Robolectric has no display area for the window context of the input method's window;
    // mark it attached so that the system's attachToken goes through.
    ReflectionHelpers.setField(ReflectionHelpers.getField(ime, "mController"), "mAttachedToDisplayArea", 1);
    inputMethod.attachToken(new Binder());
    startInput(false);
  }

  /** Starts (or restarts) input on the field, as when it gains focus again. */
  public void startInput(boolean restart) {
    EditorInfo info = new EditorInfo();
    InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
      @Override
      public boolean sendKeyEvent(KeyEvent event) {
        boolean sent = super.sendKeyEvent(event);
        // The field's window handles a key event from the input method in a later message; deliver
        // it now, before the input method's next call, as when the app keeps up with the keyboard.
        ShadowLooper.idleMainLooper();
        return sent;
      }
    };
    if (restart) {
      inputMethod.restartInput(connection, info);
    } else {
      inputMethod.startInput(connection, info);
    }
  }

  /** Shows the on-screen keyboard, as when the user taps the field. */
  public void show() {
    inputMethod.showSoftInput(0, null);
    ShadowLooper.idleMainLooper();
  }

  /** Attaches a scanner and waits until the input method has opened it. */
  public SimulatedScanner attachScanner() {
    SimulatedScanner scanner = SimulatedScanner.attach("Scanner 7Xi", 0, "00:C0:1B:00:00:01");
    Await.until("scanner arrival", () -> broadcastSent(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL));
    return scanner;
  }

  /** Sends a broadcast from the app (as its screens do) and lets the main looper deliver it. */
  public void broadcast(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    ShadowLooper.idleMainLooper();
  }

  public boolean broadcastSent(String action) {
    for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
      if (action.equals(sent.getAction())) {
        return true;
      }
    }
    return false;
  }

  /** Presses volume-up; true when the input method takes it (as the scanner's trigger). */
  public boolean volumeUp() {
    return ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
  }

  /** The preferences the keyboard reads its language and volume trigger from. */
  public SharedPreferences keyboardPreferences() {
    return ime.getSharedPreferences("com.belvomex.socketscan_preferences", Context.MODE_PRIVATE);
  }

  public String text() {
    ShadowLooper.idleMainLooper();
    return field.getText().toString();
  }

  /** The key of that code on the keyboard the input view shows. */
  public Keyboard.Key key(int code) {
    for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
      if (key.codes[0] == code) {
        return key;
      }
    }
    throw new AssertionError("no key " + code);
  }

  /** Taps the keys of those codes on the input view. */
  public void tap(int... codes) {
    for (int code : codes) {
      touch(key(code), Duration.ZERO);
    }
  }

  public void longPress(int code) {
    touch(key(code), Duration.ofSeconds(1));
  }

  private void touch(Keyboard.Key key, Duration held) {
    View view = keyboardView();
    float x = view.getPaddingLeft() + key.x + key.width / 2f;
    float y = view.getPaddingTop() + key.y + key.height / 2f;
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(held);
    long up = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    ShadowLooper.idleMainLooper();
  }

  public android.inputmethodservice.KeyboardView keyboardView() {
    return ReflectionHelpers.getField(ime, "mInputView");
  }

  /** Destroys the input method and waits until it has closed ScanAPI. */
  @Override
  protected void after() {
    controller.destroy();
    Await.until("ScanAPI closed", () -> broadcastSent(SocketScanAndroid.NOTIFY_SCANAPI_CLOSE));
    SimulatedScanner.reset();
  }

  /**
   * The system answers an input method's request to hide itself; under Robolectric nobody does,
   * so this shadow counts the requests (use with {@code @Config(shadows = ...)}).
   */
  @Implements(InputMethodService.class)
  public static class ShadowHideRequests extends ShadowService {
    public static int count;

    @Implementation
    public void requestHideSelf(int flags) {
      count++;
    }
  }
}
