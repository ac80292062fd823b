/*
 * Lets the user edit up to ten alphanumeric meta tags and hands the result back to the calling
 * activity. onCreate fills the ten edit fields from the METATAGS array in the launch intent,
 * skipping entries that begin with "__", and attaches the input filter and keyboard handling to
 * each field. OK, Cancel and the back-key dialog each end in buttonOkProcess or
 * buttonCancelProcess, which set the activity result, followed by finish.
 */
package com.caltavo.android.safetynavilite.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltavo.android.safetynavilite.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MetaTagPreferenceActivity extends Activity implements View.OnClickListener {

    Button btn_ok_, btn_cancel_;
    /**
     * The edit fields in on-screen order. These positions decide both where incoming tags are
     * placed and the order of the returned list.
     */
    ArrayList<EditText> metatag_ = new ArrayList<EditText>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.metatag_layout);
        Log.d("Preference", "MetatagPreference onCreate");

        //タイトルバーを消してフルスクリーンにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //スリーブしない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btn_ok_ = (Button) findViewById(R.id.ok_button);
        btn_ok_.setOnClickListener(this);
        btn_cancel_ = (Button) findViewById(R.id.ng_button);
        btn_cancel_.setOnClickListener(this);

        metatag_.add((EditText) findViewById(R.id.metatag1_edit));
        metatag_.add((EditText) findViewById(R.id.metatag2_edit));
        metatag_.add((EditText) findViewById(R.id.metatag3_edit));
        metatag_.add((EditText) findViewById(R.id.metatag4_edit));
        metatag_.add((EditText) findViewById(R.id.metatag5_edit));
        metatag_.add((EditText) findViewById(R.id.metatag6_edit));
        metatag_.add((EditText) findViewById(R.id.metatag7_edit));
        metatag_.add((EditText) findViewById(R.id.metatag8_edit));
        metatag_.add((EditText) findViewById(R.id.metatag9_edit));
        metatag_.add((EditText) findViewById(R.id.metatag10_edit));

        Intent i = getIntent();
        // The caller must supply this extra, because a missing array would make the length read
        // below fail.
        String[] metadata_list = i.getStringArrayExtra("METATAGS");
        int count = 0;
        // Entries beginning with "__" are skipped, and the rest are packed into consecutive
        // fields. For ["a", "__x", "b"], field 1 gets "a" and field 2 gets "b". At most ten
        // entries may pass the check, since get(count) has no eleventh field.
        for (int j = 0; j < metadata_list.length; j++) {
            if (! metadata_list[j].startsWith("__")) {
                metatag_.get(count).setText(metadata_list[j]);
                count++;
            }
        }

        // Rejects any inserted chunk containing a character other than an ASCII letter or digit.
        // The whole chunk is dropped, not just the offending character.
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (! source.toString().matches("^[0-9a-zA-Z]+$")) {
                    return "";
                }
                return source;
            }
        };
        InputFilter[] filters = new InputFilter[]{inputFilter};
        Iterator<EditText> metatag_ite = metatag_.iterator();
        while (metatag_ite.hasNext()) {
            EditText one_metatag = metatag_ite.next();
            // setFilters replaces the field's filter array, so this one filter is the field's only
            // filter afterward.
            one_metatag.setFilters(filters);
            one_metatag.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // On the Next action the soft keyboard is hidden and the action is reported as
                    // handled. Other actions return false and get the default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

        }
    }

    /**
     * Collects the fields in order and drops empty ones, so the returned array has no gaps: fields
     * "a", "", "c" give ["a", "c"]. Entries skipped at load for beginning with "__" are not part
     * of this result. Only the result is set here, and the caller finishes the activity.
     */
    public void buttonOkProcess() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        Iterator<EditText> metatag_ite = metatag_.iterator();
        ArrayList<String> metatag_list = new ArrayList<String>();
        while (metatag_ite.hasNext()) {
            EditText one_metatag = metatag_ite.next();
            if (one_metatag.getText().length() > 0) {
                metatag_list.add(one_metatag.getText().toString());
            }
        }
        String[] metatag_str = new String[metatag_list.size()];
        metatag_list.toArray(metatag_str);
        bundle.putStringArray("metatag_list", metatag_str);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
    }

    /**
     * Sets a canceled result carrying a fixed text under key.canceledData. As with the OK path,
     * finishing is left to the caller.
     */
    public void buttonCancelProcess() {
        Intent data = new Intent();
        data.putExtra("key.canceledData", "キャンセル");
        setResult(RESULT_CANCELED, data);
    }

    /**
     * The result is set before finish, so it is the one delivered to the calling activity. Clicks
     * from any other view are ignored.
     */
    public void onClick(View v) {
        if (v.equals(btn_ok_)) {
            buttonOkProcess();
            finish();
        } else if (v.equals(btn_cancel_)) {
            buttonCancelProcess();
            finish();
        }
    }

    /**
     * A back-key press is intercepted on its down event and replaced by a bottom-anchored dialog
     * with three choices: save and leave, leave without saving, or stay. That down event is not
     * passed to super, so the default back handling does not run from it. All other key events,
     * including up events, go to super.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.pref_return_main_dialog__title));
                alertDialogBuilder.setMessage(getString(R.string.pref_return_main_dialog__message));
                alertDialogBuilder.setPositiveButton(getString(R.string.pref_return_main_dialog__ok_with_save_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buttonOkProcess();
                                finish();
                            }
                        }
                );
                alertDialogBuilder.setNeutralButton(getString(R.string.pref_return_main_dialog__ok_without_save_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buttonCancelProcess();
                                finish();
                            }
                        }
                );
                alertDialogBuilder.setNegativeButton(getString(R.string.pref_return_main_dialog__cancel_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                alertDialog.show();
                ret = false;
            } else {
                ret = super.dispatchKeyEvent(event);
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
}
