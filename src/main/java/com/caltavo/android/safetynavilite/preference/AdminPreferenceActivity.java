/*
 * Shows an admin settings screen: it loads stored settings into static fields, lets the user edit
 * them in a preference fragment, and on leaving either keeps the edits or puts back a snapshot
 * taken on entry. onCreate reads SharedPreferences and the move-mode profiles into the statics,
 * takes the snapshot with saveOldPreference, and then installs PrefsFragment. The fragment's
 * onCreate fills every control from those statics, and its change listeners write each accepted
 * edit back to them. Per-mode BLE, upload and area-check settings live in MoveModeProfile objects
 * reached through move_mode_profile_mgr_, and the BLE flag is also written to a per-mode key
 * through the static myself reference. The back key opens a three-button dialog, and onStop passes
 * the profiles to savePreferenceMoveProfiles.
 */
package com.caltavo.android.safetynavilite.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.caltavo.android.safetynavilite.R;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;

/**
 * PrefsFragment is a static nested class and cannot reach this activity's instance fields. For
 * that reason nearly all shared state is static: the activity fills the statics before it creates
 * the fragment, the fragment reads and writes them, and the fragment calls back into the activity
 * only through myself.
 */
public class AdminPreferenceActivity extends Activity {
    /**
     * Assigned in onCreate before the fragment is created. The fragment's BLE switch listener
     * calls setMoveModeEnableBle through it, so it must be set before that switch can be toggled.
     */
    public static AdminPreferenceActivity myself = null;

    /**
     * Holds the terminal ID shown in the "pref_user_id_edit" field. onCreate fills it from that
     * key, falling back to the device's ANDROID_ID when the key is absent, and the field's change
     * listener replaces it.
     */
    private static String          terminal_id_                     = null;

    /**
     * Each name list and its value list are parallel: index i of the names is the label for index
     * i of the values. The fragment copies both from the ListPreference entries each time it is
     * created, and uses them to turn a stored value back into its label.
     */
    static CharSequence[]          location_method_name_list_       = null;
    static CharSequence[]          location_method_val_list_        = null;
    /**
     * Holds the stored value of the location method list. The fragment treats null and "-" as "no
     * choice", and in that case keeps the generic summary.
     */
    private static String          selected_location_method_        = null;

    static CharSequence[]          matching_method_name_list_       = null;
    static CharSequence[]          matching_method_val_list_        = null;
    private static String          selected_matching_method_        = null;

    static CharSequence[]          ibeacon_scan_interval_time_name_list_ = null;
    static CharSequence[]          ibeacon_scan_interval_time_val_list_ = null;
    /**
     * Holds four slots, one for each of the "pref_fix_ibeacon_uuid_edit1" to "edit4" fields,
     * filled in that order; move_ibeacon_target_uuid_ does the same for the four move fields.
     * onCreate defaults every slot to an empty string rather than null.
     */
    private static String[]        fix_ibeacon_target_uuid_         = new String[4];
    private static String[]        move_ibeacon_target_uuid_        = new String[4];
    /**
     * Holds the stored value of the scan interval list, with a default of "1000" when the key is
     * absent. It is matched against the list's entry values to find the label shown as the
     * summary.
     */
    private static String          selected_ibeacon_scan_interval_  = null;

    private static String          spatiowl_server_name_            = null;
    private static String          spatiowl_v2_url_                 = null;

    private static String          moved_ibeacon_upload_url_        = null;

    private static String          metadata_upload_url_             = null;

    static CharSequence[]          spatiowl_data_upload_api_version_name_list_ = null;
    static CharSequence[]          spatiowl_data_upload_api_version_val_list_ = null;
    private static String          selected_spatiowl_data_upload_api_version_ = null;

    static CharSequence[]          spatiowl_data_upload_interval_time_name_list_ = null;
    static CharSequence[]          spatiowl_data_upload_interval_time_val_list_ = null;

    static CharSequence[]          spatiowl_area_check_interval_time_name_list_ = null;
    static CharSequence[]          spatiowl_area_check_interval_time_val_list_ = null;

    /**
     * These three flags mirror the three plain switches. onCreate loads them, each defaulting to
     * false, the fragment shows them, and the switch listeners overwrite them.
     */
    private static boolean         use_admin_walking_               = false;
    private static boolean         use_map_matching_                = false;
    private static boolean         log_send_server_                 = false;

    /**
     * Loaded from the per-mode "_enable_ble" keys with a default of true. These are the same keys
     * that setMoveModeEnableBle and restoreOldPreference write.
     */
    private static boolean         enable_ble_car_                  = false;
    private static boolean         enable_ble_walking_              = false;
    private static boolean         enable_ble_bicycle_              = false;
    private static boolean         enable_ble_bus_                  = false;
    private static boolean         enable_ble_train_                = false;

    /**
     * Loaded from the per-mode "_upload_interval" keys with a default of 1000, the same value used
     * when a key is absent.
     */
    private static int             data_upload_interval_car_        = 1000;
    private static int             data_upload_interval_walking_    = 1000;
    private static int             data_upload_interval_bicycle_    = 1000;
    private static int             data_upload_interval_bus_        = 1000;
    private static int             data_upload_interval_train_      = 1000;

    /**
     * Snapshot of each mode profile's upload_interval_, taken by saveOldPreference.
     * restoreOldPreference copies it into both the per-mode key and the profile.
     */
    private static int             saved_data_upload_interval_car_        = 1000;
    private static int             saved_data_upload_interval_walking_    = 1000;
    private static int             saved_data_upload_interval_bicycle_    = 1000;
    private static int             saved_data_upload_interval_bus_        = 1000;
    private static int             saved_data_upload_interval_train_      = 1000;

    private static int             area_check_interval_car_         = 1000;
    private static int             area_check_interval_walking_     = 1000;
    private static int             area_check_interval_bicycle_     = 1000;
    private static int             area_check_interval_bus_         = 1000;
    private static int             area_check_interval_train_       = 1000;

    private static int             saved_area_check_interval_car_         = 1000;
    private static int             saved_area_check_interval_walking_     = 1000;
    private static int             saved_area_check_interval_bicycle_     = 1000;
    private static int             saved_area_check_interval_bus_         = 1000;
    private static int             saved_area_check_interval_train_       = 1000;

    /**
     * Written to and read from "pref_data_upload_adapter_url_edit", in the same way as the other
     * snapshot fields.
     */
    private static String          saved_data_upload_adapter_url_   = null;
    private static String          saved_moved_ibeacon_upload_url_  = null;
    private static String          saved_metadata_upload_url_       = null;
    private static boolean         saved_use_admin_walking_         = false;
    private static boolean         saved_use_map_matching_          = false;
    private static boolean         saved_log_send_server_           = false;
    private static boolean         saved_enable_ble_car_            = false;
    private static boolean         saved_enable_ble_walking_        = false;
    private static boolean         saved_enable_ble_bicycle_        = false;
    private static boolean         saved_enable_ble_bus_            = false;
    private static boolean         saved_enable_ble_train_          = false;

    /**
     * Holds the package version name. The fragment shows it only when it is non-null.
     */
    private static String          version_name_                    = null;

    /**
     * Holds the titles offered in the fragment's mode list, built in onCreate from every profile
     * except the last. An empty array disables the list.
     */
    private static String[]        move_mode_list_                  = null;

    /**
     * Set in onCreate. setMoveModeEnableBle writes through it, so that method works only after
     * onCreate has run.
     */
    private static SharedPreferences shared_preference              = null;
    /**
     * Set in onCreate before the snapshot and before the fragment, because both read profiles
     * through it.
     */
    static MoveModeProfileManager  move_mode_profile_mgr_;


    /**
     * The saved_ fields, here and above, hold the snapshot from saveOldPreference. They are static,
     * so the snapshot outlives a re-created screen. Only restoreOldPreference reads them back.
     */
    private static String                  saved_terminal_id_                     = null;
    private static String                  saved_spatiowl_server_name_            = null;
    private static String                  saved_spatiowl_v2_url_                 = null;
    private static String                  saved_selected_location_method_        = null;
    private static String                  saved_selected_matching_method_        = null;
    private static String                  saved_selected_spatiowl_data_upload_api_version_ = null;
    /**
     * Holds four snapshot slots, matching the four entries of fix_ibeacon_target_uuid_ index for
     * index.
     */
    private static String[]                saved_fix_ibeacon_target_uuid_         = new String[4];
    private static String[]                saved_move_ibeacon_target_uuid_        = new String[4];
    private static String                  saved_selected_ibeacon_scan_interval_  = null;

    /**
     * Builds the settings UI from R.xml.admin_preference. Each control is filled from the outer
     * class's statics, and a change listener copies the new value back. Per-mode controls edit the
     * profile named by selected_move_mode_title_.
     */
    public static class PrefsFragment extends PreferenceFragment {
        SwitchPreference                   move_mode_enable_ble;
        SwitchPreference                   admin_walking_switch;
        SwitchPreference                   use_map_matching_switch;
        SwitchPreference                   log_send_server_switch;
        /**
         * running_move_mode_title_ is the title passed in by the activity, kept in the arguments so
         * that a re-created fragment gets it too.
         * selected_move_mode_title_ names the profile that the per-mode controls edit, and the
         * mode list sets it.
         */
        String                             running_move_mode_title_;
        String                             selected_move_mode_title_;

        /**
         * Lets the framework re-create the fragment. The mode title then comes only from the
         * arguments Bundle set by the other constructor, which is why onCreate reads it from
         * there.
         */
        public PrefsFragment() {
        }

        /**
         * The title is stored under "MOVE_MODE_STRING", the same key onCreate reads back from
         * getArguments.
         */
        public PrefsFragment( String mode_title ){
            running_move_mode_title_ = mode_title;
            Bundle args = new Bundle();
            args.putString("MOVE_MODE_STRING", mode_title);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads the title from the arguments, so a re-created fragment ends up with the same
            // title as one built with the other constructor.
            running_move_mode_title_ = getArguments().getString("MOVE_MODE_STRING");

            // Every findPreference below looks up a key from this resource. The results are cast
            // and used without a null check, so each key must exist in the XML with a matching
            // preference type.
            addPreferencesFromResource(R.xml.admin_preference);

            // Must run before the mode list block. setMoveModeSwitch, called there, uses the
            // move_mode_enable_ble field and the interval name and value arrays that
            // initMoveModeSwitch fills; without this ordering those would still be null.
            initMoveModeSwitch();

            admin_walking_switch = (SwitchPreference)getPreferenceManager().findPreference("pref_admin_walking_switch");
            // The switch starts from the static loaded in the activity's onCreate. Because
            // setChecked does not go through the change listener, showing the value does not count
            // as an edit.
            admin_walking_switch.setChecked(use_admin_walking_);
            admin_walking_switch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference hands its new state to the listener as a Boolean, so the
                    // cast holds. Returning true lets the framework accept the change.
                    boolean value = (Boolean) newValue;
                    use_admin_walking_ = value;
                    admin_walking_switch.setChecked(value);
                    return true;
                }
            });

            use_map_matching_switch = (SwitchPreference)getPreferenceManager().findPreference("pref_use_map_matching_switch");
            use_map_matching_switch.setChecked(use_map_matching_);
            use_map_matching_switch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean)newValue;
                    use_map_matching_ = value;
                    use_map_matching_switch.setChecked( value );
                    return true;
                }
            });

            log_send_server_switch = (SwitchPreference)getPreferenceManager().findPreference("pref_log_send_server_switch");
            log_send_server_switch.setChecked(log_send_server_);
            log_send_server_switch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean)newValue;
                    log_send_server_ = value;
                    log_send_server_switch.setChecked(value);
                    return true;
                }
            });

            // The stored terminal ID fills both the dialog text and the summary. When it is null,
            // both keep what the XML gives.
            EditTextPreference terminal_id_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_user_id_edit");
            if (terminal_id_ != null) {
                terminal_id_pref.setText(terminal_id_);
                terminal_id_pref.setSummary(terminal_id_);
            }
            // Whenever text is typed or pasted, the filter sees the inserted range source[start,
            // end). If any character in that range is not a letter or digit, it returns an empty
            // string, which drops the whole insertion; returning null keeps the insertion as
            // typed. For example, pasting "ab-12" inserts nothing, while "ab12" is accepted.
            InputFilter terminal_id_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] terminal_id_filters = new InputFilter[] {terminal_id_filter};
            // setFilters replaces the edit text's filter array with this one-element array.
            terminal_id_pref.getEditText().setFilters(terminal_id_filters);
            // Saves the accepted text to terminal_id_ and shows it in the summary, so that the
            // summary always reflects the last accepted entry.
            terminal_id_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    terminal_id_ = (String)newValue;
                    terminal_id_pref.setText(terminal_id_);
                    terminal_id_pref.setSummary(terminal_id_);
                    return true;
                }
            }));

            // Fills the mode list from move_mode_list_. The same strings serve as labels and as
            // values, so the selected value is itself a profile title that can be passed to
            // getMoveModeProfileByTitle.
            ListPreference move_mode_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_move_mode_list");
            // With no titles, the list gets one placeholder entry whose value is "-" and is
            // disabled. No listener is set, so selected_move_mode_title_ stays null unless a
            // running mode is passed in below.
            if (move_mode_list_.length == 0) {
                move_mode_list_pref.setEntries(new String[]{getString(R.string.pref_move_mode_list_no_item_msg)});
                move_mode_list_pref.setEntryValues(new String[]{"-"});
                move_mode_list_pref.setEnabled(false);
                move_mode_list_pref.setSummary(R.string.pref_move_mode_list_no_item_msg);
            } else {
                move_mode_list_pref.setEntries(move_mode_list_);
                move_mode_list_pref.setEntryValues(move_mode_list_);
                move_mode_list_pref.setSummary(R.string.pref_move_mode_list_summary);
                move_mode_list_pref.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        // Picking a title changes which profile the per-mode controls edit, and
                        // reloads those controls from that profile. It does not change the running
                        // mode passed in by the activity.
                        selected_move_mode_title_ = (String) val;
                        setMoveModeSwitch(selected_move_mode_title_);
                        move_mode_list_pref.setValue(selected_move_mode_title_);
                        move_mode_list_pref.setSummary(selected_move_mode_title_);
                        return true;
                    }
                });
                // A new fragment instance starts with this field null. In that case the controls
                // default to the title of profile 0 from the manager, before the running-mode
                // check below can replace it.
                if (selected_move_mode_title_ == null) {
                    selected_move_mode_title_ = move_mode_profile_mgr_.getMoveModeProfile(0).title_;
                    move_mode_list_pref.setValue(selected_move_mode_title_);
                    move_mode_list_pref.setSummary(selected_move_mode_title_);
                    setMoveModeSwitch(selected_move_mode_title_);
                }
            }
            // If a real running mode was passed in, it replaces the default above in the summary,
            // the list value, the mode controls and the profile they edit. Because this runs after the default, its
            // values are the ones shown. The dummy mode-changer title, compared ignoring case,
            // means there is no running mode.
            if (!getString(R.string.navi_drawer_item__mode_changer__dummy).equalsIgnoreCase(running_move_mode_title_)) {
                selected_move_mode_title_ = running_move_mode_title_;
                move_mode_list_pref.setSummary(running_move_mode_title_);
                move_mode_list_pref.setValue(running_move_mode_title_);
                setMoveModeSwitch(running_move_mode_title_);
            }

            // The entries and values are read from the XML list on every fragment creation. This
            // refreshes the shared static arrays that the listener below indexes.
            ListPreference location_method_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_location_method_list");
            location_method_name_list_ = location_method_list_pref.getEntries();
            location_method_val_list_  = location_method_list_pref.getEntryValues();
            location_method_list_pref.setSummary(R.string.pref_location_method_list_summary);
            // Searches the entry values for the stored value and shows the matching label. For
            // example, with values {"A","B"} and labels {"Alpha","Beta"}, a stored "B" shows
            // "Beta". A stored value found nowhere in the list leaves the generic summary set just
            // above.
            if ((selected_location_method_ != null) && (selected_location_method_.compareTo("-") != 0)){
                for(int i=0; i<location_method_val_list_.length; i++) {
                    if (location_method_val_list_[i].toString().compareTo(selected_location_method_) == 0){
                        location_method_list_pref.setSummary(location_method_name_list_[i]);
                    }
                }
            }
            location_method_list_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    // The value chosen in the dialog is one of the entry values. findIndexOfValue
                    // therefore finds it, and its index picks the matching label from the parallel
                    // name array.
                    selected_location_method_ = (String)val;
                    ((ListPreference)getPreferenceManager().findPreference("pref_location_method_list"))
                            .setValue(selected_location_method_);
                    location_method_list_pref.setSummary(location_method_name_list_[location_method_list_pref.findIndexOfValue(selected_location_method_)]);
                    return true;
                }
            }));

            // Follows the same pattern as the location method list: parallel arrays from the XML,
            // a summary looked up from the stored value, and a listener that updates the static
            // value and the summary.
            ListPreference matching_method_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_matching_method_list");
            matching_method_name_list_ = matching_method_list_pref.getEntries();
            matching_method_val_list_  = matching_method_list_pref.getEntryValues();
            matching_method_list_pref.setSummary(R.string.pref_matching_method_list_summary);
            if ((selected_matching_method_ != null) && (selected_matching_method_.compareTo("-") != 0)){
                for(int i=0; i<matching_method_val_list_.length; i++) {
                    if (matching_method_val_list_[i].toString().compareTo(selected_matching_method_) == 0){
                        matching_method_list_pref.setSummary(matching_method_name_list_[i]);
                    }
                }
            }
            matching_method_list_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    selected_matching_method_ = (String)val;
                    ((ListPreference)getPreferenceManager().findPreference("pref_matching_method_list"))
                            .setValue(selected_matching_method_);
                    matching_method_list_pref.setSummary(matching_method_name_list_[matching_method_list_pref.findIndexOfValue(selected_matching_method_)]);
                    return true;
                }
            }));

            // Each of the four fixed-beacon fields is linked to its own slot in
            // fix_ibeacon_target_uuid_, with indexes 0 to 3 for edit1 to edit4. An empty stored
            // string is not null, so it still replaces the XML summary and leaves it blank.
            EditTextPreference fix_ibeacon_uuid_1_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_fix_ibeacon_uuid_edit1");
            if (fix_ibeacon_target_uuid_[0] != null) {
                fix_ibeacon_uuid_1_pref.setText(fix_ibeacon_target_uuid_[0]);
                fix_ibeacon_uuid_1_pref.setSummary(fix_ibeacon_target_uuid_[0]);
            }
            // Uses the same letters-and-digits rule as the terminal ID filter. Any other
            // character, such as '-', rejects the whole inserted chunk.
            InputFilter fix_ibeacon_uuid_1_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] fix_ibeacon_uuid_1_filters = new InputFilter[] {fix_ibeacon_uuid_1_filter};
            fix_ibeacon_uuid_1_pref.getEditText().setFilters(fix_ibeacon_uuid_1_filters);
            fix_ibeacon_uuid_1_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    fix_ibeacon_target_uuid_[0] = (String)newValue;
                    fix_ibeacon_uuid_1_pref.setText(fix_ibeacon_target_uuid_[0]);
                    fix_ibeacon_uuid_1_pref.setSummary(fix_ibeacon_target_uuid_[0]);
                    return true;
                }
            }));

            // Slot 1 of fix_ibeacon_target_uuid_, with the same filter and listener pattern as
            // slot 0.
            EditTextPreference fix_ibeacon_uuid_2_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_fix_ibeacon_uuid_edit2");
            if (fix_ibeacon_target_uuid_[1] != null) {
                fix_ibeacon_uuid_2_pref.setText(fix_ibeacon_target_uuid_[1]);
                fix_ibeacon_uuid_2_pref.setSummary(fix_ibeacon_target_uuid_[1]);
            }
            InputFilter fix_ibeacon_uuid_2_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] fix_ibeacon_uuid_2_filters = new InputFilter[] {fix_ibeacon_uuid_2_filter};
            fix_ibeacon_uuid_2_pref.getEditText().setFilters(fix_ibeacon_uuid_2_filters);
            fix_ibeacon_uuid_2_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    fix_ibeacon_target_uuid_[1] = (String)newValue;
                    fix_ibeacon_uuid_2_pref.setText(fix_ibeacon_target_uuid_[1]);
                    fix_ibeacon_uuid_2_pref.setSummary(fix_ibeacon_target_uuid_[1]);
                    return true;
                }
            }));

            // Slot 2 of fix_ibeacon_target_uuid_, with the same filter and listener pattern.
            EditTextPreference fix_ibeacon_uuid_3_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_fix_ibeacon_uuid_edit3");
            if (fix_ibeacon_target_uuid_[2] != null) {
                fix_ibeacon_uuid_3_pref.setText(fix_ibeacon_target_uuid_[2]);
                fix_ibeacon_uuid_3_pref.setSummary(fix_ibeacon_target_uuid_[2]);
            }
            InputFilter fix_ibeacon_uuid_3_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] fix_ibeacon_uuid_3_filters = new InputFilter[] {fix_ibeacon_uuid_3_filter};
            fix_ibeacon_uuid_3_pref.getEditText().setFilters(fix_ibeacon_uuid_3_filters);
            fix_ibeacon_uuid_3_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    fix_ibeacon_target_uuid_[2] = (String)newValue;
                    fix_ibeacon_uuid_3_pref.setText(fix_ibeacon_target_uuid_[2]);
                    fix_ibeacon_uuid_3_pref.setSummary(fix_ibeacon_target_uuid_[2]);
                    return true;
                }
            }));

            // Slot 3, the last of the four fixed-beacon slots.
            EditTextPreference fix_ibeacon_uuid_4_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_fix_ibeacon_uuid_edit4");
            if (fix_ibeacon_target_uuid_[3] != null) {
                fix_ibeacon_uuid_4_pref.setText(fix_ibeacon_target_uuid_[3]);
                fix_ibeacon_uuid_4_pref.setSummary(fix_ibeacon_target_uuid_[3]);
            }
            InputFilter fix_ibeacon_uuid_4_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] fix_ibeacon_uuid_4_filters = new InputFilter[] {fix_ibeacon_uuid_4_filter};
            fix_ibeacon_uuid_4_pref.getEditText().setFilters(fix_ibeacon_uuid_4_filters);
            fix_ibeacon_uuid_4_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    fix_ibeacon_target_uuid_[3] = (String)newValue;
                    fix_ibeacon_uuid_4_pref.setText(fix_ibeacon_target_uuid_[3]);
                    fix_ibeacon_uuid_4_pref.setSummary(fix_ibeacon_target_uuid_[3]);
                    return true;
                }
            }));

            // The four move-beacon fields follow the fixed-beacon scheme, but write to
            // move_ibeacon_target_uuid_. Slot 0 is edit1.
            EditTextPreference move_ibeacon_uuid_1_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_move_ibeacon_uuid_edit1");
            if (move_ibeacon_target_uuid_[0] != null) {
                move_ibeacon_uuid_1_pref.setText(move_ibeacon_target_uuid_[0]);
                move_ibeacon_uuid_1_pref.setSummary(move_ibeacon_target_uuid_[0]);
            }
            InputFilter move_ibeacon_uuid_1_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] move_ibeacon_uuid_1_filters = new InputFilter[] {move_ibeacon_uuid_1_filter};
            move_ibeacon_uuid_1_pref.getEditText().setFilters(move_ibeacon_uuid_1_filters);
            move_ibeacon_uuid_1_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    move_ibeacon_target_uuid_[0] = (String)newValue;
                    move_ibeacon_uuid_1_pref.setText(move_ibeacon_target_uuid_[0]);
                    move_ibeacon_uuid_1_pref.setSummary(move_ibeacon_target_uuid_[0]);
                    return true;
                }
            }));

            // Slot 1 of move_ibeacon_target_uuid_.
            EditTextPreference move_ibeacon_uuid_2_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_move_ibeacon_uuid_edit2");
            if (move_ibeacon_target_uuid_[1] != null) {
                move_ibeacon_uuid_2_pref.setText(move_ibeacon_target_uuid_[1]);
                move_ibeacon_uuid_2_pref.setSummary(move_ibeacon_target_uuid_[1]);
            }
            InputFilter move_ibeacon_uuid_2_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] move_ibeacon_uuid_2_filters = new InputFilter[] {move_ibeacon_uuid_2_filter};
            move_ibeacon_uuid_2_pref.getEditText().setFilters(move_ibeacon_uuid_2_filters);
            move_ibeacon_uuid_2_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    move_ibeacon_target_uuid_[1] = (String)newValue;
                    move_ibeacon_uuid_2_pref.setText(move_ibeacon_target_uuid_[1]);
                    move_ibeacon_uuid_2_pref.setSummary(move_ibeacon_target_uuid_[1]);
                    return true;
                }
            }));

            // Slot 2 of move_ibeacon_target_uuid_.
            EditTextPreference move_ibeacon_uuid_3_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_move_ibeacon_uuid_edit3");
            if (move_ibeacon_target_uuid_[2] != null) {
                move_ibeacon_uuid_3_pref.setText(move_ibeacon_target_uuid_[2]);
                move_ibeacon_uuid_3_pref.setSummary(move_ibeacon_target_uuid_[2]);
            }
            InputFilter move_ibeacon_uuid_3_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] move_ibeacon_uuid_3_filters = new InputFilter[] {move_ibeacon_uuid_3_filter};
            move_ibeacon_uuid_3_pref.getEditText().setFilters(move_ibeacon_uuid_3_filters);
            move_ibeacon_uuid_3_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    move_ibeacon_target_uuid_[2] = (String)newValue;
                    move_ibeacon_uuid_3_pref.setText(move_ibeacon_target_uuid_[2]);
                    move_ibeacon_uuid_3_pref.setSummary(move_ibeacon_target_uuid_[2]);
                    return true;
                }
            }));

            // Slot 3, the last of the four move-beacon slots.
            EditTextPreference move_ibeacon_uuid_4_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_move_ibeacon_uuid_edit4");
            if (move_ibeacon_target_uuid_[3] != null) {
                move_ibeacon_uuid_4_pref.setText(move_ibeacon_target_uuid_[3]);
                move_ibeacon_uuid_4_pref.setSummary(move_ibeacon_target_uuid_[3]);
            }
            InputFilter move_ibeacon_uuid_4_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            InputFilter[] move_ibeacon_uuid_4_filters = new InputFilter[] {move_ibeacon_uuid_4_filter};
            move_ibeacon_uuid_4_pref.getEditText().setFilters(move_ibeacon_uuid_4_filters);
            move_ibeacon_uuid_4_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    move_ibeacon_target_uuid_[3] = (String)newValue;
                    move_ibeacon_uuid_4_pref.setText(move_ibeacon_target_uuid_[3]);
                    move_ibeacon_uuid_4_pref.setSummary(move_ibeacon_target_uuid_[3]);
                    return true;
                }
            }));

            // Follows the list pattern: the stored scan interval value picks its label from the
            // parallel arrays, and a stored "-" or null keeps the generic summary.
            ListPreference ibeacon_scan_interval_pref = (ListPreference)getPreferenceManager().findPreference("pref_ibeacon_scan_interval_list");
            ibeacon_scan_interval_time_name_list_ = ibeacon_scan_interval_pref.getEntries();
            ibeacon_scan_interval_time_val_list_  = ibeacon_scan_interval_pref.getEntryValues();
            ibeacon_scan_interval_pref.setSummary(R.string.pref_ibeacon_scan_interval_list_summary);
            if ((selected_ibeacon_scan_interval_ != null) && (selected_ibeacon_scan_interval_.compareTo("-") != 0)){
                for(int i=0; i<ibeacon_scan_interval_time_val_list_.length; i++) {
                    if (ibeacon_scan_interval_time_val_list_[i].toString().compareTo(selected_ibeacon_scan_interval_) == 0){
                        ibeacon_scan_interval_pref.setSummary(ibeacon_scan_interval_time_name_list_[i]);
                    }
                }
            }
            ibeacon_scan_interval_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    selected_ibeacon_scan_interval_ = (String)val;
                    ((ListPreference)getPreferenceManager().findPreference("pref_ibeacon_scan_interval_list"))
                            .setValue(selected_ibeacon_scan_interval_);
                    ibeacon_scan_interval_pref.setSummary(ibeacon_scan_interval_time_name_list_[ibeacon_scan_interval_pref.findIndexOfValue(selected_ibeacon_scan_interval_)]);
                    return true;
                }
            }));

            // The server name accepts letters, digits and '.'.
            EditTextPreference spatiowl_servername_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_spatiowl_servername_edit");
            if (spatiowl_server_name_ != null) {
                spatiowl_servername_pref.setText(spatiowl_server_name_);
                spatiowl_servername_pref.setSummary(spatiowl_server_name_);
            }
            InputFilter spatiowl_servername_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            // A character is rejected only when it is neither a letter or digit
                            // nor a dot. For example, "host.1" passes, while "host:1" is dropped
                            // as a whole insertion because of the ':'.
                            if (source.charAt(i) != '.') {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };
            InputFilter[] spatiowl_servername_filters = new InputFilter[] {spatiowl_servername_filter};
            spatiowl_servername_pref.getEditText().setFilters(spatiowl_servername_filters);
            spatiowl_servername_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    spatiowl_server_name_ = (String)newValue;
                    spatiowl_servername_pref.setText(spatiowl_server_name_);
                    spatiowl_servername_pref.setSummary(spatiowl_server_name_);
                    return true;
                }
            }));

            // Shows the stored v2 URL in the dialog and the summary. The log line records the
            // value at screen start.
            EditTextPreference spatiowl_server_url_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_spatiowl_server_v2_url_edit");
            if (spatiowl_v2_url_ != null) {
                Log.d("Preference", "V2URL not null (" + spatiowl_v2_url_ + ")");
                spatiowl_server_url_pref.setText( spatiowl_v2_url_ );
                spatiowl_server_url_pref.setSummary( spatiowl_v2_url_ );
            }
            // Like the server name filter, but a URL's ':', '/' and '_' can be typed too.
            InputFilter url_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            if (".:/_".indexOf(source.charAt(i)) < 0) {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };
            InputFilter[] url_filters = new InputFilter[] {url_filter};
            spatiowl_server_url_pref.getEditText().setFilters(url_filters);
            spatiowl_server_url_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    spatiowl_v2_url_ = (String) newValue;
                    spatiowl_server_url_pref.setText( spatiowl_v2_url_ );
                    spatiowl_server_url_pref.setSummary( spatiowl_v2_url_ );
                    return true;
                }
            }));

            // Follows the same show, filter and save pattern as the v2 URL, for the moved-beacon
            // upload URL.
            EditTextPreference moved_ibeacon_upload_url_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_moved_ibeacon_upload_url_edit");
            if (moved_ibeacon_upload_url_ != null) {
                Log.d("Preference", "MovedBLE URL not null (" + moved_ibeacon_upload_url_ + ")");
                moved_ibeacon_upload_url_pref.setText( moved_ibeacon_upload_url_ );
                moved_ibeacon_upload_url_pref.setSummary( moved_ibeacon_upload_url_ );
            }
            // Same letter, digit, '.', ':', '/' and '_' rule as the v2 URL field.
            InputFilter moved_ibeacon_upload_url_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            if (".:/_".indexOf(source.charAt(i)) < 0) {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };
            InputFilter[] moved_ibeacon_upload_url_filters = new InputFilter[] {moved_ibeacon_upload_url_filter};
            moved_ibeacon_upload_url_pref.getEditText().setFilters(moved_ibeacon_upload_url_filters);
            moved_ibeacon_upload_url_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    moved_ibeacon_upload_url_ = (String) newValue;
                    moved_ibeacon_upload_url_pref.setText( moved_ibeacon_upload_url_ );
                    moved_ibeacon_upload_url_pref.setSummary( moved_ibeacon_upload_url_ );
                    return true;
                }
            }));

            // Follows the same pattern, for the metadata upload URL.
            EditTextPreference metadata_upload_url_pref = (EditTextPreference)getPreferenceManager().findPreference("pref_metadata_upload_url_edit");
            if (metadata_upload_url_ != null) {
                Log.d("Preference", "Metadata UploadURL not null (" + metadata_upload_url_ + ")");
                metadata_upload_url_pref.setText( metadata_upload_url_ );
                metadata_upload_url_pref.setSummary( metadata_upload_url_ );
            }
            // Same letter, digit, '.', ':', '/' and '_' rule as the v2 URL field.
            InputFilter metadata_upload_url_filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            if (".:/_".indexOf(source.charAt(i)) < 0) {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };
            InputFilter[] metadata_upload_url_filters = new InputFilter[] {metadata_upload_url_filter};
            metadata_upload_url_pref.getEditText().setFilters(metadata_upload_url_filters);
            metadata_upload_url_pref.setOnPreferenceChangeListener((new EditTextPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    metadata_upload_url_ = (String) newValue;
                    metadata_upload_url_pref.setText( metadata_upload_url_ );
                    metadata_upload_url_pref.setSummary( metadata_upload_url_ );
                    return true;
                }
            }));

            // The API version list follows the same pattern as the other lists. onCreate gives it
            // a default of "1" when the key is absent.
            ListPreference spatiowl_upload_api_version_pref = (ListPreference)getPreferenceManager().findPreference("pref_spatiowl_data_upload_api_version_list");
            spatiowl_data_upload_api_version_name_list_ = spatiowl_upload_api_version_pref.getEntries();
            spatiowl_data_upload_api_version_val_list_  = spatiowl_upload_api_version_pref.getEntryValues();
            spatiowl_upload_api_version_pref.setSummary(R.string.pref_spatiowl_data_upload_api_version_list_summary);
            if ((selected_spatiowl_data_upload_api_version_ != null) && (selected_spatiowl_data_upload_api_version_.compareTo("-") != 0)){
                for(int i=0; i<spatiowl_data_upload_api_version_val_list_.length; i++) {
                    if (spatiowl_data_upload_api_version_val_list_[i].toString().compareTo(selected_spatiowl_data_upload_api_version_) == 0){
                        spatiowl_upload_api_version_pref.setSummary(spatiowl_data_upload_api_version_name_list_[i]);
                    }
                }
            }
            spatiowl_upload_api_version_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    selected_spatiowl_data_upload_api_version_ = (String)val;
                    ((ListPreference)getPreferenceManager().findPreference("pref_spatiowl_data_upload_api_version_list"))
                            .setValue(selected_spatiowl_data_upload_api_version_);
                    spatiowl_upload_api_version_pref.setSummary(spatiowl_data_upload_api_version_name_list_[spatiowl_upload_api_version_pref.findIndexOfValue(selected_spatiowl_data_upload_api_version_)]);
                    return true;
                }
            }));

            // Shows the version name as the summary of the "version" entry. If the package lookup
            // failed, that summary is left as the XML has it.
            if (version_name_ != null) {
                Preference version_pref = getPreferenceManager().findPreference("version");
                version_pref.setSummary(version_name_);
            }
        }

        /**
         * Connects the three per-mode controls to the profile named by selected_move_mode_title_.
         * It also fills the interval name and value arrays that setMoveModeSwitch searches, so it
         * has to run first.
         */
        void initMoveModeSwitch(){
            move_mode_enable_ble = (SwitchPreference)getPreferenceManager().findPreference("pref_move_mode__enable_ble");
            move_mode_enable_ble.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean)newValue;
                    move_mode_enable_ble.setChecked( value );
                    // The profile is looked up again on every change, so an edit always goes to
                    // the mode currently selected in the list.
                    MoveModeProfile move_mode_profile = move_mode_profile_mgr_.getMoveModeProfileByTitle(selected_move_mode_title_);
                    move_mode_profile.enable_ble_beacon_ = value;
                    // The BLE flag is written in two places: to the profile in memory, and,
                    // through the activity, straight to that mode's "_enable_ble" key. Unlike the
                    // two interval lists, it therefore does not depend on onStop.
                    myself.setMoveModeEnableBle(selected_move_mode_title_, value);
                    return true;
                }
            });

            ListPreference spatiowl_data_upload_interval_time_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_spatiowl_data_upload_interval_time_list");
            spatiowl_data_upload_interval_time_name_list_ = spatiowl_data_upload_interval_time_list_pref.getEntries();
            spatiowl_data_upload_interval_time_val_list_  = spatiowl_data_upload_interval_time_list_pref.getEntryValues();
            spatiowl_data_upload_interval_time_list_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    MoveModeProfile move_mode_profile = move_mode_profile_mgr_.getMoveModeProfileByTitle(selected_move_mode_title_);
                    // Every entry value must parse as an integer, or parseInt throws. For example,
                    // an entry value "5000" sets upload_interval_ to 5000 on the selected profile.
                    move_mode_profile.upload_interval_ = Integer.parseInt((String)val);
                    ((ListPreference)getPreferenceManager().findPreference("pref_spatiowl_data_upload_interval_time_list"))
                            .setValue((String)val);
                    // The label comes from the same index in the parallel name array, found by
                    // looking up the chosen value.
                    spatiowl_data_upload_interval_time_list_pref.setSummary(spatiowl_data_upload_interval_time_name_list_[spatiowl_data_upload_interval_time_list_pref.findIndexOfValue((String)val)]);
                    return true;
                }
            }));

            ListPreference spatiowl_area_check_interval_time_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_spatiowl_area_check_interval_time_list");
            spatiowl_area_check_interval_time_name_list_ = spatiowl_area_check_interval_time_list_pref.getEntries();
            spatiowl_area_check_interval_time_val_list_  = spatiowl_area_check_interval_time_list_pref.getEntryValues();
            spatiowl_area_check_interval_time_list_pref.setOnPreferenceChangeListener((new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object val) {
                    MoveModeProfile move_mode_profile = move_mode_profile_mgr_.getMoveModeProfileByTitle(selected_move_mode_title_);
                    // Follows the same parse-and-store rule as the upload interval, but sets
                    // area_check_interval_.
                    move_mode_profile.area_check_interval_ = Integer.parseInt((String)val);
                    ((ListPreference)getPreferenceManager().findPreference("pref_spatiowl_area_check_interval_time_list"))
                            .setValue((String)val);
                    spatiowl_area_check_interval_time_list_pref.setSummary(spatiowl_area_check_interval_time_name_list_[spatiowl_area_check_interval_time_list_pref.findIndexOfValue((String)val)]);
                    return true;
                }
            }));
        }

        /**
         * Reloads the mode-specific controls from one profile. setChecked and setValue do not go
         * through the change listeners, so reloading does not write the values back into the
         * profile or storage.
         */
        void setMoveModeSwitch( String mode_title ){
            PreferenceCategory sensor_setting_category = (PreferenceCategory)getPreferenceManager().findPreference("pref_cat_sensor_setting");
            // Replaces every "%mode%" in the title resource with the mode title. For example, a
            // template "%mode% sensors" with the title "Walk" becomes "Walk sensors".
            sensor_setting_category.setTitle(getString(R.string.pref_move_mode_sensor_setting_title).replace("%mode%",mode_title));

            MoveModeProfile move_mode_profile = move_mode_profile_mgr_.getMoveModeProfileByTitle(mode_title);
            move_mode_enable_ble.setChecked(move_mode_profile.enable_ble_beacon_);

            ListPreference spatiowl_data_upload_interval_time_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_spatiowl_data_upload_interval_time_list");
            // The interval is turned back into text so it can be matched against the list's string
            // values. For example, 1000 becomes "1000" and picks the label at the index whose
            // value is "1000".
            String interval_str = Integer.toString(move_mode_profile.upload_interval_);
            spatiowl_data_upload_interval_time_list_pref.setValue(interval_str);
            // If no entry value matches, the summary keeps whatever it showed before, possibly the
            // label from a previously selected mode.
            for(int i=0; i<spatiowl_data_upload_interval_time_val_list_.length; i++) {
                if (spatiowl_data_upload_interval_time_val_list_[i].toString().compareTo(interval_str) == 0) {
                    spatiowl_data_upload_interval_time_list_pref.setSummary(spatiowl_data_upload_interval_time_name_list_[i]);
                }
            }

            ListPreference spatiowl_area_check_interval_time_list_pref = (ListPreference)getPreferenceManager().findPreference("pref_spatiowl_area_check_interval_time_list");
            interval_str = Integer.toString(move_mode_profile.area_check_interval_);
            // Follows the same value-and-label sync for the area-check interval.
            spatiowl_area_check_interval_time_list_pref.setValue(interval_str);
            for(int i=0; i<spatiowl_area_check_interval_time_val_list_.length; i++) {
                if (spatiowl_area_check_interval_time_val_list_[i].toString().compareTo(interval_str) == 0) {
                    spatiowl_area_check_interval_time_list_pref.setSummary(spatiowl_area_check_interval_time_name_list_[i]);
                }
            }

        }
    }

    /**
     * The order of steps matters: statics and the profile manager are set up first, then the
     * snapshot is taken, and the fragment is created last. The fragment's onCreate reads those
     * statics, so it needs them filled in first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Preference", "onCreate");

        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ic_launcher);

        // Set before the fragment exists, so the BLE switch listener can call back into this
        // instance.
        myself = this;

        // The title of the mode in use, passed in by the caller. It is forwarded to the fragment,
        // where the dummy mode-changer title means there is no running mode.
        String now_mode = getIntent().getStringExtra( "MOVE_MODE_STRING" );
        Log.d("Preference", now_mode);

        // フルスクリーン表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // スクリーンオフ無効
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stored in the static field that the fragment, saveOldPreference and restoreOldPreference
        // all read.
        move_mode_profile_mgr_ = MoveModeProfileManager.getProfileManager();

        MoveModeProfile[] move_mode_profiles = move_mode_profile_mgr_.getDefaultMoveProfile(this);
        // Takes every profile except the last. With n profiles the list holds n-1 titles; for
        // example, 6 profiles give titles from profiles 0 to 4. At least one profile is needed,
        // because zero profiles would ask for an array of size -1.
        move_mode_list_ = new String[move_mode_profiles.length-1];
        for (int i = 0; i < move_mode_profiles.length-1; i++) {
            move_mode_list_[i] = move_mode_profiles[i].title_;
        }

        // Stored for setMoveModeEnableBle, which writes the per-mode BLE keys through it.
        shared_preference = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When the terminal ID key is absent, the device's ANDROID_ID is used. saveOldPreference
        // uses the same default, so the snapshot matches what the screen first shows.
        terminal_id_ = shared_pref.getString("pref_user_id_edit", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        spatiowl_server_name_ = shared_pref.getString("pref_spatiowl_servername_edit", "203.0.113.10");
        spatiowl_v2_url_      = shared_pref.getString("pref_spatiowl_server_v2_url_edit", "203.0.113.10/loc_predict/request");
        moved_ibeacon_upload_url_ = shared_pref.getString("pref_moved_ibeacon_upload_url_edit", "http://203.0.113.20/webapi/putmtaginfo");
        metadata_upload_url_ = shared_pref.getString("pref_metadata_upload_url_edit", "http://203.0.113.20/webapi/putmetadatainfo");
        // These default strings must stay equal to those in saveOldPreference. If they differed, a
        // key missing on entry would be shown with one value and snapshotted with another.
        selected_location_method_ = shared_pref.getString("pref_location_method_list", "Fused");
        selected_matching_method_ = shared_pref.getString("pref_matching_method_list", "GPS+BLE");
        selected_spatiowl_data_upload_api_version_ = shared_pref.getString("pref_spatiowl_data_upload_api_version_list", "1");

        fix_ibeacon_target_uuid_[0] = shared_pref.getString("pref_fix_ibeacon_uuid_edit1", "");
        fix_ibeacon_target_uuid_[1] = shared_pref.getString("pref_fix_ibeacon_uuid_edit2", "");
        fix_ibeacon_target_uuid_[2] = shared_pref.getString("pref_fix_ibeacon_uuid_edit3", "");
        fix_ibeacon_target_uuid_[3] = shared_pref.getString("pref_fix_ibeacon_uuid_edit4", "");
        move_ibeacon_target_uuid_[0] = shared_pref.getString("pref_move_ibeacon_uuid_edit1", "");
        move_ibeacon_target_uuid_[1] = shared_pref.getString("pref_move_ibeacon_uuid_edit2", "");
        move_ibeacon_target_uuid_[2] = shared_pref.getString("pref_move_ibeacon_uuid_edit3", "");
        move_ibeacon_target_uuid_[3] = shared_pref.getString("pref_move_ibeacon_uuid_edit4", "");

        // The scan interval is kept as a string because a ListPreference stores its value as a
        // string.
        selected_ibeacon_scan_interval_ = shared_pref.getString("pref_ibeacon_scan_interval_list", "1000");

        enable_ble_car_     = shared_pref.getBoolean("move_mode_car_enable_ble", true);
        enable_ble_walking_ = shared_pref.getBoolean("move_mode_walking_enable_ble", true);
        enable_ble_bicycle_ = shared_pref.getBoolean("move_mode_bicycle_enable_ble", true);
        enable_ble_bus_     = shared_pref.getBoolean("move_mode_bus_enable_ble", true);
        enable_ble_train_   = shared_pref.getBoolean("move_mode_train_enable_ble", true);
        // Read with getInt, so these keys must hold integers. restoreOldPreference writes them
        // with putInt, which keeps the types consistent.
        data_upload_interval_car_     = shared_pref.getInt("move_mode_car_upload_interval", 1000);
        data_upload_interval_walking_ = shared_pref.getInt("move_mode_walking_upload_interval", 1000);
        data_upload_interval_bicycle_ = shared_pref.getInt("move_mode_bicycle_upload_interval", 1000);
        data_upload_interval_bus_     = shared_pref.getInt("move_mode_bus_upload_interval", 1000);
        data_upload_interval_train_   = shared_pref.getInt("move_mode_train_upload_interval", 1000);
        area_check_interval_car_     = shared_pref.getInt("move_mode_car_area_check_interval", 1000);
        area_check_interval_walking_ = shared_pref.getInt("move_mode_walking_area_check_interval", 1000);
        area_check_interval_bicycle_ = shared_pref.getInt("move_mode_bicycle_area_check_interval", 1000);
        area_check_interval_bus_     = shared_pref.getInt("move_mode_bus_area_check_interval", 1000);
        area_check_interval_train_   = shared_pref.getInt("move_mode_train_area_check_interval", 1000);

        // All three switches default to false. saveOldPreference uses the same defaults.
        use_admin_walking_ = shared_pref.getBoolean("pref_admin_walking_switch", false);
        use_map_matching_  = shared_pref.getBoolean("pref_use_map_matching_switch", false);
        log_send_server_   = shared_pref.getBoolean("pref_log_send_server_switch", false);

        // Version
        try {
            // Only versionName is read. If NameNotFoundException is thrown, version_name_ keeps
            // its previous value, which is null in a new process.
            PackageInfo pkg_info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);

            version_name_ = pkg_info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Old Preference Save, on entry only: a re-created screen keeps the entry snapshot
        if (savedInstanceState == null) {
            // Must come after move_mode_profile_mgr_ is assigned, because the snapshot reads each
            // mode's profile. It also runs before the fragment is installed, so it records the
            // values stored before any edit.
            saveOldPreference();
        }

        // UIの反映
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment( now_mode )).commit();
    }

    @Override
    protected void onStop(){
        // Runs on every stop, not only on finishing. After either dialog button calls finish, this
        // call passes the profiles, as edited or as restored, to savePreferenceMoveProfiles.
        MoveModeProfileManager.getProfileManager().savePreferenceMoveProfiles(this);

        super.onStop();

        Log.d("Preference","onStop");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d("Preference", "onDestroy");
    }

    /**
     * Intercepts only the back key's press-down to ask how to leave. All other events, including
     * the back key's release, go to super.
     */
    @Override
     public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ret = false;
        // Builds a dialog with three choices: keep the edits and close, restore the entry snapshot
        // and close, or stay on the screen.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // ダイアログの設定
            alertDialogBuilder.setTitle(getString(R.string.pref_return_main_dialog__title));       //タイトル設定
            alertDialogBuilder.setMessage(getString(R.string.pref_return_main_dialog__message));  //内容(メッセージ)設定
            alertDialogBuilder.setPositiveButton(getString(R.string.pref_return_main_dialog__ok_with_save_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes with the edits as they stand. Edits to the profiles reach
                            // savePreferenceMoveProfiles in onStop.
                            finish();
                        }
                    });
            alertDialogBuilder.setNeutralButton(getString(R.string.pref_return_main_dialog__ok_without_save_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The snapshot has to be written before finish. Otherwise the onStop
                            // that follows would pass the edited, not the restored, profiles to
                            // savePreferenceMoveProfiles.
                            restoreOldPreference();
                            finish();
                        }
                    });
            // The dialog closes and the screen stays. Because setCancelable is true, dismissing
            // the dialog in other ways also does nothing.
            alertDialogBuilder.setNegativeButton(getString(R.string.pref_return_main_dialog__cancel_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 何もしない
                        }
                    });
            // キャンセルできるかどうかの設定
            alertDialogBuilder.setCancelable(true);
            // ダイアログの作成
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Sets the dialog's gravity on its window attributes before show, so the dialog
            // appears at the bottom of the screen.
            alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alertDialog.show();
            // super is not called for this press, so the default back handling does not run here;
            // closing the screen is left to the dialog buttons.
            ret = false;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Takes the snapshot of stored settings and profile values that restoreOldPreference puts
     * back. onCreate calls it only when savedInstanceState is null, so a re-created screen keeps
     * the snapshot taken on first entry.
     */
    void saveOldPreference(){
        Log.d("SN","SaveOldPreference");
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same keys and defaults as onCreate, so a key that was never set is snapshotted
        // with the value the screen showed for it.
        saved_terminal_id_ = shared_pref.getString("pref_user_id_edit", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        saved_spatiowl_server_name_ = shared_pref.getString("pref_spatiowl_servername_edit", "203.0.113.10");
        saved_spatiowl_v2_url_ = shared_pref.getString("pref_spatiowl_server_v2_url_edit", "203.0.113.10/loc_predict/request");
        saved_data_upload_adapter_url_ = shared_pref.getString("pref_data_upload_adapter_url_edit","http://203.0.113.20/webapi/putpoint");
        saved_moved_ibeacon_upload_url_ = shared_pref.getString("pref_moved_ibeacon_upload_url_edit", "http://203.0.113.20/webapi/putmtaginfo");
        saved_metadata_upload_url_ = shared_pref.getString("pref_metadata_upload_url_edit", "http://203.0.113.20/webapi/putmetadatainfo");
        saved_selected_location_method_ = shared_pref.getString("pref_location_method_list", "Fused");
        saved_selected_matching_method_ = shared_pref.getString("pref_matching_method_list", "GPS+BLE");
        saved_selected_spatiowl_data_upload_api_version_ = shared_pref.getString("pref_spatiowl_data_upload_api_version_list", "1");
        saved_fix_ibeacon_target_uuid_[0] = shared_pref.getString("pref_fix_ibeacon_uuid_edit1", "");
        saved_fix_ibeacon_target_uuid_[1] = shared_pref.getString("pref_fix_ibeacon_uuid_edit2", "");
        saved_fix_ibeacon_target_uuid_[2] = shared_pref.getString("pref_fix_ibeacon_uuid_edit3", "");
        saved_fix_ibeacon_target_uuid_[3] = shared_pref.getString("pref_fix_ibeacon_uuid_edit4", "");
        saved_move_ibeacon_target_uuid_[0] = shared_pref.getString("pref_move_ibeacon_uuid_edit1","");
        saved_move_ibeacon_target_uuid_[1] = shared_pref.getString("pref_move_ibeacon_uuid_edit2","");
        saved_move_ibeacon_target_uuid_[2] = shared_pref.getString("pref_move_ibeacon_uuid_edit3","");
        saved_move_ibeacon_target_uuid_[3] = shared_pref.getString("pref_move_ibeacon_uuid_edit4","");
        saved_selected_ibeacon_scan_interval_ = shared_pref.getString("pref_ibeacon_scan_interval_list", "1000");
        saved_use_admin_walking_ = shared_pref.getBoolean("pref_admin_walking_switch", false);
        saved_use_map_matching_  = shared_pref.getBoolean("pref_use_map_matching_switch", false);
        saved_log_send_server_   = shared_pref.getBoolean("pref_log_send_server_switch", false);

        // The per-mode values are taken from the profiles in memory, not from the per-mode keys.
        // Each title must resolve through getMoveModeProfileByTitle, because the result is
        // dereferenced at once.
        saved_enable_ble_car_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).enable_ble_beacon_;
        saved_enable_ble_walking_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).enable_ble_beacon_;
        saved_enable_ble_bicycle_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).enable_ble_beacon_;
        saved_enable_ble_bus_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).enable_ble_beacon_;
        saved_enable_ble_train_   = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).enable_ble_beacon_;

        // Upload intervals for the five modes, taken from the same profiles as the BLE flags.
        saved_data_upload_interval_car_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).upload_interval_;
        saved_data_upload_interval_walking_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).upload_interval_;
        saved_data_upload_interval_bicycle_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).upload_interval_;
        saved_data_upload_interval_bus_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).upload_interval_;
        saved_data_upload_interval_train_   = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).upload_interval_;

        // Area-check intervals for the five modes, taken from the profiles.
        saved_area_check_interval_car_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).area_check_interval_;
        saved_area_check_interval_walking_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).area_check_interval_;
        saved_area_check_interval_bicycle_ = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).area_check_interval_;
        saved_area_check_interval_bus_     = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).area_check_interval_;
        saved_area_check_interval_train_   = move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).area_check_interval_;


    }

    /**
     * Writes the snapshot back in two places: to SharedPreferences under the same keys, and to the
     * profiles in memory. It is called only from the dialog's restore button, just before finish.
     */
    void restoreOldPreference(){
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key is written with its own edit and commit, so each write is done synchronously
        // before the next one starts.
        shared_pref.edit().putString("pref_user_id_edit", saved_terminal_id_).commit();
        shared_pref.edit().putString("pref_spatiowl_servername_edit", saved_spatiowl_server_name_).commit();
        shared_pref.edit().putString("pref_spatiowl_server_v2_url_edit", saved_spatiowl_v2_url_).commit();
        shared_pref.edit().putString("pref_data_upload_adapter_url_edit",saved_data_upload_adapter_url_).commit();
        shared_pref.edit().putString("pref_moved_ibeacon_upload_url_edit", saved_moved_ibeacon_upload_url_).commit();
        shared_pref.edit().putString("pref_metadata_upload_url_edit", saved_metadata_upload_url_).commit();
        shared_pref.edit().putString("pref_location_method_list",saved_selected_location_method_).commit();
        shared_pref.edit().putString("pref_matching_method_list",saved_selected_matching_method_).commit();
        shared_pref.edit().putString("pref_spatiowl_data_upload_api_version_list",saved_selected_spatiowl_data_upload_api_version_).commit();
        shared_pref.edit().putString("pref_fix_ibeacon_uuid_edit1",saved_fix_ibeacon_target_uuid_[0]).commit();
        shared_pref.edit().putString("pref_fix_ibeacon_uuid_edit2",saved_fix_ibeacon_target_uuid_[1]).commit();
        shared_pref.edit().putString("pref_fix_ibeacon_uuid_edit3",saved_fix_ibeacon_target_uuid_[2]).commit();
        shared_pref.edit().putString("pref_fix_ibeacon_uuid_edit4",saved_fix_ibeacon_target_uuid_[3]).commit();
        shared_pref.edit().putString("pref_move_ibeacon_uuid_edit1",saved_move_ibeacon_target_uuid_[0]).commit();
        shared_pref.edit().putString("pref_move_ibeacon_uuid_edit2",saved_move_ibeacon_target_uuid_[1]).commit();
        shared_pref.edit().putString("pref_move_ibeacon_uuid_edit3",saved_move_ibeacon_target_uuid_[2]).commit();
        shared_pref.edit().putString("pref_move_ibeacon_uuid_edit4",saved_move_ibeacon_target_uuid_[3]).commit();
        // The scan interval goes back as a string, matching the way the ListPreference stores it.
        shared_pref.edit().putString("pref_ibeacon_scan_interval_list",saved_selected_ibeacon_scan_interval_).commit();
        shared_pref.edit().putBoolean("pref_admin_walking_switch",saved_use_admin_walking_).commit();
        shared_pref.edit().putBoolean("pref_use_map_matching_switch",saved_use_map_matching_).commit();
        shared_pref.edit().putBoolean("pref_log_send_server_switch",saved_log_send_server_).commit();

        // The per-mode BLE keys get the flags that were snapshotted from the profiles, so both the
        // keys and the profiles end up with the entry values.
        shared_pref.edit().putBoolean("move_mode_car_enable_ble", saved_enable_ble_car_).commit();
        shared_pref.edit().putBoolean("move_mode_walking_enable_ble", saved_enable_ble_walking_).commit();
        shared_pref.edit().putBoolean("move_mode_bicycle_enable_ble", saved_enable_ble_bicycle_).commit();
        shared_pref.edit().putBoolean("move_mode_bus_enable_ble", saved_enable_ble_bus_).commit();
        shared_pref.edit().putBoolean("move_mode_train_enable_ble", saved_enable_ble_train_).commit();

        // Written with putInt, which matches the getInt reads in onCreate.
        shared_pref.edit().putInt("move_mode_car_upload_interval", saved_data_upload_interval_car_).commit();
        shared_pref.edit().putInt("move_mode_walking_upload_interval", saved_data_upload_interval_walking_).commit();
        shared_pref.edit().putInt("move_mode_bicycle_upload_interval", saved_data_upload_interval_bicycle_).commit();
        shared_pref.edit().putInt("move_mode_bus_upload_interval", saved_data_upload_interval_bus_).commit();
        shared_pref.edit().putInt("move_mode_train_upload_interval", saved_data_upload_interval_train_).commit();
        shared_pref.edit().putInt("move_mode_car_area_check_interval", saved_area_check_interval_car_).commit();
        shared_pref.edit().putInt("move_mode_walking_area_check_interval", saved_area_check_interval_walking_).commit();
        shared_pref.edit().putInt("move_mode_bicycle_area_check_interval", saved_area_check_interval_bicycle_).commit();
        shared_pref.edit().putInt("move_mode_bus_area_check_interval", saved_area_check_interval_bus_).commit();
        shared_pref.edit().putInt("move_mode_train_area_check_interval", saved_area_check_interval_train_).commit();

        // The profiles are reset in memory as well. onStop, which follows finish, passes these
        // profiles to savePreferenceMoveProfiles, so changing only the keys would not undo edits
        // made through the profiles.
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).enable_ble_beacon_ = saved_enable_ble_car_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).enable_ble_beacon_ = saved_enable_ble_walking_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).enable_ble_beacon_ = saved_enable_ble_bicycle_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).enable_ble_beacon_ = saved_enable_ble_bus_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).enable_ble_beacon_ = saved_enable_ble_train_;

        // Sets upload_interval_ back on each of the five profiles.
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).upload_interval_ = saved_data_upload_interval_car_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).upload_interval_ = saved_data_upload_interval_walking_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).upload_interval_ = saved_data_upload_interval_bicycle_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).upload_interval_ = saved_data_upload_interval_bus_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).upload_interval_ = saved_data_upload_interval_train_;
        // Sets area_check_interval_ back on each of the five profiles.
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__car)).area_check_interval_ = saved_area_check_interval_car_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__walking)).area_check_interval_ = saved_area_check_interval_walking_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bicycle)).area_check_interval_ = saved_area_check_interval_bicycle_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__bus)).area_check_interval_ = saved_area_check_interval_bus_;
        move_mode_profile_mgr_.getMoveModeProfileByTitle(getString(R.string.navi_drawer_item__mode_changer__train)).area_check_interval_ = saved_area_check_interval_train_;



    }

    /**
     * Writes one mode's BLE flag to that mode's key through shared_preference, which onCreate
     * sets. Only the BLE flag is written here; the interval values stay in the profile objects.
     */
    public void setMoveModeEnableBle( String move_mode_title , boolean flag){
        Log.d("SN","Movemode Title:(" + move_mode_title + ")");
        // Titles are compared ignoring case, and the first match in the car, walking, bicycle, bus
        // and train order wins. A title that matches none of them writes nothing.
        if (move_mode_title.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__car))) {
            shared_preference.edit().putBoolean("move_mode_car_enable_ble", flag).commit();
        } else if (move_mode_title.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__walking))) {
            shared_preference.edit().putBoolean("move_mode_walking_enable_ble", flag).commit();
        } else if (move_mode_title.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__bicycle))) {
            shared_preference.edit().putBoolean("move_mode_bicycle_enable_ble", flag).commit();
        } else if (move_mode_title.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__bus))) {
            shared_preference.edit().putBoolean("move_mode_bus_enable_ble",flag).commit();
        } else if (move_mode_title.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__train))) {
            // The train key is the last match tried.
            shared_preference.edit().putBoolean("move_mode_train_enable_ble", flag).commit();
        }
    }

}
