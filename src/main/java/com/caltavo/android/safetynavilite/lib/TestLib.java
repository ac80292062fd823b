/*
 * Returns a fixed greeting string from a static method.
 */
package com.caltavo.android.safetynavilite.lib;

public class TestLib {
    public static String hello() {
        return "Hello I'm TestLib";
    }
}
