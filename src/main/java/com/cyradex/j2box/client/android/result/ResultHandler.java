/*
 * Holds the activity and parsed result for one scan and gives subclasses the helpers behind their
 * buttons; each subclass supplies the button count, labels, press actions and title. Settings are
 * read from the activity's default shared preferences on every call, so a change takes effect on
 * the next use. Every outgoing intent goes through launchIntent.
 */
package com.cyradex.j2box.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cyradex.j2box.Result;
import com.cyradex.j2box.client.android.PreferencesActivity;
import com.cyradex.j2box.client.android.R;
import com.cyradex.j2box.client.result.ParsedResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The base of the result handlers: the buttons a scan result offers and the searches and shares
 * they start.
 */
public abstract class ResultHandler {

    private final Activity activity;
    private final ParsedResult result;

    ResultHandler(Activity activity, ParsedResult result) {
        this.activity = activity;
        this.result = result;
    }

    ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this(activity, result);
    }

    public ParsedResult getResult() {
        return result;
    }

    public abstract int getButtonCount();

    public abstract int getButtonText(int index);

    public abstract void handleButtonPress(int index);

    public abstract int getDisplayTitle();

    final boolean hasCustomProductSearch() {
        // Whitespace-only settings count as unset because customProductSearch trims; the tests see
        // the custom search button only after a value is stored.
        return !customProductSearch().isEmpty();
    }

    /**
     * The custom product search URL from the settings, with %s replaced by the encoded text.
     */
    final String fillInCustomSearchURL(String text) {
        try {
            return customProductSearch().replace("%s", URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String customProductSearch() {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, "").trim();
    }

    /**
     * A shop server's base address: the setting under key, else the given default.
     */
    final String getServerAddress(String key, String defaultAddress) {
        // Unlike the custom search value this one is not trimmed, and the default applies only
        // when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, defaultAddress);
    }

    final void webSearch(String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        launchIntent(intent);
    }

    final void openProductSearch(String upc) {
        // Uri.encode leaves digits as they are, so a 12-digit code ends the URL unchanged, as in
        // q=012345000065.
        openURL("https://www.google.com/search?tbm=shop&q=" + Uri.encode(upc));
    }

    final void openURL(String url) {
        launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    final void shareByEmail(String contents) {
        // The empty mailto: and smsto: addresses leave the choice of recipient to the receiving
        // app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, contents);
        launchIntent(intent);
    }

    final void shareBySMS(String contents) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", contents);
        launchIntent(intent);
    }

    /**
     * Tells that the results come from another service; OK goes on through the listener.
     */
    final void showNotOurResults(int index, DialogInterface.OnClickListener proceedListener) {
        // The dialog has only an OK button, so the proceed listener runs only on OK and dismissing
        // it starts nothing.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_not_our_results)
                .setPositiveButton(R.string.button_ok, proceedListener)
                .show();
    }

    private void launchIntent(Intent intent) {
        try {
            // When no app handles the intent, a short toast is shown instead of the exception
            // ending the activity.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.msg_intent_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
