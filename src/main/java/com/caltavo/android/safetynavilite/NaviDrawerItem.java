/*
 * Row data for the navigation drawer: a title, a header flag, and an icon resource id, where -1
 * means no icon.
 */
package com.caltavo.android.safetynavilite;

public class NaviDrawerItem {
    public String title_;
    public boolean is_header_;
    public int icon_rsid_;

    public NaviDrawerItem(String title, boolean header, int icon_rsid) {
        title_ = title;
        is_header_ = header;
        icon_rsid_ = icon_rsid;
    }
}
