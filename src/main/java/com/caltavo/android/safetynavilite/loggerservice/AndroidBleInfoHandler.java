/*
 * Turns iBeacon advertisements seen in Bluetooth LE scans into periodic log lines,
 * position-correction input and server uploads for a background logging service. The constructor
 * loads a local in-room beacon table and starts a one-shot download of a fixed-beacon table, and
 * both are handed to the parent's location correction matcher. start() opens an append-mode log
 * and launches two worker threads, and once the session controller reports fresh it begins
 * repeated scan windows. The scan callback parses each advertisement into AdvertiseData and files
 * it into one of two concurrent maps by target UUID. Each worker drains its map once per scan
 * interval, fixed beacons going to the log, the matcher and the session, moved beacons to the log
 * and a JSON upload; stop() ends the loops and closes the log.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.caltavo.android.safetynavilite.datauploader.ISessionController;
import com.caltavo.android.safetynavilite.datauploader.SendURLEncodedJsonData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested classes are inner (non-static) classes, so each instance needs an enclosing handler
 * and reads its thresholds NEAR_LEVEL, MOVED_IMMEDIATE_LEVEL and MOVED_NEAR_LEVEL directly.
 */
public class AndroidBleInfoHandler {

    /**
     *  各フィールドの値の説明
     *
     * AdvertiseData Field:
     *      flags_length_ / flags_type_ / flags_data_
     *          Advertiseデータ先頭のFlags部分の値を格納します。
     *
     *      data_length_ / data_type_ / company_id_
     *          Flagsに続くデータ部の長さ・種別・Company IDを格納します。
     *
     *      proximity_uuid_
     *          iBeacon UUID（16byte）をbyte配列のまま格納します。
     *
     *      major_
     *          iBeacon Major値（2byte）を格納します。
     *
     *      minor_
     *          iBeacon Minor値（2byte）を格納します。
     *
     *      rssi_at_1m_
     *          1mの距離での受信信号強度の基準値を格納します。
     *
     *  Value Field:
     *      rssi_
     *          Signal Strength Value（受信信号強度）が設定されています。
     *
     *      address_
     *          BluetoothデバイスのMac Addressを格納します。
     *
     *      name_
     *          Bluetoothデバイスの名称を示す文字列を格納します。
     *
     *  Value Field(計算値):
     *      predict_dist_range_
     *          rssi_,rssi_at_1m_により予測した距離区分を数値として設定します。
     *          0:immediate, 1:near, 2:far, 3:unknown（rssi_at_1m_が0の場合）
     *      predict_dist_range_str_
     *          predict_dist_range_がどの程度の値を意味しているかを文字列で設定します。
     *          "i":immediate, "n":near, "f":far, "u":unknown
     *
     *      rssi_ratio_
     *          rssi_at_1m_が0の場合に100.0が設定されます。
     *
     */

    public class AdvertiseData {

        /**
         * Fixed-size buffers filled by System.arraycopy at fixed offsets in the constructor; each
         * size must match its copy length or the copy throws.
         */
        byte[]      company_id_ = new byte[2];
        byte[]      unknown_ = new byte[2];
        byte[]      proximity_uuid_ = new byte[16];
        byte[]      major_ = new byte[2];
        byte[]      minor_ = new byte[2];

        byte        flags_length_;
        byte        flags_type_;
        byte        flags_data_;
        byte        data_length_;
        byte        data_type_;
        /**
         * Held as a signed byte, so a raw 0xC5 reads as -59, and the comparisons against rssi_
         * work in negative dBm; zero is treated as "no calibration" and forces the unknown range.
         */
        byte        rssi_at_1m_;

        String      address_;       // 本システムでは現状意味なし
        String      name_;          // 本システムでは現状意味なし
        /**
         * Signal strength passed in by the scan callback, in dBm, normally negative.
         */
        int         rssi_;

        double      rssi_ratio_;
        public int         predict_dist_range_;    // 0:immediate, 1:near, 2:far, 3:unknown
        public String      predict_dist_range_str_;


        /**
         * Slices the scan record at fixed offsets with no check of its type bytes, so any record
         * of 30 bytes or more is read as an iBeacon layout. A shorter record returns at once:
         * every byte stays zero, name and address stay null, and calcPredictDistRange is skipped,
         * so predict_dist_range_ stays 0 and predict_dist_range_str_ stays null.
         */
        AdvertiseData(byte[] raw_data, int rssi, String name, String addr) {
            if(raw_data.length < 30) return;
            flags_length_ = raw_data[0];
            flags_type_ = raw_data[1];
            flags_data_ = raw_data[2];
            data_length_ = raw_data[3];
            data_type_ = raw_data[4];
            // Layout used: bytes 0-2 flags, 3-4 length and type, 5-6 company id, 7-8 copied as is,
            // 9-24 UUID, 25-26 major, 27-28 minor, 29 calibrated 1 m power.
            System.arraycopy(raw_data, 5, company_id_, 0, 2);
            System.arraycopy(raw_data, 7, unknown_, 0, 2);
            System.arraycopy(raw_data, 9, proximity_uuid_, 0, 16);
            System.arraycopy(raw_data, 25, major_, 0, 2);
            System.arraycopy(raw_data, 27, minor_, 0, 2);
            rssi_at_1m_ = raw_data[29];

            address_ = addr;
            name_ = name;
            rssi_ = rssi;

            // The range is first computed with the fixed-beacon thresholds; the scan callback
            // recomputes it with reCulcPredictDistRange for moved-beacon targets.
            calcPredictDistRange();
        }

        /**
         * Uses the 1 m power as the immediate boundary and NEAR_LEVEL (15) below it as the near
         * boundary. With rssi_at_1m_ -59: rssi -50 is above -59, so immediate; rssi -65 is above
         * -74, so near; rssi -80 is far. rssi_ratio_ is only written in the unknown branch.
         */
        private void calcPredictDistRange() {
            if(rssi_at_1m_ == 0) {
                rssi_ratio_ = 100.0;
                predict_dist_range_ = BLEListItem.RANGE_UNKNOWN;
                predict_dist_range_str_ = BLEListItem.RANGE_UNKNOWN_STR;
            }else if(rssi_ > rssi_at_1m_) {
                predict_dist_range_= BLEListItem.RANGE_IMMEDIATE;
                predict_dist_range_str_ = BLEListItem.RANGE_IMMEDIATE_STR;
            }else if(rssi_ > (rssi_at_1m_ - NEAR_LEVEL)) {
                predict_dist_range_= BLEListItem.RANGE_NEAR;
                predict_dist_range_str_ = BLEListItem.RANGE_NEAR_STR;
            }else {
                predict_dist_range_= BLEListItem.RANGE_FAR;
                predict_dist_range_str_ = BLEListItem.RANGE_FAR_STR;
            }
        }

        /**
         * Same scheme as calcPredictDistRange with wider bands for moved beacons: immediate above
         * at1m-10, near above at1m-15. With at1m -59: rssi -65 is above -69, so immediate (it
         * would be near under the fixed rule); -72 is near; -75 is far.
         */
        void reCulcPredictDistRange() {
            if(rssi_at_1m_ == 0) {
                rssi_ratio_ = 100.0;
                predict_dist_range_ = BLEListItem.RANGE_UNKNOWN;
                predict_dist_range_str_ = BLEListItem.RANGE_UNKNOWN_STR;
            }else if(rssi_ > (rssi_at_1m_ - MOVED_IMMEDIATE_LEVEL)) {
                predict_dist_range_= BLEListItem.RANGE_IMMEDIATE;
                predict_dist_range_str_ = BLEListItem.RANGE_IMMEDIATE_STR;
            }else if(rssi_ > (rssi_at_1m_ - MOVED_NEAR_LEVEL)) {
                predict_dist_range_= BLEListItem.RANGE_NEAR;
                predict_dist_range_str_ = BLEListItem.RANGE_NEAR_STR;
            }else {
                predict_dist_range_= BLEListItem.RANGE_FAR;
                predict_dist_range_str_ = BLEListItem.RANGE_FAR_STR;
            }
        }

        /**
         * Renders the 16 UUID bytes as 32 uppercase hex digits with no dashes, padding each byte
         * to two digits, e.g. byte 0x0A gives "0A" and 0xE2 gives "E2". The scan callback compares
         * this string case-insensitively to the target UUIDs.
         */
        String getUUIDHexString() {
            StringBuffer  str_buff = new StringBuffer();
            for(byte one_data : proximity_uuid_){
                if((one_data &0xFF) < 0x10) {
                    str_buff.append("0" + Integer.toHexString(one_data & 0xFF).toUpperCase());
                }else {
                    str_buff.append(Integer.toHexString(one_data & 0xFF).toUpperCase());
                }
            }
            return str_buff.toString();
        }

        /**
         * Big-endian 16-bit value; masking with 0xFF stops negative bytes from sign-extending,
         * e.g. {0x01, 0x02} gives 258 and {0xFF, 0xFF} gives 65535.
         */
        int getMajor() {
            return ((major_[0] & 0xFF) * 256) + (major_[1] & 0xFF);
        }

        int getMinor() {
            return ((minor_[0] & 0xFF) * 256) + (minor_[1] & 0xFF);
        }

        /**
         * Returns the signed value, e.g. -59, not the raw unsigned byte.
         */
        int getRssiAt1m() {
            return rssi_at_1m_;
        }

        int getRssi() {
            return rssi_;
        }

        String getName() {
            return name_;
        }

        String getAddress() {
            return address_;
        }
    }

    /**
     * Immutable-by-convention snapshot of one beacon reading, built by the drain threads from
     * AdvertiseData for sorting, matching, session storage and JSON upload.
     */
    public class BLEListItem {

        public static final int RANGE_IMMEDIATE = 0;
        public static final int RANGE_NEAR = 1;
        public static final int RANGE_FAR = 2;
        public static final int RANGE_UNKNOWN = 3;

        public static final String RANGE_IMMEDIATE_STR = "i";
        public static final String RANGE_NEAR_STR = "n";
        public static final String RANGE_FAR_STR = "f";
        public static final String RANGE_UNKNOWN_STR = "u";

        /**
         * major and minor are kept both as lowercase unpadded hex text and as ints; the text forms
         * feed the JSON upload and the ints feed the detail strings.
         */
        private String  uuid;
        private String  major;
        private int     major_int;
        private String  minor;
        private int     minor_int;
        private int     range;
        private int     diff_rssi;
        private int     rssi;
        private int     rssi_1m;
        private Date    update_time;

        /**
         * Leaves major_int, minor_int, rssi and rssi_1m at zero, so getDiffRssi returns 0 for
         * items built this way.
         */
        public BLEListItem(String _uuid, String _major, String _minor, int _range) {
            uuid = _uuid;
            major = _major;
            minor = _minor;
            range = _range;
        }

        public BLEListItem(AdvertiseData advdata) {
            uuid = advdata.getUUIDHexString();
            // Integer.toHexString gives lowercase hex without padding, e.g. 258 becomes "102";
            // getMajorLen4 pads it later.
            major = Integer.toHexString(advdata.getMajor());
            major_int = advdata.getMajor();
            minor = Integer.toHexString(advdata.getMinor());
            minor_int = advdata.getMinor();
            rssi = advdata.getRssi();
            rssi_1m = advdata.getRssiAt1m();
            // Copies the range as already computed, so moved-beacon items carry the
            // reCulcPredictDistRange result.
            range = advdata.predict_dist_range_;
        }

        public String getUuid() {
            return uuid;
        }

        public String getMajor() {
            return major;
        }

        /**
         * Left-pads the hex text with zeros to four characters, e.g. "102" becomes "0102" and "a"
         * becomes "000a". A longer string makes add0 negative, so nothing is added; values from
         * getMajor never exceed four hex digits.
         */
        public String getMajorLen4() {
            StringBuffer sb = new StringBuffer();
            int add0 = 4 - major.length();
            for (int i = 0; i < add0; i++) sb.append("0");
            sb.append(major);
            return sb.toString();
        }

        public int getMajorInt() {
            return major_int;
        }

        public String getMinor() {
            return minor;
        }

        public String getMinorLen4() {
            StringBuffer sb = new StringBuffer();
            int add0 = 4 - minor.length();
            for (int i = 0; i < add0; i++) sb.append("0");
            sb.append(minor);
            return sb.toString();
        }

        public int getMinorInt() {
            return minor_int;
        }

        public int getRange() {
            return range;
        }

        /**
         * RANGE_UNKNOWN and any value outside 0-3 both map to "u".
         */
        public String getRangeStr() {
            switch(range) {
                case RANGE_IMMEDIATE:
                    return RANGE_IMMEDIATE_STR;
                case RANGE_NEAR:
                    return RANGE_NEAR_STR;
                case RANGE_FAR:
                    return RANGE_FAR_STR;
                case RANGE_UNKNOWN:
                default:
                    return RANGE_UNKNOWN_STR;
            }
        }

        /**
         * Computed on each call from rssi and rssi_1m; the diff_rssi field is never consulted.
         * Example: rssi -50 with at1m -59 gives 9, and rssi -65 gives -6.
         */
        public int getDiffRssi() {
            return rssi - rssi_1m;
        }

        public int getRssi() {
            return rssi;
        }

        public int getRssiAt1m() {
            return rssi_1m;
        }

        public void setUpdateTime(Date update_time_) {
            update_time = update_time_;
        }

        public Date getUpdateTime() {
            return update_time;
        }
    }

    /**
     * Orders items by getDiffRssi descending, so the beacon most above its 1 m power comes first:
     * diffs 9 and -6 sort as 9, -6. Equal diffs return 0, and Collections.sort is stable, so they
     * keep their map iteration order.
     */
    public class BLEListItemComparator implements Comparator<BLEListItem> {

        @Override
        public int compare(BLEListItem item1, BLEListItem item2) {
            int diff_rssi1 = item1.getDiffRssi();
            int diff_rssi2 = item2.getDiffRssi();
            if (diff_rssi1 < diff_rssi2) return 1;
            else if (diff_rssi1 == diff_rssi2) return 0;
            else return -1;
        }
    }

    /**
     * One row of the downloaded fixed-beacon table: two major/minor pairs plus a group id, passed
     * as a list to the location correction matcher.
     */
    public class FixBLEInfoListItem {

        int major1;
        int minor1;
        int major2;
        int minor2;
        String group_id;

        public FixBLEInfoListItem(int _major1, int _minor1, int _major2, int _minor2, String _group_id) {
            major1 = _major1;
            minor1 = _minor1;
            major2 = _major2;
            minor2 = _minor2;
            group_id = _group_id;
        }

        public int getMajor1() {
            return major1;
        }

        public int getMinor1() {
            return minor1;
        }

        public int getMajor2() {
            return major2;
        }

        public int getMinor2() {
            return minor2;
        }

        public String getGroupId() {
            return group_id;
        }
    }

    /**
     * One row of the in-room table read in the constructor: a beacon's major and minor with a
     * latitude and longitude.
     */
    public class FixBLEInfoListItem_InRoom {
        int major;
        int minor;
        double lat;
        double lng;

        public FixBLEInfoListItem_InRoom(int _major, int _minor, double _lat, double _lng) {
            major = _major;
            minor = _minor;
            lat = _lat;
            lng = _lng;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Obtained once in the constructor; scanLeDevice starts and stops scans on it.
     */
    private BluetoothAdapter                mBluetoothAdapter;

    /**
     * dB offsets below the 1 m power that separate range bands: NEAR_LEVEL for fixed beacons, the
     * MOVED_ pair for moved ones.
     */
    private final int                       NEAR_LEVEL = 15;
    private final int                       MOVED_IMMEDIATE_LEVEL = 10;
    private final int                       MOVED_NEAR_LEVEL = 15;

    /**
     * Opened in append mode by start(), written by both drain threads, and flushed and closed by
     * stop().
     */
    PrintWriter                             ble_data_writer_;
    /**
     * Supplied to start(); isFresh() gates the scan start and both drain loops, and it also
     * supplies the position, terminal id and motion values for logs and uploads.
     */
    ISessionController                      session_controller_;

    private SafetyNaviBgLoggerService       parent_service_;
    private static String                   SERVER_URL_ = "http://203.0.113.10/webapi/ftaglist";
    /**
     * Upload endpoint for moved-beacon JSON, set by start().
     */
    private String                          move_ble_server_url_ = null;

    /**
     * Polled by every worker loop and by startBLEScan; set by stop(), reset by start().
     */
    boolean                                 exit_flag_ = false;
    /**
     * Tracks whether a scan window is open so the rescan loop only starts a scan when none is
     * running.
     */
    boolean                                 ble_scanning_flag_ = false;
    boolean                                 device_ble_support_ = true;

    /**
     * Both arrays must be non-null before scanning begins: start() logs them by index and the scan
     * callback iterates them on every advertisement.
     */
    String[]                                move_target_uuid_ = null;
    String[]                                fix_target_uuid_ = null;
    int                                     data_upload_interval_ = 1000;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this handler; startBLEScan runs on that thread.
     */
    Handler                                 delay_handler_ = new Handler();

    /**
     * Serves as both the length of each scan window and the sleep between drain cycles, in
     * milliseconds.
     */
    int                                     ble_re_scan_interval_ = 1000;
    /**
     * Incremented once per matching target per advertisement, so a UUID listed in both target
     * arrays counts twice.
     */
    public long                                    scan_counter_ = 0;
    /**
     * Keyed "UUID-majorhex-minorhex", so a later reading of the same beacon overwrites the earlier
     * one and each drain sees only the last reading per beacon. Created lazily by
     * scanLeDevice(true), emptied by the drain threads, and replaced with fresh maps while the
     * session is not fresh.
     */
    private volatile ConcurrentHashMap<String, AdvertiseData>       fix_ble_advertise_list_;
    private volatile ConcurrentHashMap<String, AdvertiseData>       moved_ble_advertise_list_;
    /**
     * Hold "NON" until the first fresh drain cycle stores a snapshot from getFixBLEList or
     * getMovedBLEList.
     */
    String                                  last_fix_ble_list_ = "NON";
    String                                  last_moved_ble_list_ = "NON";
    /**
     * Human-readable detail strings rebuilt on every drain cycle, in sorted order.
     */
    String[]                                last_fix_ble_detail_list = null;
    String[]                                last_moved_ble_detail_list = null;

    /**
     * Filled by FixBLEDataDownloaderThread on its own thread and handed by reference to the
     * matcher once the download ends.
     */
    private ArrayList<FixBLEInfoListItem>   fix_ble_information_list_;
    private ArrayList<FixBLEInfoListItem_InRoom>    fix_ble_inroom_list_;

    /**
     * When true, every moved-beacon sighting may trigger a spoken and on-screen warning, throttled
     * through last_warn_time_.
     */
    boolean                                 is_car_mode_ = false;
    /**
     * Null until the first warning, which lets the first sighting warn at once.
     */
    Date                                    last_warn_time_ = null;

    /**
     * Must be built on a thread with a Looper because of delay_handler_. Reads the in-room table
     * from the given stream and closes it; the caller keeps no use of the stream.
     */
    public AndroidBleInfoHandler(SafetyNaviBgLoggerService parent, InputStream fixBLEInRoomList_is) {

        parent_service_ = parent;

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) parent.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Only recorded here; start() returns -2 and stop() does nothing when BLE is unsupported.
        if (!parent.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            device_ble_support_ = false;
        }

        fix_ble_information_list_ = new ArrayList<FixBLEInfoListItem>();
        // The download runs concurrently with the in-room parsing below, and its list reaches the
        // matcher whenever the download ends.
        new Thread(new FixBLEDataDownloaderThread()).start();

        fix_ble_inroom_list_ = new ArrayList<FixBLEInfoListItem_InRoom>();
        // Each line is "major,minor,lat,lng"; lines starting with "#" are comments and a line
        // starting with "major" is the header.
        BufferedReader br = new BufferedReader(new InputStreamReader(fixBLEInRoomList_is));
        try {

            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) continue;
                if (line.startsWith("major")) continue;
                String[] line_items = line.split(",");
                // Rows with fewer than four fields are skipped; any extra fields are ignored.
                if (line_items.length < 4) continue;

                int major;
                int minor;
                double lat;
                double lng;
                try {
                    // A "0x" prefix selects hex, otherwise decimal, e.g. "0x10,5,1.5,2.5" gives
                    // major 16 and minor 5.
                    if (line_items[0].startsWith("0x"))
                        major = Integer.parseInt(line_items[0].replace("0x", ""), 16);
                    else major = Integer.parseInt(line_items[0]);

                    if (line_items[1].startsWith("0x"))
                        minor = Integer.parseInt(line_items[1].replace("0x", ""), 16);
                    else minor = Integer.parseInt(line_items[1]);

                    lat = Double.parseDouble(line_items[2]);
                    lng = Double.parseDouble(line_items[3]);
                } catch (Exception ex) {
                    continue;
                }
                FixBLEInfoListItem_InRoom one_item = new FixBLEInfoListItem_InRoom(major, minor, lat, lng);
                fix_ble_inroom_list_.add(one_item);
            }
        } catch (IOException e) {
            // A read error stops parsing but keeps the rows already added; the finally block
            // closes the reader either way.
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The matcher may not exist yet; in that case the in-room list is kept here but never
        // delivered from this constructor.
        if(parent_service_.getLocationCorrectionMatching()!=null) parent_service_.getLocationCorrectionMatching().setFixBLEInRoomInformationList(fix_ble_inroom_list_);
    }

    /**
     * Formats each byte as two lowercase hex digits followed by a space, e.g. {0x02, 0x1A} gives
     * "02 1a ".
     */
    private String scanRecordToString(byte[] scanRecord) {
        StringBuffer  str_buff = new StringBuffer();
        for(int i=0;i<scanRecord.length;++i){
            if((scanRecord[i] & 0xFF)<0x10) {
                str_buff.append("0");
                str_buff.append(Integer.toHexString(scanRecord[i] & 0xFF));
            }else {
                str_buff.append(Integer.toHexString(scanRecord[i] & 0xFF));
            }

            str_buff.append(" ");
        }
        return str_buff.toString();
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Runs for every advertisement during a scan window. It parses the record once and stores
        // it in each map whose target list contains its UUID, so the two maps hold only target
        // beacons.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) {
            AdvertiseData advertise_data = new AdvertiseData(scanRecord, rssi ,device.getName(), device.getAddress());
            // Fixed targets keep the range computed in the constructor.
            for(String one_target : fix_target_uuid_) {
                if (advertise_data.getUUIDHexString().equalsIgnoreCase(one_target)) {
                    ++scan_counter_;
                    // Key example: UUID "E2...", major 258, minor 42 gives "E2...-102-2a".
                    fix_ble_advertise_list_.put(advertise_data.getUUIDHexString() + "-" + Integer.toHexString(advertise_data.getMajor()) + "-" + Integer.toHexString(advertise_data.getMinor()), advertise_data);
                }
            }
            // reCulcPredictDistRange changes the same object that may already sit in the fixed
            // map, so a UUID in both target lists ends up with the moved-beacon range in both
            // maps.
            for(String one_target : move_target_uuid_) {
                if (advertise_data.getUUIDHexString().equalsIgnoreCase(one_target)) {
                    ++scan_counter_;
                    advertise_data.reCulcPredictDistRange();
                    moved_ble_advertise_list_.put(advertise_data.getUUIDHexString() + "-" + Integer.toHexString(advertise_data.getMajor()) + "-" + Integer.toHexString(advertise_data.getMinor()), advertise_data);
                    // Warnings are throttled to one per 11 seconds: a sighting at t=0 warns, one
                    // at t=5 s is silent, and one at t=12 s warns again and resets the timer.
                    if(is_car_mode_) {
                        Date now = new Date();
                        if(last_warn_time_ == null || ((now.getTime() - last_warn_time_.getTime()) > 11000L)) {
                            Log.d("SN", "#### Direct BLE Sense Warning");
                            parent_service_.sendWarningToView("近くに", "子供が","通学しています。");
                            parent_service_.speechJapaneseText("近くに子供がいます", false);
                            last_warn_time_ = now;
                        }
                    }
                }
            }
        }
    };

    // セッションが有効になるまで5秒毎に待機し、有効になったらスキャンを開始する
    private final Runnable startBLEScan = new Runnable() {
        // Polls every 5 seconds on the handler's thread until the session is fresh, then opens the
        // first scan window and starts the rescan loop exactly once.
        @Override
        public void run() {
            if (session_controller_.isFresh()) {
                scanLeDevice(true);
                new Thread(new BLERescanStarterThread()).start();
            } else if (!exit_flag_) {
                // Stops re-posting once exit_flag_ is set; stop() also removes any pending post.
                delay_handler_.postDelayed(AndroidBleInfoHandler.this.startBLEScan, 5000);
            }
        }
    };

    /**
     * Returns 0 on success and -2 when BLE is unsupported or the log file cannot be opened. The
     * target arrays, intervals and upload URL are stored before the BLE check, so they change even
     * when -2 is returned. Scanning starts no sooner than 5 seconds after the call.
     */
    public int start(String log_file_name, ISessionController controller, String[] fix_ibeacon_uuid, String[] move_ibeacon_uuid, int scan_interval, int data_upload_interval, String move_ble_server_url) {
        fix_target_uuid_ = fix_ibeacon_uuid;
        move_target_uuid_ = move_ibeacon_uuid;
        ble_re_scan_interval_ = scan_interval;
        data_upload_interval_ = data_upload_interval;
        move_ble_server_url_ = move_ble_server_url;
        Log.d("BLE", "Call start() ");
        int i;
        for(i=0;i<fix_target_uuid_.length;++i) {
            Log.d("FixBLE", "TargetFixBLE:" + fix_target_uuid_[i]);
        }
        for(i=0;i<move_target_uuid_.length;++i) {
            Log.d("MovedBLE", "TargetMoveBLE:" + move_target_uuid_[i]);
        }

        // Returns before session_controller_ is set and before any thread starts.
        if (!device_ble_support_) {
            Log.d("BLE", "This device Not Support!!");
            return -2;
        }

        session_controller_ = controller;
        exit_flag_ = false;

        // Opened for append, so successive start() calls add to the same file.
        File bleLogFile = new File(log_file_name);
        try {
            ble_data_writer_ = new PrintWriter(new BufferedWriter(new FileWriter(bleLogFile, true)));
        } catch (IOException e) {
            return -2;
        }

        // The drain threads start at once; until the session is fresh they only sleep and replace
        // their maps with empty ones.
        new Thread(new FixBLEListSaveThread()).start();
        new Thread(new MovedBLEListSendThread()).start();
        delay_handler_.postDelayed(startBLEScan, 5000);

        return 0;
    }

    /**
     * Only acts when BLE is supported. The worker threads finish their current sleep before they
     * see exit_flag_, so a drain thread may still try to print to the closed writer once.
     */
    public void stop() {
        Log.d("BLE", "Call stop()");
        if(device_ble_support_) {
            exit_flag_ = true;
            delay_handler_.removeCallbacks(startBLEScan);
            scanLeDevice(false);
            if (ble_data_writer_ != null) {
                ble_data_writer_.flush();
                ble_data_writer_.close();
            }
        }
    }

    /**
     * Always uses the same callback object, so stopLeScan matches the earlier startLeScan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The maps are created only when missing, so they survive from one scan window to the
            // next.
            if(fix_ble_advertise_list_ == null)
                fix_ble_advertise_list_ = new ConcurrentHashMap<String, AdvertiseData>();
            if(moved_ble_advertise_list_ == null)
                moved_ble_advertise_list_ = new ConcurrentHashMap<String, AdvertiseData>();
            ble_scanning_flag_ = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            ble_scanning_flag_ = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Cycles scanning off and on: a 200 ms gap, then a window of ble_re_scan_interval_ ms. With
     * 1000 ms each cycle lasts about 1.2 s with the radio scanning for about 1 s.
     */
    class BLERescanStarterThread implements Runnable {

        @Override
        public void run() {

            while (exit_flag_ == false) {
                try {
                    Thread.sleep(200);
                } catch (Exception tex) {
                }

                // Exit is checked again after the gap so that a stop() during the sleep does not
                // reopen a scan.
                if (ble_scanning_flag_ == false && exit_flag_ == false) {
                    scanLeDevice(true);
                }
                try {
                    Thread.sleep(ble_re_scan_interval_);
                } catch (Exception tex) {
                }
                // Closes the window every cycle, including the last one after exit is requested.
                scanLeDevice(false);
            }
        }
    }

    /**
     * Once per scan interval, while the session is fresh, drains the fixed-beacon map into log
     * lines and a sorted BLEListItem list for the matcher and the session.
     */
    class FixBLEListSaveThread implements Runnable {

        @Override
        public void run() {
            Log.d("BLE", "running FixBLEListSaveThread");
            while (exit_flag_ == false) {
                try {
                    Thread.sleep(ble_re_scan_interval_);
                } catch (Exception tex) {
                }

                if (session_controller_.isFresh() == true) {
                    // The snapshot string is taken before draining, so it reflects the readings
                    // gathered in this interval.
                    last_fix_ble_list_ = getFixBLEList();

                    ArrayList<BLEListItem> detected_fix_ble_list = new ArrayList<BLEListItem>();

                    try {
                        // values() on a ConcurrentHashMap never returns null, so this test always
                        // passes; a map still null before the first scan throws here, and the
                        // catch below ends the cycle.
                        if (fix_ble_advertise_list_.values() != null) {
                            Iterator<AdvertiseData> fix_ble_iterator = fix_ble_advertise_list_.values().iterator();

                            Date now = new Date();
                            // One timestamp and one position are shared by every line written in
                            // this batch.
                            SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String date_string = simple_date_format.format(now);
                            String lat_string = Double.toString(session_controller_.getLat());
                            String lon_string = Double.toString(session_controller_.getLon());

                            while (fix_ble_iterator.hasNext()) {
                                AdvertiseData one_adv = fix_ble_iterator.next();
                                // Removing through the iterator drains the map, so each reading is
                                // reported once. Entries added during iteration may or may not be
                                // seen, since ConcurrentHashMap iterators are weakly consistent.
                                fix_ble_iterator.remove();
                                // CSV line: time,FixBLE,lat,lon,UUID,major,minor,rssi,at1m, with
                                // major and minor in decimal.
                                ble_data_writer_.println(date_string + ",FixBLE," + lat_string + "," + lon_string + ","
                                        + one_adv.getUUIDHexString() + "," + one_adv.getMajor() + "," + one_adv.getMinor() + ","
                                        + one_adv.getRssi() + "," + one_adv.getRssiAt1m());
                                detected_fix_ble_list.add(new BLEListItem(one_adv));
                            }

                            Log.d("FixBLE", "ListLength:" + detected_fix_ble_list.size());

                            // Strongest beacon relative to its 1 m power first.
                            Collections.sort(detected_fix_ble_list, new BLEListItemComparator());

                            ArrayList<String> fix_ble_list_str_array = new ArrayList<String>();
                            for (BLEListItem one_fix : detected_fix_ble_list) {
                                fix_ble_list_str_array.add(new String("Major[" + one_fix.getMajorInt() + "] Minor[" + one_fix.getMinorInt() + "] at1m[" + one_fix.getRssiAt1m() + "] RSSI[" + one_fix.getRssi() + "]"));
                            }
                            last_fix_ble_detail_list = new String[detected_fix_ble_list.size()];
                            fix_ble_list_str_array.toArray(last_fix_ble_detail_list);
                        }
                        // Called even when the list is empty, so the matcher and the session learn
                        // that no fixed beacon was seen this interval.
                        parent_service_.getLocationCorrectionMatching().setFixBLEList(detected_fix_ble_list, parent_service_.matching_is_bleonly_);
                        session_controller_.setFixBLE(detected_fix_ble_list);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // While the session is stale, readings gathered so far are discarded by
                    // swapping in an empty map.
                    fix_ble_advertise_list_ = new ConcurrentHashMap<String, AdvertiseData>();
                }
            }
        }
    }

    /**
     * Same drain cycle as FixBLEListSaveThread for moved beacons, but the result goes to a JSON
     * upload instead of the matcher and the session.
     */
    class MovedBLEListSendThread implements Runnable {

        @Override
        public void run() {
            Log.d("BLE", "running MovedBLEListSaveThread");
            while (exit_flag_ == false) {
                try {
                    Thread.sleep(ble_re_scan_interval_);
                } catch (Exception tex) {
                }

                if (session_controller_.isFresh() == true) {
                    last_moved_ble_list_ = getMovedBLEList();

                    ArrayList<BLEListItem> detected_moved_ble_list = new ArrayList<BLEListItem>();
                    try {
                        if (moved_ble_advertise_list_.values() != null) {
                            Iterator<AdvertiseData> moved_ble_iterator = moved_ble_advertise_list_.values().iterator();

                            Date now = new Date();
                            SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String date_string = simple_date_format.format(now);
                            String lat_string = Double.toString(session_controller_.getLat());
                            String lon_string = Double.toString(session_controller_.getLon());

                            while (moved_ble_iterator.hasNext()) {
                                AdvertiseData one_adv = moved_ble_iterator.next();
                                moved_ble_iterator.remove();
                                ble_data_writer_.println(date_string + ",MoveBLE," + lat_string + "," + lon_string + ","
                                        + one_adv.getUUIDHexString() + "," + one_adv.getMajor() + "," + one_adv.getMinor() + ","
                                        + one_adv.getRssi() + "," + one_adv.getRssiAt1m());
                                detected_moved_ble_list.add(new BLEListItem(one_adv));
                            }

                            Log.d("MovedBLE", "ListLength:" + detected_moved_ble_list.size());

                            Collections.sort(detected_moved_ble_list, new BLEListItemComparator());

                            ArrayList<String> moved_ble_list_str_array = new ArrayList<String>();
                            for (BLEListItem one_moved : detected_moved_ble_list) {
                                moved_ble_list_str_array.add(new String("Major[" + one_moved.getMajorInt() + "] Minor[" + one_moved.getMinorInt() + "] at1m[" + one_moved.getRssiAt1m() + "] RSSI[" + one_moved.getRssi() + "]"));
                            }
                            last_moved_ble_detail_list = new String[detected_moved_ble_list.size()];
                            moved_ble_list_str_array.toArray(last_moved_ble_detail_list);
                        }
                    } catch (Exception ex) {
                        // Failures while draining are swallowed silently, unlike the fixed-beacon
                        // thread, which prints them.
                        ;
                    }

                    // Uploads only when at least one moved beacon was seen in this interval.
                    if (detected_moved_ble_list.size() != 0) {

                        try {
                            Date now = new Date();
                            SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String date_string = simple_date_format.format(now);

                            // Body: id, time, lat, lon, accuracy, velocity, bearing and an "mtags"
                            // array of {uuid, major, minor, range}. The array is attached before
                            // it is filled, and JSONObject keeps the same array reference.
                            JSONObject send_json = new JSONObject();

                            JSONArray metatags = new JSONArray();
                            send_json.put("id", session_controller_.getTerminalID());
                            send_json.put("time", date_string);
                            send_json.put("lat", session_controller_.getLat());
                            send_json.put("lon", session_controller_.getLon());
                            send_json.put("accuracy", session_controller_.getAccuracy());
                            send_json.put("velocity", session_controller_.getVelocity());
                            send_json.put("bearing", session_controller_.getBearing());
                            send_json.put("mtags", metatags);
                            for (BLEListItem one_ble : detected_moved_ble_list) {
                                JSONObject one_obj = new JSONObject();
                                one_obj.put("uuid", one_ble.getUuid());
                                // Major and minor are sent as four-digit lowercase hex, e.g. 258
                                // becomes "0102"; range is one of "i", "n", "f", "u".
                                one_obj.put("major", one_ble.getMajorLen4());
                                one_obj.put("minor", one_ble.getMinorLen4());
                                one_obj.put("range", one_ble.getRangeStr());
                                metatags.put(one_obj);
                            }

                            // The send runs on this worker thread, so a slow server delays the
                            // next drain cycle.
                            SendURLEncodedJsonData send_json_data = new SendURLEncodedJsonData(move_ble_server_url_);
                            send_json_data.addJSON(send_json);
                            int result = send_json_data.send();
                            Log.d("MovedBLE", "Send Response(" + result + ")");

                        } catch (JSONException ex) {
                            ;
                        }
                    }
                } else {
                    // Stale-session readings are discarded as in the fixed-beacon thread.
                    moved_ble_advertise_list_ = new ConcurrentHashMap<String, AdvertiseData>();
                }
            }
        }
    }

    /**
     * Returns "NON" when the map is missing or empty; otherwise lists hex major:minor:range
     * entries in map order with a trailing comma, e.g. major 1, minor 42, range "n" gives
     * "[1:2a:n,]".
     */
    public String getFixBLEList() {
        if(fix_ble_advertise_list_ == null || fix_ble_advertise_list_.size() == 0)
            return "NON";
        else {
            StringBuffer ble_list_buff = new StringBuffer();
            Enumeration<AdvertiseData> list = fix_ble_advertise_list_.elements();
            ble_list_buff.append("[");
            while (list.hasMoreElements()) {
                AdvertiseData one = list.nextElement();
                ble_list_buff.append(Integer.toHexString(one.getMajor()) + ":" + Integer.toHexString(one.getMinor()) + ":" + one.predict_dist_range_str_);
                ble_list_buff.append(",");
            }
            ble_list_buff.append("]");
            return ble_list_buff.toString();
        }
    }

    /**
     * Same format as getFixBLEList in parentheses instead of brackets, e.g. "(1:2a:i,)", so the
     * two strings can be told apart; ranges come from the moved-beacon thresholds.
     */
    public String getMovedBLEList() {
        if(moved_ble_advertise_list_ == null || moved_ble_advertise_list_.size() == 0)
            return "NON";
        else {
            StringBuffer ble_list_buff = new StringBuffer();
            Enumeration<AdvertiseData> list = moved_ble_advertise_list_.elements();
            ble_list_buff.append("(");
            while (list.hasMoreElements()) {
                AdvertiseData one = list.nextElement();
                ble_list_buff.append(Integer.toHexString(one.getMajor()) + ":" + Integer.toHexString(one.getMinor()) + ":" + one.predict_dist_range_str_);
                ble_list_buff.append(",");
            }
            ble_list_buff.append(")");
            return ble_list_buff.toString();
        }
    }

    /**
     * Runs once from the constructor: it fetches the fixed-beacon table with a plain GET and
     * appends each valid row to fix_ble_information_list_.
     */
    class FixBLEDataDownloaderThread implements Runnable {
        @Override
        public void run() {
            try {
                URL url = new URL(SERVER_URL_);
                HttpURLConnection http_url_connection = (HttpURLConnection) url.openConnection();
                int response_code = http_url_connection.getResponseCode();
                // Only a 200 response is parsed; any other status leaves the list empty.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStreamReader input_stream_reader = new InputStreamReader(http_url_connection.getInputStream(), "UTF-8");
                    BufferedReader buffered_reader = new BufferedReader(input_stream_reader);

                    String line;
                    while ((line = buffered_reader.readLine()) != null) {
                        Log.d("FixBLE", "GetFixList from Server");
                        Log.d("FixBLE", "target[" + line + "]");
                        if (line.startsWith("#")) continue;
                        if (line.startsWith("major")) continue;
                        String[] line_items = line.split(",");
                        // Rows need five fields, "major1,minor1,major2,minor2,groupid"; comments
                        // and the header are skipped as in the in-room table, and each id accepts
                        // the same "0x" hex or decimal form.
                        if (line_items.length < 5) continue;

                        int major1;
                        int minor1;
                        int major2;
                        int minor2;
                        String groupid;
                        try {
                            if(line_items[0].startsWith("0x"))
                                major1 = Integer.parseInt(line_items[0].replace("0x", ""),  16);
                            else major1 = Integer.parseInt(line_items[0]);

                            if(line_items[1].startsWith("0x"))
                                minor1 = Integer.parseInt(line_items[1].replace("0x", ""),  16);
                            else minor1 = Integer.parseInt(line_items[1]);

                            if(line_items[2].startsWith("0x"))
                                major2 = Integer.parseInt(line_items[2].replace("0x", ""),  16);
                            else major2 = Integer.parseInt(line_items[2]);

                            if(line_items[3].startsWith("0x"))
                                minor2 = Integer.parseInt(line_items[3].replace("0x", ""),  16);
                            else minor2 = Integer.parseInt(line_items[3]);

                            // The group id is stored exactly as received, with no trimming.
                            groupid = line_items[4];
                        }
                        catch(Exception ex) {
                            continue;
                        }

                        FixBLEInfoListItem one_item = new FixBLEInfoListItem(major1, minor1, major2, minor2, groupid);
                        fix_ble_information_list_.add(one_item);
                    }
                    buffered_reader.close();
                }
                // The list is handed over even after a non-200 response, when it is empty; the
                // matcher receives the same ArrayList object this thread filled.
                http_url_connection.disconnect();
                if(parent_service_.getLocationCorrectionMatching()!=null) parent_service_.getLocationCorrectionMatching().setFixBLEInformationList(fix_ble_information_list_);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
