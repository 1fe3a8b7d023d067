package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.norlelin.ore2weet.structure.AccountTable;
import standin.twitter.TwitterStandIn;

/** Jobs 8, 9 and 10: the counter, tweeting, attaching an image, and the name and icon refresh. */
public class TweetJobsTest extends AppTestBase {
    private int account;

    private Ore2weetActivity tweetScreen() throws Exception {
        account = storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        Ore2weetActivity activity = launch();
        waitFor("API configuration", () -> app.getApiConfiguration() != null);
        return activity;
    }

    private static String counter(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtRestCount_bottom)).getText().toString();
    }

    private static boolean canTweet(Activity activity) {
        return activity.findViewById(R.id.btnTweet_bottom).isEnabled();
    }

    private static TwitterStandIn.Tweet last() {
        List<TwitterStandIn.Tweet> received = twitter.received();
        return received.get(received.size() - 1);
    }

    @Test
    public void counterFollowsTheTextAndConfirmedTweetReachesTwitter() throws Exception {
        Ore2weetActivity activity = tweetScreen();
        assertEquals("140", counter(activity));
        assertFalse(canTweet(activity));
        assertFalse(activity.findViewById(R.id.btnTweet_top).isShown());

        String url = "https://example.com/a/rather/long/path/to/a/page";
        type(activity, R.id.txtTweet, "see " + url + " and http://example.org/x");
        assertEquals(String.valueOf(140 - 9 - 23 - 22), counter(activity));
        type(activity, R.id.txtTweet, new String(new char[141]).replace('\0', 'a'));
        assertEquals("-1", counter(activity));
        assertFalse(canTweet(activity));
        type(activity, R.id.txtTweet, new String(new char[140]).replace('\0', 'a'));
        assertTrue(canTweet(activity));

        int before = twitter.received().size();
        type(activity, R.id.txtTweet, "hello " + url);
        click(activity, R.id.btnTweet_bottom);
        ShadowAlertDialog confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Home", confirm.getTitle().toString());
        assertEquals("Tweet as @alice?", confirm.getMessage().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the stand-in to receive the tweet", () -> twitter.received().size() == before + 1);
        waitFor("the box to clear", () -> counter(activity).equals("140"));

        assertEquals("hello " + url, last().text);
        assertEquals("alice", last().screenName);
        assertEquals(0, last().inReplyToStatusId);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutConfirmItPostsAtOnceAndARefusedPostKeepsTheText() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_tweet_confirm), false).commit();
        Ore2weetActivity activity = tweetScreen();
        int before = twitter.received().size();
        type(activity, R.id.txtTweet, "at once");
        click(activity, R.id.btnTweet_bottom);
        waitFor("the stand-in to receive the tweet", () -> twitter.received().size() == before + 1);
        assertEquals("at once", last().text);

        // Access that Twitter no longer knows: the post is refused.
        AccountTable a = db().selectAccount(account);
        db().updateAccountAuthorization(account, a.getName(), "revoked", "revoked");
        activity.finish();
        Activity again = launch();
        type(again, R.id.txtTweet, "refused");
        click(again, R.id.btnTweet_bottom);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.something_wrong_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("refused", ((TextView) again.findViewById(R.id.txtTweet)).getText().toString());
        assertEquals("@" + a.getName(), header(again));
        assertEquals(before + 1, twitter.received().size());

        // The screen is left before the refusal comes back: there is nothing left to show it on.
        leaveBeforeTheAnswer(() -> click(again, R.id.btnTweet_bottom));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void pickImage(Activity activity, String id) {
        click(activity, R.id.btnAttach_bottom);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Test
    public void anAttachedImageReservesItsLengthAndIsPostedWithTheTweet() throws Exception {
        File image = mediaImage("42");
        Ore2weetActivity activity = tweetScreen();
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.imageAttach);

        pickImage(activity, "42");
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertEquals("117", counter(activity));
        assertTrue(canTweet(activity));
        assertFalse(activity.findViewById(R.id.btnAttach_bottom).isEnabled());
        assertFalse(activity.findViewById(R.id.btnAttach_top).isEnabled());

        click(activity, R.id.imageAttach);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertEquals("140", counter(activity));
        assertTrue(activity.findViewById(R.id.btnAttach_bottom).isEnabled());

        pickImage(activity, "42");
        type(activity, R.id.txtTweet, "a picture");
        TwitterStandIn.Tweet sent = tweet(activity);
        assertEquals("a picture", sent.text);
        assertEquals(image.length(), sent.mediaSize);
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertTrue(activity.findViewById(R.id.btnAttach_bottom).isEnabled());
    }

    @Test
    public void openingTheTweetScreenRefreshesNameAndIcon() throws Exception {
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        account = storeAccount(home, "carol");
        twitter.renameUser("carol", "carol_renamed");

        Ore2weetActivity activity = launch();
        ImageView icon = (ImageView) activity.findViewById(R.id.account_image);
        waitFor("header", () -> header(activity).equals("@carol_renamed"));
        waitFor("profile image", () -> icon.getDrawable() instanceof BitmapDrawable);

        assertEquals("carol_renamed", db().selectAccount(account).getName());
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void tweetButtonsOnTopShowAboveTheBox() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_top_tweet_button), true).commit();
        Ore2weetActivity activity = tweetScreen();

        for (int id : Arrays.asList(R.id.btnTweet_top, R.id.btnAttach_top, R.id.txtRestCount_top)) {
            assertTrue(activity.findViewById(id).isShown());
        }
        for (int id : Arrays.asList(R.id.btnTweet_bottom, R.id.btnAttach_bottom, R.id.txtRestCount_bottom)) {
            assertFalse(activity.findViewById(id).isShown());
        }
    }
}
