/*
 * Holds a TwitterAPIConfiguration shared through a setter and a getter. At process start it
 * configures the ImageLoader singleton and runs a worker-thread check that enables plugin
 * components once for each stored version code.
 */
package jp.norlelin.ore2weet;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import jp.norlelin.ore2weet.helper.IntentHelper;

import twitter4j.TwitterAPIConfiguration;

/**
 * Sets up the image loader at process start, and the one-time plugin enabling off the main thread.
 */
public class Ore2weetApplication extends Application {
	/**
	 * Installs whose stored code is below this value rerun changePluginEnabled once, and this
	 * value is then saved.
	 */
	private static final int CHECK_VERSION_CODE = 3;
	/**
	 * The code is stored as a string in the default shared preferences.
	 */
	private static final String SAVE_VERSION_CODE = "version_code";

    private TwitterAPIConfiguration apiConfiguration;
    
    public void setApiConfiguration(TwitterAPIConfiguration config) {
        apiConfiguration = config;
    }
    
    public TwitterAPIConfiguration getApiConfiguration() {
        return apiConfiguration;
    }
    
	@Override
    public void onCreate() {
        super.onCreate();

        // ImageLoader is initialised before any activity can display an image; only the version
        // check runs on a worker thread.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        ImageLoader.getInstance().init(config);
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        }).start();
	}

    private void checkVersion() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int vCode = 0;
        String verCodeStr = pref.getString(SAVE_VERSION_CODE, null);
        // Anything other than one to eight digits counts as 0: a missing or non-numeric value
        // gives 0 < 3, so plugins are enabled and "3" is written. Eight digits always fit in an
        // int.
        if(verCodeStr != null && verCodeStr.matches("^[0-9]{1,8}$")) {
            vCode = Integer.parseInt(verCodeStr);
        }

        if(vCode < CHECK_VERSION_CODE) {
            IntentHelper.changePluginEnabled(getApplicationContext());

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(SAVE_VERSION_CODE, String.valueOf(CHECK_VERSION_CODE));
            // commit writes synchronously, which is acceptable on this worker thread.
            editor.commit();
        }
    }
}
