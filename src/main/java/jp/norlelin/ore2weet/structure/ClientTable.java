/*
 * Holds one row of the t_client table as an immutable object and supplies its column names and
 * CREATE TABLE statement. Every String getter returns an empty string in place of a stored null,
 * so callers that read through the getters never receive null.
 */
package jp.norlelin.ore2weet.structure;

/**
 * t_clientテーブルに対応するクラス
 */
public class ClientTable {
    public static final String TABLE_NAME = "t_client";
    public static final String COL_CLIENT_ID = "_id";
    public static final String COL_CLIENT_NAME = "client_name";
    public static final String COL_CONSUMER_KEY = "consumer_key";
    public static final String COL_CONSUMER_SECRET = "consumer_secret";
    public static final String COL_CALLBACK_URL = "callback_url";

    private final int id;
    private final String name;
    private final String key;
    private final String secret;
    private final String callback;

    public int getId() {
        return id;
    }

    /**
     * Stores the arguments unchanged, and null is allowed for any text field.
     */
    public ClientTable(int nClientId, String sClientName,
                       String sConsumerKey, String sConsumerSecret, String sCallbackUrl) {
        id = nClientId;
        name = sClientName;
        key = sConsumerKey;
        secret = sConsumerSecret;
        callback = sCallbackUrl;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    public String getKey() {
        return (key == null) ? "" : key;
    }

    public String getSecret() {
        return (secret == null) ? "" : secret;
    }

    public String getCallbackUrl() {
        return (callback == null) ? "" : callback;
    }

    /**
     * テーブル作成のSQLを返す
     * @return テーブル作成のSQL
     */
    public static String getCreateSql() {
        // Built from the column constants, yielding CREATE TABLE t_client ( _id INTEGER PRIMARY
        // KEY NOT NULL, client_name TEXT, consumer_key TEXT, consumer_secret TEXT, callback_url
        // TEXT);
        return String.format("CREATE TABLE %s (", TABLE_NAME)
                + String.format(" %s INTEGER PRIMARY KEY NOT NULL", COL_CLIENT_ID)
                + String.format(", %s TEXT", COL_CLIENT_NAME)
                + String.format(", %s TEXT", COL_CONSUMER_KEY)
                + String.format(", %s TEXT", COL_CONSUMER_SECRET)
                + String.format(", %s TEXT", COL_CALLBACK_URL)
                + ");";
    }
}
