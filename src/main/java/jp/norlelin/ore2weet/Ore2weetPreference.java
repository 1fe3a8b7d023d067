/*
 * Settings screen where three twicca plugin switches enable or disable matching components through
 * IntentHelper when toggled. The order of keys matches IntentHelper.ALIAS_NAMES indexes 0 to 2.
 * The user count is read in onCreate, and a component is enabled only if at least one user exists.
 */
package jp.norlelin.ore2weet;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;

public class Ore2weetPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Index i of this list pairs with IntentHelper.ALIAS_NAMES[i].
     */
    private ArrayList<String> keys = new ArrayList<String>();

    private PackageManager pm;
    private String packageName;
    private int count = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);

        pm = getPackageManager();
        packageName = getPackageName();

        keys.add(getString(R.string.pref_key_twicca_reply));
        keys.add(getString(R.string.pref_key_twicca_quoted_reply));
        keys.add(getString(R.string.pref_key_twicca_quote));

        for(String key: keys) {
            Preference pref = findPreference(key);
            // findPreference must find each key in R.xml.preference, or this call fails on null.
            pref.setOnPreferenceChangeListener(this);
        }

        // The count is read once, so users added while this screen is open are not seen.
        count = DatabaseHelper.getInstance(this).getUserCount();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        boolean ret = true;

        String key = pref.getKey();
        String className;
        if(key.equals(keys.get(0))) {
            className = getString(IntentHelper.ALIAS_NAMES[0]);
        } else if(key.equals(keys.get(1))) {
            className = getString(IntentHelper.ALIAS_NAMES[1]);
        } else if(key.equals(keys.get(2))) {
            className = getString(IntentHelper.ALIAS_NAMES[2]);
        } else {
            // Keys other than the three are accepted without touching any component.
            return true;
        }

        boolean isEnabled = false;
        // With a count of 0 and newValue true, the component is disabled, yet the preference still
        // stores true because ret stays true.
        if (count > 0 && Boolean.valueOf(newValue.toString()) == true) {
            isEnabled = true;
        }

        IntentHelper.changePluginEnabled(pm, packageName, className, isEnabled);

        return ret;
    }
}
