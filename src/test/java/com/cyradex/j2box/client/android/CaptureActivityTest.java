/*
 * Robolectric tests of the scan screen. Each test gets a newly set-up CaptureActivity with its
 * started-activity queue cleared, feeds codes through handleDecode, and checks the shown texts,
 * the button row and the intents the buttons start. Two further tests cover product-ID
 * normalization and the settings screen reached from the menu.
 */
package com.cyradex.j2box.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyradex.j2box.BarcodeFormat;
import com.cyradex.j2box.Result;
import com.cyradex.j2box.client.result.ProductParsedResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private CaptureActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CaptureActivity.class);
        // Drops anything onCreate started, so getNextStartedActivity later returns only what the
        // test triggered.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button button(int index) {
        // Child position in the row equals the handler's button index, because handleDecode adds
        // the buttons in index order.
        return (Button) ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildAt(index);
    }

    @Test
    public void asksForThePhonePermissions() {
        // With none granted at this point, all three permissions are expected in one request, in
        // declared order.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void productScanShowsTitleCodeAndButtons() {
        // For UPC-E 01234565 the middle digits 123456 end in 6, so the default rule gives 12345 +
        // 0000 + 6. With the leading 0 and the check digit 5, the normalized ID is 012345000065.
        activity.handleDecode(new Result("01234565", BarcodeFormat.UPC_E));

        assertEquals("Product found", text(R.id.type_text_view));
        assertEquals("01234565", text(R.id.contents_text_view));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildCount());
        assertEquals("Product search", button(1).getText().toString());

        button(1).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing Product search only shows the notice; no activity starts until OK.
        assertNull(shadowOf(activity).getNextStartedActivity());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks arrive through the main looper, so it is idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString(), search.getDataString().endsWith("q=012345000065"));
    }

    @Test
    public void textScanShowsTitleAndShareButtons() {
        activity.handleDecode(new Result("SHELF A1", BarcodeFormat.CODE_128));

        assertEquals("Text found", text(R.id.type_text_view));
        assertEquals("SHELF A1", text(R.id.contents_text_view));
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildCount());

        button(1).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("SHELF A1", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customSearchButtonOnlyWhenSetAndFillsInTheCode() {
        activity.handleDecode(new Result("12345678", BarcodeFormat.CODE_128));
        // No custom search is stored yet, so a text code gets three buttons and no custom one.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildCount());

        // commit writes at once, so the next handleDecode already sees the template.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, "https://example.org/find?q=%s").commit();
        activity.handleDecode(new Result("A&B 1", BarcodeFormat.QR_CODE));
        // With the template set, a text code gains a fourth button at index 3.
        assertEquals("Custom search", button(3).getText().toString());
        button(3).performClick();
        assertEquals("https://example.org/find?q=A%26B+1", shadowOf(activity).getNextStartedActivity().getDataString());

        // EAN-8 is a product format and all digits, so the product handler takes it. Its custom
        // search sits at index 2, goes through the notice first and uses the code unchanged,
        // because only UPC-E is converted.
        activity.handleDecode(new Result("12345670", BarcodeFormat.EAN_8));
        button(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/find?q=12345670", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showsPdtextAndOpensItsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("PDTEXT", "K1 - 880\nMilk").putExtra("PDTEXT_URL", "https://inventory.example/app/app_cyradex.php?pref=K1");
        // Built with an intent carrying both extras, so onCreate fills the status view and wires
        // the page button.
        activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        assertEquals("K1 - 880\nMilk", text(R.id.status_view));
        activity.findViewById(R.id.page_button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://inventory.example/app/app_cyradex.php?pref=K1", page.getDataString());
    }

    @Test
    public void upcEIsNormalizedToUpcAByItsLastDigit() {
        // Last middle digits 0, 3 and 4 each pick a rule: 123450 gives 12 + 0 + 0000 + 345, 123453
        // gives 123 + 00000 + 45, and 123454 gives 1234 + 00000 + 5, each framed by 0 and the
        // check digit 5.
        String[][] cases = {{"01234505", "012000003455"}, {"01234535", "012300000455"}, {"01234545", "012340000055"}};
        for (String[] c : cases) {
            assertEquals(c[1], new ProductParsedResult(c[0], BarcodeFormat.UPC_E).getNormalizedProductID());
        }
        // An 8-digit code in EAN_8 keeps its digits, since conversion needs the UPC_E format.
        assertEquals("01234505", new ProductParsedResult("01234505", BarcodeFormat.EAN_8).getNormalizedProductID());
    }

    @Test
    public void menuOpensSettingsWithTheKeysTheHandlersRead() {
        // Any menu item opens settings, so selecting the single added item is enough.
        shadowOf(activity).clickMenuItem(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();

        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(screen.findPreference(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH) != null);
        // The tests expect the two server settings to come with these default values.
        assertEquals("https://inventory.example",
                ((EditTextPreference) screen.findPreference(PreferencesActivity.KEY_INVENTORY_SERVER)).getText());
        assertEquals("https://store.example",
                ((EditTextPreference) screen.findPreference(PreferencesActivity.KEY_STORE_SERVER)).getText());
    }
}
