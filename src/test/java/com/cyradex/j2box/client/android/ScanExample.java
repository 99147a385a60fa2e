/*
 * Runs one scan end to end under Robolectric against a local ShopServer. startHost points the app
 * at the server, scan hands a code to handleDecode, and awaitReply turns the looper until the app
 * starts a capture screen or shows a dialog. The test answers a password dialog from -Dkey and a
 * stock dialog from -Dcount and -Dnote, cancelling it when -Dcount is absent, then shows the
 * returned capture screen. The helpers are static so StockFlowTest can reuse them.
 */
package com.cyradex.j2box.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyradex.j2box.BarcodeFormat;
import com.cyradex.j2box.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Paths;

import shopserver.ShopServer;

/**
 * The README's start: runs the app under Robolectric, doing the host's part against the stand-in
 * shop server in stubs/. Not in the plain test run; started with
 * mvn -B test -Dtest=ScanExample -Dcode=8801234567893 -Dkey=K100 -Dcount=12 -Dnote=0131
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    /**
     * Starts the stand-in server, points both server settings at it, grants the phone permissions
     * and lets the sounds play.
     */
    static ShopServer startHost() throws IOException {
        // Port 0 is passed, and the port in use is read back with getPort to build the address.
        ShopServer shop = new ShopServer(Paths.get("stubs/shop-data.tsv"), 0);
        String address = "http://127.0.0.1:" + shop.getPort();
        Application app = RuntimeEnvironment.getApplication();
        // Both settings get the same address, so inventory and store requests reach one server;
        // commit writes before any scan.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferencesActivity.KEY_INVENTORY_SERVER, address)
                .putString(PreferencesActivity.KEY_STORE_SERVER, address)
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);
        // Every sound source gets media info of 100 ms with no preparation delay, so playing works
        // for any resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return shop;
    }

    /**
     * Runs the main looper until the app starts a capture screen (returned) or shows a dialog other
     * than before (printed; null is returned), for ten seconds at most.
     */
    static Intent awaitReply(Activity activity, AlertDialog before) throws InterruptedException {
        // 500 rounds with a 20 ms sleep bound the wait at about ten seconds.
        for (int i = 0; i < 500; i++) {
            // Idling first runs whatever the app has posted to the main thread before anything is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing identity with the dialog seen before the scan keeps an older dialog that
            // is still open from counting as the reply.
            if (dialog != before && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
                return null;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app answered nothing within ten seconds");
    }

    static Intent scan(Activity activity, String code, BarcodeFormat format) throws InterruptedException {
        // Taken before decoding, so awaitReply can tell a new dialog from the last one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((CaptureActivity) activity).handleDecode(new Result(code, format));
        return awaitReply(activity, before);
    }

    /** Starts the capture screen that the app asked for and prints what it shows. */
    static CaptureActivity deliver(Intent intent) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        System.out.println("capture: " + ((TextView) capture.findViewById(R.id.status_view)).getText()
                + "\npage: " + intent.getStringExtra("PDTEXT_URL"));
        return capture;
    }

    static void press(AlertDialog dialog, int which) {
        // The click is handled through the main looper, so the looper is idled right after it.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText field(AlertDialog dialog, int index) {
        // The stock dialog's view is a LinearLayout whose child 0 takes the count and child 1 the
        // note.
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(index);
    }

    @Test
    public void scan() throws Exception {
        String code = System.getProperty("code", "8801234567893");
        String count = System.getProperty("count");
        // Unless -Dformat is given, a 13-digit code is read as EAN_13 and anything else as
        // CODE_128; the default 8801234567893 is EAN_13.
        BarcodeFormat format = BarcodeFormat.valueOf(System.getProperty("format", code.matches("\\d{13}") ? "EAN_13" : "CODE_128"));
        ShopServer shop = startHost();
        try {
            CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
            Intent next = scan(activity, code, format);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog whose whole view is an EditText asks for the key; after OK the same code is
            // scanned again.
            if (next == null && shadowOf(dialog).getView() instanceof EditText) {
                ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("key", ""));
                press(dialog, DialogInterface.BUTTON_POSITIVE);
                next = scan(activity, code, format);
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            if (next == null) {
                // A stock dialog was shown: with -Dcount it is filled and sent, without it it is
                // cancelled, and either way the app's reply is awaited.
                if (count != null) {
                    field(dialog, 0).setText(count);
                    field(dialog, 1).setText(System.getProperty("note", ""));
                    press(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    press(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                next = awaitReply(activity, dialog);
            }
            deliver(next);
        } finally {
            // The server is stopped even when a step fails.
            shop.stop();
        }
    }
}
