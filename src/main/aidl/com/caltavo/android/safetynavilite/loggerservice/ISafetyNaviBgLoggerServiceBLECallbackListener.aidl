package com.caltavo.android.safetynavilite.loggerservice;

/**
 * ロガーサービスから BLE 状態画面への通知 (固定・移動 BLE の一覧)
 */
interface ISafetyNaviBgLoggerServiceBLECallbackListener {
    void onConnected();
    void onDisconnected();
    void onNewStatus(in String[] fix_ble_list, in String[] moved_ble_list);
}
