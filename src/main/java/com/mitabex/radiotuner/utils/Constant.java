package com.mitabex.radiotuner.utils;

import com.google.android.exoplayer2.ExoPlayer;
import com.mitabex.radiotuner.models.ItemRadio;

import java.util.ArrayList;

/**
 * Shared playback state and the addresses of the station and geo-IP servers.
 */
public class Constant {

    public static ArrayList<ItemRadio> item_radio = new ArrayList<>();
    public static int position = 0;
    public static Boolean radio_type = true;
    public static Boolean is_playing = false;
    public static boolean is_app_open = false;
    public static String metadata;
    public static ExoPlayer simpleExoPlayer;

    // The system properties radiotuner.api_url and radiotuner.geoip_url point these at
    // another server.
    public static String getApiUrl() {
        return System.getProperty("radiotuner.api_url", "https://de1.api.radio-browser.info");
    }

    public static String getGeoIpUrl() {
        return System.getProperty("radiotuner.geoip_url", "https://reallyfreegeoip.org");
    }
}
