package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataEditingOperationsTest {
  @Test
  public void addEditMoveDeleteAndSaveOperations() {
    Wedge wedge = Wedge.start();
    try {
      Wedge.profiles("Shipping", "Shipping");
      ActivityController<ProfilesActivity> profiles = Robolectric.buildActivity(ProfilesActivity.class,
          new Intent().putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, "Shipping")).setup();
      Await.until("operations read", () -> profiles.get().findViewById(R.id.btn_edit_operation).isEnabled());
      profiles.get().findViewById(R.id.btn_edit_operation).performClick();
      OperationsActivity screen = Robolectric.buildActivity(OperationsActivity.class,
          shadowOf(profiles.get()).getNextStartedActivity()).setup().get();
      assertEquals("No operation, please add one.|", shown(screen));

      add(screen, 1, -1, null);
      add(screen, 12, 2, null);
      add(screen, 0, -1, "-END");
      assertEquals("{}{MakeUpperCase({DecodedData()})}-END|DecodedData();MakeUpperCase(Line 1:DecodedData());-END", shown(screen));

      menu(screen, OperationsActivity.MOVEDOWN_OPERATION, 1);
      assertEquals("{}-END{MakeUpperCase({DecodedData()})}", shown(screen).split("\\|")[0]);
      menu(screen, OperationsActivity.MOVEUP_OPERATION, 2);
      assertEquals("{}{MakeUpperCase({DecodedData()})}-END", shown(screen).split("\\|")[0]);

      shadowOf((ListView) screen.findViewById(R.id.operationListView)).performItemClick(1);
      OperationParamsActivity params = params(screen);
      assertEquals("MakeUpperCase", ((Spinner) params.findViewById(R.id.operations_choices)).getSelectedItem().toString());
      assertEquals("Line1:DecodedData", ((Spinner) params.findViewById(R.id.spinner_Param1)).getSelectedItem().toString());
      save(screen, params, 13, 2, null);
      assertEquals("{}{MakeLowerCase({DecodedData()})}-END|DecodedData();MakeLowerCase(Line 1:DecodedData());-END", shown(screen));

      menu(screen, OperationsActivity.DELETE_OPERATION, 0);
      assertEquals("This operation is used in other operation!", ShadowToast.getTextOfLatestToast());
      menu(screen, OperationsActivity.DELETE_OPERATION, 2);
      assertEquals("{}{MakeLowerCase({DecodedData()})}|DecodedData();MakeLowerCase(Line 1:DecodedData())", shown(screen));

      screen.findViewById(R.id.btn_save_operation).performClick();
      Await.until("operations saved", screen::isFinishing);
      profiles.pause().resume();
      Await.until("saved operations shown", () -> ProfilesScreenTest.shown(profiles.get()).endsWith("|{}{MakeLowerCase({DecodedData()})}"));

      Robolectric.buildActivity(OperationsActivity.class, new Intent().putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, "Shipping")
          .putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, "Shipping").putExtra(SocketScanAndroid.EXTRA_OPERATIONS, "{}{Shout({DecodedData()})}")).setup();
      assertEquals("The format of the operation is incorrect.", ShadowToast.getTextOfLatestToast());
    } finally {
      wedge.stop();
    }
  }

  private static OperationParamsActivity params(OperationsActivity screen) {
    return Robolectric.buildActivity(OperationParamsActivity.class, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
  }

  private static void add(OperationsActivity screen, int operation, int firstParameter, String value) {
    screen.findViewById(R.id.btn_add_operation).performClick();
    save(screen, params(screen), operation, firstParameter, value);
  }

  /** Picks the operation and its first parameter (a result, or a value), saves and hands the result back. */
  private static void save(OperationsActivity screen, OperationParamsActivity params, int operation, int firstParameter, String value) {
    ((Spinner) params.findViewById(R.id.operations_choices)).setSelection(operation);
    ShadowLooper.idleMainLooper();
    if (firstParameter >= 0) {
      ((Spinner) params.findViewById(R.id.spinner_Param1)).setSelection(firstParameter);
    }
    if (value != null) {
      ((EditText) params.findViewById(R.id.edit_Param1)).setText(value);
    }
    params.findViewById(R.id.btn_operation_save).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
  }

  private static void menu(OperationsActivity screen, int item, int position) {
    screen.onContextItemSelected(new RoboMenuItem(item) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
      }
    });
  }

  /** The operation string and the rows of the list. */
  private static String shown(OperationsActivity screen) {
    ListView list = (ListView) screen.findViewById(R.id.operationListView);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      rows.append(i > 0 ? ";" : "").append(list.getItemAtPosition(i));
    }
    return ((TextView) screen.findViewById(R.id.operation_str)).getText() + "|" + rows;
  }
}
