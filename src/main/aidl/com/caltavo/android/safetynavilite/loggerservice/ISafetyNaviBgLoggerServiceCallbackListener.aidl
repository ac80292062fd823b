package com.caltavo.android.safetynavilite.loggerservice;

/**
 * ロガーサービスから画面への通知 (状態・警告・トースト・移動モードのパラメータ)
 */
interface ISafetyNaviBgLoggerServiceCallbackListener {
    void onConnected();
    void onDisconnected();
    void onNewStatus(String id, double lon, double lat, double correct_lon, double correct_lat, boolean gps_flag,
            int center_connect, long center_counter, String msg1, String msg2, String msg3, String msg4, String msg5,
            String fix_ble_list, String move_ble_list, String trip_id);
    void onNewWarning(int warning_level, String msg1, String msg2, String msg3);
    void onNewToast(String msg);
    String[] getMoveModeParams(String mode_name);
}
