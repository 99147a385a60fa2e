/*
 * Handles a scanned text result by offering share and search buttons and, on construction, posting
 * the scanned code to the store server to look up an item. The flow runs from the constructor to
 * httpTask, which calls HttpPost on a background thread and then branches in onPostExecute on the
 * UI thread. That branch either reopens CaptureActivity or shows stock_Dialog, whose confirmation
 * runs httpTask2 (HttpPost2) and then reopens CaptureActivity. HttpPost fills instance fields that
 * onPostExecute, stock_Dialog and HttpPost2 read later. The static myNum, mContext and BUTN_TEXT
 * are shared by every instance and overwritten by each new one.
 */
package com.cyradex.j2box.client.android.result;

import android.Manifest;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public final class TextResultHandler extends ResultHandler {

    /**
     * Label ids in the same order as the cases in handleButtonPress (0 to 3); the last one is
     * counted only when a custom product search is configured.
     */
    private static final int[] buttons = {
            R.string.button_web_search,
            R.string.button_share_by_email,
            R.string.button_share_by_sms,
            R.string.button_custom_product_search,};

    /**
     * Device identifier sent as the pn parameter in every request, either the line number or
     * ANDROID_ID; being static, it holds the value from the most recent constructor.
     */
    static String myNum;
    /**
     * Context of the most recently constructed handler; it is used for every dialog, intent,
     * preference read and sound in this class.
     */
    static Context mContext;
    /**
     * URL passed to CaptureActivity as the PDTEXT_URL extra; the constructor sets a default with
     * the reg key, and HttpPost replaces it with item parameters when the reply names an item.
     */
    public static String BUTN_TEXT = null;

    /**
     * Non-null only after HttpPost parsed an item name; httpTask.onPostExecute branches on whether
     * it is null, and this class reads nothing else from it.
     */
    private String R_URL = null;
    private String it_name = null;
    private String it_code = null;
    private String mart_id = null;
    /**
     * Summary text for CaptureActivity after a stock entry; HttpPost2 prefixes it with a failure
     * line when the upload throws.
     */
    private String PDTEXT = null;
    /**
     * Set after the first confirmation of the stock dialog, so later OK or Enter presses do not
     * start a second upload.
     */
    private String PDTEXT2 = null;
    String no_name = null;
    private String it_spec = null;
    private String it_sale = null;
    /**
     * Used as the stock dialog title instead of mart_id when the reply carried it.
     */
    String name_mart = null;
    SharedPreferences  prefs;

    /**
     * Resolves the device identifier, then starts the lookup if a reg key is stored, or otherwise
     * asks for one.
     */
    public TextResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mContext = activity;
        try{
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            // ANDROID_ID is used directly only when all three permissions are denied; if any one
            // is granted, the line number is tried first.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }else{
                String number = telephonyManager.getLine1Number();
                // A null number or one of 6 characters or fewer is rejected; for example, "12345"
                // falls back to ANDROID_ID.
                if (number != null && number.length() > 6) {
                    myNum = number;
                } else {
                    myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            // Any exception from the telephony calls, including a permission refusal, also falls
            // back to ANDROID_ID.
            myNum = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }


        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (getReg_key(mContext) != null) { //저장된 reg_key가 있으면..
            // Default target for CaptureActivity when no item is found; the stored reg key goes in
            // as pref.
            BUTN_TEXT = server() + "/app/app_cyradex.php?mob=mob&pref=" + enc(getReg_key(mContext)) + "&pn=" + enc(myNum);
            if (result.toString() != null) {
                // Parameter order for httpTask is barcode text, then the reg key (posted as the
                // "at" store id), then "AR" (posted as "ar").
                new httpTask().execute(result.toString(), getReg_key(mContext), "AR");
            }
        } else {
            // No request is made for this scan; a key entered here takes effect only when the next
            // handler is constructed.
            RDialog("str");
        }
        Log.e("TextResultHandler", "웹전송 android.result.TextResultHandler 비번 설정은 웹에서 pref 값으로 받기");
        Log.e("TextResultHandler", result.toString() + "@@@@@@@@@@ / getReg_key set=" + (getReg_key(mContext) != null));
    }


    @Override
    public int getButtonCount() {
        // Returns 4 with a custom search and 3 without, so index 3 is only offered when it can be
        // handled.
        return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
    }

    @Override
    public int getButtonText(int index) {
        return buttons[index];
    }

    @Override
    public void handleButtonPress(int index) {
        // Every action works on the display form of the result, not on the raw scan.
        String rawResult = getResult().getDisplayResult();
        switch (index) {
            case 0:
                webSearch(rawResult);
                break;
            case 1:
                shareByEmail(rawResult);
                break;
            case 2:
                shareBySMS(rawResult);
                break;
            case 3:
                openURL(fillInCustomSearchURL(rawResult));
                break;
        }
    }

    /**
     * Asks for the access key and stores it under "Reg_key"; Cancel stores nothing, so the prompt
     * appears again for the next result.
     */
    public void RDialog( String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("접속 비밀번호를 입력하세요.");
        alert.setMessage("비밀번호");

        final EditText input = new EditText(mContext);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString()	;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Reg_key", value);
                // commit writes synchronously, so getReg_key sees the new value as soon as the
                // click handler returns.
                editor.commit(); // commit changes
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,  int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();

    }

    /**
     * Form-encodes a value as UTF-8, and String.valueOf turns null into the text "null" before
     * encoding. For example, enc("a b") gives "a+b" and enc(null) gives "null". If UTF-8 were
     * unsupported, the text would be returned unencoded.
     */
    private static String enc(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Returns null when no key has ever been saved; the constructor treats that as "not
     * registered".
     */
    public static String getReg_key(Context con) {
        return PreferenceManager.getDefaultSharedPreferences(con).getString("Reg_key", null);
    }

    /**
     * Runs on httpTask's background thread: it posts the scanned code, reads the reply and fills
     * the item fields that onPostExecute reads next.
     */
    public void HttpPost(String bokey, String shmart_id, String shar) {
        try {
            URL url = new URL(server() + "/app/barcode_store.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();
            // The body looks like b_code=<code>&at=<store>&mode=STOCK&bal=BON&pn=<id>&ar=AR, with
            // each variable part passed through enc.
            buffer.append("b_code").append("=").append(enc(bokey)).append("&");
            buffer.append("at").append("=").append(enc(shmart_id)).append("&");
            buffer.append("mode").append("=").append("STOCK").append("&");
            buffer.append("bal").append("=").append("BON").append("&");
            buffer.append("pn").append("=").append(enc(myNum)).append("&");
            buffer.append("ar").append("=").append(enc(shar));

            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();

            InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(tmp);
            StringBuilder builder = new StringBuilder();
            String str;
            // Each line gets "\n" appended, so the parsed segments can end with a newline.
            while ((str = reader.readLine()) != null) {
                builder.append(str + "\n");
            }
            reader.close();
            conn.disconnect();
            String myResult = builder.toString();
            Log.e("connect", "바코드 넘버 = " + bokey);
            Log.w("Result", myResult);

            // The reply is read as "<spec>@BON@<sale>##b_name<name>##b_name…", with the store name
            // in the fifth "##b_name" segment.
            boolean hasNames = false;
            try{
                hasNames = myResult.contains("##b_name");
            }catch (NullPointerException e){
                hasNames = false;
            }

            String name;
            String spec;
            String sale;
            if (hasNames) {
                try {
                    // The name is the segment after the first marker. A one-line reply "X##b_name"
                    // becomes "X##b_name\n", which splits to ["X","\n"], so the name is "\n". With
                    // no text at all after the marker, split drops the empty tail and the name
                    // becomes null.
                    name = myResult.split("##b_name")[1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    name = null;

                }
                boolean hasSale;
                try {
                    // The sale marker is looked for only in the part before the first "##b_name".
                    hasSale = myResult.split("##b_name")[0].contains("@BON@");
                }catch (NullPointerException e){
                    hasSale = false;
                }

                if(hasSale){
                    try {
                        // The spec is the text before "@BON@"; if the segment starts with the
                        // marker, the spec is an empty string.
                        spec = myResult.split("##b_name")[0].split("@BON@")[0];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        try {
                            spec = myResult.split("##b_name")[0];
                        } catch (ArrayIndexOutOfBoundsException n) {
                            spec = null;

                        }
                    }
                    try {
                        // The sale is the text after the first "@BON@". For "Spec@BON@", split
                        // drops the empty tail, giving ["Spec"], so the sale is null.
                        sale = myResult.split("##b_name")[0].split("@BON@")[1];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        sale = null;

                    }
                    try {
                        // Needs at least four "##b_name" markers; with fewer, the store name is
                        // null. This field is assigned only when the sale marker is present.
                        name_mart = myResult.split("##b_name")[4];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        name_mart = null;
                    }
                }else{
                    try {
                        spec = myResult.split("##b_name")[0];
                        sale = null;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        spec = null;
                        sale = null;

                    }
                }
            } else {
                name = null;
                spec = null;
                sale = null;
            }

            // Cleared so that a reply without a name leaves R_URL null and sends onPostExecute to
            // its final branch. it_spec and it_sale are not cleared here.
            R_URL = null;
            it_name = null;
            it_code = null;
            mart_id = null;

            Log.w("###################Result", name + " / " + bokey);

            if (hasNames && name != null) {
                // Built only when a name was parsed; its non-null value is what marks "item
                // found".
                R_URL = server() + "/app/app_cyradex_update.php?it_name=" + enc(name) + "&it_code=" + enc(bokey) + "&mob=mob&mart_id=" + enc(shmart_id) + "&pn=" + enc(myNum);
                it_name = name;
                no_name = name;
                it_code = bokey;
                mart_id = shmart_id;
                // The previous spec and sale are kept unless at least one of them was parsed from
                // this reply.
                if (spec != null || sale != null) {
                    it_spec = spec;
                    it_sale = sale;
                }
                // From here on, CaptureActivity receives a URL for the found item rather than the
                // constructor's default.
                BUTN_TEXT = server() + "/app/app_cyradex.php?m_item_title="+enc(it_name)+"&m_item_code2="+enc(it_code)+"&mob=mob&pref="+enc(mart_id)+"&pn=" + enc(myNum);

                boolean isBox;
                // A name containing "@BOX@" is replaced by "BOX" in it_name, while no_name keeps
                // the raw text. For example, "@BOX@ Apple" becomes "BOX".
                try{isBox=it_name.contains("@BOX@");}catch (NullPointerException e){isBox  = false;}
                if(isBox && it_name != null){it_name = "BOX";}
            }

        }  catch (Exception e) {
        }
    }

    /**
     * Runs on httpTask2's thread after stock_Dialog is confirmed, and reuses it_name, it_code and
     * mart_id set by the earlier HttpPost.
     */
    public void HttpPost2(String STOCK, String DISC, String BON) {
        try {
            URL url = new URL(server() + "/app/app_cyradex_update.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();
            buffer.append("it_name").append("=").append(enc(it_name)).append("&");
            buffer.append("it_code").append("=").append(enc(it_code)).append("&");
            buffer.append("mob").append("=").append("mob").append("&");
            buffer.append("pn").append("=").append(enc(myNum)).append("&");
            // The typed count is sent as it_gego and the description field as it_etc.
            buffer.append("it_gego").append("=").append(enc(STOCK)).append("&");
            buffer.append("it_etc").append("=").append(enc(DISC)).append("&");
            buffer.append("mart_id").append("=").append(enc(mart_id));

            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();

            InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(tmp);
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                builder.append(str + "\n");
            }
            reader.close();
            conn.disconnect();
            String myResult = builder.toString();
            Log.w("Result", myResult);
        }  catch (Exception e) {
            // Not sent: the capture screen shows the summary under a failure line.
            PDTEXT = "전송 실패\n" + PDTEXT;
        }
    }

    /**
     * Shows the item with two inputs, a numeric count and a free-text note, and uploads them on
     * the first confirmation.
     */
    public void stock_Dialog(String txt) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        // The title prefers name_mart and falls back to mart_id, followed by the item code.
        String set_title = mart_id;
        if(name_mart != null){
            set_title = name_mart;
        }else{
            set_title = mart_id;
        }
        alert.setTitle(set_title + " - " +it_code);
        // The message includes both texts, the spec alone, or just the name; a sale without a spec
        // shows only the name.
        if (it_spec != null && it_sale != null) {
            alert.setMessage(it_name + "\n\n" + it_spec +"\n"+ it_sale + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고 또는 유통기한 조사");
        } else if (it_spec != null) {
            alert.setMessage(it_name + "\n\n" + it_spec + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고 또는 유통기한 조사");
        } else {
            alert.setMessage(it_name + "\n\n항목을 확인후 입력하세요.\n실사재고|발주|검수\n비고  또는 유통기한 조사");
        }

        LinearLayout ll=new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText countBox = new EditText(mContext);
        countBox.setHint("실사재고|발주|검수");
        countBox.setLines(1);
        countBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(countBox);
        final EditText descriptionBox = new EditText(mContext);
        descriptionBox.setHint("비고|유통기한(800131)");
        descriptionBox.setLines(1);
        ll.addView(descriptionBox);
        alert.setView(ll);

        // PDTEXT is set before the task starts so httpTask2.onPostExecute can show it. PDTEXT2 is
        // set afterwards, so only the first press uploads.
        alert.setPositiveButton(" - - Ok - - ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);

                String STOCK = countBox.getText().toString();
                String DISC = descriptionBox.getText().toString();
                PDTEXT = mart_id+" - " + it_code + "\n" + it_name + "\n실사재고수량: " + STOCK + "\n비고|유통기한: " + DISC;
                if(PDTEXT2 == null) {
                    new httpTask2().execute(STOCK, DISC, "etc");
                }
                PDTEXT2 = mart_id+" - " + it_code + "\n" + it_name + "\n실사재고수량: " + STOCK + "\n비고|유통기한: " + DISC;
            }
        });
        // Returns to the capture screen with the current BUTN_TEXT and uploads nothing.
        alert.setNegativeButton(" - - Cancel - - ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
                dialog.dismiss();
            }
        });

        // Enter acts like OK until the first upload has started. Returning false lets the key
        // event continue to default handling.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && PDTEXT2 == null) {

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(countBox.getWindowToken(), 0);
                     String STOCK = countBox.getText().toString();
                     String DISC = descriptionBox.getText().toString();
                    PDTEXT = mart_id+" - " + it_code + "\n" + it_name + "\n실사재고수량: " + STOCK + "\n비고|유통기한: " + DISC;
                    if(PDTEXT2 == null) {
                        new httpTask2().execute(STOCK, DISC, "etc");
                    }
                    PDTEXT2 = mart_id+" - " + it_code + "\n" + it_name + "\n실사재고수량: " + STOCK + "\n비고|유통기한: " + DISC;
                }
                return false;
            }
        });

        alert.show();
        // Focuses the count field and forces the keyboard open so the count can be typed at once.
        countBox.requestFocus();
        InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    public void playBoxSound(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new MediaPlayer on its own thread to play the sound; the
                // player is released when the sound finishes.
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.box_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }

    /**
     * Played by httpTask when the found name is one character or shorter, before returning to the
     * capture screen.
     */
    public void playXxSound(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.xx_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }

    /**
     * Played before the stock dialog when no sale text was parsed.
     */
    public void playSuSound(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.su_mp);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
        }).start();
    }

    /**
     * Takes three parameters, barcode text, store id and "ar" value, in that order, and runs
     * HttpPost off the UI thread; onPostExecute then picks one of three outcomes on the UI thread.
     */
    private class httpTask extends AsyncTask<String, Void, Void> {
        @Override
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
            // Box branch: it saves mart_id and myNum to preferences, plays the box sound and opens
            // CaptureActivity with the "BOX" extra.
            if(R_URL != null && it_name !=null && it_name == "BOX"){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("mart_id",mart_id);
                editor.putString("myNum",myNum);
                editor.commit(); // commit changes

                playBoxSound();
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT", it_name + " 상품입니다.");
                i.putExtra("BOX", "BOX");
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }else if (R_URL != null) {
                // 마트 상품별 재고관리
                if (no_name.length() > 1) {
                    if( it_sale == null){
                        playSuSound();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mart_id",mart_id);
                    editor.putString("myNum",myNum);
                    editor.commit(); // commit changes
                    stock_Dialog(it_code);
                }else{//bonspda 검색
                    playXxSound();
                    Intent i = new Intent(mContext, CaptureActivity.class);
                    i.putExtra("PDTEXT_URL", BUTN_TEXT);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);
                }
            } else {
                // No item name was parsed, or HttpPost failed before parsing, so the capture
                // screen reopens with the default URL.
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }
        }
    }

    /**
     * Uploads the stock entry in the background, then reopens CaptureActivity on the UI thread.
     */
    private class httpTask2 extends AsyncTask<String, Void, Void> {
        @Override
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
            // stock_Dialog sets PDTEXT before each execute, and HttpPost2 may have prefixed it
            // with the failure line.
            if (PDTEXT != null) {
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT", PDTEXT);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }else{
                Intent i = new Intent(mContext, CaptureActivity.class);
                i.putExtra("PDTEXT_URL", BUTN_TEXT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }
        }
    }

    /**
     * Resolves ACTION_VIEW for "text/html" and inspects only the first matching activity. If its
     * class name contains "chrome", that component is launched explicitly with the URL; otherwise
     * the intent is restricted to a fixed package. With no match, nothing is launched.
     */
    private void browserIntent(String url)
    {
        Uri localUri = Uri.parse(url);
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setDataAndType(localUri, "text/html");
        PackageManager localPackageManager = mContext.getPackageManager();
        Iterator<ResolveInfo> localIterator = localPackageManager.queryIntentActivities(localIntent, 0).iterator();
        if (localIterator.hasNext())
        {
            ResolveInfo localResolveInfo = localIterator.next();
            String str = localResolveInfo.activityInfo.name;
            boolean isChrome = false;
            // A null activity name throws here, which opens the store listing and shows a toast.
            // isChrome then stays false, so the else branch also runs.
            try{isChrome=str.contains("chrome");}catch (NullPointerException e){
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
            }
            if (isChrome)
            {
                Log.d("TAG TextResultHandler", "activityName= " + localResolveInfo.activityInfo.name);
                // Starts from the package's launch intent, then overrides its action, adds the
                // browsable category, sets the component and sets the data.
                Intent viewIntent = localPackageManager.getLaunchIntentForPackage(localResolveInfo.activityInfo.packageName);
                ComponentName cn = new ComponentName(localResolveInfo.activityInfo.packageName, localResolveInfo.activityInfo.name);
                viewIntent.setAction(Intent.ACTION_VIEW);
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                viewIntent.setComponent(cn);
                try
                {
                    viewIntent.setData(localUri);
                    mContext.startActivity(viewIntent);
                    Log.w("TAG", "chrome startActivity");
                }
                catch (ActivityNotFoundException e2)
                {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                    Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, localUri);
                intent.setPackage("com.android.chrome");
                mContext.startActivity(intent);
            }
        }
        System.gc();
    }

    @Override
    public int getDisplayTitle()
    {
        return R.string.result_text;
    }

    /**
     * The server's base address from the settings; the default is the address the code names.
     */
    private String server() {
        // Every request URL and page URL in this class is built by appending a path to this value.
        return getServerAddress(PreferencesActivity.KEY_STORE_SERVER, "https://store.example");
    }

}
