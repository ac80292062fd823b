/*
 * Keeps one shared manager that holds the app's movement mode profiles and the index of the
 * selected one. getDefaultMoveProfile builds six profiles, five from default SharedPreferences
 * with per-mode fallbacks plus a fixed last one, and stores them in a list. Every lookup,
 * selection and save method reads that list, so getDefaultMoveProfile must run first.
 * savePreferenceMoveProfiles writes the BLE flag and both intervals of the first five profiles
 * back under the same keys that the build step reads. The edited values therefore come back the
 * next time the profiles are rebuilt.
 */
package com.caltavo.android.safetynavilite.modeprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltavo.android.safetynavilite.R;

import java.util.ArrayList;
import java.util.List;

public class MoveModeProfileManager {
	/**
	 * Created on the first getProfileManager call and then returned to every caller for the life
	 * of the process.
	 */
	private static MoveModeProfileManager profile_manager_ = null;
	/**
	 * Null until getDefaultMoveProfile runs. Each later call replaces it with a fresh list, so
	 * profile objects fetched before that are no longer the ones saved.
	 */
	private List<MoveModeProfile> profiles_;
	/**
	 * Starts at 5, the last profile built by getDefaultMoveProfile, whose resources are named
	 * dummy.
	 */
	private int now_profile = 5;

	private MoveModeProfileManager(){

	}

	public static MoveModeProfileManager getProfileManager(){
		if(profile_manager_ == null){
			profile_manager_ = new MoveModeProfileManager();
		}
		return profile_manager_;
	}

	/**
	 * Maps indexes 0 to 4 to car, walking, bicycle, bus and train keys; index 5 is never stored.
	 * Each value gets its own editor and a synchronous commit. Throws if profiles_ is still null.
	 */
	public void savePreferenceMoveProfiles(Context context){
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);


		shared_pref.edit().putBoolean("move_mode_car_enable_ble", profiles_.get(0).enable_ble_beacon_).commit();
		shared_pref.edit().putInt("move_mode_car_upload_interval", profiles_.get(0).upload_interval_).commit();
		shared_pref.edit().putInt("move_mode_car_area_check_interval", profiles_.get(0).area_check_interval_).commit();

		shared_pref.edit().putBoolean("move_mode_walking_enable_ble", profiles_.get(1).enable_ble_beacon_).commit();
		shared_pref.edit().putInt("move_mode_walking_upload_interval", profiles_.get(1).upload_interval_).commit();
		shared_pref.edit().putInt("move_mode_walking_area_check_interval", profiles_.get(1).area_check_interval_).commit();

		shared_pref.edit().putBoolean("move_mode_bicycle_enable_ble", profiles_.get(2).enable_ble_beacon_).commit();
		shared_pref.edit().putInt("move_mode_bicycle_upload_interval", profiles_.get(2).upload_interval_).commit();
		shared_pref.edit().putInt("move_mode_bicycle_area_check_interval", profiles_.get(2).area_check_interval_).commit();

		shared_pref.edit().putBoolean("move_mode_bus_enable_ble", profiles_.get(3).enable_ble_beacon_).commit();
		shared_pref.edit().putInt("move_mode_bus_upload_interval", profiles_.get(3).upload_interval_).commit();
		shared_pref.edit().putInt("move_mode_bus_area_check_interval", profiles_.get(3).area_check_interval_).commit();

		shared_pref.edit().putBoolean("move_mode_train_enable_ble", profiles_.get(4).enable_ble_beacon_).commit();
		shared_pref.edit().putInt("move_mode_train_upload_interval", profiles_.get(4).upload_interval_).commit();
		shared_pref.edit().putInt("move_mode_train_area_check_interval", profiles_.get(4).area_check_interval_).commit();
	}

	/**
	 * Looks up each of the five stored modes key by key. A missing key falls back to that mode's
	 * literal default. The two intervals are passed to the long constructor.
	 */
	public MoveModeProfile[] getDefaultMoveProfile(Context act){
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(act);
		MoveModeProfile[] ret = new MoveModeProfile[6];
		boolean enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can;
		int upload_interval, area_check_interval;

		enable_camera = shared_pref.getBoolean("move_mode_car_enable_camera", true);
		enable_acc = shared_pref.getBoolean("move_mode_car_enable_acc", true);
		enable_gyro = shared_pref.getBoolean("move_mode_car_enable_gyro", true);
		enable_pressure = shared_pref.getBoolean("move_mode_car_enable_pressure", true);
		enable_ble = shared_pref.getBoolean("move_mode_car_enable_ble", true);
		enable_can = shared_pref.getBoolean("move_mode_car_enable_can", true);
		// Worked defaults with no stored values: car uses 1000 for both intervals, walking 5000,
		// bicycle 2000, bus and train 10000.
		upload_interval = shared_pref.getInt("move_mode_car_upload_interval", 1000);
		area_check_interval = shared_pref.getInt("move_mode_car_area_check_interval", 1000);
		ret[0] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__car),
				act.getString(R.string.move_mode_inner_title__car),
				R.drawable.ic_navi_drawer_item__mode_changer__car,
				R.drawable.ic_512_car_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can,
				upload_interval, area_check_interval);

		enable_camera = shared_pref.getBoolean("move_mode_walking_enable_camera", false);
		enable_acc = shared_pref.getBoolean("move_mode_walking_enable_acc", true);
		enable_gyro = shared_pref.getBoolean("move_mode_walking_enable_gyro", true);
		enable_pressure = shared_pref.getBoolean("move_mode_walking_enable_pressure", true);
		enable_ble = shared_pref.getBoolean("move_mode_walking_enable_ble", true);
		enable_can = shared_pref.getBoolean("move_mode_walking_enable_can", false);
		upload_interval = shared_pref.getInt("move_mode_walking_upload_interval", 5000);
		area_check_interval = shared_pref.getInt("move_mode_walking_area_check_interval", 5000);
		ret[1] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__walking),
				act.getString(R.string.move_mode_inner_title__walking),
				R.drawable.ic_navi_drawer_item__mode_changer__walking,
				R.drawable.ic_512_walking_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can,
				upload_interval, area_check_interval);

		enable_camera = shared_pref.getBoolean("move_mode_bicycle_enable_camera", false);
		enable_acc = shared_pref.getBoolean("move_mode_bicycle_enable_acc", true);
		enable_gyro = shared_pref.getBoolean("move_mode_bicycle_enable_gyro", true);
		enable_pressure = shared_pref.getBoolean("move_mode_bicycle_enable_pressure", true);
		enable_ble = shared_pref.getBoolean("move_mode_bicycle_enable_ble", false);
		enable_can = shared_pref.getBoolean("move_mode_bicycle_enable_can", false);
		upload_interval = shared_pref.getInt("move_mode_bicycle_upload_interval", 2000);
		area_check_interval = shared_pref.getInt("move_mode_bicycle_area_check_interval", 2000);
		ret[2] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__bicycle),
				act.getString(R.string.move_mode_inner_title__bicycle),
				R.drawable.ic_navi_drawer_item__mode_changer__bicycle,
				R.drawable.ic_512__bicycle_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can,
				upload_interval, area_check_interval);

		enable_camera = shared_pref.getBoolean("move_mode_bus_enable_camera", false);
		enable_acc = shared_pref.getBoolean("move_mode_bus_enable_acc", true);
		enable_gyro = shared_pref.getBoolean("move_mode_bus_enable_gyro", true);
		enable_pressure = shared_pref.getBoolean("move_mode_bus_enable_pressure", false);
		enable_ble = shared_pref.getBoolean("move_mode_bus_enable_ble", false);
		enable_can = shared_pref.getBoolean("move_mode_bus_enable_can", false);
		upload_interval = shared_pref.getInt("move_mode_bus_upload_interval", 10000);
		area_check_interval = shared_pref.getInt("move_mode_bus_area_check_interval", 10000);
		ret[3] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__bus),
				act.getString(R.string.move_mode_inner_title__bus),
				R.drawable.ic_navi_drawer_item__mode_changer__bus,
				R.drawable.ic_512_bus_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can,
				upload_interval, area_check_interval);

		enable_camera = shared_pref.getBoolean("move_mode_train_enable_camera", false);
		enable_acc = shared_pref.getBoolean("move_mode_train_enable_acc", true);
		enable_gyro = shared_pref.getBoolean("move_mode_train_enable_gyro", true);
		enable_pressure = shared_pref.getBoolean("move_mode_train_enable_pressure", false);
		enable_ble = shared_pref.getBoolean("move_mode_train_enable_ble", false);
		enable_can = shared_pref.getBoolean("move_mode_train_enable_can", false);
		upload_interval = shared_pref.getInt("move_mode_train_upload_interval", 10000);
		area_check_interval = shared_pref.getInt("move_mode_train_area_check_interval", 10000);
		ret[4] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__train),
				act.getString(R.string.move_mode_inner_title__train),
				R.drawable.ic_navi_drawer_item__mode_changer__train,
				R.drawable.ic_512_train_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can,
				upload_interval, area_check_interval);

		// The sixth profile ignores preferences. Its flags are all false, and the shorter
		// constructor sets both of its intervals to 1000.
		enable_camera = false;
		enable_acc = false;
		enable_gyro = false;
		enable_pressure = false;
		enable_ble = false;
		enable_can = false;
		ret[5] = new MoveModeProfile(act.getString(R.string.navi_drawer_item__mode_changer__dummy),
				act.getString(R.string.move_mode_inner_title__dummy),
				R.drawable.ic_navi_drawer_item__mode_changer__dummy,
				R.drawable.ic_512_dummy_white, enable_camera, enable_acc, enable_gyro, enable_pressure, enable_ble, enable_can);

		// The list holds the same objects as ret, so edits made to the returned profiles are seen
		// by the getters and written by savePreferenceMoveProfiles.
		profiles_ = new ArrayList<MoveModeProfile>();
		for(MoveModeProfile one: ret) {
			profiles_.add(one);
		}

		return ret;
	}

	public int getSelectedProfileIndex(){
		return now_profile;
	}

	public void setSelectedProfileIndex(int index){
		now_profile = index;
	}

	/**
	 * Scans every profile without stopping, so with repeated titles the last match wins. With no
	 * match, now_profile keeps its old value.
	 */
	public void setSelectedProfileIndex(String mode_title){
		int count = 0;
		for(MoveModeProfile one_profile: profiles_){
			if(one_profile.title_.equals(mode_title)){
				now_profile = count;
			}
			count++;
		}
	}

	/**
	 * Returns the index of the first title match, or -1 when none matches. It leaves the selection
	 * unchanged, unlike setSelectedProfileIndex(String).
	 */
	public int convertSelectedProfileIndex(String mode_title){
		int ret = -1;
		int count = 0;
		for(MoveModeProfile one_profile: profiles_){
			if(one_profile.title_.equals(mode_title)){
				return count;
			}
			count++;
		}
		return ret;
	}

	/**
	 * Returns the first profile whose title_ equals mode_title, or null if none does.
	 */
	public MoveModeProfile getMoveModeProfileByTitle(String mode_title){
		MoveModeProfile ret = null;
		for(MoveModeProfile one_profile: profiles_){
			if(one_profile.title_.equals(mode_title)){
				return one_profile;
			}
		}
		return ret;
	}

	/**
	 * The int setters do not check range. Throws IndexOutOfBoundsException if now_profile lies
	 * outside 0 to size-1, for example 6 with six profiles.
	 */
	public MoveModeProfile getSelectedProfile(){
		return profiles_.get(now_profile);
	}

	/**
	 * now_profile is assigned before the lookup, so an out-of-range index stays stored even though
	 * get throws.
	 */
	public MoveModeProfile setAndGetSelectedProfile(int index){
		now_profile = index;
		return profiles_.get(now_profile);
	}

	/**
	 * Valid indexes are 0 to 5 after getDefaultMoveProfile. Any other index throws
	 * IndexOutOfBoundsException.
	 */
	public MoveModeProfile getMoveModeProfile(int index){
		return profiles_.get(index);
	}
	
}
