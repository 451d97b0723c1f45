/*
 * Drives SystemUi's static calls against a live MainActivity and checks what they visibly do:
 * status bar flags, dialogs and the answer events they add to Native.events, intents started for
 * URLs, app settings and files, and clipboard reads. Each test gets a fresh activity and an
 * emptied event list. Dialog answers are read through answer(), which idles the main looper first
 * so that work queued by a click has run.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemUiTest {
    /**
     * Kept so dialogMovesOnRecreation can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // events is static and outlives each test, so clearing it here lets answer() expect
        // exactly one entry.
        Native.events.clear();
    }

    /**
     * Shows a dialog with a fixed title, message and hint through the activity's mounter, then
     * returns the dialog recorded in TestAgent.shownDialog so the test can click it directly.
     */
    private AlertDialog show(int id, boolean list, String[] labels, int[] kinds, String text, boolean validate) {
        SystemUi.dialog(activity.mounter, id, "Title", "Message", true, list, labels, kinds,
                text, "hint", false, validate);
        return (AlertDialog) TestAgent.shownDialog;
    }

    /** The one answer event sent so far, as {id, index, value}. */
    private static Object[] answer() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Native.events.size());
        Object[] event = Native.events.get(0);
        // Every dialog answer here carries kind 1 and type 38. Numbers in its data map come back
        // as doubles, as the 7.0 and 1.0 checks show.
        assertEquals(1, event[0]);
        assertEquals(38, event[1]);
        Map<?, ?> data = (Map<?, ?>) event[2];
        return new Object[] {data.get("id"), data.get("index"), data.get("value")};
    }

    @Test
    public void statusBarLightDarkHidden() {
        // The insets controller keeps the appearance and behavior flags that statusBar sets, so
        // they can be read back.
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // (2, false, true) sets the light-status-bars bit. (0, true, true) clears it and sets
        // swipe-to-show behavior. (0, false, false) sets the bit again.
        SystemUi.statusBar(activity, 2, false, true);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        SystemUi.statusBar(activity, 0, true, true);
        assertEquals(0, controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        SystemUi.statusBar(activity, 0, false, false);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    /** A button answers once with its label's index, and the dialog leaves the registry. */
    @Test
    public void buttonAnswersOnce() {
        // Clicking the negative button answers index 1, the label "Delete" of kind 2. The dialog
        // is then gone from mounter.dialogs and TestAgent.shownDialog is null.
        AlertDialog dialog = show(7, false, new String[] {"Cancel", "Delete", "OK"}, new int[] {1, 2, 0}, null, false);
        assertSame(dialog, activity.mounter.dialogs.get(7));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Object[] answer = answer();
        assertEquals(7.0, answer[0]);
        assertEquals(1.0, answer[1]);
        assertTrue(activity.mounter.dialogs.isEmpty());
        assertNull(TestAgent.shownDialog);
    }

    @Test
    public void listLeavesOutCancelLikeItems() {
        // Of three items with kinds 0, 1 and 2, the list shows only two, so the kind-1 "B" is left
        // out. Clicking list position 1 answers index 2, so positions map back to the original
        // label indexes.
        AlertDialog dialog = show(3, true, new String[] {"A", "B", "C"}, new int[] {0, 1, 2}, null, false);
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(2.0, answer()[1]);
    }

    @Test
    public void validatedFieldGatesButtonsAndEnterAnswersWithValue() {
        // Empty starting text with validation on: OK starts disabled while Cancel stays enabled.
        AlertDialog dialog = show(4, false, new String[] {"Cancel", "OK"}, new int[] {1, 0}, "", true);
        EditText field = (EditText) dialog.getCurrentFocus();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // The Done action on an empty field sends nothing, even after the looper is idled.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Native.events.isEmpty());
        field.setText("name");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Once "name" enables OK, Enter answers like OK would: index 1 together with the field's
        // text.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Object[] answer = answer();
        assertEquals(1.0, answer[1]);
        assertEquals("name", answer[2]);
    }

    @Test
    public void dismissalAndCloseAnswerMinusOne() {
        // Cancelling the dialog answers -1.
        show(5, false, new String[] {"OK"}, new int[] {0}, null, false).cancel();
        assertEquals(-1.0, answer()[1]);
        Native.events.clear();
        // closeDialog also answers -1 but still reports the field text "kept", and leaves
        // dialogMoves empty.
        show(6, false, new String[] {"OK"}, new int[] {0}, "kept", false);
        SystemUi.closeDialog(activity.mounter, 6);
        Object[] answer = answer();
        assertEquals(-1.0, answer[1]);
        assertEquals("kept", answer[2]);
        assertTrue(activity.mounter.dialogMoves.isEmpty());
    }

    @Test
    public void dialogMovesOnRecreation() {
        AlertDialog old = show(8, false, new String[] {"Cancel", "OK"}, new int[] {1, 0}, "draft", false);
        Mounter mounter = activity.mounter;
        // Across recreation the mounter survives and its context becomes the new activity. The old
        // dialog is hidden and a new one is shown under the same id 8, with no answer sent; its OK
        // still carries the typed "draft".
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity next = controller.get();
        assertSame(mounter, next.mounter);
        assertSame(next, mounter.context);
        assertFalse(old.isShowing());
        AlertDialog moved = mounter.dialogs.get(8);
        assertNotSame(old, moved);
        assertTrue(moved.isShowing());
        assertTrue(Native.events.isEmpty());
        moved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("draft", answer()[2]);
    }

    @Test
    public void opensUrlSettingsAndFile() throws Exception {
        // openUrl reports true and starts ACTION_VIEW with the URL as its data.
        assertTrue(SystemUi.openUrl(activity, "https://example.org/a"));
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://example.org/a"), url.getData());
        assertTrue(SystemUi.openAppSettings(activity));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package URI.
        assertEquals("package:com.melritec.nsh", settings.getData().toString());

        // A file under the app's files dir, with a space in its name. openPath gives a content URI
        // with a read grant and type text/plain, whose stream yields the bytes written.
        File file = new File(activity.getFilesDir(), "notes/a b.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(SystemUi.openPath(activity, file.getPath()));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", activity.getContentResolver().getType(open.getData()));
        try (Cursor cursor = activity.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The query's column 0 holds the display name and column 1 the size, here 5 bytes for
            // "hello".
            assertEquals("a b.txt", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }

        // A missing file and a temp file outside the files dir both give false.
        assertFalse(SystemUi.openPath(activity, new File(activity.getFilesDir(), "missing.txt").getPath()));
        File outside = File.createTempFile("outside", ".txt");
        assertFalse(SystemUi.openPath(activity, outside.getPath()));
    }

    @Test
    public void clipboardTextHtmlReadAndProbe() {
        // With the flag true, the read returns "" once a clip exists and null when none does. With
        // false it returns the clip's text, so "bold" comes back even when the clip also holds
        // HTML.
        assertNull(SystemUi.readClipboard(activity, true));
        SystemUi.setClipboard(activity, "plain");
        assertEquals("plain", SystemUi.readClipboard(activity, false));
        SystemUi.setClipboardHtml(activity, "bold", "<b>bold</b>");
        assertEquals("", SystemUi.readClipboard(activity, true));
        assertEquals("bold", SystemUi.readClipboard(activity, false));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // After the primary clip is cleared, a plain read gives null.
        assertNull(SystemUi.readClipboard(activity, false));
    }
}
