/*
 * Shows the settings defined in R.xml.preferences.
 */
package com.cyradex.j2box.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public final class PreferencesActivity extends PreferenceActivity {

    /**
     * Keys shared with the result handlers and the tests, which read and write them through the
     * default shared preferences.
     */
    public static final String KEY_CUSTOM_PRODUCT_SEARCH = "preferences_custom_product_search";
    public static final String KEY_INVENTORY_SERVER = "preferences_inventory_server";
    public static final String KEY_STORE_SERVER = "preferences_store_server";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences);
    }
}
