/*
 * Fetches settings for one terminal from a server over HTTP and copies them into the app's default
 * SharedPreferences. The constructor stores the context and identifiers in static fields. run()
 * opens a network connection, so it has to execute off the main thread. It builds the request from
 * term_id_, reads the response line by line, parses each line as a JSON object and hands it to the
 * three setInitSetting helpers. Each helper maps one JSON key to one preference key and writes
 * only when the server marks that entry as forced.
 */
package com.caltavo.android.safetynavilite.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceServerVerify implements Runnable{

    //static ------------------------------------------
    private static String SERVER_URL_ = "http://203.0.113.10/webapi/termsetting?termid=";

    //member------------------------------------------
    static Context context_;
    /**
     * These fields and context_ are static, so constructing a second instance replaces the values
     * that a not-yet-started run() of the first instance will read.
     */
    static String android_id_;
    static String ver_number_;
    static String term_id_;

    //=======================================================================================
    //constructor
    //=======================================================================================
    public PreferenceServerVerify(Context con, String android_id, String ver_number, String term_id) {
        // The context is kept only to look up the default shared preferences inside run().
        context_ = con;
        android_id_ = android_id;
        ver_number_ = ver_number;
        term_id_ = term_id;
    }

    //=======================================================================================
    //override methods
    //=======================================================================================
    @Override
    public void run() {
        HttpURLConnection http_url_connection = null;
        try{
            //URLオブジェクトの作成
            String urlStr = SERVER_URL_  +  term_id_  +  "&termtel=&termversion=";
            // A MalformedURLException raised here is caught below and only logged, so no
            // preference is changed.
            URL url = new URL(urlStr);

            //PreferenceLog
            Log.d("Preference", urlStr);

            //接続
            http_url_connection = (HttpURLConnection)url.openConnection();

            //HTTPコードが200の場合、処理を行う
            if(http_url_connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // Only a 200 status reaches the parsing code; any other status goes to the else
                // branch and leaves every preference as it was.
                Log.d("Preference", "HTTP_OK" );
                //データの読みこみ
                InputStreamReader input_stream_reader = new InputStreamReader(http_url_connection.getInputStream(), "UTF-8");

                // The body is decoded as UTF-8 and read one line at a time.
                BufferedReader buffered_reader = new BufferedReader(input_stream_reader);
                String str;
                // Each line is parsed as its own JSON object and applied in order, so when there
                // are several lines the later ones overwrite earlier writes. An empty body ends
                // the loop at once without writing anything. A line that is not valid JSON throws
                // JSONException out of the loop, which skips all following lines.
                while(true){
                    str = buffered_reader.readLine();
                    if(str == null){
                        break;
                    }

                    //Preference log
                    Log.d("Preference", "Get setting from server");



                    JSONObject result = new JSONObject(str);
                    SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context_);
                    // The password is stored only when the key is present and its text is not
                    // "null"; in every other case the else branch writes the fixed default string
                    // instead.
                    if(result.optString("password", null) != null && result.getString("password").compareTo("null") != 0){
                        Log.d("Preference", "Pass Is not null");
                        // Every write in this loop is its own synchronous commit() on the calling
                        // thread.
                        shared_pref.edit().putString("term_admin_password", result.getString("password")).commit();
                    }
                    else{
                        Log.d("Preference", "Pass is null");
                        shared_pref.edit().putString("term_admin_password", "CHANGE_ME").commit();
                    }


                    //=======================================================================================
                    //Need Change if added parameter
                    //key name and pref name can difference
                    setInitSettingBoolean(result,"ble_car",shared_pref,"move_mode_car_enable_ble");
                    // The JSON key on the left maps to the preference key on the right. A key
                    // absent from the response leaves the existing preference untouched.
                    setInitSettingInt(result,"upload_interval_car",shared_pref,"move_mode_car_upload_interval");
                    setInitSettingInt(result,"areacheck_interval_car",shared_pref,"move_mode_car_area_check_interval");
                    setInitSettingBoolean(result,"ble_walking",shared_pref,"move_mode_walking_enable_ble");
                    setInitSettingInt(result,"upload_interval_walking",shared_pref,"move_mode_walking_upload_interval");
                    setInitSettingInt(result,"areacheck_interval_walking",shared_pref,"move_mode_walking_area_check_interval");
                    setInitSettingBoolean(result,"ble_bicycle",shared_pref,"move_mode_bicycle_enable_ble");
                    setInitSettingInt(result,"upload_interval_bicycle",shared_pref,"move_mode_bicycle_upload_interval");
                    setInitSettingInt(result,"areacheck_interval_bicycle",shared_pref,"move_mode_bicycle_area_check_interval");
                    setInitSettingBoolean(result,"ble_bus",shared_pref,"move_mode_bus_enable_ble");
                    setInitSettingInt(result,"upload_interval_bus",shared_pref,"move_mode_bus_upload_interval");
                    setInitSettingInt(result,"areacheck_interval_bus",shared_pref,"move_mode_bus_area_check_interval");
                    setInitSettingBoolean(result,"ble_train",shared_pref,"move_mode_train_enable_ble");
                    setInitSettingInt(result,"upload_interval_train",shared_pref,"move_mode_train_upload_interval");
                    setInitSettingInt(result,"areacheck_interval_train",shared_pref,"move_mode_train_area_check_interval");
                    // These entries are copied as strings, including the list-type preferences
                    // such as location method and scan interval.
                    setInitSettingString(result,"gps_only",shared_pref,"pref_location_method_list");
                    setInitSettingString(result,"ble_uuid",shared_pref,"pref_fix_ibeacon_uuid_edit1");
                    setInitSettingString(result,"ble_uuid1",shared_pref,"pref_fix_ibeacon_uuid_edit2");
                    setInitSettingString(result,"ble_uuid2",shared_pref,"pref_fix_ibeacon_uuid_edit3");
                    setInitSettingString(result,"ble_uuid3",shared_pref,"pref_fix_ibeacon_uuid_edit4");
                    setInitSettingString(result,"move_ble_uuid",shared_pref,"pref_move_ibeacon_uuid_edit1");
                    setInitSettingString(result,"move_ble_uuid1",shared_pref,"pref_move_ibeacon_uuid_edit2");
                    setInitSettingString(result,"move_ble_uuid2",shared_pref,"pref_move_ibeacon_uuid_edit3");
                    setInitSettingString(result,"move_ble_uuid3",shared_pref,"pref_move_ibeacon_uuid_edit4");

                    setInitSettingString(result,"ble_scan_time",shared_pref,"pref_ibeacon_scan_interval_list");

                    // Server URLs are replaced only when the entry is forced and its value is
                    // non-empty, so the server cannot blank them out.
                    setInitSettingString(result,"server_v1_url",shared_pref,"pref_spatiowl_servername_edit");
                    setInitSettingString(result,"server_v2_url",shared_pref,"pref_spatiowl_server_v2_url_edit");
                    setInitSettingString(result,"server_api_version",shared_pref,"pref_spatiowl_data_upload_api_version_list");
                    setInitSettingString(result,"data_upload_adapter_url",shared_pref,"pref_data_upload_adapter_url_edit");
                    setInitSettingString(result,"metadata_upload_url",shared_pref,"pref_metadata_upload_url_edit");
                    setInitSettingString(result,"moved_ibeacon_upload_url",shared_pref,"pref_moved_ibeacon_upload_url_edit");
                    // For these switches, a forced entry whose value is null resets the switch to
                    // false.
                    setInitSettingBoolean(result,"use_admin_walking",shared_pref,"pref_admin_walking_switch");
                    setInitSettingBoolean(result,"use_map_matching",shared_pref,"pref_use_map_matching_switch");
                    setInitSettingBoolean(result,"log_send_server",shared_pref,"pref_log_send_server_switch");


                }
            }
            else{
                Log.d("Preference", "HTTP NG" );
            }
        } catch (MalformedURLException e) {
            // All three failure kinds are only logged. Preferences committed before the failure
            // stay written.
            e.printStackTrace();
            Log.d("Preference", "MalformedURLException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Preference", "IOException");
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.d("Preference", "JSONException");
        } finally {
            // The connection is still null when the URL could not be built, because the failure
            // happens before openConnection was reached.
            if (http_url_connection != null) {
                http_url_connection.disconnect();
            }
        }
    }

    //=======================================================================================
    //For Boolean
    //=======================================================================================
    private void setInitSettingBoolean(JSONObject pref_obj, String key_name, SharedPreferences shared_pref, String pref_name){
        // Expects an entry shaped like {"force": true, "value": true}. A missing key or force
        // false writes nothing, force true with a value stores it, and force true with a null
        // value stores false. A missing force field or a non-object entry throws JSONException,
        // which is swallowed, so the preference keeps its old value.
        if(pref_obj.has(key_name)){
            try {
                JSONObject one_pref = pref_obj.getJSONObject(key_name);
                if(one_pref.getBoolean("force") && !one_pref.isNull("value")){
                    shared_pref.edit().putBoolean(pref_name, one_pref.getBoolean("value")).commit();
                }
                // This is the complement of the first check, so a forced entry always ends with
                // exactly one write.
                if(one_pref.getBoolean("force") && one_pref.isNull("value")){
                    shared_pref.edit().putBoolean(pref_name, false).commit();
                }
            } catch (JSONException e) {
            }
        }
    }

    //=======================================================================================
    //For String
    //=======================================================================================
    private void setInitSettingString(JSONObject pref_obj, String key_name, SharedPreferences shared_pref, String pref_name){

        Log.d("Preference","KEY:" + key_name);
        // Writes only when force is true and the value is non-null and non-empty, so a forced
        // empty string cannot clear an existing preference.
        if(pref_obj.has(key_name)){
            try {
                JSONObject one_pref = pref_obj.getJSONObject(key_name);
                // getBoolean("force") here throws before the check when force is absent, and the
                // catch below then skips this entry.
                Log.d("Preference", "force:" + one_pref.getBoolean("force") + " value:" + one_pref.getString("value"));
                if(one_pref.getBoolean("force") && !one_pref.isNull("value") && !one_pref.getString("value").isEmpty()){
                    shared_pref.edit().putString(pref_name, one_pref.getString("value")).commit();
                }
            } catch (JSONException e) {
            }
        }
    }

    //=======================================================================================
    //For Int
    //=======================================================================================
    private void setInitSettingInt(JSONObject pref_obj, String key_name, SharedPreferences shared_pref, String pref_name){
        if(pref_obj.has(key_name)){
            try {
                JSONObject one_pref = pref_obj.getJSONObject(key_name);
                // Unlike the boolean helper, a forced null value writes nothing here. A
                // non-numeric value makes getInt throw, which is swallowed and leaves the old
                // value.
                if(one_pref.getBoolean("force") && !one_pref.isNull("value")){
                    shared_pref.edit().putInt(pref_name, one_pref.getInt("value")).commit();
                }
            } catch (JSONException e) {
            }
        }
    }


}
