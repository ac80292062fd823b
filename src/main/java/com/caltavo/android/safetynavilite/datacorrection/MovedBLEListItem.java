/*
 * Holds one beacon entry, a UUID, major and minor strings plus an integer range, which are set
 * only in the constructor and read through getters.
 */
package com.caltavo.android.safetynavilite.datacorrection;

public class MovedBLEListItem {

    private String uuid  ;
    private String major ;
    private String minor ;
    private int range  ;

    public MovedBLEListItem(String uuid, String major, String minor, int range) {
        this.uuid = uuid ;
        this.major = major ;
        this.minor = minor ;
        this.range = range ;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getRange() {
        return range;
    }

}
