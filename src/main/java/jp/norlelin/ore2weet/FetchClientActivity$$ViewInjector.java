/*
 * Binds FetchClientActivity's view fields and click handlers to views found in a source, and
 * clears those fields again. inject looks up each view by id through the Finder, casts it where
 * the field has a narrower type, and stores it on the target. Three buttons get click listeners
 * that call the activity's handlers. reset nulls the same nine fields but leaves the listeners on
 * the views. The text passed with each lookup names the field or method the view is needed for.
 */
package jp.norlelin.ore2weet;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class FetchClientActivity$$ViewInjector<T extends FetchClientActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView is used for every id, so each of these views must exist in the inflated
    // layout before inject runs.
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.webProgress, "field 'mWebProgress'");
    target.mWebProgress = finder.castView(view, R.id.webProgress, "field 'mWebProgress'");
    view = finder.findRequiredView(source, R.id.txtClientName, "field 'clientName'");
    target.clientName = finder.castView(view, R.id.txtClientName, "field 'clientName'");
    view = finder.findRequiredView(source, R.id.txtConsumerKey, "field 'consumerKey'");
    target.consumerKey = finder.castView(view, R.id.txtConsumerKey, "field 'consumerKey'");
    view = finder.findRequiredView(source, R.id.txtConsumerSecret, "field 'consumerSecret'");
    target.consumerSecret = finder.castView(view, R.id.txtConsumerSecret, "field 'consumerSecret'");
    view = finder.findRequiredView(source, R.id.txtCallbackUrl, "field 'callbackUrl'");
    target.callbackUrl = finder.castView(view, R.id.txtCallbackUrl, "field 'callbackUrl'");
    view = finder.findRequiredView(source, R.id.input_layout, "field 'inputLayout'");
    // inputLayout, hideInput and showInput are plain View fields, so no cast is needed.
    target.inputLayout = view;
    view = finder.findRequiredView(source, R.id.btnHideInput, "field 'hideInput' and method 'onClickHideInput'");
    target.hideInput = view;
    // DebouncingOnClickListener filters rapid repeat taps before doClick calls into the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickHideInput();
      }
    });
    view = finder.findRequiredView(source, R.id.btnShowInput, "field 'showInput' and method 'onClickShowInput'");
    target.showInput = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickShowInput();
      }
    });
    // btnRegister has a handler but no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnRegister, "method 'onClickClientRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickClientRegister();
      }
    });
  }

  @Override public void reset(T target) {
    target.mWebView = null;
    target.mWebProgress = null;
    target.clientName = null;
    target.consumerKey = null;
    target.consumerSecret = null;
    target.callbackUrl = null;
    target.inputLayout = null;
    target.hideInput = null;
    target.showInput = null;
  }
}
