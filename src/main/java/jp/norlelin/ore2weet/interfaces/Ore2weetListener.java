package jp.norlelin.ore2weet.interfaces;

/**
 * 画面遷移やイベントリスナーを抽象化するインタフェース
 */
public interface Ore2weetListener {
    /**
     * Menu item numbers; they skip from 1 to 9, so the settings number is not the next after
     * account change and a new item must not assume the values are contiguous.
     */
    static final int MENU_NUM_CLIENT_CHANGE = 0;
    static final int MENU_NUM_ACCOUNT_CHANGE = 1;
    static final int MENU_NUM_SETTINGS = 9;

    /**
     * アプリ変更画面への遷移をリクエストする
     */

    void onClientChangeRequested();

    /**
     * アプリ選択を通知する
     * @param id 選択されたアプリID
     * @param key 選択されたアプリのキー
     */
    void onClientChanged(int id, String key);

    /**
     * アカウント一覧画面への遷移をリクエストする
     */
    void onAccountChangeRequested();

    /**
     * アカウント選択を通知する
     * @param id 選択されたアカウントID
     * @param key 選択されたアカウントのキー
     */
    void onAccountChanged(int id, String key);

    /**
     * アプリ編集画面への遷移をリクエストする
     * @param id 編集するID
     */
    void onClientEditRequest(int id);

    /**
     * アプリ削除を受け付ける
     * @param id 削除するID
     */
    void onClientDeleted(int id);

    /**
     * アカウント削除を受け付ける
     * @param id 削除するアカウントID
     */
    void onAccountDeleted(int id);

    /**
     * アカウント名の変更を受け付ける
     * @param name 設定するアカウント名
     */
    void onAccountNameChanged(String name);

    /**
     * ユーザのアイコンイメージを変更する
     * @param sImageFilePath 設定するアイコンイメージファイルパス
     */
    void onAccountImageChanged(String sImageFilePath);

    /*
     * ツイート完了処理
     */
    void onTweetCompleted();
}
