/*
 * Holds one movement mode's two display strings, two drawable resource ids, a BLE beacon flag and
 * two intervals. The last three can be turned into a string array and read back from one in the
 * same order.
 */
package com.caltavo.android.safetynavilite.modeprofile;

public class MoveModeProfile {
	public int view_icon_rsid_, icon_rsid_;
	public String title_, id_title_;
	public boolean enable_ble_beacon_;
	public int area_check_interval_, upload_interval_;

	public MoveModeProfile(String title, String id_title, int icon_rsid, int view_icon_rsid) {
		title_ = title;
		id_title_ = id_title;
		icon_rsid_ = icon_rsid;
		view_icon_rsid_ = view_icon_rsid;
	}

	public MoveModeProfile(String title, String id_title, int icon_rsid, int view_icon_rsid, boolean movie, boolean acc, boolean gyro, boolean pressure, boolean ble, boolean zmp,
					int upload_interval, int area_check_interval){
		this(title, id_title, icon_rsid, view_icon_rsid);

		enable_ble_beacon_ = ble;
		upload_interval_ = upload_interval;
		area_check_interval_ = area_check_interval;
	}

	public MoveModeProfile(String title, String id_title, int icon_rsid, int view_icon_rsid, boolean movie, boolean acc, boolean gyro, boolean pressure, boolean ble, boolean zmp){
		// Delegates with both the upload interval and the area check interval set to 1000.
		this(title, id_title, icon_rsid, view_icon_rsid, movie, acc, gyro, pressure, ble, zmp, 1000, 1000);
	}

	/**
	 * Puts the BLE flag, upload interval and area check interval at indexes 0, 1 and 2, the same
	 * order setParamArray reads them.
	 */
	public String[] getParamArray(){
		String[] ret = new String[8];
		ret[0] = Boolean.toString(enable_ble_beacon_);
		ret[1] = Integer.toString(upload_interval_);
		ret[2] = Integer.toString(area_check_interval_);

		return ret;
	}

	public void setParamArray(String[] flags){
		// parseBoolean gives false for any text but "true" in any letter case; parseInt throws
		// NumberFormatException on non-numeric text, after earlier fields were already assigned.
		enable_ble_beacon_ = Boolean.parseBoolean(flags[0]);
		upload_interval_ = Integer.parseInt(flags[1]);
		area_check_interval_ = Integer.parseInt(flags[2]);
	}
}
