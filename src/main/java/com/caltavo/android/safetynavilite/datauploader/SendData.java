/*
 * Holds one logged sample, made of a time stamp, a data type code and type-specific contents,
 * optionally with terminal ID, move mode and position. It formats the sample as a single
 * CRLF-terminated text line. toString puts mode and time first and includes the contents;
 * toStringWithoutData moves the time after the ID and omits the contents.
 */
package com.caltavo.android.safetynavilite.datauploader;

import java.util.Date;

public class SendData {
    /**
     * These codes select the three-letter tag in both formatters; a code outside 0–7 produces no
     * tag.
     */
    public static final int TYPE_GPS_NMEA = 0;
    public static final int TYPE_BLE_BEACON = 1;
    public static final int TYPE_SENSOR_ACC  = 2;
    public static final int TYPE_SENSOR_GYRO = 3;
    public static final int TYPE_SENSOR_EMF = 4;
    public static final int TYPE_SENSOR_PRESSURE = 5;
    public static final int TYPE_ZMP_CAN = 6;
    public static final int TYPE_MOVIE_INTERVAL_REC = 7;

    Date now_ ;
    String move_mode_ ;
    long timestamp_ ;
    String id_ ;
    double lat_ ;
    double lon_ ;

    int data_type_ ;
    String contents_ ;   //タイプによって異なる

    /**
     * データ送信コンストラクタ　Location情報付き
     */
    public SendData(long timestamp, String id, String move_mode,
                    double lat, double lon,
                    int data_type, String contents) {
        this.timestamp_ = timestamp ;
        this.id_ = id ;
        this.move_mode_ = move_mode ;
        this.lat_ = lat ;
        this.lon_ = lon ;

        this.data_type_ = data_type ;
        this.contents_ = contents ;
    }

    /**
     * データ送信コンストラクタ　Locationなし
     */
    public SendData(long timestamp,
                    int data_type, String contents) {
        // This constructor leaves ID and move mode null and position 0.0, which both formatters
        // print as "null" and 0.0.
        this.timestamp_ = timestamp ;
        this.data_type_ = data_type ;
        this.contents_ = contents ;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // e.g. mode "WALK", time 1000, type 1, ID "A", lat 35.1, lon 132.2 and contents "x" give
        // "WALK 1000 BLE ID:A Lat:35.1 Lon:132.2 Data:x" followed by CRLF.
        sb.append(this.move_mode_ + " ");
        sb.append(this.timestamp_ + " ");

        switch(this.data_type_) {
            case TYPE_GPS_NMEA:
                sb.append("GPS ");
                break;
            case TYPE_BLE_BEACON:
                sb.append("BLE ");
                break;
            case TYPE_SENSOR_ACC:
                sb.append("ACC ");
                break;
            case TYPE_SENSOR_GYRO:
                sb.append("GYR ");
                break;
            case TYPE_SENSOR_EMF:
                sb.append("EMF ");
                break;
            case TYPE_SENSOR_PRESSURE:
                sb.append("PRS ");
                break;
            case TYPE_ZMP_CAN:
                sb.append("CAN ");
                break;
            case TYPE_MOVIE_INTERVAL_REC:
                sb.append("MOV ");
            default: break;
        }
        sb.append("ID:" + this.id_) ;
        sb.append(" Lat:" + this.lat_) ;
        sb.append(" Lon:" + this.lon_) ;
        sb.append(" Data:" + this.contents_) ;
        sb.append("\r\n");
        return sb.toString() ;

    }

    public String toStringWithoutData() {
        StringBuffer sb = new StringBuffer();

        sb.append(this.move_mode_ + " ");

        switch(this.data_type_) {
            case TYPE_GPS_NMEA:
                sb.append("GPS ");
                break;
            case TYPE_BLE_BEACON:
                sb.append("BLE ");
                break;
            case TYPE_SENSOR_ACC:
                sb.append("ACC ");
                break;
            case TYPE_SENSOR_GYRO:
                sb.append("GYR ");
                break;
            case TYPE_SENSOR_EMF:
                sb.append("EMF ");
                break;
            case TYPE_SENSOR_PRESSURE:
                sb.append("PRS ");
                break;
            case TYPE_ZMP_CAN:
                sb.append("CAN ");
                break;
            case TYPE_MOVIE_INTERVAL_REC:
                sb.append("MOV ");
            default: break;
        }
        sb.append("ID:" + this.id_) ;
        // The same sample yields "WALK BLE ID:A TIME:1000  Lat:35.1 Lon:132.2"; the trailing space
        // here plus the leading space of " Lat:" leave two spaces.
        sb.append(" TIME:" + this.timestamp_ + " ") ;
        sb.append(" Lat:" + this.lat_) ;
        sb.append(" Lon:" + this.lon_) ;
        sb.append("\r\n");
        return sb.toString() ;

    }
}
