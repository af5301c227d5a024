package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvomex.socketscan.SocketScanAndroid.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.testing.Await;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Data-editing profiles, their triggers and operations, import and export, kept by ScanAPI through the input method. */
@RunWith(RobolectricTestRunner.class)
public class DataEditingTest extends WedgeTest {
  private static final int OK = AlertDialog.BUTTON_POSITIVE;

  @Test
  public void profilesListAddAndRemove() {
    profiles("Shipping;Returns", "Returns");
    ProfilesActivity screen = profilesScreen("Returns").get();
    Spinner profiles = (Spinner) screen.findViewById(R.id.profiles_choices);
    Await.until("profiles shown", () -> shown(screen).equals("Shipping;Returns|Shipping|Any symbology, any size, any content|"));
    profiles.setSelection(1);
    Await.until("Returns selected", () -> shown(screen).startsWith("Shipping;Returns|Returns|Any symbology"));

    click(screen, R.id.btn_remove_profile);
    assertEquals("This profile cannot be deleted because it is the current profile.", ShadowToast.getTextOfLatestToast());
    click(screen, R.id.btn_add_profile);
    AlertDialog add = dialog();
    ((EditText) shadowOf(add).getView()).setText("Inbound");
    click(add, OK);
    Await.until("Inbound added", () -> shown(screen).startsWith("Shipping;Returns;Inbound|Inbound|Any symbology"));
    profiles.setSelection(0);
    ShadowLooper.idleMainLooper();
    click(screen, R.id.btn_remove_profile);
    assertEquals("Do you want to delete the profile Shipping?", shadowOf(dialog()).getMessage().toString());
    click(dialog(), OK);
    Await.until("Shipping removed", () -> shown(screen).startsWith("Returns;Inbound|"));
  }

  @Test
  public void triggerOfTheCurrentProfileWithItsLengthCheck() {
    profiles("Shipping", "Shipping");
    ActivityController<ProfilesActivity> profiles = profilesScreen("Shipping");
    Await.until("trigger read", () -> profiles.get().findViewById(R.id.btn_edit_trigger).isEnabled());
    click(profiles.get(), R.id.btn_edit_trigger);
    TriggersActivity triggers = started(profiles.get(), TriggersActivity.class);
    int[] fields = {R.id.textViewSymbologySelected, R.id.text_minlength, R.id.text_maxlength,
        R.id.text_startsby, R.id.text_endswith, R.id.text_contains};
    assertEquals("Any symbology|0|0|||", texts(triggers, fields));

    click(triggers, R.id.btn_add_symbology);
    AlertDialog symbologies = dialog();
    shadowOf(symbologies).clickOnItem(5);
    shadowOf(symbologies).clickOnItem(15);
    click(symbologies, OK);
    String[] typed = {"5", "3", "SH", "X", "-"};
    for (int i = 0; i < typed.length; i++) {
      ((EditText) triggers.findViewById(fields[i + 1])).setText(typed[i]);
    }
    click(triggers, R.id.btn_trigger_save);
    assertEquals("The max length cannot be smaller than the min length.", ShadowToast.getTextOfLatestToast());
    assertFalse(triggers.isFinishing());
    ((EditText) triggers.findViewById(R.id.text_maxlength)).setText("12");
    assertEquals("Code 128;QR Code|5|12|SH|X|-", texts(triggers, fields));
    click(triggers, R.id.btn_trigger_save);
    Await.until("triggers saved", triggers::isFinishing);

    profiles.pause().resume();
    Await.until("saved trigger shown", () -> shown(profiles.get()).equals(
        "Shipping|Shipping|Code 128;QR Code, min length is 5, max length is 12, starts by SH, ends with X, contains -|"));
  }

  @Test
  public void operationsAddEditMoveDeleteAndSave() {
    profiles("Shipping", "Shipping");
    ActivityController<ProfilesActivity> profiles = profilesScreen("Shipping");
    Await.until("operations read", () -> profiles.get().findViewById(R.id.btn_edit_operation).isEnabled());
    click(profiles.get(), R.id.btn_edit_operation);
    OperationsActivity screen = started(profiles.get(), OperationsActivity.class);
    assertEquals("No operation, please add one.|", shown(screen));

    add(screen, 1, -1, null);
    add(screen, 12, 2, null);
    add(screen, 0, -1, "-END");
    assertEquals("{}{MakeUpperCase({DecodedData()})}-END|DecodedData();MakeUpperCase(Line 1:DecodedData());-END", shown(screen));
    menu(screen, OperationsActivity.MOVEDOWN_OPERATION, 1);
    assertEquals("{}-END{MakeUpperCase({DecodedData()})}", text(screen, R.id.operation_str));
    menu(screen, OperationsActivity.MOVEUP_OPERATION, 2);
    assertEquals("{}{MakeUpperCase({DecodedData()})}-END", text(screen, R.id.operation_str));

    shadowOf((ListView) screen.findViewById(R.id.operationListView)).performItemClick(1);
    OperationParamsActivity params = Robolectric.buildActivity(OperationParamsActivity.class,
        shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
    assertEquals("MakeUpperCase|Line1:DecodedData", ((Spinner) params.findViewById(R.id.operations_choices)).getSelectedItem()
        + "|" + ((Spinner) params.findViewById(R.id.spinner_Param1)).getSelectedItem());
    save(screen, params, 13, 2, null);
    assertEquals("{}{MakeLowerCase({DecodedData()})}-END|DecodedData();MakeLowerCase(Line 1:DecodedData());-END", shown(screen));
    menu(screen, OperationsActivity.DELETE_OPERATION, 0);
    assertEquals("This operation is used in other operation!", ShadowToast.getTextOfLatestToast());
    menu(screen, OperationsActivity.DELETE_OPERATION, 2);
    assertEquals("{}{MakeLowerCase({DecodedData()})}|DecodedData();MakeLowerCase(Line 1:DecodedData())", shown(screen));

    click(screen, R.id.btn_save_operation);
    Await.until("operations saved", screen::isFinishing);
    profiles.pause().resume();
    Await.until("saved operations shown", () -> shown(profiles.get()).endsWith("|{}{MakeLowerCase({DecodedData()})}"));

    Robolectric.buildActivity(OperationsActivity.class, new Intent().putExtra(EXTRA_SELECTEDPROFILE, "Shipping")
        .putExtra(EXTRA_OPERATIONS, "{}{Shout({DecodedData()})}")).setup();
    assertEquals("The format of the operation is incorrect.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void exportCheckedProfilesAndImportAFileChosenInTheBrowser() throws Exception {
    profiles("Shipping;Returns", "");
    ProfilesActivity profiles = profilesScreen("").get();
    click(profiles, R.id.btn_importexport);
    ImportExportActivity screen = started(profiles, ImportExportActivity.class);
    ListView list = (ListView) screen.findViewById(R.id.profilesListView);
    Await.until("profiles listed", () -> items(list).equals("Shipping;Returns"));

    click(screen, R.id.btn_export);
    assertEquals("Please select one or more data editing profiles to export.", ShadowToast.getTextOfLatestToast());
    list.setItemChecked(0, true);
    click(screen, R.id.btn_export);
    String folder = FileBrowserActivity.getSDPath();
    Await.until("file name asked", () -> dialog() != null && ("Path: " + folder).equals(String.valueOf(shadowOf(dialog()).getMessage())));
    ((EditText) shadowOf(dialog()).getView()).setText("shipping");
    click(dialog(), OK);
    assertTrue(new String(Files.readAllBytes(new File(folder, "shipping.xml").toPath()), "UTF-8").contains("profile=Shipping"));

    new File(folder, "old").mkdir();
    importShippingXml(screen);
    Await.until("import refused", () -> "Import failed because this profile name already exists.".equals(ShadowToast.getTextOfLatestToast()));
    profiles("Returns", "");
    importShippingXml(screen);
    Await.until("imported profile listed", () -> items(list).equals("Returns;Shipping"));
  }

  /** Picks shipping.xml in the file browser. */
  private static void importShippingXml(ImportExportActivity screen) {
    click(screen, R.id.btn_import);
    FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
        shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
    ListView files = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("..:folder;old:folder;shipping.xml:doc", files(files));
    shadowOf(files).performItemClick(2);
    assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    Intent result = shadowOf(browser).getResultIntent();
    assertEquals(new File(FileBrowserActivity.getSDPath(), "shipping.xml").getAbsolutePath(), result.getStringExtra("CURRENTPATH"));
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
  }

  private static String files(ListView files) {
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < files.getCount(); i++) {
      TextView row = (TextView) files.getAdapter().getView(i, null, files);
      int icon = shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
      rows.append(i > 0 ? ";" : "").append(row.getText()).append(icon == R.drawable.folder ? ":folder" : icon == R.drawable.doc ? ":doc" : ":?");
    }
    return rows.toString();
  }

  /** The profiles screen as the settings screen opens it. */
  private static ActivityController<ProfilesActivity> profilesScreen(String current) {
    return Robolectric.buildActivity(ProfilesActivity.class, new Intent().putExtra(EXTRA_CURRENTPROFILE, current)).setup();
  }

  /** Profile names, the selected one, its trigger summary and its operations. */
  private static String shown(ProfilesActivity screen) {
    Spinner profiles = (Spinner) screen.findViewById(R.id.profiles_choices);
    return items(profiles) + "|" + profiles.getSelectedItem() + "|" + texts(screen, new int[] {R.id.txt_triggervalues, R.id.txt_operationvalue});
  }

  /** The operation string and the list's rows. */
  private static String shown(OperationsActivity screen) {
    return text(screen, R.id.operation_str) + "|" + items((ListView) screen.findViewById(R.id.operationListView));
  }

  private static void add(OperationsActivity screen, int operation, int firstParameter, String value) {
    click(screen, R.id.btn_add_operation);
    save(screen, Robolectric.buildActivity(OperationParamsActivity.class,
        shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get(), operation, firstParameter, value);
  }

  /** Picks the operation and its first parameter (a result, or a value), saves, and hands the result back. */
  private static void save(OperationsActivity screen, OperationParamsActivity params, int operation, int firstParameter, String value) {
    ((Spinner) params.findViewById(R.id.operations_choices)).setSelection(operation);
    ShadowLooper.idleMainLooper();
    if (firstParameter >= 0) {
      ((Spinner) params.findViewById(R.id.spinner_Param1)).setSelection(firstParameter);
    }
    if (value != null) {
      ((EditText) params.findViewById(R.id.edit_Param1)).setText(value);
    }
    click(params, R.id.btn_operation_save);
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

  private static String items(AdapterView<?> list) {
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      items.append(i > 0 ? ";" : "").append(list.getItemAtPosition(i));
    }
    return items.toString();
  }

  private static String texts(Activity screen, int[] ids) {
    StringBuilder texts = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      texts.append(i > 0 ? "|" : "").append(text(screen, ids[i]));
    }
    return texts.toString();
  }
}
