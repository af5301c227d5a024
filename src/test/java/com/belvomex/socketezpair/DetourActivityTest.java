/*
 * Checks the pairing path when no Bluetooth address is stored: the method screen redirects to the
 * detour screen and finishes. The detour screen fills its field from an address on the clipboard,
 * rejects a malformed address with a field error and stays open, and saves a valid address before
 * closing.
 */
package com.belvomex.socketezpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import com.belvomex.android.utils.BluetoothAddress;
import com.belvomex.socketezpair.detour.DetourActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetourActivityTest {

  @Test
  public void unreadableAddressOpensDetourWhereAPastedAddressIsCheckedAndSaved() {
    Context app = RuntimeEnvironment.getApplication();
    assertNull(new BluetoothAddress(app).get());
    MethodActivity method = Robolectric.buildActivity(MethodActivity.class).setup().get();
    Intent detour = shadowOf(method).getNextStartedActivity();
    assertEquals(DetourActivity.class.getName(), detour.getComponent().getClassName());
    assertTrue(method.isFinishing());

    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("address", "00:11:22:aa:bb:cc"));
    DetourActivity activity = Robolectric.buildActivity(DetourActivity.class, detour).setup().get();
    EditText field = (EditText) activity.findViewById(R.id.input_bdaddress);
    assertEquals("00:11:22:aa:bb:cc", field.getText().toString());

    // GG is not hex, so saving must put an error on the field and keep the screen open.
    field.setText("00:11:22:GG:BB:CC");
    activity.findViewById(R.id.btn_save).performClick();
    assertEquals("Not a valid Bluetooth address", field.getError().toString());
    assertFalse(activity.isFinishing());

    field.setText("00:11:22:aa:bb:cc");
    activity.findViewById(R.id.btn_save).performClick();
    assertTrue(activity.isFinishing());
    // The address is stored in upper case with the colons removed.
    assertEquals("001122AABBCC", new BluetoothAddress(app).get());
  }
}
