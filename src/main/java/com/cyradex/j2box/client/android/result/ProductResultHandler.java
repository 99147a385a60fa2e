/*
 * Looks up a scanned product code on an inventory server, then either returns to the capture
 * screen or asks the user for a stock count. The constructor picks a device identifier (the line
 * number or ANDROID_ID) and needs a stored Reg_key. It then starts httpTask, whose background
 * HttpPost fills the item fields that onPostExecute reads to choose among three outcomes. A found
 * item that is not a box opens stock_Dialog, whose confirm starts httpTask2; HttpPost2 posts the
 * count using those same fields, and its onPostExecute returns to CaptureActivity with a summary.
 * The instance fields carry state from step to step, so they are filled in that order.
 */
package com.cyradex.j2box.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyradex.j2box.client.android.CaptureActivity;
import com.cyradex.j2box.client.android.PreferencesActivity;
import com.cyradex.j2box.client.android.R;
import com.cyradex.j2box.client.result.ParsedResult;
import com.cyradex.j2box.client.result.ProductParsedResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public final class ProductResultHandler extends ResultHandler {

    /**
     * Button labels by index: handleButtonPress maps 0, 1 and 2 to web search, product search and
     * custom search, and getButtonCount drops the last one when no custom search is set.
     */
    private static final int[] buttons = {
            R.string.button_web_search,
            R.string.button_product_search,
            R.string.button_custom_product_search,
    };

    /**
     * Built by HttpPost only on a successful lookup; onPostExecute treats a non-null value as
     * "product found" and only ever tests it for null.
     */
    private String R_URL = null;
    private String it_name = null;
    private String it_code = null;
    /**
     * Set from the second task parameter, which is the stored Reg_key, so after a successful
     * lookup it equals that key.
     */
    private String mart_id = null;
    /**
     * Static, so the activity of the most recently constructed handler is the one used by every
     * instance for dialogs, sounds and intents.
     */
    static Context mContext;
    /**
     * Static device identifier, shared the same way as mContext and sent as pn in every request.
     */
    static String myNum;
    /**
     * Link handed to CaptureActivity as PDTEXT_URL on every return path; HttpPost replaces the
     * constructor's value with one carrying the item title and code.
     */
    public static String BUTN_TEXT = null;
    /**
     * Summary shown after a stock count is sent, built by the stock dialog before httpTask2
     * starts.
     */
    private String PDTEXT = null;
    /**
     * Null until the first confirm in stock_Dialog; once set, later confirms and Enter presses
     * send nothing more.
     */
    private String PDTEXT2 = null;

    String no_name = null;
    /**
     * Spec and sale text from the reply, overwritten only when at least one of them was parsed.
     */
    private String it_spec = null;
    private String it_sale = null;
    /**
     * Shop name from the fifth reply segment; when null the dialog title falls back to mart_id.
     */
    String name_mart = null;

    SharedPreferences prefs;

    /**
     * Runs the whole lookup during construction; with no Reg_key it only shows the key dialog, and
     * this scan is not looked up.
     */
    public ProductResultHandler(Activity activity, ParsedResult result, com.cyradex.j2box.Result rawResult) {
        super(activity, result, rawResult);
        mContext = activity;

        try {
            TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // ANDROID_ID is used only when all three phone permissions are denied; if any one is
            // granted, the line number is tried first.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // without phone permissions the device id stands in for the line number
                myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } else {
                // Any exception from this call is caught below and turned into the ANDROID_ID
                // fallback.
                myNum = telManager.getLine1Number();
                // A null number or one of six characters or fewer is replaced by ANDROID_ID.
                if (myNum == null || myNum.length() <= 6) {
                    myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); // 고유번호
        }

        // Set before either the dialog or the task can run, because both write through prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Reg_key가 없으면 대화상자 호출
        if (getReg_key(mContext) != null) {

            // Fallback link used when the lookup finds nothing; HttpPost replaces it when a
            // product is found, so it is set before the lookup starts.
            BUTN_TEXT = server() + "/app/app_cyradex.php?mob=mob&pref=" + getReg_key(mContext) + "&pn=" + myNum;

            if (result.toString() != null) {
                // Parameters reach HttpPost as barcode, Reg_key (sent as at and kept as mart_id)
                // and AR (sent as ar).
                httpTask task = new httpTask();
                task.execute(result.toString(), getReg_key(mContext), "AR");
            }

        } else {
            RDialog("str");
        }
        Log.e("ProductResultHandler", "웹전송 android.result.ProductResultHandler 비번 설정은 웹에서 pref 값으로 받기");
        Log.e("ProductResultHandler", result.toString() + "@@@@@@@@@@" + rawResult.getBarcodeFormat().toString());

    }

    /**
     * Saves whatever is typed as Reg_key on Ok, unchecked; the current scan is not retried after
     * saving.
     */
    public void RDialog(String str) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("접속 비밀번호를 입력하세요.");
        alert.setMessage("비밀번호");

        // Create EditText box
        final EditText input = new EditText(mContext);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String s = input.getText().toString();
                SharedPreferences.Editor ed_pref = prefs.edit();
                ed_pref.putString("Reg_key", s);
                ed_pref.commit();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();

    }

    /**
     * Returns null when no key has been saved, which the constructor takes as the signal to ask
     * for one.
     */
    public static String getReg_key(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Reg_key", null);
    }

    /**
     * Runs HttpPost off the main thread, then reads the fields it filled on the main thread in
     * onPostExecute, after the request has finished.
     */
    private class httpTask extends AsyncTask<String, Void, Void> {

        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... params) {
            HttpPost(params[0], params[1], params[2]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Box case: reached only when HttpPost found @BOX@ in the name and replaced it_name
            // with the literal BOX.
            if (R_URL != null && it_name != null && it_name == "BOX") {

                SharedPreferences.Editor ed_pref = prefs.edit();
                ed_pref.putString("mart_id", mart_id);
                ed_pref.putString("myNum", myNum);
                ed_pref.commit();

                playBoxSound();

                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT", it_name + " 상품입니다.");
                i.putExtra("BOX", "BOX"); // BOX check
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing CaptureActivity in the task and
                // closes the screens above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);

            } else if (R_URL != null) {
                // stock

                if (no_name.length() > 1) {

                    // The sound plays only when no sale text was parsed.
                    if (it_sale == null) {
                        playSuSound();
                    }

                    // Persists mart_id and myNum to the default preferences before the dialog
                    // opens.
                    SharedPreferences.Editor ed_pref = prefs.edit();
                    ed_pref.putString("mart_id", mart_id);
                    ed_pref.putString("myNum", myNum);
                    ed_pref.commit();

                    stock_Dialog(it_code);

                } else {

                    playXxSound();
                    Intent i = new Intent(mContext, CaptureActivity.class);
                    i.putExtra("PDTEXT_URL", BUTN_TEXT);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);
                }
            } else {
                // Not found, or the request failed before any fields were set: return with the
                // fallback link only.
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }

        } // onPostExecute
    }

    /**
     * Sends the barcode, key and fixed mode fields as a form POST, reads the whole reply and
     * parses it on the worker thread. Any exception is swallowed, leaving the result fields
     * unchanged.
     */
    public void HttpPost(String urlStr, String name1, String name2) {

        String strResult = "";

        try {
            URL url = new URL(server() + "/app/barcode_lookup.php");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setDefaultUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            con.setRequestMethod("POST");

            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();

            // STOCK and BON are sent unencoded; the other values are URL-encoded, and a null one
            // becomes the text null through String.valueOf.
            buffer.append("b_code").append("=").append(URLEncoder.encode(String.valueOf(urlStr), "UTF-8")).append("&"); // php
            buffer.append("at").append("=").append(URLEncoder.encode(String.valueOf(name1), "UTF-8")).append("&"); // php
            buffer.append("mode").append("=").append("STOCK").append("&"); // php
            buffer.append("bal").append("=").append("BON").append("&"); // php
            buffer.append("pn").append("=").append(URLEncoder.encode(String.valueOf(myNum), "UTF-8")).append("&"); // php
            buffer.append("ar").append("=").append(URLEncoder.encode(String.valueOf(name2), "UTF-8"));// php
            OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream(), "UTF-8");

            PrintWriter writer = new PrintWriter(outStream);

            writer.write(buffer.toString());

            writer.flush();

            InputStreamReader tmp = new InputStreamReader(con.getInputStream(), "UTF-8"); // 웹에서 읽어오는 것을 의미한다.

            BufferedReader reader = new BufferedReader(tmp);

            StringBuilder builder = new StringBuilder();
            String str;
            // Each line gets a newline back, so the last segment of the reply keeps a trailing
            // newline.
            while ((str = reader.readLine()) != null) {

                builder.append(str + "\n");

            }
            reader.close();
            con.disconnect();

            strResult = builder.toString();
            Log.e("connect", "바코드 넘버 = " + urlStr);
            Log.w("Result", strResult);

            String name = null;
            String spec = null;
            String sale = null;
            boolean name_ok = false;
            boolean b_spec = false;
            boolean box_ok = false;

            try {
                // The reply is split on ##b_name: segment 0 holds spec@BON@sale, segment 1 the
                // name, segment 4 the shop. For example,
                // A@BON@9##b_nameMilk##b_namex##b_namey##b_nameShop gives spec A, sale 9, name
                // Milk and shop Shop plus a newline.
                name_ok = strResult.contains("##b_name"); // 디비 name 네임값.

            } catch (NullPointerException e) {
                name_ok = false;
            }
            if (name_ok) {

                try {
                    name = strResult.split("##b_name")[1]; // 상품 네임.
                } catch (ArrayIndexOutOfBoundsException e) {
                    name = null;
                }

                try {
                    // Decides whether segment 0 is spec@BON@sale or the spec alone.
                    b_spec = strResult.split("##b_name")[0].contains("@BON@");
                } catch (NullPointerException e) {
                    b_spec = false;
                }
                if (b_spec) {

                    try {
                        spec = strResult.split("##b_name")[0].split("@BON@")[0]; // 상품 인식명
                    } catch (ArrayIndexOutOfBoundsException e) {
                        try {
                            spec = strResult.split("##b_name")[0]; // 상품 인식명
                        } catch (ArrayIndexOutOfBoundsException ee) {
                            spec = null;
                        }
                    }

                    try {
                        // With no text after @BON@ the split has one element, the index throws and
                        // sale stays null.
                        sale = strResult.split("##b_name")[0].split("@BON@")[1]; // 상품 할인가
                    } catch (ArrayIndexOutOfBoundsException e) {
                        sale = null;
                    }

                    try {
                        // Parsed only in the @BON@ branch; otherwise name_mart keeps its earlier
                        // value, which is null on a new handler.
                        name_mart = strResult.split("##b_name")[4]; // 매장 명
                    } catch (ArrayIndexOutOfBoundsException e) {
                        name_mart = null;
                    }

                } else {
                    try {
                        spec = strResult.split("##b_name")[0]; // 상품 인식명
                    } catch (ArrayIndexOutOfBoundsException e) {
                        spec = null;
                        sale = null;
                    }
                }
            }

            // Cleared before the success check, so a reply without a name leaves R_URL null and
            // onPostExecute takes the not-found path.
            R_URL = null;
            it_name = null;
            it_code = null;
            mart_id = null;

            Log.w("###################Result", name + " / " + urlStr);

            if (name_ok && name != null) {

                R_URL = server() + "/app/app_cyradex_update.php?it_name=" + name + "&it_code=" + urlStr + "&mob=mob" + "&mart_id=" + name1 + "&pn=" + myNum;

                it_name = name; // 상품 네임.
                no_name = name;
                it_code = urlStr;
                mart_id = name1;

                // A reply with neither spec nor sale keeps the earlier it_spec and it_sale.
                if (spec != null || sale != null) {
                    it_spec = spec; // 상품 인식명
                    it_sale = sale; // 상품 할인가
                }

                // Built from the unmodified name, before the BOX substitution below changes
                // it_name.
                BUTN_TEXT = server() + "/app/app_cyradex.php?m_item_title=" + it_name + "&m_item_code2=" + it_code + "&mob=mob&pref=" + mart_id + "&pn=" + myNum;

                // 상품 종류 체크 시작
                try {
                    // The name is non-null here, so the marker test decides alone whether the box
                    // path is taken.
                    box_ok = name.contains("@BOX@");
                } catch (NullPointerException e) {
                    box_ok = false;
                }
                if (box_ok && name != null) {
                    it_name = "BOX";
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Each call plays the sound on a fresh thread with a new player, released when it finishes.
     */
    public void playBoxSound() {
        new Thread(new Runnable() {
            public void run() {
                MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.box_mp);
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        }).start();
    }

    /**
     * Same pattern as playBoxSound with the error sound, played when the found name is too short.
     */
    public void playXxSound() {
        new Thread(new Runnable() {
            public void run() {
                MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.xx_mp);
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        }).start();
    }

    /**
     * Same pattern, played for a found item without sale text just before the stock dialog opens.
     */
    public void playSuSound() {
        new Thread(new Runnable() {
            public void run() {
                MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.su_mp);
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        }).start();
    }

    /**
     * Sends the stock entry off the main thread, then returns to the capture screen with PDTEXT,
     * which HttpPost2 prefixes on failure.
     */
    private class httpTask2 extends AsyncTask<String, Void, Void> {

        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... params) {
            HttpPost2(params[0], params[1], params[2]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // PDTEXT is set by the dialog before this task starts, so the first branch is the
            // usual one.
            if (PDTEXT != null) {

                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT", PDTEXT);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);

            } else {
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }

        } // onPostExecute
    }

    /**
     * Posts the count (first parameter) as it_gego and the note (second) as it_etc, together with
     * the item fields from HttpPost; the third parameter is not sent. The reply is only logged.
     */
    public void HttpPost2(String urlStr, String name1, String name2) {

        String strResult = "";

        try {
            URL url = new URL(server() + "/app/app_cyradex_update.php");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setDefaultUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            con.setRequestMethod("POST");

            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();

            buffer.append("it_name").append("=").append(URLEncoder.encode(String.valueOf(it_name), "UTF-8")).append("&");
            buffer.append("it_code").append("=").append(URLEncoder.encode(String.valueOf(it_code), "UTF-8")).append("&");
            buffer.append("mob").append("=").append("mob").append("&");
            buffer.append("pn").append("=").append(URLEncoder.encode(String.valueOf(myNum), "UTF-8")).append("&");
            buffer.append("it_gego").append("=").append(URLEncoder.encode(String.valueOf(urlStr), "UTF-8")).append("&");
            buffer.append("it_etc").append("=").append(URLEncoder.encode(String.valueOf(name1), "UTF-8")).append("&");
            // mart_id holds the stored Reg_key taken from the lookup.
            buffer.append("mart_id").append("=").append(URLEncoder.encode(String.valueOf(mart_id), "UTF-8"));

            OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream(), "UTF-8");

            PrintWriter writer = new PrintWriter(outStream);

            writer.write(buffer.toString());

            writer.flush();

            InputStreamReader tmp = new InputStreamReader(con.getInputStream(), "UTF-8"); // 웹에서 읽어오는 것을 의미한다.

            BufferedReader reader = new BufferedReader(tmp);

            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {

                builder.append(str + "\n");

            }
            reader.close();
            con.disconnect();

            strResult = builder.toString();
            Log.w("Result", strResult);


        } catch (Exception e) {
            // Not sent: the capture screen shows the summary under a failure line.
            PDTEXT = "전송 실패\n" + PDTEXT;
        }

    }

    /**
     * Builds a two-field dialog for count and note. OK and Enter each build PDTEXT and start
     * httpTask2, guarded by PDTEXT2 so that only the first confirm sends. The argument is not
     * read; the title and message come from fields.
     */
    public void stock_Dialog(String str) {

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        String it_title = mart_id;
        if (name_mart != null) {
            it_title = name_mart;
        }
        // For example, shop Shop and code 880 give the title "Shop - 880"; without a shop name,
        // mart_id is shown instead.
        alert.setTitle(it_title + " - " + it_code);

        // Spec and sale lines are added only when present; the remaining hint text is the same in
        // all three variants.
        if (it_spec != null && it_sale != null) {
            alert.setMessage(it_name + "\n\n" + it_spec + "\n" + it_sale + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고 또는 유통기한 조사");
        } else if (it_spec != null) {
            alert.setMessage(it_name + "\n\n" + it_spec + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고 또는 유통기한 조사");
        } else {
            alert.setMessage(it_name + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고  또는 유통기한 조사");
        }

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Create EditText box
        final EditText countBox = new EditText(mContext);
        countBox.setHint("실사재고|발주|검수"); // 실사수량
        // Numeric keyboard for the count; the note field accepts any text.
        countBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        countBox.setLines(1);
        layout.addView(countBox);

        final EditText descriptionBox = new EditText(mContext);
        descriptionBox.setHint("비고|유통기한(800131)");
        descriptionBox.setLines(1);
        layout.addView(descriptionBox);

        alert.setView(layout);

        alert.setPositiveButton(" - - Ok - - ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);

                String s = countBox.getText().toString();
                String desc = descriptionBox.getText().toString();

                // Set before the task runs, since httpTask2's result handling and HttpPost2's
                // failure path both read it.
                PDTEXT = mart_id + " - " + it_code + "\n" + it_name + "\n실사재고수량: " + s + "\n비고|유통기한: " + desc;

                if (PDTEXT2 == null) {

                    httpTask2 task2 = new httpTask2();
                    task2.execute(s, desc, "etc");
                }

                // Setting PDTEXT2 after the check lets the first press send and blocks every later
                // one.
                PDTEXT2 = mart_id + " - " + it_code + "\n" + it_name + "\n실사재고수량: " + s + "\n비고|유통기한: " + desc;
            }
        });

        // Cancel sends nothing and returns to the capture screen with the current link.
        alert.setNegativeButton(" - - Cancel - - ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);

                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);

                dialog.dismiss();
                // Canceled.
            }
        });

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The key listener fires for both key down and key up; the first Enter sets
                // PDTEXT2, so the second event is ignored.
                if (keyCode == KeyEvent.KEYCODE_ENTER && PDTEXT2 == null) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);

                    String s = countBox.getText().toString();
                    String desc = descriptionBox.getText().toString();

                    PDTEXT = mart_id + " - " + it_code + "\n" + it_name + "\n실사재고수량: " + s + "\n비고|유통기한: " + desc;

                    if (PDTEXT2 == null) {
                        httpTask2 task2 = new httpTask2();
                        task2.execute(s, desc, "etc");
                    }

                    PDTEXT2 = mart_id + " - " + it_code + "\n" + it_name + "\n실사재고수량: " + s + "\n비고|유통기한: " + desc;

                }
                // Returning false lets the dialog handle the key as usual.
                return false;
            }
        });

        alert.show();
        // Focus goes to the count field and the keyboard is forced open so typing can start at
        // once.
        countBox.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    @Override
    public int getButtonCount() {
        // With a custom search URL all three buttons show; without one the count is 2, which hides
        // the custom search entry.
        return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
    }

    @Override
    public int getButtonText(int index) {
        return buttons[index];
    }

    @Override
    public void handleButtonPress(final int index) {
        // The chosen action runs only through the listener handed to showNotOurResults.
        showNotOurResults(index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ProductParsedResult result = (ProductParsedResult) getResult();
                switch (index) {
                    case 0:
                        webSearch(result.getNormalizedProductID());
                        break;
                    case 1:
                        openProductSearch(result.getNormalizedProductID());
                        break;
                    case 2:
                        openURL(fillInCustomSearchURL(result.getNormalizedProductID()));
                        break;
                }

            }
        });
    }


    /**
     * Opens the URL in the first activity that can view text/html. If that activity's class name
     * contains chrome, it is launched by explicit component; otherwise a VIEW intent restricted to
     * the chrome package is used. With no matching activity, nothing is opened.
     */
    private void browserIntent(String URL) {
        Uri uri = Uri.parse(URL);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        launchBrowser.setDataAndType(uri, "text/html");
        PackageManager pm = mContext.getPackageManager();
        boolean chrome_ok = false;
        List<ResolveInfo> aList = pm.queryIntentActivities(launchBrowser, 0);
        Iterator<ResolveInfo> iterator = aList.iterator();
        // only the first matching activity is used
        if (iterator.hasNext()) {
            ResolveInfo aresolveInfo = iterator.next();

            String activityName = aresolveInfo.activityInfo.name;

            Log.d("TAG ProductResultHandler", aList + "####aresolveInfo.activityInfo.name = " + aresolveInfo.activityInfo.name);

            try {
                chrome_ok = activityName.contains("chrome");
                Log.d("TAG", "activityName = " + activityName + "chrome_ok=" + chrome_ok);
            } catch (NullPointerException npe) {
                Intent gintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
                mContext.startActivity(gintent);
                Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
            }

            if (chrome_ok) {

                Log.d("TAG ProductResultHandler", "aresolveInfo.activityInfo.name = " + aresolveInfo.activityInfo.name);

                // 여러개 중에서 하나

                Intent intent2 = pm.getLaunchIntentForPackage(aresolveInfo.activityInfo.packageName);
                ComponentName componentName2 = new ComponentName(aresolveInfo.activityInfo.packageName, // 패키지 명
                        aresolveInfo.activityInfo.name // 패키지+클래스 명
                );
                intent2.setAction(Intent.ACTION_VIEW);
                intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                intent2.setComponent(componentName2);
                try {
                    intent2.setData(uri);
                    mContext.startActivity(intent2);
                    Log.w("TAG", "chrome startActivity");
                } catch (ActivityNotFoundException ex) {
                    Intent gintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
                    mContext.startActivity(gintent);
                    Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
                }

            } else {

                // Restricted to the chrome package even though the first resolved activity was a
                // different one.
                Intent chromeIntent = new Intent(Intent.ACTION_VIEW, uri);
                chromeIntent.setPackage("com.android.chrome");
                mContext.startActivity(chromeIntent);
            }
        }
        // Reclaim local storage
        System.gc();

    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_product;
    }

    /**
     * The server's base address from the settings; the default is the address the code names.
     */
    private String server() {
        return getServerAddress(PreferencesActivity.KEY_INVENTORY_SERVER, "https://inventory.example");
    }

}
