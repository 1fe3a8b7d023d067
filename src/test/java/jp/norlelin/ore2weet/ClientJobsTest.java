/*
 * Checks the client setup screen, FetchClientActivity and the client list through
 * Ore2weetActivity. register fills in name, key and secret and presses Register; the answer comes
 * back asynchronously, so tests wait on a toast or a view. openEdit reaches the edit form for a
 * client by a long press on the client list and a confirmation, and deleteClient uses that form to
 * delete it. Results are read from the views, the action bar title, the enabled aliases and the
 * raw t_client and t_account tables.
 */
package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jp.norlelin.helper.EncryptHelper;
import jp.norlelin.ore2weet.structure.ClientTable;

/** Jobs 2, 3 and 4: register a client, fetch its keys from the developer page, choose, edit, delete. */
public class ClientJobsTest extends AppTestBase {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Register is pressed only after all three fields are set.
     */
    private void register(Activity activity, String name, String key, String secret) {
        type(activity, R.id.txtClientName, name);
        type(activity, R.id.txtConsumerKey, key);
        type(activity, R.id.txtConsumerSecret, secret);
        click(activity, R.id.btnRegister);
    }

    @Test
    public void registeringKnownKeysStoresTheClientEncryptedAndOpensItsAccountList() {
        Ore2weetActivity activity = launch();

        register(activity, "Home", PIN_KEY, PIN_SECRET);
        // The account list replaces the setup screen only once the keys are accepted.
        waitFor("account list", () -> activity.findViewById(R.id.txtListTitle) != null);

        assertEquals("Home", title(activity));
        assertEquals(Arrays.asList("+ Add new"), rows(activity));
        // The raw columns must hold ciphertext that decrypts back to the key and secret that were
        // typed.
        try (Cursor c = db().getReadableDatabase().rawQuery("SELECT consumer_key, consumer_secret FROM t_client", null)) {
            assertTrue(c.moveToFirst());
            assertNotEquals(PIN_KEY, c.getString(0));
            assertEquals(PIN_KEY, EncryptHelper.getInstance(app).decrypt(c.getString(0)));
            assertEquals(PIN_SECRET, EncryptHelper.getInstance(app).decrypt(c.getString(1)));
        }
    }

    @Test
    public void refusedOrMissingKeysStoreNothing() {
        Ore2weetActivity activity = launch();

        // The server does not know this key, so the request-token step fails and nothing is
        // stored.
        register(activity, "Home", "unknown-key", PIN_SECRET);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.csf_request_token_error), ShadowToast.getTextOfLatestToast());

        // A name made only of a space is refused as empty, which gives a second toast.
        register(activity, " ", PIN_KEY, PIN_SECRET);
        waitFor("second toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.csf_empty_input), ShadowToast.getTextOfLatestToast());

        assertEquals(0, db().getClientCount());
        // Neither failure leaves the setup screen.
        assertTrue(activity.findViewById(R.id.txtConsumerKey).isShown());

        // The screen is left before the refusal comes back: there is nothing left to show it on.
        leaveBeforeTheAnswer(() -> register(activity, "Home", "unknown-key", PIN_SECRET));
        // After the screen is gone the refusal shows no toast, so the count stays at two.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void keysTypedOnTheDeveloperPageFillTheSetupScreen() {
        Ore2weetActivity activity = launch();
        // The link opens FetchClientActivity for a result.
        click(activity, R.id.txtGoTwitter);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FetchClientActivity fetch = Robolectric.buildActivity(FetchClientActivity.class, started.intent).setup().get();
        assertEquals("https://apps.twitter.com/", shadowOf(fetch.mWebView).getLastLoadedUrl());
        View input = fetch.findViewById(R.id.input_layout);
        // The input form starts hidden, and the show and hide buttons take turns.
        assertFalse(input.isShown());

        click(fetch, R.id.btnShowInput);
        assertTrue(input.isShown());
        assertTrue(fetch.findViewById(R.id.btnHideInput).isShown());
        assertFalse(fetch.findViewById(R.id.btnShowInput).isShown());
        click(fetch, R.id.btnHideInput);
        assertFalse(input.isShown());
        assertTrue(fetch.findViewById(R.id.btnShowInput).isShown());

        click(fetch, R.id.btnShowInput);
        type(fetch, R.id.txtClientName, "Home");
        type(fetch, R.id.txtConsumerKey, CALLBACK_KEY);
        type(fetch, R.id.txtConsumerSecret, CALLBACK_SECRET);
        type(fetch, R.id.txtCallbackUrl, CALLBACK_URL);
        click(fetch, R.id.btnRegister);
        // Register finishes FetchClientActivity with the four values as its result, which is
        // delivered to the main activity by hand.
        assertTrue(fetch.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(fetch).getResultCode(), shadowOf(fetch).getResultIntent());

        assertEquals(Arrays.asList("Home", CALLBACK_KEY, CALLBACK_SECRET, CALLBACK_URL),
                Arrays.asList(text(activity, R.id.txtClientName), text(activity, R.id.txtConsumerKey),
                        text(activity, R.id.txtConsumerSecret), text(activity, R.id.txtCallbackUrl)));
    }

    @Test
    public void clientListSelectsAClientOrOpensSetupForANewOne() throws Exception {
        // Home has an account and Work has none, which is why choosing Work shows an empty header
        // and a list with only the footer.
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        storeAccount(home, "alice");
        storeClient("Work", CALLBACK_KEY, CALLBACK_SECRET, CALLBACK_URL);
        Ore2weetActivity activity = launch();

        menu(activity, 0);
        assertEquals(Arrays.asList("▶ Home", "　 Work", "+ Add new"), rows(activity));
        tapRow(activity, 1);
        assertEquals("Work", title(activity));
        assertEquals("", header(activity));
        assertEquals(Arrays.asList("+ Add new"), rows(activity));

        menu(activity, 0);
        assertEquals(Arrays.asList("　 Home", "▶ Work", "+ Add new"), rows(activity));
        // Row 2 is the footer, which opens an empty setup screen.
        tapRow(activity, 2);
        assertEquals("", text(activity, R.id.txtConsumerKey));
        assertTrue(activity.findViewById(R.id.txtGoTwitter).isShown());
    }

    private void openEdit(Activity activity, int row) {
        menu(activity, 0);
        longPressRow(activity, row);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void editUpdatesNameAndCallbackButNotAnEmptyName() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        Ore2weetActivity activity = launch();

        openEdit(activity, 0);
        // When editing, the key and secret are shown but locked; only the name and callback URL
        // can change.
        assertEquals(PIN_KEY, text(activity, R.id.txtConsumerKey));
        assertFalse(activity.findViewById(R.id.txtConsumerKey).isEnabled());
        assertFalse(activity.findViewById(R.id.txtConsumerSecret).isEnabled());
        // A blank name is refused with its own message, and nothing is changed.
        type(activity, R.id.txtClientName, "  ");
        click(activity, R.id.btnRegister);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.csf_empty_name), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.txtClientName, "Phone");
        type(activity, R.id.txtCallbackUrl, CALLBACK_URL);
        click(activity, R.id.btnRegister);
        waitFor("title", () -> title(activity).equals("Phone"));

        ClientTable stored = db().selectClient(0);
        assertEquals("Phone", stored.getName());
        assertEquals(CALLBACK_URL, stored.getCallbackUrl());
        // The edit leaves the stored key as it was.
        assertEquals(PIN_KEY, stored.getKey());
        menu(activity, 0);
        assertEquals(Arrays.asList("▶ Phone", "+ Add new"), rows(activity));
    }

    private void deleteClient(Activity activity, int row) {
        openEdit(activity, row);
        ((CheckBox) activity.findViewById(R.id.chkDelete)).setChecked(true);
        click(activity, R.id.btnRegister);
    }

    @Test
    public void deleteRemovesTheClientAndItsAccounts() throws Exception {
        int home = storeClient("Home", PIN_KEY, PIN_SECRET, "");
        storeAccount(home, "alice");
        storeAccount(storeClient("Work", CALLBACK_KEY, CALLBACK_SECRET, CALLBACK_URL), "bob");
        Ore2weetActivity activity = launch();

        // Another client: the previous screen returns.
        deleteClient(activity, 1);
        waitFor("tweet screen", () -> activity.findViewById(R.id.txtTweet) != null);
        assertEquals("Home", title(activity));
        assertEquals("@alice", header(activity));
        assertEquals(1, db().getUserCount());

        // The selected client: the client list opens and the header is cleared.
        deleteClient(activity, 0);
        waitFor("client list", () -> activity.findViewById(R.id.txtListTitle) != null);
        assertEquals("Ore2weet", title(activity));
        assertEquals("", header(activity));
        assertEquals(Arrays.asList("+ Add new"), rows(activity));
        assertEquals(0, db().getClientCount());
        assertEquals(0, db().getUserCount(home));
    }

    @Test
    public void aClientDeletedAsTheScreenIsLeftStaysDeletedWithTheAliasesOff() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        Ore2weetActivity activity = launch();

        // The deletion started before the screen was destroyed is completed, and with no client
        // left every alias is off.
        leaveBeforeTheAnswer(() -> deleteClient(activity, 0));
        assertEquals(0, db().getClientCount());
        assertEquals(Arrays.asList(), enabledAliases());
    }
}
