/*
 * Adds a Twitter account for a stored API client through OAuth shown in a WebView. onCreate
 * demands the client id extra and starts GetRequestThread, which loads the client row, fetches a
 * request token and opens the authorization page. The verifier comes back one of two ways: with a
 * callback URL, ViewSourceClient catches navigation to it and reads oauth_verifier; without one,
 * SourceView scrapes the PIN from the page, or the user types it and submits it with the button.
 * AuthorizeThread trades the verifier for an access token, stores the account and returns its id
 * and screen name as the activity result.
 */
package jp.norlelin.ore2weet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.util.regex.Pattern;

import jp.norlelin.helper.TwitterHelper;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;
import jp.norlelin.ore2weet.structure.AccountTable;
import jp.norlelin.ore2weet.structure.ClientTable;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationContext;

public class AccountOAuthActivity extends Activity {
	public static final String EXTRA_NAME_CLIENT_ID = "client_id";
	public static final String RESULT_NAME_ACCOUNT_ID = "account_id";
	public static final String REULST_NAME_ACCOUNT_NAME = "account_name";
	private static final String OAUTH_VERIFIER = "oauth_verifier";
	// twitter4j's setting oauth.authorizationURL, by default https://api.twitter.com/oauth/authorize
	private static final String TWITTER_AUTH_URL = ConfigurationContext.getInstance().getOAuthAuthorizationURL();

	@InjectView(R.id.webView) protected WebView mWebView;
	@InjectView(R.id.webProgress) protected ProgressBar mWebProgress;
	@InjectView(R.id.pin_layout) protected LinearLayout pinLayout;
	@InjectView(R.id.txtPinCode) protected EditText pinCode;
	private SourceView sourceView;

	private int mClientId;
	private DatabaseHelper mDbHelper;
	/**
	 * mClient, mToken, mIsCallback and mCallbackUrl are written by GetRequestThread off the UI
	 * thread and read later by the WebViewClient and AuthorizeThread, once the page it loads is
	 * under way.
	 */
	private RequestToken mToken;
	private ClientTable mClient;
	private boolean mIsCallback = false;
	private TwitterHelper mTwitter;
    private String mCallbackUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_oauth);

		ButterKnife.inject(this);

		mDbHelper = DatabaseHelper.getInstance(this);

		Intent args = this.getIntent();
		if (args == null || !args.hasExtra(EXTRA_NAME_CLIENT_ID)) {
			// Starting without the client id extra crashes the activity here.
			throw new IllegalArgumentException("No Arguments found!");
		}

		mClientId = args.getIntExtra(EXTRA_NAME_CLIENT_ID, 0);

		mTwitter = new TwitterHelper();

		WebSettings ws = mWebView.getSettings();
		ws.setBuiltInZoomControls(true);
		// JavaScript must be on for the javascript: URL in onPageFinished to reach SourceView, and
		// the bridge name registered below is the one that URL calls.
		ws.setJavaScriptEnabled(true);

		// Created on the UI thread, so SourceView, which is called on the WebView's JavaScript
		// thread, can post work back to it.
		final Handler handler = new Handler();
		sourceView = new SourceView(handler);
		mWebView.addJavascriptInterface(sourceView, "SourceView");

		mWebView.setWebViewClient(new ViewSourceClient());

		GetRequestThread thread = new GetRequestThread();
		thread.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWebView.clearCache(true);
		mWebView.clearFormData();
		mWebView.clearHistory();
	}

	@OnClick(R.id.btnInputPin)
	protected void onClickInputPin() {
		String pin = pinCode.getText().toString();
		AuthorizeThread thread = new AuthorizeThread();
		thread.execute(pin);
	}

	private class AuthorizeThread extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;

		private String screenName;
		private int accountId;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AccountOAuthActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.aaf_authorize_in_process));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			String verifier = arg[0];
			Twitter twitter = mTwitter.getTwitter();
			AccessToken aToken;
			
			// Without a callback URL, the PIN goes with the stored mToken. With one, the client
			// from getTwitter is asked directly and relies on the request token it kept from
			// getOAuthRequestToken. Both use the client GetRequestThread built.
			if (mClient.getCallbackUrl().length() == 0) {
				try {
					aToken = mTwitter.getAccessToken(mToken, verifier);
				} catch (TwitterException e) {
					return false;
				}
			}
			else {
				try {
					aToken = twitter.getOAuthAccessToken(verifier);
				} catch (TwitterException e) {
					return false;
				}
			}
			
			screenName = aToken.getScreenName();
			long userId = aToken.getUserId();
			AccountTable accont = new AccountTable(0, mClientId, userId,
					screenName, aToken.getToken(), aToken.getTokenSecret());

			// An existing row for the same client and user is deleted first, so re-authorizing
			// replaces the account rather than adding a second row; a non-positive id from the
			// insert counts as failure.
			int oldId = mDbHelper.checkAccountExist(mClientId, userId);
			if (oldId > 0) {
				mDbHelper.deleteAccount(oldId);
			}

			accountId = mDbHelper.insertAccount(accont);
			if (accountId <= 0) {
				return false;
			}

			IntentHelper.changePluginEnabled(AccountOAuthActivity.this);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissing can throw once the activity window is gone; that is ignored so the result
			// is still handled.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

			if (result) {
				Intent intent = new Intent();
				intent.putExtra(RESULT_NAME_ACCOUNT_ID, accountId);
				intent.putExtra(REULST_NAME_ACCOUNT_NAME, screenName);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(AccountOAuthActivity.this,
						R.string.aaf_fail_authorize, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Twitterのリクエストトークンを取得する
	 */
	private class GetRequestThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg) {
			// Runs off the UI thread; a missing client leaves mToken null, so onPostExecute shows
			// the failure toast and closes.
			mClient = mDbHelper.selectClient(mClientId);
			
			if (mClient == null) {
			    mToken = null;
			    return null;
			}
			
			mCallbackUrl = mClient.getCallbackUrl();
			// An empty callback URL selects PIN mode, in which mIsCallback stays false.
			if (mCallbackUrl.length() > 0) {
			    mIsCallback = true;
			    // Becomes a regex prefix match; the URL itself is quoted, so a '.' or '?' in it
			    // matches only itself.
			    mCallbackUrl = String.format("^%s.*", Pattern.quote(mCallbackUrl));
			}
			
			try {
			    mToken = mTwitter.getRequestToken(mClient.getKey(),
			            mClient.getSecret());
			} catch (TwitterException e) {
			    mToken = null;
			}
			

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mToken == null) {
				Toast.makeText(AccountOAuthActivity.this,
						R.string.aaf_fail_authorize, Toast.LENGTH_SHORT).show();
				AccountOAuthActivity.this.finish();
			} else {
				mWebView.loadUrl(mToken.getAuthorizationURL());
			}
		}
	}

	/**
	 * ビューからAPIの認証コードを探す
	 */
	private class ViewSourceClient extends WebViewClient {
		@Override
		public void onPageFinished(final WebView view, final String url) {
			mWebProgress.setVisibility(View.GONE);
			
			// This applies in PIN mode only. The first page loaded is the authorization URL with
			// an oauth_token query, so the exact match holds only for a page at the bare authorize
			// address; there the PIN is read from the page source and the PIN entry row is shown.
			if (!mIsCallback && url.equals(TWITTER_AUTH_URL)) {
				view.loadUrl("javascript:SourceView.getPinFromSrouce(document.documentElement.outerHTML);");
				pinLayout.setVisibility(View.VISIBLE);
			}
		}

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (mIsCallback && url.matches(mCallbackUrl)) {
                // Stops the callback page from loading; the verifier is read from its
                // oauth_verifier query and is null when that parameter is absent.
                mWebView.stopLoading();
                Uri parsed = Uri.parse(url);
                String oAuthVerifier = parsed.getQueryParameter(OAUTH_VERIFIER);
                AuthorizeThread thread = new AuthorizeThread();
                thread.execute(oAuthVerifier);
            }
            else {
                mWebProgress.setVisibility(View.VISIBLE);
            }
        }
	}

	private class SourceView {
		private static final String PIN_START_TAG = "<code>";
		private static final String PIN_END_TAG = "</code>";

		private Handler mHandler;

		public SourceView(Handler handler) {
			this.mHandler = handler;
		}
		
		@JavascriptInterface
		public void getPinFromSrouce(final String src) {
		    int start;
		    int end;
		    
			// Takes the text between the first <code> and the first </code> in the page, so
			// <p><code>1234567</code> yields 1234567. Because this runs on the JavaScript thread,
			// AuthorizeThread is started by posting to the UI thread through the Handler.
			start = src.indexOf(PIN_START_TAG);
			if (start >= 0) {
				start += PIN_START_TAG.length();
				end = src.indexOf(PIN_END_TAG);

				final String pin = src.substring(start, end);

				this.mHandler.post(new Runnable() {

					@Override
					public void run() {
						AuthorizeThread thread = new AuthorizeThread();
						thread.execute(pin);
					}
				});
			}
		}
	}
}
