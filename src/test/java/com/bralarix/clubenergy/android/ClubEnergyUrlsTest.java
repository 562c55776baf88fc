/*
 * Checks how ClubEnergyUrls puts the app's locale into club URLs. The expected values are the "es"
 * constants from WebViewActivityTest, so both tests depend on the locale the Robolectric
 * application reports.
 */
package com.bralarix.clubenergy.android;

import static com.bralarix.clubenergy.android.WebViewActivityTest.CLUB_HOME;
import static com.bralarix.clubenergy.android.WebViewActivityTest.EVENTS;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bralarix.clubenergy.android.core.webview.ClubEnergyUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClubEnergyUrlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clubHomeCarriesTheLocale() {
        assertEquals(CLUB_HOME, ClubEnergyUrls.getClubUrlWithLocale(context));
    }

    @Test
    public void parseSwapsOrAddsTheLocaleAndFallsBackToClubHome() {
        // The same events page is expected whether the input carries another language segment
        // ("en") or none, so the locale is both replaced and inserted; text that is not a URL
        // yields club home.
        assertEquals(EVENTS, ClubEnergyUrls.parseUrlWithLocale(context, "https://www.vendor.example/en/club/events"));
        assertEquals(EVENTS, ClubEnergyUrls.parseUrlWithLocale(context, "https://www.vendor.example/club/events"));
        assertEquals(CLUB_HOME, ClubEnergyUrls.parseUrlWithLocale(context, "no url"));
    }
}
