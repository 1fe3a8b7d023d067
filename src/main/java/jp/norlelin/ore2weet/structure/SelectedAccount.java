/*
 * Flattens a client row and an optional account row into one snapshot, with a kind code that tells
 * which of the two were present. The constructor decides the kind and fills or blanks each field
 * once. Afterwards only the client and account names can change, through setters that replace null
 * with an empty string.
 */
package jp.norlelin.ore2weet.structure;

/**
 * それぞれDBから選択されているClient,Account情報を格納するクラス
 */
public class SelectedAccount {
    /**
     * Zero means both client and account are present, and the negative codes mark what is missing;
     * a missing client takes precedence over a missing account.
     */
    public final static int SELECTED_KIND_OK = 0;
    public final static int SELECTED_KIND_NO_ACCOUNT = -1;
    public final static int SELECTED_KIND_NO_CLIENT = -2;
    private final int kind;

    private final int clientId;
    private String clientName;
    private final String consumerKey;
    private final String consumerSecret;
    private final String callback;

    private final int accountId;
    private final long userId;
    private String accountName;
    private final String token;
    private final String tokenSecret;

    public int getKind() {
        return kind;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getCallback() {
        return callback;
    }

    public int getAccountId() {
        return accountId;
    }

    public long getUserId() {
        return userId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * Clientがnullの場合SELECTED_KIND_NO_CLIENTを、Clientはあるが
     * Accountがnullの場合SELECTED_KIND_NO_ACCOUNTのステータスでオブジェクトを生成する。
     * Client,Account共にある場合SELECTED_KIND_OKのステータスで
     * オブジェクトを生成する。格納する項目はステータスによってはnullを設定する
     * @param client ClientDBから取得したデータ
     * @param account AccountDBから取得したデータ client.getId()==account.getClientId()はチェックしないので注意して利用する
     */
    public SelectedAccount(ClientTable client, AccountTable account) {
        // A null client decides the kind regardless of account, so any account passed alongside a
        // null client is ignored entirely.
        if (client == null) {
            //client,accoun共に選択されてないので全て初期化
            kind = SELECTED_KIND_NO_CLIENT;
            clientId = 0;
            clientName = null;
            consumerKey = null;
            consumerSecret = null;
            callback = null;
            accountId = 0;
            userId = 0;
            accountName = null;
            token = null;
            tokenSecret = null;
        } else {
            // ClientTable getters already map null to an empty string, so the client strings are
            // non-null whenever a client is given.
            clientId = client.getId();
            clientName = client.getName();
            consumerKey = client.getKey();
            consumerSecret = client.getSecret();
            callback = client.getCallbackUrl();
            // For example, a client with id 3 and no account gives kind -1, clientId 3, accountId
            // 0, userId 0 and null account strings.
            if (account == null) {
                //clientは選択されているがaccoutは選択されてないのでaccount関係を初期化
                kind = SELECTED_KIND_NO_ACCOUNT;
                accountId = 0;
                userId = 0;
                accountName = null;
                token = null;
                tokenSecret = null;
            } else {
                // The account's client id is not compared to clientId, so a mismatched pair still
                // yields kind 0.
                kind = SELECTED_KIND_OK;
                accountId = account.getId();
                userId = account.getUserId();
                accountName = account.getName();
                token = account.getToken();
                tokenSecret = account.getSecret();
            }
        }
    }

    /**
     * nullが指定された場合は空文字を代入する。
     * @param sClientName クライアントアプリの名前
     */
    public void setClientName(String sClientName) {
        // Unlike the constructor, which leaves clientName null when no client is given, this
        // setter never stores null.
        clientName = (sClientName==null)? "" : sClientName;
    }

    /**
     * nullが指定された場合は空文字を代入する。
     * @param sAccountName ログインアカウントの名前
     */
    public void setAccountName(String sAccountName) {
        accountName = (sAccountName==null)? "" : sAccountName;
    }
}
