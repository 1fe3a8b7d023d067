/*
 * Main screen that hosts the client setup, client and account selection and tweet fragments,
 * switched through IntentHelper, and receives the fragments' reports as Ore2weetListener. It
 * tracks mClientId and mAccountId, where 0 means none chosen, and mirrors them in the action bar
 * title and the account label. mMetaKind is read once in onCreate from the launching component's
 * manifest meta-data and passed to the tweet fragment; any kind other than normal makes the
 * activity finish after a tweet. Most callbacks hide the keyboard, pop one back-stack entry, then
 * show the next fragment. A newly authorised account comes back through onActivityResult and is
 * routed into onAccountChanged.
 */
package jp.norlelin.ore2weet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import jp.norlelin.ore2weet.fragments.TweetFragment;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;
import jp.norlelin.ore2weet.interfaces.Ore2weetListener;
import jp.norlelin.ore2weet.structure.SelectedAccount;

public class Ore2weetActivity extends AppCompatActivity
    implements Ore2weetListener {
    /**
     * Kinds returned by getKind and handed to setTweetFragment.
     */
    public static final int META_DATA_NORMAL    = 0;
    public static final int META_DATA_REPLY     = 1;
    public static final int META_DATA_QUOTE_REPLY   = 2;
    public static final int META_DATA_QUOTE    = 3;
    public static final int META_DATA_SHARED    = 4;
    public static final int META_DATA_SHINDAN   = 5;
    public static final int META_DATA_TWEET     = 6;
    public static final int META_DATA_MEDIA = 7;

    private FragmentManager fragmentManager;

    private DatabaseHelper  mDbHelper;

    private InputMethodManager  mImeManager;
    private IntentHelper        mIntent;

    private TextView txtAccountName;

    /**
     * 0 means no client or account is selected yet.
     */
    private int mClientId   = 0;
    private int mAccountId  = 0;
    private int mMetaKind   = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mImeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        fragmentManager = getSupportFragmentManager();
        mDbHelper = DatabaseHelper.getInstance(this);
        mIntent = new IntentHelper(fragmentManager);

        txtAccountName = (TextView)findViewById(R.id.txtAccountName);

        try {
            // Reads the meta-data declared on the component this activity was started as.
            ActivityInfo aInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            mMetaKind = getKind(aInfo);

        } catch(PackageManager.NameNotFoundException e) {
            // A missing component falls back to the normal kind.
            mMetaKind = META_DATA_NORMAL;
        }

        // Clears TweetFragment's static data each time the activity is created, before the first
        // fragment is shown.
        TweetFragment.clearData();
        initialize();

        IntentHelper.changePluginEnabled(this);
    }

    private int getKind(ActivityInfo pInfo) {
        int ret = META_DATA_NORMAL;

        // No info or no meta-data gives META_DATA_NORMAL. Otherwise the first key found in the
        // order below wins, so a bundle holding both the reply and quote keys yields
        // META_DATA_REPLY (1).
        if(pInfo == null || pInfo.metaData == null) return ret;

        Bundle meta = pInfo.metaData;
        if(meta.containsKey(getString(R.string.meta_name_reply))) {
            ret = META_DATA_REPLY;

        } else if(meta.containsKey(getString(R.string.meta_name_quoted_reply))){
            ret = META_DATA_QUOTE_REPLY;

        } else if(meta.containsKey(getString(R.string.meta_name_quote))) {
            ret = META_DATA_QUOTE;

        } else if(meta.containsKey(getString(R.string.meta_name_text_share))) {
            ret = META_DATA_SHARED;

        } else if(meta.containsKey(getString(R.string.meta_name_shindan))) {
            ret = META_DATA_SHINDAN;

        } else if(meta.containsKey(getString(R.string.meta_name_tweet))) {
            ret = META_DATA_TWEET;
        } else if(meta.containsKey(getString(R.string.meta_name_media))) {
            ret = META_DATA_MEDIA;
        }

        return ret;
    }

    private void initialize() {
        SelectedAccount sel = mDbHelper.getSelectedAccount();
        // A client with no account opens the account list, both chosen open the tweet screen;
        // any other kind starts client setup with mClientId still 0.
        switch(sel.getKind()) {
            case SelectedAccount.SELECTED_KIND_NO_ACCOUNT:
                // mAccountId stays 0 in this case.
                mClientId = sel.getClientId();
                getSupportActionBar().setTitle(sel.getClientName());
                mIntent.setAccountSelectFragment(mClientId, mAccountId, false);
                break;
            case SelectedAccount.SELECTED_KIND_OK:
                mClientId = sel.getClientId();
                mAccountId  = sel.getAccountId();
                getSupportActionBar().setTitle(sel.getClientName());
                txtAccountName.setText("@" + sel.getAccountName());
                mIntent.setTweetFragment(mAccountId, mMetaKind);
                break;
            default:
                mIntent.setClientSetupFragment(mClientId, false);
                break;
        }
    }

    private void popFragment() {
        // The guard lets callers pop unconditionally, even when the back stack is empty.
        if(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        // The item goes in group 1 with order 1, and the superclass result is returned unchanged.
        menu.add(1, MENU_NUM_SETTINGS, 1, R.string.pref_activity_title)
                .setIcon(android.R.drawable.ic_menu_preferences);

        return ret;
    }

    // Menuからの設定動作
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the superclass result even when the settings item is handled here.
        boolean ret = super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            case MENU_NUM_SETTINGS:
                // 設定画面の呼び出し
                mIntent.startSettingActivity(Ore2weetActivity.this);
                break;
        }

        return ret;
    }

    @Override
    public void onClientEditRequest(int clientId) {
        popFragment();
        mIntent.setClientSetupFragment(clientId, true);
    }

    @Override
    public void onClientChanged(int clientId, String clientName) {
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Client id 0 opens setup for a new client. Picking a different client resets the account:
        // with client 2 and account 5 selected, a change to 3 sets mAccountId to 0, while a change
        // to 2 keeps 5 for the account list.
        if(clientId == 0) {
            popFragment();
            mIntent.setClientSetupFragment(0, true);
        } else {
            if(mClientId != clientId) {
                mAccountId = 0;
                txtAccountName.setText("");
            }
            mClientId = clientId;
            getSupportActionBar().setTitle(clientName);

            popFragment();
            mIntent.setAccountSelectFragment(mClientId, mAccountId, false);
        }
    }

    @Override
    public void onClientDeleted(int clientId) {
        popFragment();

        // State is reset and client selection opened only when the deleted client is the current
        // one; otherwise only the pop happens.
        if(mClientId == clientId) {
            getSupportActionBar().setTitle(R.string.app_name);
            txtAccountName.setText("");
            mClientId = 0;
            mAccountId = 0;
            mIntent.setClientSelectFragment(0, true);
        }
    }

    @Override
    public void onAccountChanged(int aId, String name) {
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        mAccountId = aId;
        // The avatar is reset with a null URL before the account switch.
        onAccountImageChanged(null);

        // Account id 0 means "add an account" and starts OAuth; the result comes back in
        // onActivityResult with IntentHelper.REQUEST_CODE_OAUTH.
        if(mAccountId == 0) {
            mIntent.startAccountOAuthActivity(this, mClientId);
        } else {
            // Persists the choice in the database before the tweet fragment is shown.
            mDbHelper.setSelectedAccount(mAccountId);
            txtAccountName.setText("@" + name);

            mIntent.setTweetFragment(mAccountId, mMetaKind);
        }

        // The pop runs after either branch.
        popFragment();
    }

    @Override
    public void onAccountDeleted(int aId) {
        // Only the current account's deletion clears the label and id; the shown fragment is left
        // as is.
        if(mAccountId == aId) {
            txtAccountName.setText("");
            mAccountId = 0;
        }
    }

    @Override
    public void onTweetCompleted() {
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // A launch for reply, quote, share or another non-normal kind closes after tweeting, while
        // a normal launch stays open.
        if(mMetaKind != META_DATA_NORMAL) {
            finish();
        }
    }

    @Override
    public void onAccountNameChanged(String name) {
        txtAccountName.setText("@" + name);
    }

    @Override
    public void onClientChangeRequested() {
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        popFragment();
        mIntent.setClientSelectFragment(mClientId, true);
    }

    @Override
    public void onAccountChangeRequested() {
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        popFragment();
        mIntent.setAccountSelectFragment(mClientId, mAccountId, true);
    }

    @Override
    public void onAccountImageChanged(String imageUrl) {
        // The image view is looked up on every call.
        ImageView imageView = (ImageView)findViewById(R.id.account_image);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUrl, imageView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mImeManager.hideSoftInputFromWindow(txtAccountName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Only an OK result with the OAuth request code is handled; anything else only hides the
        // keyboard. data must be non-null here.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                // 新しいアカウントを登録した
                case IntentHelper.REQUEST_CODE_OAUTH:
                    popFragment();
                    // A missing account id defaults to 0, which would send onAccountChanged back
                    // into the OAuth flow.
                    int aId = data.getIntExtra(AccountOAuthActivity.RESULT_NAME_ACCOUNT_ID, 0);
                    String name = data.getStringExtra(AccountOAuthActivity.REULST_NAME_ACCOUNT_NAME);

                    // The id is passed as a string and parsed back in the task, whose
                    // onPostExecute calls onAccountChanged on the main thread.
                    NewAccountThread thread = new NewAccountThread();
                    thread.execute(String.valueOf(aId), name);

                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // With nothing to pop, back clears TweetFragment's data and finishes; otherwise the
        // default handling pops a fragment.
        if(fragmentManager.getBackStackEntryCount() == 0) {
            TweetFragment.clearData();
            finish();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * No real background work is done; the task only defers onAccountChanged to a later
     * main-thread turn, e.g. execute("12", name) ends in onAccountChanged(12, name).
     */
    private class NewAccountThread extends AsyncTask<String, Void, Void> {
        int     accountId;
        String  name;

        @Override
        protected Void doInBackground(String... str) {
            // str[0] comes from String.valueOf(int), so parseInt succeeds.
            accountId   = Integer.parseInt(str[0]);
            name        = str[1];

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onAccountChanged(accountId, name);
        }
    }
}
