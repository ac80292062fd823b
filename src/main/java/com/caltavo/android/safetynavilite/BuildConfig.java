package com.caltavo.android.safetynavilite;



public final class BuildConfig {

	final public static boolean DEBUG = true;

}
