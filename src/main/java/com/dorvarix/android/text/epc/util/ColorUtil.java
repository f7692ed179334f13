/*
 * Maps a channel code or a list name to a color resource id for list styling. Codes or names that
 * are not listed fall back to list_epc.
 */
package com.dorvarix.android.text.epc.util;

import com.dorvarix.ps.text.R;

public class ColorUtil {
    /**
     * A switch on a String throws NullPointerException for null. Code "009" and the default case
     * both give list_epc.
     */
    public static int getChannelColorCode(String channelCode) {
        switch (channelCode) {
            case "001":
                return R.color.list_news;
            case "008":
                return R.color.list_realtime_news;
            case "010":
                return R.color.list_invest;
            case "004":
                return R.color.list_china;
            case "005":
                return R.color.list_topick;
            case "028":
                return R.color.list_video;
            case "009":
                return R.color.list_epc;
            default:
                return R.color.list_epc;
        }
    }

    public static int getChiNameColorCode(String chiName) {
        switch (chiName) {
            case "home-list":
                return R.color.list_homepage;
            case "paper-list-overview":
                return R.color.list_news;
            case "realtime-list-all":
                return R.color.list_realtime_news;
            case "invest-home-list":
                return R.color.list_invest;
            case "highlight-china-list":
                return R.color.list_china;
            case "topick-home-list":
                return R.color.list_topick;
            case "video-home-list":
                return R.color.list_video;
            case "highlight-epc-list":
                return R.color.list_epc;
            case "expert-list":
                return R.color.list_column;
            // An empty name gets its own color, list_special. null still throws before any case is
            // checked.
            case "":
                return R.color.list_special;
            default:
                return R.color.list_epc;
        }
    }
}
