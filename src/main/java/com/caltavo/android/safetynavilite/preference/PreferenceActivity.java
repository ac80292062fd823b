/*
 * Shows the user settings screen for the running move mode. onCreate reads the mode title from the
 * launch intent and gathers move mode titles, the terminal ID, the text speech flag and the app
 * version into static fields. It then installs PrefsFragment, whose onCreate reads those statics
 * to fill in summaries and switch states. Profiles are saved through MoveModeProfileManager
 * whenever the activity stops, and a back press is replaced by a confirmation dialog.
 */
package com.caltavo.android.safetynavilite.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.caltavo.android.safetynavilite.R;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;

public class PreferenceActivity extends Activity {

    /**
     * These statics are filled in the activity's onCreate before the fragment is committed, which
     * is the order PrefsFragment relies on when it reads them.
     */
    private static String terminal_id_ = null;
    private static boolean use_text_speech_ = false;
    private static String version_name_ = null;
    private static String[] move_mode_list_ = null;
    private static MoveModeProfileManager move_mode_profile_mgr_;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Preference", "onCreate");
        super.onCreate(savedInstanceState);
        //アクションバーにアイコンを設定
        getActionBar().setIcon(R.drawable.ic_launcher);

        //移動モード名称をIntentから引っ張る
        Intent i = getIntent();
        // The caller must pass MOVE_MODE_STRING. It is logged and handed to PrefsFragment as the
        // running mode title.
        String now_mode = i.getStringExtra("MOVE_MODE_STRING");
        Log.d("Preference", now_mode);

        //タイトルバーを消してフルスクリーンにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //スリープしない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //移動モードのリストを取得する
        move_mode_profile_mgr_ = MoveModeProfileManager.getProfileManager();
        MoveModeProfile[] move_mode_profiles = move_mode_profile_mgr_.getDefaultMoveProfile(this);
        // Every profile but the last supplies a title, so four profiles give three titles at
        // indexes 0 to 2. An empty profile array would give a negative array size and throw.
        move_mode_list_ = new String[move_mode_profiles.length-1];
        for(int mode_index=0; mode_index<move_mode_profiles.length-1; mode_index++){
            move_mode_list_[mode_index] = move_mode_profiles[mode_index].title_;
        }
        // default_shared_prefence を使ってみる
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        //ユーザIDをpreferenceから取っ張る
        terminal_id_ = shared_pref.getString("pref_user_id_edit",
                Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));
        //テキストスピーチの設定をpreferenceから取っ張る
        use_text_speech_ = shared_pref.getBoolean("pref_textspeech_switch", false);

        //Appのバージョンを取得しておく
        try {
            // If the lookup fails, the exception is only printed and version_name_ keeps its
            // previous value. PrefsFragment checks this field for null before setting the version
            // summary.
            PackageInfo pkg_info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            version_name_ = pkg_info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // PackageInfoの取得失敗
            e.printStackTrace();
        }

        //FragmentManagerを利用してPrefsFragmentを呼び出す
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment(now_mode))
                .commit();

    }

    /**
     * Profiles are saved whenever the activity stops. This includes after the back dialog's
     * save-and-leave button calls finish, since that button does no saving itself.
     */
    protected void onStop() {
        MoveModeProfileManager.getProfileManager().savePreferenceMoveProfiles(this);
        super.onStop();
        Log.d("Preference", "onStop");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d("Preference", "onDestroy");
    }

    /**
     * The back key's down event opens a bottom-anchored dialog instead of reaching super. The
     * positive button only calls finish, leaving saving to onStop, and the negative button just
     * dismisses the dialog. Other keys and non-down events go to super, and the intercepted press
     * returns false.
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
                CharSequence[] item_s = {"taro", "hanako"};
                alertDialogBuilder.setItems(item_s, null);
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
                alertDialog.show();
            } else {
                ret = super.dispatchKeyEvent(event);
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }


    /**
     * Holds two titles: the mode currently used for travel, given at creation, and the mode picked
     * in the settings list. Its initial values come from the outer activity's static fields, so
     * the activity's onCreate must have run first.
     */
    public static class PrefsFragment extends PreferenceFragment {
        // Preferenceのリソースはres/xmlの中
        String running_move_mode_title_; // 現在走行に使用している移動モードの名称
        String selected_move_mode_title_; // 選択した移動モードの名称

        /**
         * The framework recreates fragments through this empty constructor, so a recreated
         * instance starts with no running mode title.
         */
        public PrefsFragment() {
        }

        public PrefsFragment(String mode) {
            running_move_mode_title_ = mode;
        }

        /**
         * PreferenceFragment が初期化される際に呼び出される。
         * この中でPreferenceResourceからPreferenceを読み込むことが必要
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //PreferenceResourceからPreferenceを読み込む
            addPreferencesFromResource(R.xml.preference);
            //移動モード切替スイッチの状態を設定する
            initMoveModeSwitch();

            // 端末IDを設定する
            Preference terminal_id_pref = getPreferenceManager().findPreference("pref_user_id_edit");
            //初期値として、設定値が無ければAndroid標準のIDを使用してみる
            SpannableString summary = new SpannableString(terminal_id_);
            // The summary shows the stored ID, or the device's ANDROID_ID when none is stored,
            // coloured gray over its full length.
            summary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, summary.length(), 0);
            terminal_id_pref.setSummary(summary);

            //テキストスピーチの初期口設定を反映させる
            SwitchPreference text_speech_switch_pref = (SwitchPreference) getPreferenceManager().findPreference("pref_textspeech_switch");
            // Sets the switch from the value read in the activity's onCreate, which is false when
            // nothing was stored.
            text_speech_switch_pref.setChecked(use_text_speech_);


            //Appのバージョン情報域を更新しておく
            if (version_name_ != null) {
                // When the version could not be read, the version row keeps the summary defined in
                // the resource.
                Preference version_pref = getPreferenceManager().findPreference("version");
                version_pref.setSummary(version_name_);
            }


        }
        void initMoveModeSwitch(){
        }

        /**
         * Puts the target title into the sensor settings category heading by replacing every
         * %mode% in the title string resource. It then looks up the profile with that title.
         */
        void setMoveModeSwitch(String target_title){
            PreferenceCategory sensor_setting_category = (PreferenceCategory) getPreferenceManager().findPreference("pref_cat_sensor_setting");
            sensor_setting_category.setTitle(getString(R.string.pref_move_mode_sensor_setting_title).replace("%mode%", target_title));
            move_mode_profile_mgr_.getMoveModeProfileByTitle(target_title);
        }
            
    }
}
