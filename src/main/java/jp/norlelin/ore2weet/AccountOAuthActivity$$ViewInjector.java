/*
 * Binds AccountOAuthActivity to its layout: inject finds the web view, progress bar, PIN layout
 * and PIN field by id, casts each into the matching target field, and wires the PIN button to
 * onClickInputPin; reset nulls the four fields. findRequiredView fails when an id is missing,
 * naming the field or method from the quoted text.
 */
package jp.norlelin.ore2weet;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AccountOAuthActivity$$ViewInjector<T extends jp.norlelin.ore2weet.AccountOAuthActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.webProgress, "field 'mWebProgress'");
    target.mWebProgress = finder.castView(view, R.id.webProgress, "field 'mWebProgress'");
    view = finder.findRequiredView(source, R.id.pin_layout, "field 'pinLayout'");
    target.pinLayout = finder.castView(view, R.id.pin_layout, "field 'pinLayout'");
    view = finder.findRequiredView(source, R.id.txtPinCode, "field 'pinCode'");
    target.pinCode = finder.castView(view, R.id.txtPinCode, "field 'pinCode'");
    view = finder.findRequiredView(source, R.id.btnInputPin, "method 'onClickInputPin'");
    // The debouncing listener ignores taps that arrive before the main thread has moved past the
    // previous one, so a quick double tap starts a single authorization.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClickInputPin();
      }
    });
  }

  @Override public void reset(T target) {
    target.mWebView = null;
    target.mWebProgress = null;
    target.pinLayout = null;
    target.pinCode = null;
  }
}
