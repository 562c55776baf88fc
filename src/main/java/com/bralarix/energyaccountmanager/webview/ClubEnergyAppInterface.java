/*
 * Object exposed to page JavaScript. WebViewActivity registers it under INTERFACE_NAME, so a page
 * can call Android.showToast(text) to show a short native toast.
 */
package com.bralarix.energyaccountmanager.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class ClubEnergyAppInterface {


    public static final String INTERFACE_NAME = "Android";
    public final String TAG = this.getClass().getSimpleName();
    private Context context;

    public ClubEnergyAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }


}
