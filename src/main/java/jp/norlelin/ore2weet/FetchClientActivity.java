/*
 * Shows the Twitter application management site in a WebView next to a form for a client's name,
 * consumer key, consumer secret and callback URL, and hands those values back to the caller as the
 * activity result. ButterKnife fills the view fields in onCreate. The nested WebViewClient shows
 * the progress bar while a page loads. Two buttons show or hide the input panel, and the register
 * button returns the four fields and finishes.
 */
package jp.norlelin.ore2weet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.norlelin.ore2weet.fragments.ClientSetupFragment;

public class FetchClientActivity extends Activity {
    private static final String TWITTRE_CLIENT_URL = "https://apps.twitter.com/";

    @InjectView(R.id.webView)
    protected WebView    mWebView;
    @InjectView(R.id.webProgress)
    protected ProgressBar mWebProgress;

    @InjectView(R.id.txtClientName)
    protected EditText clientName;
    @InjectView(R.id.txtConsumerKey)
    protected EditText consumerKey;
    @InjectView(R.id.txtConsumerSecret)
    protected EditText consumerSecret;
    @InjectView(R.id.txtCallbackUrl)
    protected EditText callbackUrl;

    @InjectView(R.id.input_layout)
    protected View inputLayout;
    @InjectView(R.id.btnHideInput)
    protected View hideInput;
    @InjectView(R.id.btnShowInput)
    protected View showInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_web);
        // inject must follow setContentView because the views are looked up in the inflated
        // layout, and mWebView is used immediately after.
        ButterKnife.inject(this);

        mWebView.getSettings().setBuiltInZoomControls(true);
        // Page start and finish callbacks toggle mWebProgress.
        mWebView.setWebViewClient(new ViewSourceClient());
        mWebView.loadUrl(TWITTRE_CLIENT_URL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Loading is stopped and cache (disk files included), form data and history are cleared,
        // and both clients are detached before destroy. mWebView is null afterwards, so nothing
        // may touch it after onDestroy.
        mWebView.stopLoading();

        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);

        mWebView.destroy();
        mWebView = null;
    }

    @OnClick(R.id.btnRegister)
    protected void onClickClientRegister() {
        // Each field is copied as typed, empty text included, under the result keys
        // ClientSetupFragment defines.
        Intent intent = new Intent();
        intent.putExtra(ClientSetupFragment.RESULT_NAME_TITLE, clientName.getText().toString());
        intent.putExtra(ClientSetupFragment.RESULT_NAME_CONSUMER_KEY, consumerKey.getText().toString());
        intent.putExtra(ClientSetupFragment.RESULT_NAME_CONSUMER_SECRET, consumerSecret.getText().toString());
        intent.putExtra(ClientSetupFragment.RESULT_NAME_CALLBACK_URL, callbackUrl.getText().toString());
        setResult(RESULT_OK, intent);

        finish();
    }

    @OnClick(R.id.btnShowInput)
    protected void onClickShowInput() {
        // The show and hide handlers are mirror images, so exactly one of the two buttons stays
        // visible.
        inputLayout.setVisibility(View.VISIBLE);
        hideInput.setVisibility(View.VISIBLE);
        showInput.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnHideInput)
    protected void onClickHideInput() {
        inputLayout.setVisibility(View.GONE);
        hideInput.setVisibility(View.GONE);
        showInput.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the outer activity's mWebProgress.
     */
    private class ViewSourceClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            mWebProgress.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mWebProgress.setVisibility(View.VISIBLE);
        }
    }
}
