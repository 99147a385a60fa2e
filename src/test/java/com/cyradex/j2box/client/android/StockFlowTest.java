/*
 * End-to-end scans against a local ShopServer started for each test, with the key K100 stored and
 * every sound the app plays recorded. Tests drive the password and stock dialogs through the
 * ScanExample helpers. They check dialog titles and messages, the capture intents the app returns,
 * the updates the server recorded and the sounds played. A null from scan means the app answered
 * with a dialog rather than a capture screen.
 */
package com.cyradex.j2box.client.android;

import static com.cyradex.j2box.client.android.ScanExample.awaitReply;
import static com.cyradex.j2box.client.android.ScanExample.deliver;
import static com.cyradex.j2box.client.android.ScanExample.field;
import static com.cyradex.j2box.client.android.ScanExample.press;
import static com.cyradex.j2box.client.android.ScanExample.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyradex.j2box.BarcodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StockFlowTest {

    /**
     * A server setting pointed here makes that server's requests fail;
     * failedStockPostIsShownAsNotSent then expects the summary to begin with 전송 실패.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    private ShopServer shop;
    private String address;
    private SharedPreferences prefs;
    private CaptureActivity activity;
    /**
     * A copy-on-write list, so played(expected) can read it while sounds are still being added.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        shop = ScanExample.startHost();
        address = "http://127.0.0.1:" + shop.getPort();
        activity = Robolectric.setupActivity(CaptureActivity.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // K100 shows up in dialog titles, as pref=K100 in the returned URLs and as store=K100 in
        // recorded updates.
        prefs.edit().putString("Reg_key", "K100").commit();
        // Replaces the provider from startHost with one that also records each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** The sounds played so far, after waiting up to a second for the one just started. */
    private List<DataSource> played(int expected) throws InterruptedException {
        // Stops as soon as the expected count is reached, else after about a second, and returns
        // the list either way so a shortfall shows in the assertion.
        for (int i = 0; i < 50 && played.size() < expected; i++) {
            Thread.sleep(20);
        }
        return played;
    }

    private DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + rawId);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void passwordDialogStoresWhatIsTypedOnOkAndNothingOnCancel() throws Exception {
        // Without a stored key, the scan is answered with the password dialog.
        prefs.edit().remove("Reg_key").commit();

        assertNull(scan(activity, "8801234567893", BarcodeFormat.EAN_13));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("접속 비밀번호를 입력하세요.", title(first));
        press(first, DialogInterface.BUTTON_NEGATIVE);
        // Cancel stores nothing, so the key stays absent and the null default comes back.
        assertNull(prefs.getString("Reg_key", null));

        assertNull(scan(activity, "A1 선반&1", BarcodeFormat.CODE_128));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The next scan asks again, with a new dialog.
        assertNotSame(first, second);
        ((EditText) shadowOf(second).getView()).setText("");
        press(second, DialogInterface.BUTTON_POSITIVE);
        // OK stores what was typed even when it is empty, which is told apart from an absent key.
        assertEquals("", prefs.getString("Reg_key", null));
        assertTrue(shop.updates.isEmpty());
    }

    @Test
    public void scansWithoutAnyPhonePermissionStillLookUp() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);

        Intent unknown = scan(activity, "8800000000000", BarcodeFormat.EAN_13);
        // Even with every phone permission denied, an unknown code returns a capture screen whose
        // URL carries only the key.
        assertEquals(address + "/app/app_cyradex.php?mob=mob&pref=K100&pn=null", unknown.getStringExtra("PDTEXT_URL"));
        assertNull(scan(activity, "A1 선반&1", BarcodeFormat.CODE_128));
        assertTrue(title(ShadowAlertDialog.getLatestAlertDialog()).endsWith(" - A1 선반&1"));
    }

    @Test
    public void foundProductOpensStockDialogAndEnterThenOkPostsOnce() throws Exception {
        prefs.edit().putString(PreferencesActivity.KEY_STORE_SERVER, DEAD).commit();

        assertNull(scan(activity, "8801234567893", BarcodeFormat.EAN_13));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the store server failing, the product is still found and its dialog title ends with
        // the scanned code.
        assertTrue(title(dialog), title(dialog).startsWith("행복마트 본점") && title(dialog).endsWith(" - 8801234567893"));
        assertTrue(message(dialog), message(dialog).startsWith("서울우유\n\n1000ml\n1900\n\n"));

        field(dialog, 0).setText("12");
        field(dialog, 1).setText("0131");
        // Enter, down then up, sends the form and returns the capture screen before OK is pressed.
        // The summary holds key and code, name, count and note on four lines.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent back = awaitReply(activity, dialog);
        String summary = "K100 - 8801234567893\n서울우유\n실사재고수량: 12\n비고|유통기한: 0131";
        assertEquals(summary, ((TextView) deliver(back).findViewById(R.id.status_view)).getText().toString());

        // Pressing OK after Enter must not post again: after a pause for any late request, the
        // server holds exactly one update.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shop.updates.size());
        assertEquals("recorded store=K100 code=8801234567893 count=12 note=0131", shop.updates.get(0));
        // This product plays no sound.
        assertTrue(played.isEmpty());
    }

    @Test
    public void itemWithoutSaleIsTitledByKeyAndCancelReturnsWithTheLinkOnly() throws Exception {
        assertNull(scan(activity, "8809876543210", BarcodeFormat.EAN_13));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a sale, the title is only key and code, and su_mp plays.
        assertEquals("K100 - 8809876543210", title(dialog));
        assertEquals(Arrays.asList(sound(R.raw.su_mp)), played(1));
        assertTrue(message(dialog), message(dialog).startsWith("새우깡\n\n90g\n\n"));

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent back = awaitReply(activity, dialog);
        // Cancel sends nothing and returns the link alone, with the name and code in the URL as
        // plain text.
        assertNull(back.getStringExtra("PDTEXT"));
        assertEquals(address + "/app/app_cyradex.php?m_item_title=새우깡&m_item_code2=8809876543210&mob=mob&pref=K100&pn=null",
                back.getStringExtra("PDTEXT_URL"));
        assertTrue(shop.updates.isEmpty());
    }

    @Test
    public void boxOneCharacterAndUnknownCodesReturnToCapture() throws Exception {
        // A BOX item returns a fixed summary, a BOX extra and an @BOX@ mark in the URL title, and
        // plays box_mp.
        Intent box = scan(activity, "8801111111116", BarcodeFormat.EAN_13);
        assertEquals("BOX 상품입니다.", box.getStringExtra("PDTEXT"));
        assertEquals("BOX", box.getStringExtra("BOX"));
        assertEquals(Arrays.asList(sound(R.raw.box_mp)), played(1));
        assertTrue(box.getStringExtra("PDTEXT_URL"), box.getStringExtra("PDTEXT_URL").contains("m_item_title=라면 묶음@BOX@&"));

        // An item named by a single character returns no summary and plays xx_mp.
        Intent single = scan(activity, "8802222222225", BarcodeFormat.EAN_13);
        assertNull(single.getStringExtra("PDTEXT"));
        assertTrue(single.getStringExtra("PDTEXT_URL").contains("m_item_title=X&m_item_code2=8802222222225&"));
        assertEquals(Arrays.asList(sound(R.raw.box_mp), sound(R.raw.xx_mp)), played(2));

        Intent unknown = scan(activity, "8800000000000", BarcodeFormat.EAN_13);
        assertNull(unknown.getStringExtra("PDTEXT"));
        assertEquals(address + "/app/app_cyradex.php?mob=mob&pref=K100&pn=null", unknown.getStringExtra("PDTEXT_URL"));
        // An unknown code plays nothing, so after waiting for a third sound the list still holds
        // two.
        assertEquals(2, played(3).size());
    }

    @Test
    public void failedStockPostIsShownAsNotSent() throws Exception {
        assertNull(scan(activity, "8809876543210", BarcodeFormat.EAN_13));
        AlertDialog product = ShadowAlertDialog.getLatestAlertDialog();
        // The inventory server is broken only after the dialog is shown, so the lookup worked and
        // only the post fails. The untouched note leaves the last line ending right after the
        // colon.
        prefs.edit().putString(PreferencesActivity.KEY_INVENTORY_SERVER, DEAD).commit();
        field(product, 0).setText("5");
        press(product, DialogInterface.BUTTON_POSITIVE);
        assertEquals("전송 실패\nK100 - 8809876543210\n새우깡\n실사재고수량: 5\n비고|유통기한: ",
                awaitReply(activity, product).getStringExtra("PDTEXT"));

        assertNull(scan(activity, "A1 선반&1", BarcodeFormat.CODE_128));
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        // For a text code the store server is broken the same way, and its post fails too.
        prefs.edit().putString(PreferencesActivity.KEY_STORE_SERVER, DEAD).commit();
        press(text, DialogInterface.BUTTON_POSITIVE);
        assertTrue(awaitReply(activity, text).getStringExtra("PDTEXT").startsWith("전송 실패\nK100 - A1 선반&1\n"));
        // Neither failed post reaches the recorded updates.
        assertTrue(shop.updates.isEmpty());
    }

    @Test
    public void textCodeGoesToTheStoreServerEncoded() throws Exception {
        // With the inventory server failing, a text code is still looked up, so text codes are
        // expected to go to the store server.
        prefs.edit().putString(PreferencesActivity.KEY_INVENTORY_SERVER, DEAD).commit();

        assertNull(scan(activity, "A1 선반&1", BarcodeFormat.CODE_128));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(title(dialog), title(dialog).startsWith("행복마트 본점") && title(dialog).endsWith(" - A1 선반&1"));
        assertTrue(message(dialog), message(dialog).startsWith("진열대 A1\n\n선반\n500\n\n"));

        field(dialog, 0).setText("3");
        field(dialog, 1).setText("a&b c");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent back = awaitReply(activity, dialog);
        assertEquals("K100 - A1 선반&1\n진열대 A1\n실사재고수량: 3\n비고|유통기한: a&b c", back.getStringExtra("PDTEXT"));
        // This URL is percent-encoded in UTF-8 with + for spaces and %26 for &, unlike the
        // plain-text URL returned for a product code.
        assertEquals(address + "/app/app_cyradex.php?m_item_title=%EC%A7%84%EC%97%B4%EB%8C%80+A1&m_item_code2=A1+%EC%84%A0%EB%B0%98%261&mob=mob&pref=K100&pn=null",
                back.getStringExtra("PDTEXT_URL"));
        // The server records the code and the note as typed, not encoded.
        assertEquals("recorded store=K100 code=A1 선반&1 count=3 note=a&b c", shop.updates.get(0));
    }
}
