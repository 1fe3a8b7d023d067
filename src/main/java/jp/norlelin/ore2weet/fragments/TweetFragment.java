/*
 * Composes and posts a tweet for the account selected in the database. On attach it loads that
 * account and, if arguments are present, starts InitializeThread. That task builds a Twitter
 * client in the background, verifies credentials, stores the API configuration in the application
 * and syncs the stored screen name. When the view is built, setText fills the box from the host
 * activity's intent according to the meta kind, and onChangedTweetText keeps the
 * remaining-character counters and send buttons current. The send buttons run TweetThread, which
 * posts text, reply id and image through mTwitter, then clears the form and notifies the listener.
 * mTwitter is assigned only by InitializeThread, so posting depends on that task having run.
 */
package jp.norlelin.ore2weet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.twitter.Extractor;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norlelin.helper.ImageHelper;
import jp.norlelin.helper.TwitterHelper;
import jp.norlelin.ore2weet.Ore2weetActivity;
import jp.norlelin.ore2weet.Ore2weetApplication;
import jp.norlelin.ore2weet.R;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;
import jp.norlelin.ore2weet.interfaces.Ore2weetListener;
import jp.norlelin.ore2weet.structure.SelectedAccount;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TweetFragment extends Fragment {
    public final static String EXTRA_NAME_META_DATA = "meta_data";
    /**
     * Character limit for the counter. It is also an exclusive upper bound: a count of exactly 140
     * keeps the send buttons disabled.
     */
    private final static int TWEET_MAX_LENGTH = 140;
    /**
     * Fallback wrapped-URL length, used until the application holds an API configuration. https
     * URLs and media are charged one more than this.
     */
    private final static int T_CO_LENGTH = 22;

    @InjectView(R.id.txtTweet) protected EditText txtTweet;

    @InjectView(R.id.txtRestCount_top) protected TextView tweetCounterTop;
    @InjectView(R.id.btnTweet_top) protected Button btnTweetTop;
    @InjectView(R.id.txtRestCount_bottom) protected TextView tweetCounterBottom;
    @InjectView(R.id.btnTweet_bottom) protected Button btnTweetBottom;

    @InjectView(R.id.imageAttach) protected ImageView imgAttach;
    @InjectView(R.id.btnAttach_top) protected Button btnAttachTop;
    @InjectView(R.id.btnAttach_bottom) protected Button btnAttachBottom;

    private Ore2weetListener mListener;
    private Twitter mTwitter;
    private SelectedAccount mAccount;
    private Ore2weetApplication mApp;

    /**
     * One shared instance, handed out by getInstance until clearData drops it. Reusing it also
     * reuses its draft state, such as the attached path and the reply id.
     */
    private static TweetFragment _instance;
    /**
     * Id of the account mTwitter was last built for. InitializeThread writes it in the background,
     * and init compares against it so the client is rebuilt only when the account changes.
     */
    private int mAccountId;
    /**
     * File system path of the attached image from ImageHelper, or null when nothing is attached.
     * While it is non-null the attach buttons stay disabled and the counter reserves the media
     * length.
     */
    private String mMediaUri;
    private DatabaseHelper mDbHelper;

    /**
     * Selects which prefill setText applies. It stays 0 unless the arguments carry
     * EXTRA_NAME_META_DATA.
     */
    private int mMetaKind = 0;
    /**
     * Status id the post answers. 0 means no reply, because TweetThread sets it on the update only
     * when it is greater than zero.
     */
    private long mInReplyTo = 0;

    public TweetFragment() {
        super();
    }

    /**
     * Creates the instance on the first call, or on the first call after clearData, and returns
     * the same object after that.
     */
    public static TweetFragment getInstance() {
        if (_instance == null) {
            _instance = new TweetFragment();
        }
        return _instance;
    }
    public static void clearData() {
        _instance = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Ore2weetListener. Otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            mListener = (Ore2weetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement Listener");
        }

        mDbHelper = DatabaseHelper.getInstance(activity);
        // The account must be loaded before InitializeThread starts, because that task reads its
        // keys and tokens.
        mAccount = mDbHelper.getSelectedAccount();
        mApp = (Ore2weetApplication) activity.getApplication();

        Bundle args = getArguments();
        // Without an arguments bundle no client is built here. mTwitter then stays null until init
        // is called with an id different from mAccountId.
        if (args != null) {
            if (args.containsKey(EXTRA_NAME_META_DATA)) {
                mMetaKind = args.getInt(EXTRA_NAME_META_DATA);
            }

            InitializeThread thread = new InitializeThread();
            thread.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tweet_fragment, container, false);
        ButterKnife.inject(this, v);

        // The box is filled before the counter runs. The explicit call also sets the counters when
        // the prefill is empty and no text change fires.
        setText();
        onChangedTweetText(txtTweet.getText());
        return v;
    }

    /**
     * One preference decides where the controls go: true shows the attach button, send button and
     * counter at the top and hides the bottom ones. The default, false, shows only the bottom set.
     */
    private void setButtonVisivility() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref.getBoolean(getString(R.string.pref_key_top_tweet_button), false)) {
            btnAttachTop.setVisibility(View.VISIBLE);
            btnTweetTop.setVisibility(View.VISIBLE);
            tweetCounterTop.setVisibility(View.VISIBLE);

            btnAttachBottom.setVisibility(View.GONE);
            btnTweetBottom.setVisibility(View.GONE);
            tweetCounterBottom.setVisibility(View.GONE);
        }
        else {
            btnAttachTop.setVisibility(View.GONE);
            btnTweetTop.setVisibility(View.GONE);
            tweetCounterTop.setVisibility(View.GONE);

            btnAttachBottom.setVisibility(View.VISIBLE);
            btnTweetBottom.setVisibility(View.VISIBLE);
            tweetCounterBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focusing the box and requesting the keyboard on every resume lets typing start at once.
        // SHOW_IMPLICIT leaves the system free to decline.
        txtTweet.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtTweet, InputMethodManager.SHOW_IMPLICIT);

        setButtonVisivility();
    }

    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard when the fragment leaves the foreground.
        imm.hideSoftInputFromWindow(txtTweet.getWindowToken(), 0);
    }

    private void setText() {
        String defText = "";
        Intent intent = getActivity().getIntent();
        // mMetaKind comes from the fragment arguments: a reply, a QT quote that also replies, an
        // RT, shared subject/text, a status URL or a shared image stream. Any other value leaves
        // the box empty.
        switch (mMetaKind) {
            default:
                break;
            case Ore2weetActivity.META_DATA_REPLY:
                {
                // Example: user_screen_name "alice" and shared text "@alice @bob hi" produce
                // "@alice @bob ". The selection then covers characters 7 to 12, the extra mention
                // "@bob ", so typing replaces it. With no extra names the text length is 7, which
                // is not greater than 7, so nothing is selected.
                String ownName = mAccount.getAccountName();
                mInReplyTo = getReplyId(intent);
                String replyName = "";
                if (intent.hasExtra("user_screen_name")) {
                    replyName = "@" + intent.getStringExtra("user_screen_name");
                }
                defText += replyName + " ";

                ArrayList<String> list = getScreenNames(intent);
                for(String name : list) {
                    if (!name.equals(ownName) && !name.equals(replyName)) {
                        defText += name + " ";
                    }
                }
                txtTweet.setText(defText);
                if (defText.length() > replyName.length() + 1) {
                    txtTweet.setSelection(replyName.length() + 1, defText.length());
                }

                btnTweetTop.setText(R.string.twf_tweet_button_reply);
                btnTweetBottom.setText(R.string.twf_tweet_button_reply);
                break;
                }
            case Ore2weetActivity.META_DATA_QUOTE_REPLY:
                // makeRtMessage builds " KIND @name: text". For example, kind "QT", user "bob" and
                // text "hi" give " QT @bob: hi". This case also records the reply id and labels
                // the buttons as reply.
                mInReplyTo = getReplyId(intent);
                defText = makeRtMessage(intent, "QT");
                txtTweet.setText(defText);

                btnTweetTop.setText(R.string.twf_tweet_button_reply);
                btnTweetBottom.setText(R.string.twf_tweet_button_reply);
                break;
            case Ore2weetActivity.META_DATA_QUOTE:
                // Same format with "RT", but no reply id is set and the button labels keep their
                // defaults.
                defText = makeRtMessage(intent, "RT");
                txtTweet.setText(defText);
                break;
            case Ore2weetActivity.META_DATA_SHARED:
                // The subject is followed by a space, then the text. Either part may be missing;
                // with text only, the text is used as is.
                if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                    defText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    defText += " ";
                }
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    defText += intent.getStringExtra(Intent.EXTRA_TEXT);
                }
                txtTweet.setText(defText);
                break;
            case Ore2weetActivity.META_DATA_SHINDAN:
                String text = intent.getDataString();
                // The data string is URL-decoded, then the status-prefix URL is removed, leaving
                // only the status text.
                text = URLDecoder.decode(text).replace("http://twitter.com/home?status=", "");
                txtTweet.setText(text);
                break;
            case Ore2weetActivity.META_DATA_MEDIA:
                // A shared image stream uses the non-KitKat path lookup, with flags 0.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                getMedias(uri, false, 0);
                break;
        }
    }

    /**
     * Resolves the picked image to a path and keeps it only if that file exists. It then shows a
     * decoded preview, disables both attach buttons and recounts. If the lookup returns null or
     * the file is missing, mMediaUri ends null and the view is left as it was.
     */
    private void getMedias(Uri uri, boolean overKitkat, int flags) {
        if (overKitkat) {
            mMediaUri = ImageHelper.getMediaPath(getActivity(), uri, flags);
        } else {
            mMediaUri = ImageHelper.getMediaPath(getActivity(), uri);
        }
        if (mMediaUri != null) {
            File image = new File(mMediaUri);
            if (!image.exists()) {
                mMediaUri = null;
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(mMediaUri);
                imgAttach.setImageBitmap(bitmap);

                btnAttachTop.setEnabled(false);
                btnAttachBottom.setEnabled(false);
                // The count must be redone because an attached image reserves mediaLength
                // characters.
                onChangedTweetText(txtTweet.getText());
            }
        }
    }

    /**
     * Reads the "id" extra as a string and accepts it only if it is all digits. For example,
     * "12345" gives 12345 and "12a" gives 0. A digit string beyond the range of long makes
     * parseLong throw.
     */
    private long getReplyId(Intent intent) {
        long replyId = 0L;
        if (intent.hasExtra("id")) {
            String id = intent.getStringExtra("id");
            if (id.matches("^[0-9]+$")) {
                replyId = Long.parseLong(id);
            }
        }
        return replyId;
    }

    private ArrayList<String> getScreenNames(Intent intent) {
        ArrayList<String> list = new ArrayList<>();

        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            String tweet = intent.getStringExtra(Intent.EXTRA_TEXT);
            Pattern pattern = Pattern.compile("@[a-zA-Z0-9_]+");
            Matcher matcher = pattern.matcher(tweet);
            String ownName = "@" + mAccount.getAccountName();
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String screenName = tweet.substring(start, end);
                if (!list.contains(screenName) && !screenName.equals(ownName)) {
                    list.add(screenName);
                }
                // Start and end are positions within the current remainder, so the string is cut
                // after each match and a new matcher is run on what is left.
                tweet = tweet.substring(end);
                matcher = pattern.matcher(tweet);
            }
        }
        return list;
    }

    private String makeRtMessage(Intent intent, String kind) {
        String screenName = "";
        String tweet = "";
        if (intent.hasExtra("user_screen_name")) {
            screenName = intent.getStringExtra("user_screen_name");
        }
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            tweet = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        return String.format(" %s @%s: %s", kind, screenName, tweet);
    }

    public void init(int accountId) {
        // Reloads the selected account from the database and rebuilds the client only when the id
        // differs from the one last built.
        if (mAccountId != accountId) {
            mAccount = mDbHelper.getSelectedAccount();
            InitializeThread thread = new InitializeThread();
            thread.execute();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items are handled in onOptionsItemSelected, which passes them on to the listener.
        menu.add(0, Ore2weetListener.MENU_NUM_CLIENT_CHANGE, 0, R.string.twf_menu_change_client)
                .setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, Ore2weetListener.MENU_NUM_ACCOUNT_CHANGE, 0, R.string.twf_menu_change_account)
                .setIcon(android.R.drawable.ic_menu_edit);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when one of the two items below is handled.
        boolean ret = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case Ore2weetListener.MENU_NUM_CLIENT_CHANGE:
                mListener.onClientChangeRequested();
                break;
            case Ore2weetListener.MENU_NUM_ACCOUNT_CHANGE:
                mListener.onAccountChangeRequested();
                break;
        }
        return ret;
    }

    @OnTextChanged(R.id.txtTweet)
    protected void onChangedTweetText(CharSequence s) {
        int httpLength = T_CO_LENGTH;
        int httpsLength = T_CO_LENGTH + 1;
        int mediaLength = httpsLength;

        // Once InitializeThread has stored the service's configuration, its lengths replace the
        // fallbacks.
        if (mApp.getApiConfiguration() != null) {
            httpLength = mApp.getApiConfiguration().getShortURLLength();
            httpsLength = mApp.getApiConfiguration().getShortURLLengthHttps();
            mediaLength = mApp.getApiConfiguration().getCharactersReservedPerMedia();
        }

        int left = TWEET_MAX_LENGTH - s.length();

        Extractor extractor = new Extractor();
        List<String> urls = extractor.extractURLs(s.toString());
        for (String url : urls) {
            left += url.length();
            if (url.startsWith("https://")) {
                left -= httpsLength;
            } else {
                left -= httpLength;
            }
        }
        if (mMediaUri != null) {
            left -= mediaLength;
        }
        String remain = String.valueOf(left);
        tweetCounterTop.setText(remain);
        tweetCounterBottom.setText(remain);


        // An empty box with no image gives 140, which keeps sending disabled. An image with no
        // text gives 117 with the fallbacks, which enables it. Going over the limit makes left
        // negative and also disables it.
        boolean enabled = (left >= 0 && left < TWEET_MAX_LENGTH);
        btnTweetTop.setEnabled(enabled);
        btnTweetBottom.setEnabled(enabled);
    }

    @OnClick({ R.id.btnTweet_top, R.id.btnTweet_bottom })
    protected void onTweetButtonClick() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The confirm preference defaults to true. The dialog names the client and the account,
        // and only OK starts the post.
        if (!pref.getBoolean(getString(R.string.pref_key_tweet_confirm), true)) {
            TweetThread thread = new TweetThread();
            thread.execute();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(mAccount.getClientName())
                    .setMessage(getString(R.string.twf_tweet_attention, "@" + mAccount.getAccountName()))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TweetThread thread = new TweetThread();
                            thread.execute();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @OnClick(R.id.imageAttach)
    protected void onAttachedImageClick() {
        // Tapping the preview offers to remove it. Confirming clears the path and the preview,
        // re-enables the attach buttons and recounts without the media charge.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.twf_detach_title)
                .setMessage(R.string.twf_detach_msg)
                .setPositiveButton(R.string.twf_detach_delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMediaUri = null;
                        imgAttach.setImageBitmap(null);

                        btnAttachTop.setEnabled(true);
                        btnAttachBottom.setEnabled(true);
                        onChangedTweetText(txtTweet.getText());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.twf_detach_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @OnClick({ R.id.btnAttach_top, R.id.btnAttach_bottom })
    protected void onAttachButtonClicked() {
        // The picker result comes back in onActivityResult under one of the two IntentHelper
        // request codes.
        IntentHelper.startGetContentIntent(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case IntentHelper.REQUEST_CODE_GET_CONTENT:
            case IntentHelper.REQUEST_CODE_GET_CONTENT_KITKAT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // Both request codes are results from the content picker. The KitKat one takes
                    // the flag-aware path lookup, and the intent flags are passed along.
                    getMedias(uri, requestCode == IntentHelper.REQUEST_CODE_GET_CONTENT_KITKAT, data.getFlags());
                }
                break;
        }


        // The superclass receives every result, whether or not it was handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a progress dialog on the UI thread, posts in the background, then resets the form or
     * shows a toast on the UI thread.
     */
    private class TweetThread extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.twf_msg_tweeting));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Text, reply id and image path are read when the background work runs, not when the
            // button was pressed.
            String input = txtTweet.getText().toString();
            StatusUpdate tweet = new StatusUpdate(input);
            if (mInReplyTo > 0) {
                tweet.setInReplyToStatusId(mInReplyTo);
            }
            // The image is added only when the path is non-empty and the file still exists;
            // otherwise only the text is posted.
            if (mMediaUri != null && mMediaUri.length() > 0) {
                File media = new File(mMediaUri);
                if (media.exists()) {
                    tweet.media(media);
                }
            }

            try {
                twitter4j.Status status = mTwitter.updateStatus(tweet);
                // A returned id that is not positive, or a TwitterException, reports failure.
                if (status.getId() <= 0) {
                    return false;
                }
            } catch (TwitterException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // dismiss can throw if the dialog's window is already gone, for example after the
                // activity has closed. That exception is ignored so the reset below still runs.
                dialog.dismiss();
            } catch (Exception e) {
            }

            // On success the reply target, the image and the text are all reset so the next tweet
            // starts fresh. A failure is shown only while the screen is still there.
            if (result) {
                mInReplyTo = 0;
                mMediaUri = null;
                imgAttach.setImageBitmap(null);
                btnAttachTop.setEnabled(true);
                btnAttachBottom.setEnabled(true);
                txtTweet.setText("");

                mListener.onTweetCompleted();

            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.something_wrong_msg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Builds mTwitter from the stored keys and tokens, verifies them and fetches the API
     * configuration only if the application has none yet. On success it returns the user; on
     * failure it returns null and the listener is not called.
     */
    private class InitializeThread extends AsyncTask<Void, Void, User> {
        private String screenName;
        @Override
        protected User doInBackground(Void... params) {
            // Set before verification, so init sees this account as built even if the credential
            // check fails.
            mAccountId = mAccount.getAccountId();
            TwitterHelper twitter = new TwitterHelper();
            twitter.initialize(mAccount.getConsumerKey(),
                    mAccount.getConsumerSecret(),
                    mAccount.getToken(),
                    mAccount.getTokenSecret());

            mTwitter = twitter.getTwitter();
            User user;

            try {
                user = mTwitter.verifyCredentials();
                screenName = mTwitter.getScreenName();

                if (mApp.getApiConfiguration() == null) {
                    mApp.setApiConfiguration(mTwitter.getAPIConfiguration());
                }
            } catch (IllegalStateException | TwitterException e) {
                return null;
            }

            if (!mAccount.getAccountName().equals(screenName)) {
                // Renaming on the service side is copied to the stored account whenever the
                // fetched screen name differs.
                mDbHelper.updateAccountName(mAccount.getAccountId(), screenName);
            }
            return user;
        }

        @Override
        protected void onPostExecute(User result) {
            if (result != null) {
                // Runs on the UI thread, so the listener can update views with the name and the
                // larger profile image URL.
                mListener.onAccountNameChanged(screenName);
                mListener.onAccountImageChanged(result.getBiggerProfileImageURL());
            }
        }
    }
}
