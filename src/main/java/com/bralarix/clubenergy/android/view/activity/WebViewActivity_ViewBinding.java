/*
 * Looks up the web view and the progress bar by id and stores them in the activity, together with
 * the club colour resolved against the current theme. unbind clears the two view fields again.
 */
package com.bralarix.clubenergy.android.view.activity;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bralarix.clubenergy.android.R;

import im.delight.android.webview.AdvancedWebView;

public class WebViewActivity_ViewBinding<T extends WebViewActivity> implements Unbinder {
  protected T target;

  /**
   * findRequiredViewAsType throws when a view is missing or has the wrong type, so a layout
   * without these ids fails here.
   */
  @UiThread
  public WebViewActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mainWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mainWebView'", AdvancedWebView.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.progressColor = Utils.getColor(res, theme, R.color.club_color);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws; progressColor is a plain int and is left as it is.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mainWebView = null;
    target.loadingProgressBar = null;

    this.target = null;
  }
}
