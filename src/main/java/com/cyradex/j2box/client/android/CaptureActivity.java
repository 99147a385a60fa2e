/*
 * Sets up the scan screen and shows what a result handler sent back. On create it lays out
 * R.layout.capture and asks at once for whichever phone permissions are not yet granted. It also
 * puts the PDTEXT summary into the status view and shows a page button only when PDTEXT_URL is
 * present. handleDecode runs once for each decoded code: it picks a handler, then fills the title,
 * the contents and a fresh row of buttons from that handler, each button calling back into it by
 * position. Every options menu item opens the settings screen.
 */
package com.cyradex.j2box.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyradex.j2box.BarcodeFormat;
import com.cyradex.j2box.Result;
import com.cyradex.j2box.client.android.result.ProductResultHandler;
import com.cyradex.j2box.client.android.result.ResultHandler;
import com.cyradex.j2box.client.android.result.TextResultHandler;
import com.cyradex.j2box.client.result.ParsedResult;
import com.cyradex.j2box.client.result.ProductParsedResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The scanner screen. The result handlers come back to it with PDTEXT (a summary to show) and
 * PDTEXT_URL (the item's web page). A decoded code arrives through handleDecode.
 */
public final class CaptureActivity extends Activity {

    /**
     * Requested together in this order when none is granted; the tests expect exactly this order.
     */
    private static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_SMS,
    };
    /**
     * Membership alone is not enough, since handleDecode also needs the text to be all digits.
     */
    private static final EnumSet<BarcodeFormat> PRODUCT_FORMATS =
            EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.capture);

        // Only ungranted permissions are collected, so when all three are granted no request is
        // made at all.
        List<String> missing = new ArrayList<>();
        for (String permission : PHONE_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        }

        // A launch without the extra gives null here, which leaves the status view empty.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.status_view)).setText(intent.getStringExtra("PDTEXT"));
        final String pageUrl = intent.getStringExtra("PDTEXT_URL");
        View pageButton = findViewById(R.id.page_button);
        // Without a URL the button keeps the visibility the layout gives it and gets no listener.
        if (pageUrl != null) {
            pageButton.setVisibility(View.VISIBLE);
            pageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                }
            });
        }
    }

    /**
     * Takes a decoded code in place of the camera: product formats of digits get a product
     * result, any other code a text result.
     */
    public void handleDecode(Result rawResult) {
        String text = rawResult.getText();
        final ResultHandler handler;
        // \d+ needs at least one character and only digits, so UPC_E "01234565" takes the product
        // path, while CODE_128 "12345678" or a product format holding a letter falls to the text
        // handler.
        if (PRODUCT_FORMATS.contains(rawResult.getBarcodeFormat()) && text.matches("\\d+")) {
            handler = new ProductResultHandler(this, new ProductParsedResult(text, rawResult.getBarcodeFormat()), rawResult);
        } else {
            handler = new TextResultHandler(this, new ParsedResult(text));
        }

        ((TextView) findViewById(R.id.type_text_view)).setText(handler.getDisplayTitle());
        ((TextView) findViewById(R.id.contents_text_view)).setText(handler.getResult().getDisplayResult());
        ViewGroup buttonView = findViewById(R.id.result_button_view);
        // Clearing first makes each scan replace the previous buttons, so child positions always
        // match the current handler's button indexes.
        buttonView.removeAllViews();
        for (int x = 0; x < handler.getButtonCount(); x++) {
            Button button = new Button(this);
            button.setText(handler.getButtonText(x));
            // A final copy of the loop index, since the listener runs later and must report the
            // position of its own button.
            final int index = x;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.handleButtonPress(index);
                }
            });
            buttonView.addView(button);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, PreferencesActivity.class));
        return true;
    }
}
