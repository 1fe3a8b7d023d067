/*
 * Holds one row of the t_account table as an immutable object and supplies that table's column
 * names and CREATE TABLE statement. The text getters return an empty string in place of a stored
 * null, while the numeric ids are returned exactly as stored.
 */
package jp.norlelin.ore2weet.structure;

/**
 * t_accountテーブルに対応したクラス
 */
public class AccountTable {
    public static final String TABLE_NAME = "t_account";
    public static final String COL_ACCOUNT_ID = "_id";
    public static final String COL_CLIENT_ID = "client_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_ACCOUNT_NAME = "name";
    public static final String COL_TOKEN = "token";
    public static final String COL_SECRET = "secret";

    private final int id;
    private final int clientId;
    /**
     * Kept as a long in Java but declared as an INTEGER column in getCreateSql.
     */
    private final long userId;
    private final String name;
    private final String token;
    private final String secret;


    public int getId() {
        return id;
    }

    public int getClientId() {
        return clientId;
    }

    public long getUserId () {
        return userId;
    }

    /**
     * Stores each argument as given with no checks, so text fields may hold null until they are
     * read through their getters.
     */
    public AccountTable(int nAccountId, int client_id, long user_id,
                        String sAccountName, String sToken, String sTokenSecret) {
        id = nAccountId;
        clientId = client_id;
        userId = user_id;
        name = sAccountName;
        token = sToken;
        secret = sTokenSecret;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    public String getToken() {
        return (token == null) ? "" : token;
    }

    public String getSecret() {
        return (secret == null) ? "" : secret;
    }

    /**
     * テーブル作成のSQLを返す
     * @return テーブル作成のSQL
     */
    public static String getCreateSql() {
        // Builds the statement from the column constants, yielding CREATE TABLE t_account ( _id
        // INTEGER PRIMARY KEY NOT NULL, client_id INTEGER, user_id INTEGER, name TEXT, token TEXT,
        // secret TEXT);
        return String.format("CREATE TABLE %s (", TABLE_NAME)
                + String.format(" %s INTEGER PRIMARY KEY NOT NULL", COL_ACCOUNT_ID)
                + String.format(", %s INTEGER", COL_CLIENT_ID)
                + String.format(", %s INTEGER", COL_USER_ID)
                + String.format(", %s TEXT", COL_ACCOUNT_NAME)
                + String.format(", %s TEXT", COL_TOKEN)
                + String.format(", %s TEXT", COL_SECRET)
                + ");";
    }

}
