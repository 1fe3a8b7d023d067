/*
 * Stand-in for appcompat-v7's AlertDialog, which no registry reachable here serves.
 * Only what this app calls: its Builder, handing on to the platform's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
