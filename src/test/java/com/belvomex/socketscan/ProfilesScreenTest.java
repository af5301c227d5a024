package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesScreenTest {
  @Test
  public void listAddRemoveAndShowTriggerAndOperations() {
    Wedge wedge = Wedge.start();
    try {
      Wedge.profiles("Shipping;Returns", "Returns");
      Wedge.ask(new Intent(SocketScanAndroid.SET_TRIGGERPARAMS).putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, "Shipping")
          .putExtra(SocketScanAndroid.EXTRA_SYMBOLOGIES, "Code 128;QR Code").putExtra(SocketScanAndroid.EXTRA_MINLENGTH, "4")
          .putExtra(SocketScanAndroid.EXTRA_MAXLENGTH, "").putExtra(SocketScanAndroid.EXTRA_STARTSWITH, "SH")
          .putExtra(SocketScanAndroid.EXTRA_ENDSWITH, "").putExtra(SocketScanAndroid.EXTRA_CONTAINS, "-"),
          SocketScanAndroid.SET_CONTAINS_COMPLETE);
      Wedge.ask(new Intent(SocketScanAndroid.SET_OPERATIONS).putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, "Shipping")
          .putExtra(SocketScanAndroid.EXTRA_OPERATIONS, "{}{MakeUpperCase({DecodedData()})}"),
          SocketScanAndroid.SET_OPERATIONS_COMPLETE);

      ProfilesActivity screen = Robolectric.buildActivity(ProfilesActivity.class,
          new Intent().putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, "Returns")).setup().get();
      Spinner profiles = (Spinner) screen.findViewById(R.id.profiles_choices);
      Await.until("Shipping shown", () -> shown(screen).equals(
          "Shipping;Returns|Shipping|Code 128;QR Code, min length is 4, starts by SH, contains -|{}{MakeUpperCase({DecodedData()})}"));
      profiles.setSelection(1);
      Await.until("Returns shown", () -> shown(screen).equals("Shipping;Returns|Returns|Any symbology, any size, any content|"));

      screen.findViewById(R.id.btn_remove_profile).performClick();
      assertEquals("This profile cannot be deleted because it is the current profile.", ShadowToast.getTextOfLatestToast());

      screen.findViewById(R.id.btn_add_profile).performClick();
      AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(add).getView()).setText("Inbound");
      click(add, DialogInterface.BUTTON_POSITIVE);
      Await.until("Inbound added", () -> shown(screen).startsWith("Shipping;Returns;Inbound|Inbound|Any symbology"));

      profiles.setSelection(0);
      ShadowLooper.idleMainLooper();
      screen.findViewById(R.id.btn_remove_profile).performClick();
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Do you want to delete the profile Shipping?", shadowOf(confirm).getMessage().toString());
      click(confirm, DialogInterface.BUTTON_POSITIVE);
      Await.until("Shipping removed", () -> shown(screen).startsWith("Returns;Inbound|"));
      assertEquals("Returns;Inbound", Wedge.ask(new Intent(SocketScanAndroid.GET_PROFILES), SocketScanAndroid.GET_PROFILES_COMPLETE)
          .getStringExtra(SocketScanAndroid.EXTRA_PROFILES));
    } finally {
      wedge.stop();
    }
  }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** The profile names, the selected one, its trigger summary and its operations. */
  static String shown(ProfilesActivity screen) {
    Spinner profiles = (Spinner) screen.findViewById(R.id.profiles_choices);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < profiles.getCount(); i++) {
      names.append(i > 0 ? ";" : "").append(profiles.getItemAtPosition(i));
    }
    return names + "|" + profiles.getSelectedItem() + "|" + text(screen, R.id.txt_triggervalues) + "|" + text(screen, R.id.txt_operationvalue);
  }

  private static String text(ProfilesActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
