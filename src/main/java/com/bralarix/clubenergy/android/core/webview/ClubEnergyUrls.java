/*
 * Builds the app's web addresses from fixed host and protocol constants, using the locale string
 * resource as the first path segment. parseUrlWithLocale moves any URL's path onto the main host
 * with the app's locale, replacing a leading language segment from a fixed list. Input that cannot
 * be parsed falls back to the localized club welcome page.
 */
package com.bralarix.clubenergy.android.core.webview;

import android.content.Context;

import com.bralarix.clubenergy.android.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ClubEnergyUrls {

    public static final String HOST = "www.vendor.example";
    public static final String DEBUG_HOST = "vendor";
    /**
     * Matches club pages on the host with or without www, with or without the domain suffix, and
     * with or without a two-character segment before /club. Any path may follow. The web view
     * client keeps matching links inside the app.
     */
    public static final String CLUB_URL_REGEX = "^(?:https?:\\/\\/)?(?:[^@\\/\\n]+@)?(?:www\\.)?vendor(.example)?(\\/..)?\\/club(\\/.*)?$";
    private static final String PROTOCOL = "https://";
    private static final String DEBUG_PROTOCOL = "http://";

    public static final String MAIN_URL = PROTOCOL + HOST;
    public static final String CLUB_PATH = "/club/welcome";
    public static final String CLUB_URL = MAIN_URL + CLUB_PATH;
    public static final String STORE_URL = PROTOCOL + "store." + HOST;
    public static final String INSURANCE_URL = STORE_URL + "/seguro";
    public static final String LOCAL_ERROR_URL = "file:///android_asset/error.html";

    public final String TAG = getClass().getSimpleName();

    public static String getClubUrlWithLocale(Context context) {
        return MAIN_URL + "/" +context.getResources().getString(R.string.locale)  +  CLUB_PATH;
    }

    public static String parseUrlWithLocale(Context context, String urlToParse) {

        try {

            URL url = new URL(urlToParse);

            String urlPath = url.getPath();

            // Only these five prefixes count as a language. Each is three characters, so
            // substring(3) keeps the slash that follows: if the resource holds fr, /en/club/x
            // becomes MAIN_URL/fr/club/x.
            if (urlPath.toLowerCase().indexOf("/es/") == 0
                    || urlPath.toLowerCase().indexOf("/en/") == 0
                    || urlPath.toLowerCase().indexOf("/fr/") == 0
                    || urlPath.toLowerCase().indexOf("/pt/") == 0
                    || urlPath.toLowerCase().indexOf("/de/") == 0) {

                // Only the path survives; the input's host, port, query and fragment are dropped.
                urlPath = MAIN_URL + "/" + context.getResources().getString(R.string.locale) + urlPath.substring(3);

            } else {
                // Any other path, including an empty one, gets the locale prepended, so
                // /club/welcome becomes MAIN_URL/<locale>/club/welcome.
                urlPath = MAIN_URL + "/" + context.getResources().getString(R.string.locale) + urlPath;
            }

            return urlPath;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Reached only when the input is not a valid URL.
        return getClubUrlWithLocale(context);

    }
}
