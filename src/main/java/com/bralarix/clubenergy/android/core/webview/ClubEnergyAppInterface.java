/*
 * Declares the methods that page JavaScript may call on the app; subclasses supply the behavior.
 * It also holds a replaceable Context for those implementations to use.
 */
package com.bralarix.clubenergy.android.core.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

public abstract class ClubEnergyAppInterface {

    /**
     * The name under which the JavaScript side reaches these methods once an instance is
     * registered with it.
     */
    public static final String INTERFACE_NAME = "nativeWebApp";

    private final String TAG = getClass().getSimpleName();
    private Context context;

    protected ClubEnergyAppInterface(Context context) {
        this.context = context;
    }

    public Context getContext(){return context;}

    public void setContext(Context context){this.context = context;}

    /*
     * Javascript Interface
     */

    @JavascriptInterface
    public abstract void setCookie(String session_key);

    @JavascriptInterface
    public abstract void authenticate(String targetUrl);

    @JavascriptInterface
    public abstract void logout();

    @JavascriptInterface
    public abstract  String getDeviceCode();

    @JavascriptInterface
    public abstract String getDeviceSerial();

}
