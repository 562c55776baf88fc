/*
 * Copies each message the page writes to its JavaScript console into the debug log, with its line
 * number and source. It then lets the default handling run.
 */
package com.bralarix.clubenergy.android.core.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class ClubEnergyWebChromeClient extends WebChromeClient {

    private final Activity activity;

    private final String TAG = getClass().getSimpleName();

    public ClubEnergyWebChromeClient(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId());
        // Returning the superclass result keeps the default behavior of not marking the message as
        // handled.
        return super.onConsoleMessage(consoleMessage);
    }
}
