/*
 * Stand-in for appcompat-v7's AppCompatActivity, which no registry reachable here serves.
 * Only what this app calls: an activity on support-v4's FragmentActivity whose support action
 * bar is the platform's action bar (the theme in the manifest has one).
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
