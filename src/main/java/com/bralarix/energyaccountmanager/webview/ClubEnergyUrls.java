/*
 * Fixed HTTPS addresses of the club site. CLUB_RESET_PASS_URL already ends in a query string, so
 * anything appended to it must start with "&".
 */
package com.bralarix.energyaccountmanager.webview;

public class ClubEnergyUrls {

    public static final String PROTOCOL = "https://";
    public static final String HOST = "www.vendor-club.example";
    public static final String MAIN_URL = PROTOCOL + HOST;
    public static final String CLUB_REGISTER_URL = MAIN_URL + "/es/club/registeruser";
    public static final String CLUB_RESET_PASS_URL = MAIN_URL + "/es/club/registeruser?RECOVERPASS=1";
    public final String TAG = this.getClass().getSimpleName();
}
