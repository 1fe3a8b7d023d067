/*
 * Screen and intent navigation is centralized here: instance methods swap fragments inside
 * R.id.main_frame through the FragmentManager passed in, reusing a fragment already shown under
 * its tag, while static methods start activities or pickers for results with fixed request codes.
 * Each activity start catches ActivityNotFoundException and does nothing, so a missing handler is
 * silently ignored. changePluginEnabled reads preferences and the account count from
 * DatabaseHelper to switch the app's alias components on or off through PackageManager, with
 * ALIAS_NAMES and the NUM_ constants indexing the same seven aliases.
 */
package jp.norlelin.ore2weet.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.norlelin.ore2weet.AccountOAuthActivity;
import jp.norlelin.ore2weet.FetchClientActivity;
import jp.norlelin.ore2weet.Ore2weetPreference;
import jp.norlelin.ore2weet.R;
import jp.norlelin.ore2weet.fragments.AccountListFragment;
import jp.norlelin.ore2weet.fragments.ClientListFragment;
import jp.norlelin.ore2weet.fragments.ClientSetupFragment;
import jp.norlelin.ore2weet.fragments.TweetFragment;

/**
 * Intent生成クラス
 */
public class IntentHelper {
    //リクエストコード
    public final static int REQUEST_CODE_OAUTH = 1;
    /**
     * Request codes passed to startActivityForResult; result handlers compare against these to
     * tell which start produced the result, so values must stay distinct.
     */
    public final static int REQUEST_CODE_CLIENT = 2;
    public final static int REQUEST_CODE_GET_CONTENT = 3;
    public final static int REQUEST_CODE_GET_CONTENT_KITKAT = 4;
    //フラグメントタグ
    private final static String TAG_TWEET_FRAGMENT = "tweet";
    /**
     * Tags given to replaceFragment and used with findFragmentByTag to detect a fragment already
     * present.
     */
    private final static String TAG_ACCOUNT_SELECT_FRAGMENT = "account_list";
    private final static String TAG_CLIENT_SELECT_FRAGMENT = "client_list";
    private final static String TAG_CLIENT_SETUP_FRAGMENT = "client_setup";
    //静的メンバ
    public final static int NUM_TWICCA_REPLY = 0;
    /**
     * Indexes into ALIAS_NAMES and into the enabled array in changePluginEnabled; both arrays list
     * the aliases in this order.
     */
    public final static int NUM_TWICCA_QUOTED_REPLY = 1;
    public final static int NUM_TWICCA_QUOTE = 2;
    public final static int NUM_TEXT_SHARE = 3;
    public final static int NUM_SHINDAN = 4;
    public final static int NUM_TWEET = 5;
    public final static int NUM_MEDIA = 6;
    /**
     * Loop bound for the alias arrays; it must equal the length of ALIAS_NAMES, which currently
     * has 7 entries.
     */
    public final static int NUM_ALIAS_COUNT = 7;
    public final static int[] ALIAS_NAMES = {
            R.string.alias_name_reply,
            R.string.alias_name_quoted_reply,
            R.string.alias_name_quote,
            R.string.alias_name_text_share,
            R.string.alias_name_shindan,
            R.string.alias_name_tweet,
            R.string.alias_name_media,
    };
    //メンバ変数
    private FragmentManager mManager;

    /**
     * コンストラクタ
     */
    public IntentHelper(FragmentManager manager) {
        // All fragment methods go through this manager, so it must belong to the activity that
        // owns R.id.main_frame.
        mManager = manager;
    }

    /**
     * ブラウザを起動する
     *
     * @param context コンテキスト
     * @param url     遷移先URL
     */
    public static void startWebIntent(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // No app able to view the URL means nothing happens and no error reaches the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * フラグメントを置き換える
     *
     * @param fragment    新しいフラグメント
     * @param tag         セットするタグ
     * @param isBackStack バックスタックに積むかどうか
     */
    private void replaceFragment(Fragment fragment, String tag, boolean isBackStack) {
        // Replaces whatever occupies R.id.main_frame; only when isBackStack is true can the back
        // key return to the previous fragment.
        FragmentTransaction ft = mManager.beginTransaction();
        ft.replace(R.id.main_frame, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (isBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    //region [ClientSelectFragment]

    /**
     * クライアントの選択フラグメントをセット
     *
     * @param selClientId 選択されたクライアントID
     * @param isBackStack バックスタックに積むかどうか
     */
    public void setClientSelectFragment(int selClientId, boolean isBackStack) {
        //代入先
        ClientListFragment client = (ClientListFragment) mManager.findFragmentByTag(TAG_CLIENT_SELECT_FRAGMENT);
        // If a client list is already shown under its tag, nothing is done and the new selected id
        // is not passed on.
        if (client == null) {
            client = new ClientListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ClientListFragment.EXTRA_NAME_SELECTED_CLIENT_ID, selClientId);
            client.setArguments(bundle);
            //フラグメントを表示
            replaceFragment(client, TAG_CLIENT_SELECT_FRAGMENT, isBackStack);
        }
    }

    //endregion

    //region [client_setup]

    /**
     * クライアントの追加/設定を行うフラグメントをセット
     *
     * @param clientId    設定対象のクライアントID
     * @param isBackStack バックスタックに積むかどうか
     */
    public void setClientSetupFragment(int clientId, boolean isBackStack) {
        //代入先
        ClientSetupFragment client = (ClientSetupFragment) mManager.findFragmentByTag(TAG_CLIENT_SETUP_FRAGMENT);
        // As with the client list, an existing setup fragment is kept as is and does not receive
        // the new client id.
        if (client == null) {
            client = new ClientSetupFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ClientSetupFragment.EXTRA_NAME_CLIENT_ID, clientId);
            client.setArguments(bundle);
            //フラグメントを変更
            replaceFragment(client, TAG_CLIENT_SETUP_FRAGMENT, isBackStack);
        }
    }

    /**
     * FetchClientActivityコール
     */
    public static void startFetchClientActivity(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), FetchClientActivity.class);
        try {
            // The result arrives in the fragment's onActivityResult with REQUEST_CODE_CLIENT.
            fragment.startActivityForResult(intent, REQUEST_CODE_CLIENT);
        } catch (ActivityNotFoundException e) {
        }
    }
    //endregion

    //region [Account]

    /**
     * アカウント選択フラグメントをセット
     *
     * @param clientId    対象のクライアントID
     * @param accountId   選択対象のアカウントID
     * @param isBackStack バックスタックに積むかどうか
     */
    public void setAccountSelectFragment(int clientId, int accountId, boolean isBackStack) {
        //接続先
        AccountListFragment user = (AccountListFragment) mManager.findFragmentByTag(TAG_ACCOUNT_SELECT_FRAGMENT);
        // An existing account list is reset in place through initialize, so it shows the new
        // client and selection without a fragment transaction.
        if (user != null) {
            //リストビューの初期化のみ行う
            user.initialize(clientId, accountId);
        } else {
            user = new AccountListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(AccountListFragment.EXTRA_NAME_CLIENT_ID, clientId);
            bundle.putInt(AccountListFragment.EXTRA_NAME_SELECTED_ACCOUNT_ID, accountId);
            user.setArguments(bundle);
            //フラグメントを変更
            replaceFragment(user, TAG_ACCOUNT_SELECT_FRAGMENT, isBackStack);
        }
    }

    /**
     * AccountOAuthActivityをキック
     *
     * @param clientId クライアントID
     */
    public void startAccountOAuthActivity(Activity activity, int clientId) {
        Intent intent = new Intent(activity, AccountOAuthActivity.class);
        intent.putExtra(AccountOAuthActivity.EXTRA_NAME_CLIENT_ID, clientId);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_OAUTH);
        } catch (ActivityNotFoundException e) {
        }
    }
    //endregion

    //region [ Tweet ]

    /**
     * 投稿画面フラグメントをセット
     *
     * @param accountId アカウントID
     * @param metaKind  Ore2weetActivity#META_DATA_XXX
     */
    public void setTweetFragment(int accountId, int metaKind) {
        TweetFragment tweet = (TweetFragment) mManager.findFragmentByTag(TAG_TWEET_FRAGMENT);
        // An existing tweet fragment only gets the new account id; metaKind is passed only when
        // the fragment is created.
        if (tweet != null) {
            tweet.init(accountId);
        } else {
            tweet = TweetFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt(TweetFragment.EXTRA_NAME_META_DATA, metaKind);
            tweet.setArguments(bundle);
            //BackStackをクリア
            int count = mManager.getBackStackEntryCount();
            // Each stacked entry is popped before the replace, and the replace does not add to the
            // stack, so the tweet screen ends up at the root.
            for (int i = 0; i < count; i++) {
                mManager.popBackStack();
            }
            //フラグメントを変更
            replaceFragment(tweet, TAG_TWEET_FRAGMENT, false);
        }
    }
    //endregion

    //region [Setting]

    /**
     * 設定画面をコールする
     *
     * @param activity 遷移元のActivity
     */
    public void startSettingActivity(Activity activity) {
        Intent intent = new Intent(activity, Ore2weetPreference.class);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
    //endregion

    //region [ Media ]

    /**
     * コンテンツインテントをコールする
     *
     * @param fragment 遷移元のFragment
     */
    public static void startGetContentIntent(Fragment fragment) {
        // Below KitKat a GET_CONTENT picker is used, and from KitKat ACTION_OPEN_DOCUMENT; the
        // separate request codes let the result handler know which kind of URI came back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // Replaces the ACTION_PICK given to the constructor, so the intent sent is
            // ACTION_GET_CONTENT.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                fragment.startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                fragment.startActivityForResult(intent, REQUEST_CODE_GET_CONTENT_KITKAT);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * 各プラグインの有効/無効をリセットする
     */
    public static void changePluginEnabled(Context context) {
        boolean flg0 = getPluginEnabled(context, R.string.pref_key_twicca_reply);
        boolean flg1 = getPluginEnabled(context, R.string.pref_key_twicca_quoted_reply);
        boolean flg2 = getPluginEnabled(context, R.string.pref_key_twicca_quote);
        // Only the first three aliases follow preferences; the other four are wanted on in every
        // case.
        boolean[] enabled = {flg0, flg1, flg2, true, true, true, true};
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // With no accounts stored, count is 0 and every alias is disabled regardless of
        // preferences.
        int count = dbHelper.getUserCount();
        for (int i = 0; i < NUM_ALIAS_COUNT; i++) {
            changePluginEnabled(
                    pm,
                    packageName,
                    context.getString(ALIAS_NAMES[i]),
                    count > 0 && enabled[i]);
        }
    }

    /**
     * 対象のプラグインの有効/無効をセットする
     *
     * @param pm          PackageManager
     * @param packageName パッケージ名
     * @param className   クラス名
     * @param enabled     有効にするかどうか
     */
    public static void changePluginEnabled(PackageManager pm, String packageName, String className, boolean enabled) {
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // The component class name is the package name with the alias string appended, so each
        // alias resource holds the text that follows the package name.
        ComponentName act = new ComponentName(packageName, packageName + className);
        pm.setComponentEnabledSetting(act, newState, PackageManager.DONT_KILL_APP);
    }

    /**
     * インテント起動設定の有効/無効を取得する
     *
     * @param context コンテキスト
     * @param keyId   設定キーのID
     * @return チェック値
     */
    private static boolean getPluginEnabled(Context context, int keyId) {
        boolean flg = true;
        //デフォルトの取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(keyId);
        // An unset preference counts as enabled, so the three preference-driven aliases start out
        // on.
        flg = pref.getBoolean(key, true);
        return flg;
    }
    //endregion
}
