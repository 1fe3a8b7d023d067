/*
 * A single shared instance wraps one writable SQLite database holding client rows, account rows
 * and a one-column table recording the last selected account. Consumer key and secret, and account
 * token and secret, are encrypted through EncryptHelper whenever they are written and decrypted
 * whenever they are read, so rows hold only the encrypted strings. Reads build each SELECT column
 * by column and read the cursor back in that same order, while counts, next ids and single values
 * go through execScaler. Writes go through private insert, update and delete helpers that each
 * wrap one statement in a transaction and report success as a boolean. Most read methods catch
 * SQLiteException and return null, zero or an empty result, but execScaler, setSelectedAccount and
 * checkAccountExist let it propagate.
 */
package jp.norlelin.ore2weet.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.norlelin.helper.EncryptHelper;
import jp.norlelin.ore2weet.structure.AccountTable;
import jp.norlelin.ore2weet.structure.ClientTable;
import jp.norlelin.ore2weet.structure.SelectedAccount;

/**
 * データベースヘルパー
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Table and column for the selected account; setSelectedAccount keeps this table at one row,
     * so a plain SELECT of the column yields that single id.
     */
    private static final String LAST_TABLE_NAME = "t_last";
    private static final String LAST_COL_NAME = "last_id";
    //DB
    private static final String DB_NAME = "dbOre2weet";
    /**
     * SQLiteOpenHelper compares this with the stored version; raising it runs onUpgrade, which
     * currently changes nothing, so schema changes need code there.
     */
    private static final int DB_VER = 1;
    //インスタンス
    private static DatabaseHelper _instance = null;
    //フィールド
    private SQLiteDatabase mDb;
    /**
     * Shared by every read and write below; values stored encrypted must be decrypted with the
     * same helper.
     */
    private EncryptHelper mEncrypt;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    private DatabaseHelper(Context context) {
        // The application context is passed to the parent helper and EncryptHelper so the
        // singleton does not hold on to an activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VER);
        //フィールド初期化
        mEncrypt = EncryptHelper.getInstance(context.getApplicationContext());
        // Opening the writable database here runs onCreate on first use, so the tables exist
        // before any method below touches mDb.
        mDb = getWritableDatabase();
    }

    /**
     * DatabaseHelperのインスタンス生成
     *
     * @param context コンテキスト
     */
    public static DatabaseHelper getInstance(Context context) {
        // The first call creates the instance; later calls return it and do not use their context
        // argument.
        if (_instance == null) {
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }

    /**
     * DBがない場合に呼び出される
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in list order; t_last needs no link to the other tables, so the order
        // only matters if the structure classes add references between them.
        ArrayList<String> arrSql = new ArrayList<String>();   //作成SQL格納用
        arrSql.add(ClientTable.getCreateSql());     //クライアント情報テーブル作成SQL
        arrSql.add(AccountTable.getCreateSql());    //アカウント情報テーブル作成SQL
        // t_last has a single integer column and no key; the single-row rule is kept by
        // setSelectedAccount, not by the schema.
        arrSql.add(String.format("CREATE TABLE %s (%s INTEGER);", LAST_TABLE_NAME, LAST_COL_NAME));
        //作成SQLを実行
        for (int i = 0; i < arrSql.size(); i++) {
            db.execSQL(arrSql.get(i));
        }
    }

    /**
     * DBのバージョンが異なる場合に呼び出される
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * INSERTを実行する
     *
     * @param table  テーブル名
     * @param values カラム名と値のセット
     * @return 成否
     */
    private boolean insert(String table, ContentValues values) {
        //トランザクション開始
        try {
            // Each write runs in its own transaction, so a SQLiteException or a refused insert
            // leaves nothing committed and the caller gets false.
            mDb.beginTransaction();
            //insert
            if (mDb.insert(table, null, values) == -1) {
                // Returning here skips setTransactionSuccessful, so the finally block's
                // endTransaction rolls the insert back and the caller sees false.
                return false;
            }
            //トランザクション成功
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            //エラー
            return false;
        } finally {
            //トランザクション終了
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * UPDATEを実行する
     *
     * @param table       テーブル名
     * @param values      カラム名と値のセット
     * @param where       WHERE句
     * @param whereValues WHERE句の?に対して関連づけられる配列
     * @return 成否
     */
    private boolean update(String table, ContentValues values, String where, String[] whereValues) {
        // Returns true whenever no SQLiteException is thrown, even if the WHERE clause matched
        // zero rows; the affected-row count is not checked.
        try {
            //トランザクション開始
            mDb.beginTransaction();
            //execute
            mDb.update(table, values, where, whereValues);
            //トランザクション成功
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            //エラー
            return false;
        } finally {
            //トランザクション終了
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * DELETEを実行する
     *
     * @param table       テーブル名
     * @param where       WHERE句
     * @param whereValues WHERE句の?に対して関連づけられる配列
     * @return 成否
     */
    private boolean delete(String table, String where, String[] whereValues) {
        // Like update, success means no exception; deleting an id that does not exist still
        // returns true.
        try {
            //トランザクション開始
            mDb.beginTransaction();
            //execute
            mDb.delete(table, where, whereValues);
            //トランザクション成功
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            //エラー
            return false;
        } finally {
            //トランザクション終了
            mDb.endTransaction();
        }
        return true;
    }

    /**
     * スカラ値を取得
     *
     * @param sql 実行対象SQL
     * @return 取得結果、結果がない場合は-1
     * @throws SQLiteException クエリの実行に失敗した場合に投げられる。
     */
    public int execScaler(String sql) throws SQLiteException {
        // Stays -1 when the query returns no row; only column 0 of the first row is read, so any
        // extra columns or rows are ignored.
        int ret = -1;
        //execute
        Cursor cur = mDb.rawQuery(sql, null);
        //結果取得
        if (cur.moveToFirst()) {
            ret = cur.getInt(0);
        }
        cur.close();
        return ret;
    }

    // region [t_last]

    /**
     * t_lastにあるaccount情報を返す。データがない場合、クライアント情報のみの情報で返す
     *
     * @return 選択中のアカウントとクライアントを格納したSelectedAccount
     */
    public SelectedAccount getSelectedAccount() {

        //最終データ取得
        String sql = String.format("SELECT %s FROM %s", LAST_COL_NAME, LAST_TABLE_NAME);
        int lastId = 0;
        try {
            // With an empty t_last, execScaler returns -1, and selectAccount treats any id of zero
            // or below as "first account by account id", so the result is the lowest-id account,
            // or null only when no accounts exist.
            lastId = execScaler(sql);
        } catch (SQLiteException e) {
        }
        //最終取得アカウント
        AccountTable account = selectAccount(lastId);
        ClientTable client;
        // When no account is found the first client by id is used; otherwise the client is looked
        // up from the account's client id, which can still give null if that client row is gone.
        if (account == null) {
            //データなし
            //クライアント：先頭のデータ
            client = selectClient(0);
        } else {
            //クライアント取得
            client = selectClient(account.getClientId());
        }
        return new SelectedAccount(client, account);
    }
    // endregion

    // region [t_client]

    /**
     * 引数のクライアントIDからクライアント情報を返す。0を指定した場合は、最初のデータを返す
     *
     * @param clientId クライアントID、データ存在しない場合は0か、存在しないID
     * @return クライアント情報、データない場合はnull
     */
    public ClientTable selectClient(int clientId) {
        ClientTable client = null;
        String sql;
        String[] whereValue = null;
        //SQL生成
        StringBuilder stbSQL = new StringBuilder();
        stbSQL.append("SELECT")
                .append(String.format(" %s", ClientTable.COL_CLIENT_ID))
                .append(String.format(", %s", ClientTable.COL_CLIENT_NAME))
                .append(String.format(", %s", ClientTable.COL_CONSUMER_KEY))
                .append(String.format(", %s", ClientTable.COL_CONSUMER_SECRET))
                .append(String.format(", %s", ClientTable.COL_CALLBACK_URL))
                .append(String.format(" FROM %s", ClientTable.TABLE_NAME));
        // Ids of zero or below drop the WHERE clause, so the ORDER BY plus moveToFirst gives the
        // lowest client id; for example, with ids 2 and 5, selectClient(0) returns client 2.
        if (clientId > 0) {
            stbSQL.append(String.format(" WHERE %s = ?", ClientTable.COL_CLIENT_ID));
            whereValue = new String[]{String.valueOf(clientId)};
        }
        stbSQL.append(String.format(" ORDER BY %s", ClientTable.COL_CLIENT_ID));
        //クエリ実行
        try {
            sql = stbSQL.toString();
            // The parameter array is null when there is no WHERE clause, matching the absence of a
            // placeholder in the SQL.
            Cursor cursor = mDb.rawQuery(sql, whereValue);
            if (cursor.moveToFirst()) {
                int columnIndex = 0;
                int id = cursor.getInt(columnIndex++);
                String name = cursor.getString(columnIndex++);
                String key = cursor.getString(columnIndex++);
                String secret = cursor.getString(columnIndex++);
                String callbackUrl = cursor.getString(columnIndex++);
                // Cursor positions 0 to 4 follow the SELECT column order built above; adding or
                // reordering columns there needs the same change here.
                client = new ClientTable(id, name, mEncrypt.decrypt(key), mEncrypt.decrypt(secret), callbackUrl);
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return client;
    }

    /**
     * クライアント情報リストを取得する
     *
     * @return クライアント情報リスト、取得失敗時はnull
     */
    public ArrayList<ClientTable> getClientList() {
        String sql;
        ArrayList<ClientTable> list = new ArrayList<ClientTable>();
        //SQL生成
        StringBuilder stbSQL = new StringBuilder();
        stbSQL.append("SELECT")
                .append(String.format(" %s", ClientTable.COL_CLIENT_ID))
                .append(String.format(", %s", ClientTable.COL_CLIENT_NAME))
                .append(String.format(", %s", ClientTable.COL_CONSUMER_KEY))
                .append(String.format(", %s", ClientTable.COL_CONSUMER_SECRET))
                .append(String.format(", %s", ClientTable.COL_CALLBACK_URL))
                .append(String.format(" FROM %s", ClientTable.TABLE_NAME))
                .append(String.format(" ORDER BY %s", ClientTable.COL_CLIENT_ID))
                .append(";");
        //クエリ実行
        try {
            sql = stbSQL.toString();
            Cursor cursor = mDb.rawQuery(sql, null);
            // moveToNext on a fresh cursor moves to the first row, so every client is read in id
            // order, and an empty table leaves the list empty, not null.
            while (cursor.moveToNext()) {
                int columnIndex = 0;
                int id = cursor.getInt(columnIndex++);
                String name = cursor.getString(columnIndex++);
                String key = mEncrypt.decrypt(cursor.getString(columnIndex++));
                String secret = mEncrypt.decrypt(cursor.getString(columnIndex++));
                String callbackUrl = cursor.getString(columnIndex++);
                list.add(new ClientTable(id, name, key, secret, callbackUrl));
            }
            cursor.close();
        } catch (SQLiteException e) {
            // A failed query gives null, which callers must tell apart from an empty list.
            list = null;
        }
        return list;
    }

    /**
     * クライアント情報を挿入する
     *
     * @param data クライアント情報
     * @return 挿入後のクライアントID、挿入失敗時0
     */
    public int insertClient(ClientTable data) {
        ContentValues values;
        //各種暗号化
        String key = mEncrypt.encrypt(data.getKey());
        // Either encryption returning null stops the insert before an id is reserved, and the
        // caller gets 0.
        if (key == null) {
            return 0;
        }
        String secret = mEncrypt.encrypt(data.getSecret());
        if (secret == null) {
            return 0;
        }
        //設定項目をセット
        int id = getNextClientId();
        // The id comes from the MAX+1 query run just before this, outside the insert's
        // transaction; 0 is never issued, so callers read 0 as failure.
        values = new ContentValues();
        values.put(ClientTable.COL_CLIENT_ID, id);
        values.put(ClientTable.COL_CLIENT_NAME, data.getName());
        values.put(ClientTable.COL_CONSUMER_KEY, key);
        values.put(ClientTable.COL_CONSUMER_SECRET, secret);
        values.put(ClientTable.COL_CALLBACK_URL, data.getCallbackUrl());
        if (!insert(ClientTable.TABLE_NAME, values)) {
            id = 0;
        }
        return id;
    }

    /**
     * クライアント情報を更新する(クライアント名とコールバックURL)
     *
     * @param id             更新対象のクライアントID
     * @param newName        新しいクライアント名
     * @param newCallbackUrl 新しいコールバックURL
     * @return 成否
     */
    public boolean updateClientData(int id, String newName, String newCallbackUrl) {
        ContentValues values = new ContentValues();
        values.put(ClientTable.COL_CLIENT_NAME, newName);
        values.put(ClientTable.COL_CALLBACK_URL, newCallbackUrl);
        //Where句
        String where = String.format("%s = ?", ClientTable.COL_CLIENT_ID);
        String[] whereValue = new String[]{String.valueOf(id)};
        //UPDATE
        return update(ClientTable.TABLE_NAME, values, where, whereValue);
    }

    /**
     * 対象のクライアントを削除する。あわせて、クライアントのアカウントが削除される
     *
     * @param clientId クライアントID
     * @return 成否
     */
    public boolean deleteClient(int clientId) {
        // Both deletes share one transaction, so an exception in either rolls back both and the
        // client and its accounts are removed together or not at all.
        boolean ret = true;
        //Where句
        String whereClient = String.format("%s = ?", ClientTable.COL_CLIENT_ID);
        String whereAccount = String.format("%s = ?", AccountTable.COL_CLIENT_ID);
        String[] whereValue = new String[]{String.valueOf(clientId)};
        //トランザクション開始
        try {
            mDb.beginTransaction();
            //execute
            mDb.delete(ClientTable.TABLE_NAME, whereClient, whereValue);
            mDb.delete(AccountTable.TABLE_NAME, whereAccount, whereValue);
            //トランザクション成功
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            //エラー
            ret = false;
        } finally {
            //トランザクション終了
            mDb.endTransaction();
        }
        return ret;
    }

    private int getNextClientId() {
        int clientId = 0;
        // COALESCE turns the NULL MAX of an empty table into 0, so the first id is 1; with ids 1
        // and 3 present the next is 4, so gaps are not reused.
        String sql = String.format("SELECT COALESCE(MAX(%s), 0) + 1 AS next_id FROM %s"
                , ClientTable.COL_CLIENT_ID, ClientTable.TABLE_NAME);
        try {
            clientId = execScaler(sql);
        } catch (SQLiteException e) {
            clientId = 1;
        }
        return clientId;
    }

    public int getClientCount() {
        int count = 0;
        // COUNT never yields NULL, so COALESCE does not change the result; an exception leaves the
        // count at 0.
        String sql = String.format("SELECT COALESCE(COUNT(%s), 0) AS count FROM %s"
                , ClientTable.COL_CLIENT_ID, ClientTable.TABLE_NAME);
        try {
            count = execScaler(sql);
        } catch (SQLiteException e) {
        }
        return count;
    }

    // endregion

    // region [t_account]

    /**
     * アカウント情報を取得する。アカウントIDが0以下の場合、最初のデータを返す
     *
     * @param accountId アカウントID
     * @return アカウント、存在しない場合null
     */
    public AccountTable selectAccount(int accountId) {
        AccountTable account = null;
        String sql;
        String[] whereValue = null;
        //SQL生成
        StringBuilder stbSQL = new StringBuilder();
        stbSQL.append("SELECT")
                .append(String.format(" %s", AccountTable.COL_ACCOUNT_ID))
                .append(String.format(", %s", AccountTable.COL_CLIENT_ID))
                .append(String.format(", %s", AccountTable.COL_USER_ID))
                .append(String.format(", %s", AccountTable.COL_ACCOUNT_NAME))
                .append(String.format(", %s", AccountTable.COL_TOKEN))
                .append(String.format(", %s", AccountTable.COL_SECRET))
                .append(String.format(" FROM %s", AccountTable.TABLE_NAME));
        // As with selectClient, zero or a negative id means "first row ordered by account id"
        // instead of a lookup.
        if (accountId > 0) {
            stbSQL.append(String.format(" WHERE %s = ?", AccountTable.COL_ACCOUNT_ID));
            whereValue = new String[1];
            whereValue[0] = String.valueOf(accountId);
        }
        stbSQL.append(String.format(" ORDER BY %s", AccountTable.COL_ACCOUNT_ID));
        //クエリ実行
        try {
            sql = stbSQL.toString();
            Cursor cursor = mDb.rawQuery(sql, whereValue);
            if (cursor.moveToFirst()) {
                int columnIndex = 0;
                int id = cursor.getInt(columnIndex++);      //ローカルのID
                int clientId = cursor.getInt(columnIndex++);  //クライアントID
                long userId = cursor.getLong(columnIndex++);  //ユーザーID
                String name = cursor.getString(columnIndex++);
                String token = cursor.getString(columnIndex++);
                String secret = cursor.getString(columnIndex++);
                // User id is read as a long, while the local account id and client id are ints;
                // token and secret are decrypted before building the object.
                account = new AccountTable(id, clientId, userId, name, mEncrypt.decrypt(token), mEncrypt.decrypt(secret));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return account;
    }

    /**
     * アカウント情報を挿入する。IDには現在の最大値+1の値を使用する
     *
     * @param data アカウント情報
     * @return 挿入後のID、挿入失敗時0
     */
    public int insertAccount(AccountTable data) {
        ContentValues values;
        String token, secret;
        //各種暗号化
        token = mEncrypt.encrypt(data.getToken());
        if (token == null) {
            return 0;
        }
        secret = mEncrypt.encrypt(data.getSecret());
        if (secret == null) {
            return 0;
        }
        //設定項目をセット
        int id = getNextUserId();
        // The account id comes from the MAX+1 query just before and is written explicitly, so
        // insertAccount returns the id it stored, or 0 if the insert failed.
        values = new ContentValues();
        values.put(AccountTable.COL_ACCOUNT_ID, id);                  //ID
        values.put(AccountTable.COL_CLIENT_ID, data.getClientId());
        values.put(AccountTable.COL_USER_ID, data.getUserId());
        values.put(AccountTable.COL_ACCOUNT_NAME, data.getName());        //アカウント名
        values.put(AccountTable.COL_TOKEN, token);                //各種暗号化処理したトークン
        values.put(AccountTable.COL_SECRET, secret);              //各種暗号化処理したシークレット
        if (!insert(AccountTable.TABLE_NAME, values)) {
            id = 0;
        }
        return id;
    }

    /**
     * 対象のアカウント名を更新する
     *
     * @param id   更新対象のID
     * @param name 新しいアカウント名
     * @return 成否
     */
    public boolean updateAccountName(int id, String name) {
        ContentValues values = new ContentValues();
        values.put(AccountTable.COL_ACCOUNT_NAME, name);
        //Where句
        String where = String.format("%s = ?", AccountTable.COL_ACCOUNT_ID);
        String[] whereValue = new String[]{String.valueOf(id)};
        //UPDATE
        return update(AccountTable.TABLE_NAME, values, where, whereValue);
    }

    /**
     * アカウント情報を更新する(アカウント名と認証情報)
     *
     * @param id        対象ID
     * @param newName   アカウント名
     * @param newToken  新しいトークン
     * @param newSecret 新しいシークレット
     * @return 成否
     */
    public boolean updateAccountAuthorization(int id, String newName, String newToken, String newSecret) {
        boolean ret = false;
        //各種暗号化
        String token = mEncrypt.encrypt(newToken);
        // Encryption happens first, so if either token or secret fails to encrypt, no column,
        // including the name, is updated, and the result is false.
        if (token != null) {
            String secret = mEncrypt.encrypt(newSecret);
            if (secret != null) {
                ContentValues values = new ContentValues();
                values.put(AccountTable.COL_ACCOUNT_NAME, newName);
                values.put(AccountTable.COL_TOKEN, token);
                values.put(AccountTable.COL_SECRET, secret);
                //Where句
                String where = String.format("%s = ?", AccountTable.COL_ACCOUNT_ID);
                String[] whereValue = new String[]{String.valueOf(id)};
                //UPDATE
                ret = update(AccountTable.TABLE_NAME, values, where, whereValue);
            }
        }
        return ret;
    }

    /**
     * 対象のアカウントを削除する
     *
     * @param id アカウントID
     * @return 成否
     */
    public boolean deleteAccount(int id) {
        //Where句
        String where = String.format("%s = ?", AccountTable.COL_ACCOUNT_ID);
        String[] whereValue = new String[]{String.valueOf(id)};
        return delete(AccountTable.TABLE_NAME, where, whereValue);
    }

    private int getNextUserId() {
        int nextId = 0;
        String sql = String.format("SELECT COALESCE(MAX(%s), 0) + 1 AS next_id FROM %s"
                , AccountTable.COL_ACCOUNT_ID, AccountTable.TABLE_NAME);
        try {
            nextId = execScaler(sql);
        } catch (SQLiteException e) {
            nextId = 1;
        }
        return nextId;
    }

    @SuppressLint("DefaultLocale")
    public int getUserCount(int clientId) {
        int count = 0;
        // The client id is written into the SQL text with %d rather than bound, which stays
        // numeric because the parameter is an int.
        String sql = String.format("SELECT COALESCE(COUNT(%s), 0) AS count FROM %s WHERE %s = %d"
                , AccountTable.COL_ACCOUNT_ID, AccountTable.TABLE_NAME, AccountTable.COL_CLIENT_ID, clientId);
        try {
            count = execScaler(sql);
        } catch (SQLiteException e) {
        }
        return count;
    }

    public int getUserCount() {
        int count = 0;
        String sql = String.format("SELECT COALESCE(COUNT(%s), 0) AS count FROM %s"
                , AccountTable.COL_ACCOUNT_ID, AccountTable.TABLE_NAME);
        try {
            count = execScaler(sql);
        } catch (SQLiteException e) {
        }
        return count;
    }

    public ArrayList<AccountTable> getAccountsInClient(int clientId) {
        ArrayList<AccountTable> data = new ArrayList<AccountTable>();
        String sql;
        //SQL生成
        StringBuilder stbSQL = new StringBuilder();
        stbSQL.append("SELECT")
                .append(String.format(" %s", AccountTable.COL_ACCOUNT_ID))
                .append(String.format(", %s", AccountTable.COL_CLIENT_ID))
                .append(String.format(", %s", AccountTable.COL_USER_ID))
                .append(String.format(", %s", AccountTable.COL_ACCOUNT_NAME))
                .append(String.format(", %s", AccountTable.COL_TOKEN))
                .append(String.format(", %s", AccountTable.COL_SECRET))
                .append(String.format(" FROM %s", AccountTable.TABLE_NAME))
                .append(String.format(" WHERE %s = ?", AccountTable.COL_CLIENT_ID))
                .append(String.format(" ORDER BY %s", AccountTable.COL_USER_ID));
        // Accounts are ordered by user id, not by local account id, unlike selectAccount.
        String[] whereValue = new String[1];
        whereValue[0] = String.valueOf(clientId);
        //クエリ実行
        try {
            sql = stbSQL.toString();
            Cursor cursor = mDb.rawQuery(sql, whereValue);
            // The row's client id overwrites the parameter; it always equals the bound value
            // because of the WHERE clause.
            while (cursor.moveToNext()) {
                int columnIndex = 0;
                int id = cursor.getInt(columnIndex++);      //ローカルのID
                clientId = cursor.getInt(columnIndex++);  //クライアントID
                long userId = cursor.getLong(columnIndex++);  //ユーザーID
                String name = cursor.getString(columnIndex++);
                String token = cursor.getString(columnIndex++);
                String secret = cursor.getString(columnIndex++);
                data.add(new AccountTable(id, clientId, userId, name, mEncrypt.decrypt(token), mEncrypt.decrypt(secret)));
            }
            cursor.close();
        } catch (SQLiteException e) {
            data = null;
        }
        return data;
    }

    /**
     * 選択中のアカウントを保存
     *
     * @param id 保存するID
     * @return 成否
     */
    public boolean setSelectedAccount(int id) {
        int count;
        String sql = String.format("SELECT count(*) FROM %s", LAST_TABLE_NAME);
        // Unlike the other lookups, a SQLiteException here is not caught and reaches the caller.
        count = execScaler(sql);
        ContentValues last = new ContentValues();
        last.put(LAST_COL_NAME, id);
        // An empty table gets its first row; otherwise the update with a null WHERE rewrites every
        // row, so t_last stays at one row holding the latest id.
        if (count == 0) {
            return insert(LAST_TABLE_NAME, last);
        } else {
            return update(LAST_TABLE_NAME, last, null, null);
        }
    }
    // endregion

    @SuppressLint("DefaultLocale")
    public int checkAccountExist(int clientId, long userId) {
        int id = 0;
        String sql;
        sql = String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %d",
                AccountTable.COL_ACCOUNT_ID, AccountTable.TABLE_NAME,
                AccountTable.COL_CLIENT_ID, clientId,
                AccountTable.COL_USER_ID, userId);
        // Returns the matching account id, or -1 from execScaler when no account has this client
        // and user id, not 0.
        id = execScaler(sql);
        return id;
    }
}
