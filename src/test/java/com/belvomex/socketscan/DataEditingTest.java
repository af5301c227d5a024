/*
 * Exercises the data-editing screens of the wedge app: the profiles list, the trigger editor, the
 * operations editor and its parameter screen, import and export to files, and the progress dialog
 * that waits for answers. Profiles are seeded through the profiles helper and read back later, so
 * most checks poll a flattened string of what a screen shows, built by the two shown helpers.
 * Operation-editing tests open the parameter screen for a result, pick spinner positions, save,
 * and hand the result back. They then inspect the operations screen's string and rows.
 */
package com.belvomex.socketscan;

import static com.belvomex.socketscan.SocketScanAndroid.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Data-editing profiles, their triggers and operations, import and export, kept by ScanAPI through the input method. */
@RunWith(RobolectricTestRunner.class)
public class DataEditingTest extends WedgeTest {
  /**
   * The positive button, used to accept every confirmation and name dialog here.
   */
  private static final int OK = AlertDialog.BUTTON_POSITIVE;

  @Test
  public void profilesListAddAndRemove() {
    profiles("Shipping;Returns", "Returns");
    ProfilesActivity screen = profilesScreen("Returns").get();
    // The expected string is the names, the selected name, the trigger summary and the operations,
    // joined by |; Shipping, the first name, is selected even though Returns is current.
    Await.until("profiles shown", () -> shown(screen).equals("Shipping;Returns|Shipping|Any symbology, any size, any content|"));
    select(screen, R.id.profiles_choices, 1);
    click(screen, R.id.btn_remove_profile);
    // Removing the current profile is refused with a toast, not a dialog.
    assertEquals("This profile cannot be deleted because it is the current profile.", ShadowToast.getTextOfLatestToast());

    click(screen, R.id.btn_add_profile);
    AlertDialog add = dialog();
    ((EditText) shadowOf(add).getView()).setText("Inbound");
    click(add, OK);
    Await.until("Inbound added", () -> shown(screen).startsWith("Shipping;Returns;Inbound|Inbound|Any symbology"));
    select(screen, R.id.profiles_choices, 0);
    click(screen, R.id.btn_remove_profile);
    assertEquals("Do you want to delete the profile Shipping?", shadowOf(dialog()).getMessage().toString());
    click(dialog(), OK);
    // Once Shipping is gone the selection is on Inbound, so the next remove targets Inbound
    // without selecting it.
    Await.until("Shipping removed", () -> shown(screen).startsWith("Returns;Inbound|Inbound|"));
    click(screen, R.id.btn_remove_profile);
    // Waiting also for a new adapter object makes sure the check reads the list refreshed after
    // this removal, not the one already shown.
    Object before = spinner(screen, R.id.profiles_choices).getAdapter();
    click(dialog(), OK);
    Await.until("Inbound removed", () -> spinner(screen, R.id.profiles_choices).getAdapter() != before && shown(screen).startsWith("Returns|Returns|Any symbology"));

    for (String warning : new String[] {"Error -18 for Reading", "Error -27 for Writing"}) {
      // Each broadcast message must show in its own alert, found past any progress dialogs, and is
      // closed with the neutral button before the next one.
      context().sendBroadcast(new Intent(ACTION_DISPLAY_MESSAGE).putExtra(EXTRA_MESSAGE, warning));
      Await.until(warning, () -> warning.equals(String.valueOf(shadowOf(warning()).getMessage())));
      click(warning(), AlertDialog.BUTTON_NEUTRAL);
    }
  }

  @Test
  public void triggerOfTheCurrentProfileWithItsLengthCheck() {
    ActivityController<ProfilesActivity> profiles = currentProfileShipping(R.id.btn_edit_trigger);
    TriggersActivity triggers = started(profiles.get(), TriggersActivity.class);
    int[] fields = {R.id.textViewSymbologySelected, R.id.text_minlength, R.id.text_maxlength,
        R.id.text_startsby, R.id.text_endswith, R.id.text_contains};
    // A new profile's trigger shows any symbology, lengths of 0 and empty texts.
    assertEquals("Any symbology|0|0|||", texts(triggers, fields));
    click(triggers, R.id.btn_add_symbology);
    // Positions 5 and 15 of the symbology list are toggled; the saved summary later names them
    // Code 128 and QR Code.
    shadowOf(dialog()).clickOnItem(5);
    shadowOf(dialog()).clickOnItem(15);
    click(dialog(), OK);
    // Typed into min length, max length, starts with, ends with and contains; fields is offset by
    // one to skip the symbology label.
    String[] typed = {"5", "3", "SH", "X", "-"};
    for (int i = 0; i < typed.length; i++) {
      type(triggers, fields[i + 1], typed[i]);
    }
    click(triggers, R.id.btn_trigger_save);
    // A min of 5 with a max of 3 is refused, and the screen stays open.
    assertEquals("The max length cannot be smaller than the min length.", ShadowToast.getTextOfLatestToast());
    assertFalse(triggers.isFinishing());
    type(triggers, R.id.text_maxlength, "12");
    click(triggers, R.id.btn_trigger_save);
    Await.until("triggers saved", triggers::isFinishing);

    // Pause and resume bring the profiles screen back as after the trigger editor closes, and its
    // summary must then show the saved values.
    profiles.pause().resume();
    Await.until("saved trigger shown", () -> shown(profiles.get()).equals(
        "Shipping|Shipping|Code 128;QR Code, min length is 5, max length is 12, starts by SH, ends with X, contains -|"));
  }

  @Test
  public void operationsAddEditMoveDeleteAndSave() {
    ActivityController<ProfilesActivity> profiles = currentProfileShipping(R.id.btn_edit_operation);
    OperationsActivity screen = started(profiles.get(), OperationsActivity.class);
    // An empty operation list shows a placeholder row and an empty operation string.
    assertEquals("No operation, please add one.|", shown(screen));
    // Operation positions 1, 12 and 0 become DecodedData, MakeUpperCase of parameter choice 2, and
    // the text -END.
    add(screen, 1, -1, null);
    add(screen, 12, 2, null);
    add(screen, 0, -1, "-END");
    // The flattened string starts with {} and wraps each operation in braces; each row names the
    // results it uses by their line.
    assertEquals("{}{MakeUpperCase({DecodedData()})}-END|DecodedData();MakeUpperCase(Line 1:DecodedData());-END", shown(screen));
    menu(screen, OperationsActivity.MOVEDOWN_OPERATION, 1);
    // Moving row 1 down swaps it with -END in the flattened string.
    assertEquals("{}-END{MakeUpperCase({DecodedData()})}", text(screen, R.id.operation_str));
    menu(screen, OperationsActivity.MOVEUP_OPERATION, 2);
    assertEquals("{}{MakeUpperCase({DecodedData()})}-END", text(screen, R.id.operation_str));

    shadowOf((ListView) screen.findViewById(R.id.operationListView)).performItemClick(1);
    // Row 1 is reopened and changed to operation 13 with the same parameter, which makes it
    // MakeLowerCase.
    save(screen, startedForResult(screen, OperationParamsActivity.class), 13, 2, null);
    assertEquals("{}{MakeLowerCase({DecodedData()})}-END|DecodedData();MakeLowerCase(Line 1:DecodedData());-END", shown(screen));
    menu(screen, OperationsActivity.DELETE_OPERATION, 0);
    // Row 0 is used by row 1, so deleting it is refused.
    assertEquals("This operation is used in other operation!", ShadowToast.getTextOfLatestToast());
    menu(screen, OperationsActivity.DELETE_OPERATION, 2);
    assertEquals("{}{MakeLowerCase({DecodedData()})}|DecodedData();MakeLowerCase(Line 1:DecodedData())", shown(screen));
    click(screen, R.id.btn_save_operation);
    Await.until("operations saved", screen::isFinishing);
    profiles.pause().resume();
    Await.until("saved operations shown", () -> shown(profiles.get()).endsWith("|{}{MakeLowerCase({DecodedData()})}"));

    // An unknown operation name in the incoming extra is reported with a toast when the screen
    // opens.
    Robolectric.buildActivity(OperationsActivity.class, new Intent().putExtra(EXTRA_OPERATIONS, "{}{Shout({DecodedData()})}")).setup();
    assertEquals("The format of the operation is incorrect.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void operationEditRefusedOrTurnedIntoATextKeepsTheOtherOperations() {
    // Row 2 is the MakeUpperCase operation.
    OperationsActivity screen = operationsScreen("{}{DecodedData()}{MakeUpperCase({DecodedDataWithoutTrailer()})}");
    // MakeUpperCase made TruncateFromBeginning of line 1 without its count, refused and left; then made a text
    OperationParamsActivity params = edited(screen, 2);
    select(params, R.id.operations_choices, 3);
    select(params, R.id.spinner_Param1, 2);
    click(params, R.id.btn_operation_save);
    assertEquals("The parameter nbChars is invalid.", ShadowToast.getTextOfLatestToast());
    result(screen, params);
    params = edited(screen, 2);
    select(params, R.id.operations_choices, 0);
    type(params, R.id.edit_Param1, "UP");
    click(params, R.id.btn_operation_save);
    result(screen, params);
    // Turning it into a text replaces it and drops the DecodedDataWithoutTrailer it used, while
    // row 1 stays.
    assertEquals("{}{DecodedData()}UP|DecodedData();UP", shown(screen));

    // a count given as a result that the count's choices don't offer
    screen = operationsScreen("{}{TruncateFromBeginning({DecodedData()},{DecodedData()})}");
    // Saving without any change is enough to get the refusal.
    click(edited(screen, 2), R.id.btn_operation_save);
    assertEquals("The parameter nbChars is invalid.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void operationsLeaveOutWhatTheyDoNotHoldAndStopAtAFailure() {
    Operations operations = new Operations();
    operations.unflatten("{}{Replace({DecodedData()},{DecodedDataWithoutTrailer()},-{DecodedData()})}-END");
    // Removing an operation the list does not hold, or removing one from a parameter that does not
    // hold it, must leave the flattened string unchanged.
    operations.remove(new Operation("x"));
    operations.getOperation(0).getParameter(2).removeOperation(operations.getOperation(1));
    assertEquals("{}{Replace({DecodedData()},{DecodedDataWithoutTrailer()},-{DecodedData()})}-END", operations.flatten('{', '}'));
    int[] calls = {0};
    // The callback returns false on its first call, since 0 > 0 is false; createSingleList then
    // returns false without calling it again, so calls ends at 1.
    assertFalse(operations.getOperation(0).createSingleList(new ArrayListOperation(), op -> calls[0]++ > 0));
    assertEquals(1, calls[0]);
  }

  private static OperationsActivity operationsScreen(String operations) {
    // Opens the operations screen on the given flattened operation string.
    return Robolectric.buildActivity(OperationsActivity.class, new Intent().putExtra(EXTRA_OPERATIONS, operations)).setup().get();
  }

  private static OperationParamsActivity edited(OperationsActivity screen, int row) {
    // Clicks a row and returns the parameter screen it opened for a result.
    shadowOf((ListView) screen.findViewById(R.id.operationListView)).performItemClick(row);
    return startedForResult(screen, OperationParamsActivity.class);
  }

  @Test
  public void exportCheckedProfilesAndImportAFileChosenInTheBrowser() throws Exception {
    // With no current profile, either profile can be checked for export.
    profiles("Shipping;Returns", "");
    ProfilesActivity profiles = profilesScreen("").get();
    click(profiles, R.id.btn_importexport);
    ActivityController<ImportExportActivity> importExport = Robolectric.buildActivity(ImportExportActivity.class, shadowOf(profiles).getNextStartedActivity()).setup();
    ImportExportActivity screen = importExport.get();
    ListView list = (ListView) screen.findViewById(R.id.profilesListView);
    Await.until("profiles listed", () -> items(list).equals("Shipping;Returns"));
    click(screen, R.id.btn_export);
    // Export with nothing checked is refused.
    assertEquals("Please select one or more data editing profiles to export.", ShadowToast.getTextOfLatestToast());
    list.setItemChecked(0, true);
    String folder = FileBrowserActivity.getSDPath();
    // The first name points into a subfolder and is expected to fail with a toast; the second
    // writes shipping.xml in the folder itself.
    for (String name : new String[] {"old/shipping", "shipping"}) {
      click(screen, R.id.btn_export);
      // The name dialog shows the target folder as its message; waiting for it to be showing keeps
      // the name from going into the previous, closed dialog.
      Await.until("file name asked", () -> dialog() != null && dialog().isShowing() && ("Path: " + folder).equals(String.valueOf(shadowOf(dialog()).getMessage())));
      ((EditText) shadowOf(dialog()).getView()).setText(name);
      click(dialog(), OK);
    }
    assertEquals("The profiles were not exported to " + folder + "/old/shipping.xml", ShadowToast.getTextOfLatestToast());
    // The exported file is read as UTF-8 text and must name the profile.
    assertTrue(new String(Files.readAllBytes(new File(folder, "shipping.xml").toPath()), "UTF-8").contains("profile=Shipping"));

    importShippingXml(screen);
    // Importing while Shipping still exists is refused.
    Await.until("import refused", () -> "Import failed because this profile name already exists.".equals(ShadowToast.getTextOfLatestToast()));
    // With only Returns left, the same file imports and Shipping is appended.
    profiles("Returns", "");
    importShippingXml(screen);
    Await.until("imported profile listed", () -> items(list).equals("Returns;Shipping"));
    importExport.destroy();
    // Destroying the screen must leave no receiver registered for the import-complete broadcast.
    assertTrue(shadowOf((android.app.Application) context()).getReceiversForIntent(new Intent(IMPORT_DATAEDITING_COMPLETE)).isEmpty());
  }

  @Test
  public void progressClosesNormallyOnceEveryAnswerCame() {
    ProgressDialogAutoClear progress = new ProgressDialogAutoClear(Robolectric.buildActivity(android.app.Activity.class).setup().get());
    StringBuilder closes = new StringBuilder();
    progress.addProgress();
    progress.addProgress();
    // Two answers are pending; the close callback gets true once both have been removed, not after
    // the first.
    progress.display("", "", closes::append);
    progress.removeProgress();
    assertEquals("", closes.toString());
    progress.removeProgress();
    assertEquals("true", closes.toString());

    progress.addProgress();
    progress.display("", "", closes::append);
    // After close, a new display with nothing pending is given three seconds of looper time, and
    // by then one more true has been recorded.
    progress.close();
    progress.display("", "", closes::append);
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("truetrue", closes.toString());
  }

  /** The last dialog shown that is not a progress dialog. */
  private static AlertDialog warning() {
    // reduce keeps the last matching dialog; get throws when no such dialog has been shown.
    return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).reduce((a, b) -> b).get();
  }

  /** Picks shipping.xml in the file browser. */
  private static void importShippingXml(ImportExportActivity screen) {
    click(screen, R.id.btn_import);
    FileBrowserActivity browser = startedForResult(screen, FileBrowserActivity.class);
    // The browser's list is taken as the first child of its content view.
    ListView files = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < files.getCount(); i++) {
      TextView row = (TextView) files.getAdapter().getView(i, null, files);
      // Each row's icon is identified by the resource its left compound drawable was created from.
      int icon = shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
      rows.append(row.getText()).append(icon == R.drawable.folder ? ":folder;" : icon == R.drawable.doc ? ":doc;" : ":?;");
    }
    // Expected rows: the parent entry as a folder and shipping.xml as a document.
    assertEquals("..:folder;shipping.xml:doc;", rows.toString());
    shadowOf(files).performItemClick(1);
    assertEquals(new File(FileBrowserActivity.getSDPath(), "shipping.xml").getAbsolutePath(),
        shadowOf(browser).getResultIntent().getStringExtra("CURRENTPATH"));
    result(screen, browser);
  }

  /** The profiles screen as the settings screen opens it. */
  private static ActivityController<ProfilesActivity> profilesScreen(String current) {
    return Robolectric.buildActivity(ProfilesActivity.class, new Intent().putExtra(EXTRA_CURRENTPROFILE, current)).setup();
  }

  /** The profiles screen of the current profile Shipping, once read, with the edit button pressed. */
  private static ActivityController<ProfilesActivity> currentProfileShipping(int edit) {
    profiles("Shipping", "Shipping");
    ActivityController<ProfilesActivity> profiles = profilesScreen("Shipping");
    // The edit button being enabled is taken as the profile having been read, so the click waits
    // for it.
    Await.until("profile read", () -> profiles.get().findViewById(edit).isEnabled());
    click(profiles.get(), edit);
    return profiles;
  }

  /** Profile names, the selected one, its trigger summary and its operations. */
  private static String shown(ProfilesActivity screen) {
    return items(spinner(screen, R.id.profiles_choices)) + "|" + spinner(screen, R.id.profiles_choices).getSelectedItem()
        + "|" + texts(screen, new int[] {R.id.txt_triggervalues, R.id.txt_operationvalue});
  }

  /** The operation string and the list's rows. */
  private static String shown(OperationsActivity screen) {
    return text(screen, R.id.operation_str) + "|" + items((ListView) screen.findViewById(R.id.operationListView));
  }

  private static void add(OperationsActivity screen, int operation, int firstParameter, String value) {
    click(screen, R.id.btn_add_operation);
    save(screen, startedForResult(screen, OperationParamsActivity.class), operation, firstParameter, value);
  }

  /** Picks the operation and its first parameter (a result, or a value), saves, and hands the result back. */
  private static void save(OperationsActivity screen, OperationParamsActivity params, int operation, int firstParameter, String value) {
    select(params, R.id.operations_choices, operation);
    // A negative firstParameter means the first parameter is typed instead; with a null value
    // nothing is typed.
    if (firstParameter >= 0) {
      select(params, R.id.spinner_Param1, firstParameter);
    } else if (value != null) {
      type(params, R.id.edit_Param1, value);
    }
    click(params, R.id.btn_operation_save);
    result(screen, params);
  }

  private static void menu(OperationsActivity screen, int item, int position) {
    // Drives the context menu directly, with a menu info that carries the row as both position and
    // id and has no target view.
    screen.onContextItemSelected(new RoboMenuItem(item) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
      }
    });
  }

  private static String texts(android.app.Activity screen, int[] ids) {
    StringBuilder texts = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      // Joins with |, so an empty text still leaves its separator, as with the empty trigger
      // fields.
      texts.append(i > 0 ? "|" : "").append(text(screen, ids[i]));
    }
    return texts.toString();
  }
}
