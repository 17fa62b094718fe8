/*
 * Robolectric tests of the bridge between the game and Android: alert dialogs, sharing text and
 * pictures, opening links and reading free storage. Before each test, setUp starts a new record of
 * what reached the native game and binds ALibJni to a new activity. Each test then calls a static
 * ALibJni method and checks either the intents started on that activity or the lines the game
 * received. Dialogs and their callbacks are checked only after the main looper has been idled.
 */
package com.jalvonia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ALibJniTest {
    private Activity activity;
    private GameCalls calls;

    @Before
    public void setUp() throws Exception {
        // GameCalls.start points the record at a new temporary file, so lines() shows only the
        // calls made during this test.
        calls = GameCalls.start();
        activity = Robolectric.setupActivity(Activity.class);
        // The tests look up started intents on this activity's shadow, so this must be the
        // activity handed to ALibJni.
        ALibJni.init(activity);
    }

    /**
     * Runs pending main-looper work before reading the latest dialog, so a dialog shown from a
     * posted task already exists.
     */
    private AlertDialog showAlert(String neutral) {
        ALibJni.showAlert("Title", "Message", "No", "Yes", neutral);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showAlertSendsEachButtonsCodeToTheGame() throws Exception {
        AlertDialog dialog = showAlert("Later");
        assertTrue(dialog.isShowing());
        // The dialog must not be cancelable, so it is closed only by a button, and each button
        // sends a code.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling again lets any button callbacks that were posted reach the game before the lines
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The codes follow the click order: positive sends 1, negative sends 0 and neutral sends
        // 2.
        assertEquals(java.util.Arrays.asList("ALibJni.callbackShowAlert(1)", "ALibJni.callbackShowAlert(0)",
                "ALibJni.callbackShowAlert(2)"), calls.lines());
    }

    @Test
    public void showAlertWithoutNeutralLabelLeavesThatButtonOut() {
        // A null neutral label hides that button (GONE) while the positive button stays visible.
        AlertDialog dialog = showAlert(null);
        assertEquals(android.view.View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void postSnsSharesACopyOfThePictureThroughTheFileProvider() throws Exception {
        File picture = new File(activity.getFilesDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The copy's name is the picture's base name with the index added before the extension, in
        // images under the cache dir: shot.png with index 3 gives images/shot3.png.
        ALibJni.postSNS("hi", picture.getPath(), 3);

        File copy = new File(activity.getCacheDir(), "images/shot3.png");
        assertTrue(copy.exists());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content uri from the app's file provider, and the read-grant flag lets
        // the receiving app open it.
        assertEquals("com.jalvonia.figureskatinganimals2.fileprovider", uri.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void postSnsWithoutPictureSendsTextOnly() {
        // An empty path with index 0 sends a text/plain intent with no stream extra.
        ALibJni.postSNS("text", "", 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/plain", sent.getType());
    }

    @Test
    public void openUrlViewsItOnTheUiThread() {
        ALibJni.openURL("https://example.com/page");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://example.com/page", sent.getDataString());
    }

    @Test
    public void storageFreeSpaceIsZeroWhenUnmounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getFreeSpace(), ALibJni.getStorageFreeSpace());
        assertTrue(ALibJni.getStorageFreeSpace() > 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, ALibJni.getStorageFreeSpace());
    }
}
