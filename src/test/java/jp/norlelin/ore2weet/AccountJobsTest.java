/*
 * Checks adding, choosing and deleting accounts on Ore2weetActivity and AccountOAuthActivity
 * against the TwitterStandIn server that AppTestBase starts. startOAuth taps the last list row and
 * records the started request in `started`. authorize then plays the WebView's part: it fetches
 * the authorisation page over HTTP, posts its form with a screen name, and fires the page
 * callbacks by hand. returnToMain hands the OAuth result back to the main activity. These helpers
 * must run in that order, since returnToMain replays `started`. Tests then read the header, the
 * aliases and the t_account rows.
 */
package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import jp.norlelin.helper.EncryptHelper;

/** Jobs 5, 6 and 7: add accounts by OAuth in PIN and callback mode, choose and delete them. */
public class AccountJobsTest extends AppTestBase {
    /**
     * The launch that startOAuth recorded last; returnToMain needs its intent to deliver the OAuth
     * result, so each OAuth run overwrites it.
     */
    private ShadowActivity.IntentForResult started;

    /** Taps "add new" in the account list and starts the OAuth screen up to the authorisation page. */
    private AccountOAuthActivity startOAuth(Ore2weetActivity activity) {
        // The last row is the "+ Add new" footer, as the list in
        // accountListChoosesAndDeletesAccounts shows, so size() - 1 picks it for any number of
        // accounts; the account list must already be open.
        tapRow(activity, rows(activity).size() - 1);
        started = shadowOf(activity).getNextStartedActivityForResult();
        AccountOAuthActivity oauth = Robolectric.buildActivity(AccountOAuthActivity.class, started.intent).setup().get();
        // waitFor idles the main looper until the WebView has been given a URL, so authorize
        // always starts from a non-null address.
        waitFor("authorisation page", () -> shadowOf(oauth.mWebView).getLastLoadedUrl() != null);
        return oauth;
    }

    /** The browser's part: shows the authorisation page, posts its form and reports the outcome. */
    private String[] authorize(AccountOAuthActivity oauth, String screenName) throws Exception {
        WebView web = oauth.mWebView;
        String url = shadowOf(web).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the page callbacks are fired by hand around an
        // HTTP fetch of the same URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        String page = browse(url, null)[1];
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Posting the hidden fields plus the screen name finishes authorisation: done[0] is the
        // redirect Location in callback mode, and null in PIN mode, where done[1] is the page that
        // carries the PIN.
        String[] done = browse(formAction(page), formFields(page) + screenName);
        // In callback mode the redirect is reported as started, and that is where the activity
        // finds the verifier; in PIN mode the form address is reported as both started and
        // finished.
        String next = done[0] != null ? done[0] : formAction(page);
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        if (done[0] == null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, next);
        }
        return done;
    }

    /** Runs the page's script call to SourceView with the page source. */
    private static void runPageScript(AccountOAuthActivity oauth, String source) throws Exception {
        // After the PIN page finishes, the activity is expected to load this javascript: URL,
        // which hands the page HTML to its SourceView interface.
        assertEquals("javascript:SourceView.getPinFromSrouce(document.documentElement.outerHTML);",
                shadowOf(oauth.mWebView).getLastLoadedUrl());
        // No script runs under Robolectric, so the registered interface object is called by
        // reflection with the page source, as the script would do; setAccessible allows the call
        // even if that class is not public.
        Object sourceView = shadowOf(oauth.mWebView).getJavascriptInterface("SourceView");
        Method m = sourceView.getClass().getMethod("getPinFromSrouce", String.class);
        m.setAccessible(true);
        m.invoke(sourceView, source);
    }

    private void returnToMain(Ore2weetActivity activity, AccountOAuthActivity oauth) {
        // The activity has set its result code and intent by the time it is finishing.
        waitFor("OAuth result", oauth::isFinishing);
        // The two activities are built apart, so the result is passed to the main activity by
        // hand, matched by the intent it started with.
        shadowOf(activity).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        waitFor("tweet screen", () -> activity.findViewById(R.id.txtTweet) != null);
    }

    @Test
    public void pinModeStoresTheAccountSelectsItAndReplacesItOnReauthorisation() throws Exception {
        // An empty callback URL puts the OAuth screen in PIN mode.
        storeClient("Home", PIN_KEY, PIN_SECRET, "");
        Ore2weetActivity activity = launch();
        assertFalse(enabledAliases().contains(".Tweet"));

        AccountOAuthActivity oauth = startOAuth(activity);
        // The PIN input stays hidden until the PIN page has finished.
        assertFalse(oauth.pinLayout.isShown());
        String pinPage = authorize(oauth, "alice")[1];
        assertTrue(oauth.pinLayout.isShown());
        // The PIN is taken from the page source here, without typing.
        runPageScript(oauth, pinPage);
        returnToMain(activity, oauth);

        assertEquals("@alice", header(activity));
        assertTrue(enabledAliases().contains(".Tweet"));
        int first = db().getSelectedAccount().getAccountId();
        String firstToken = db().selectAccount(first).getToken();
        assertEquals("alice", db().selectAccount(first).getName());
        // The stored column must be ciphertext: decrypting it gives the token, while the raw value
        // differs from it.
        try (Cursor c = db().getReadableDatabase().rawQuery("SELECT token, secret FROM t_account", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(db().selectAccount(first).getToken(), EncryptHelper.getInstance(app).decrypt(c.getString(0)));
            assertNotEquals(db().selectAccount(first).getToken(), c.getString(0));
        }

        // The same user again, the PIN typed by hand: the row is replaced.
        menu(activity, 1);
        oauth = startOAuth(activity);
        // This time the PIN is cut from the page's <code> element and typed, as a user would.
        String pin = between(authorize(oauth, "alice")[1], "<code>", "</code>");
        type(oauth, R.id.txtPinCode, pin);
        click(oauth, R.id.btnInputPin);
        returnToMain(activity, oauth);

        assertEquals("@alice", header(activity));
        // The same user authorised again keeps one row, with a new token.
        assertEquals(1, db().getUserCount());
        assertNotEquals(firstToken, db().getSelectedAccount().getToken());
    }

    @Test
    public void wrongPinShowsTheErrorAndKeepsTheScreen() throws Exception {
        storeClient("Home", PIN_KEY, PIN_SECRET, "");
        AccountOAuthActivity oauth = startOAuth(launch());
        authorize(oauth, "alice");

        // "1" is not the PIN the server issued, so authorisation fails: a toast, the screen stays
        // open and nothing is stored.
        type(oauth, R.id.txtPinCode, "1");
        click(oauth, R.id.btnInputPin);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.aaf_fail_authorize), ShadowToast.getTextOfLatestToast());
        assertFalse(oauth.isFinishing());
        assertEquals(0, db().getUserCount());
    }

    @Test
    public void callbackModeTakesTheVerifierFromTheRedirect() throws Exception {
        storeClient("Work", CALLBACK_KEY, CALLBACK_SECRET, CALLBACK_URL);
        Ore2weetActivity activity = launch();
        AccountOAuthActivity oauth = startOAuth(activity);

        // Element 0 is the redirect Location; it begins with the client's callback URL and a query
        // string.
        String redirect = authorize(oauth, "bob")[0];
        assertTrue(redirect.startsWith(CALLBACK_URL + "?"));
        assertFalse(oauth.pinLayout.isShown());
        returnToMain(activity, oauth);

        assertEquals("@bob", header(activity));
        // The action bar title shows the name of the selected client.
        assertEquals("Work", title(activity));
        assertTrue(enabledAliases().contains(".Tweet"));
    }

    @Test
    public void accountListChoosesAndDeletesAccounts() throws Exception {
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        int alice = storeAccount(home, "alice");
        storeAccount(home, "bob");
        db().setSelectedAccount(alice);
        Ore2weetActivity activity = launch();

        menu(activity, 1);
        // "▶" marks the selected account, a full-width space pads the others, and the footer is
        // last.
        assertEquals(Arrays.asList("▶ alice", "　 bob", "+ Add new"), rows(activity));
        tapRow(activity, 1);
        assertEquals("@bob", header(activity));
        // Relaunching shows that the choice of bob was stored, not only shown.
        activity.finish();
        activity = launch();
        assertEquals("@bob", header(activity));

        menu(activity, 1);
        assertEquals(Arrays.asList("　 alice", "▶ bob", "+ Add new"), rows(activity));
        // A long press on the selected bob, confirmed, deletes him; the header clears and one
        // account is left.
        longPressRow(activity, 1);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("　 alice", "+ Add new"), rows(activity));
        assertEquals("", header(activity));
        assertEquals(1, db().getUserCount());
    }
}
