/*
 * Stand-in for im.delight.android.webview.AdvancedWebView, which is not served here: a WebView
 * that takes the activity results meant for it. Of the library's file chooser, which starts no
 * activity here, nothing is kept, so a result has nothing to hand on to.
 */
package im.delight.android.webview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
