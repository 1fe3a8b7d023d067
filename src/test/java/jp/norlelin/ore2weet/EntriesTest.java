/*
 * Launches Ore2weetActivity through its activity aliases, as other apps would. It then checks the
 * text each entry puts in the tweet box and what the server receives when that text is posted. to
 * builds an explicit intent for one alias, and post sends through AppTestBase.tweet and expects
 * the screen to close. The settings test opens Ore2weetPreference from the main menu and flips
 * preferences by clicking their rows. It then checks which aliases are on and which tweet button
 * shows.
 */
package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import standin.twitter.TwitterStandIn;

/** Jobs 11 and 12: entries from other apps through the aliases, and the settings screen. */
public class EntriesTest extends AppTestBase {
    /**
     * Action of the intents that the three TWICCA entries receive.
     */
    private static final String TWICCA = "jp.r246.twicca.ACTION_SHOW_TWEET";

    /**
     * Listed in the order enabledAliases returns them, which follows IntentHelper.ALIAS_NAMES;
     * subList(1, 7) is every entry but ".TwiccaReply".
     */
    private static final List<String> ALL = Arrays.asList(".TwiccaReply", ".TwiccaQuotedReply", ".TwiccaQuote",
            ".TextShare", ".StatusUrl", ".Tweet", ".MediaShare");

    private Intent to(int aliasName, String action) {
        // The component is the package name followed by the alias suffix from the string resource.
        return new Intent(action).setClassName(app, app.getPackageName() + app.getString(aliasName));
    }

    private static String box(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtTweet)).getText().toString();
    }

    /** Posts what the box holds; the activity closes after it. */
    private static TwitterStandIn.Tweet post(Activity activity) {
        TwitterStandIn.Tweet sent = tweet(activity);
        assertTrue(activity.isFinishing());
        return sent;
    }

    @Test
    public void aliasesAreEnabledOnlyWhileAnAccountExists() throws Exception {
        // A client alone enables no alias.
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        Ore2weetActivity activity = launch();
        assertEquals(Arrays.asList(), enabledAliases());

        storeAccount(home, "alice");
        // A launch after the account is stored switches the aliases on; finish closes that extra
        // screen.
        launch().finish();
        assertEquals(ALL, enabledAliases());

        // The account is deleted straight from the database, then the client through the edit
        // form; once the client list opens, every alias is off.
        db().deleteAccount(db().getSelectedAccount().getAccountId());
        menu(activity, 0);
        longPressRow(activity, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.chkDelete);
        click(activity, R.id.btnRegister);
        waitFor("client list", () -> activity.findViewById(R.id.txtListTitle) != null);
        assertEquals(Arrays.asList(), enabledAliases());
    }

    @Test
    public void twiccaEntriesReplyQuoteReplyAndQuote() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        launch().finish();
        Intent tweet = new Intent().putExtra("id", "12345").putExtra("user_screen_name", "bob")
                .putExtra(Intent.EXTRA_TEXT, "@alice @carol hi @dave @carol");

        Activity reply = launch(to(R.string.alias_name_reply, TWICCA).putExtras(tweet));
        EditText box = (EditText) reply.findViewById(R.id.txtTweet);
        // A reply addresses the author, then each mentioned user once, leaving out the own
        // account: "@alice @carol hi @dave @carol" gives "@bob @carol @dave ".
        assertEquals("@bob @carol @dave ", box(reply));
        // The selection starts after "@bob " at 5 and runs to the end, so the other names can be
        // typed over.
        assertEquals(5, box.getSelectionStart());
        assertEquals(box.length(), box.getSelectionEnd());
        assertEquals("Reply", ((TextView) reply.findViewById(R.id.btnTweet_bottom)).getText().toString());
        TwitterStandIn.Tweet sent = post(reply);
        assertEquals("@bob @carol @dave ", sent.text);
        // The reply carries the id from the "id" extra, 12345.
        assertEquals(12345, sent.inReplyToStatusId);

        Activity quotedReply = launch(to(R.string.alias_name_quoted_reply, TWICCA).putExtras(tweet));
        // A quoted reply starts with a space, then QT, the author and the full text, and it still
        // replies to 12345.
        assertEquals(" QT @bob: @alice @carol hi @dave @carol", box(quotedReply));
        assertEquals(12345, post(quotedReply).inReplyToStatusId);

        Activity quote = launch(to(R.string.alias_name_quote, TWICCA).putExtras(tweet));
        assertEquals(" RT @bob: @alice @carol hi @dave @carol", box(quote));
        // A quote puts RT before the author and carries no reply id.
        assertEquals(0, post(quote).inReplyToStatusId);
    }

    @Test
    public void sharedTextStatusUrlTweetAndImageEntries() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        launch().finish();

        Activity shared = launch(to(R.string.alias_name_text_share, Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "A page").putExtra(Intent.EXTRA_TEXT, "http://example.com/"));
        // The subject and the text are joined with one space.
        assertEquals("A page http://example.com/", box(shared));

        Activity status = launch(to(R.string.alias_name_shindan, Intent.ACTION_VIEW)
                .setData(Uri.parse("http://twitter.com/home?status=Result%3A%20you%20are%20%23lucky")));
        // The status query parameter is URL-decoded into the box.
        assertEquals("Result: you are #lucky", box(status));

        // The Tweet alias is a launcher entry and opens with an empty box.
        Activity tweet = launch(to(R.string.alias_name_tweet, Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("", box(tweet));
        type(tweet, R.id.txtTweet, "from the second launcher");
        assertEquals("from the second launcher", post(tweet).text);

        // The shared URI ends in 7, the id the provider serves.
        mediaImage("7");
        Activity image = launch(to(R.string.alias_name_media, Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));
        // With the image attached, the rest count reads 117 and the attach button is disabled.
        assertEquals("117", ((TextView) image.findViewById(R.id.txtRestCount_bottom)).getText().toString());
        assertFalse(image.findViewById(R.id.btnAttach_bottom).isEnabled());
        // A positive mediaSize shows the image reached the server with the tweet.
        assertTrue(post(image).mediaSize > 0);
    }

    private static void toggle(Activity settings, int key) {
        ListView list = ((android.preference.PreferenceActivity) settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
                // Every row whose preference key matches is clicked, with no view.
                list.performItemClick(null, i, i);
            }
        }
    }

    private Activity openSettings(Activity activity) {
        // Menu id 9 starts settings, and the started intent is built into a real
        // Ore2weetPreference.
        menu(activity, 9);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Ore2weetPreference.class, started).setup().get();
    }

    @Test
    public void settingsSwitchEntriesAndChangeTheTweetScreen() throws Exception {
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        // Without an account, switching an entry on leaves it off.
        Activity settings = openSettings(launch());
        // Two toggles bring the preference back to where it started.
        toggle(settings, R.string.pref_key_twicca_quote);
        toggle(settings, R.string.pref_key_twicca_quote);
        assertFalse(enabledAliases().contains(".TwiccaQuote"));

        storeAccount(home, "alice");
        Ore2weetActivity activity = launch();
        settings = openSettings(activity);
        // Switching the reply entry off disables its alias at once.
        toggle(settings, R.string.pref_key_twicca_reply);
        assertFalse(enabledAliases().contains(".TwiccaReply"));
        toggle(settings, R.string.pref_key_twicca_quote);
        toggle(settings, R.string.pref_key_twicca_quote);
        assertTrue(enabledAliases().contains(".TwiccaQuote"));
        activity.finish();
        activity = launch();
        // After a relaunch every alias but ".TwiccaReply" is on.
        assertEquals(ALL.subList(1, 7), enabledAliases());

        settings = openSettings(activity);
        toggle(settings, R.string.pref_key_top_tweet_button);
        toggle(settings, R.string.pref_key_tweet_confirm);
        // Pausing and resuming makes the tweet screen apply the changed settings: the tweet button
        // moves to the top.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btnTweet_top).isShown());
        assertFalse(activity.findViewById(R.id.btnTweet_bottom).isShown());
        int before = twitter.received().size();
        type(activity, R.id.txtTweet, "no question asked");
        // With confirmation off no dialog is answered; the click alone sends the tweet.
        click(activity, R.id.btnTweet_top);
        waitFor("the stand-in to receive the tweet", () -> twitter.received().size() == before + 1);
    }
}
