/*
 * Gives each test a running app under Robolectric, with a TwitterStandIn server that serves the
 * Twitter calls. Helpers act as the user (typing, clicking, menus, list rows, dialogs), the
 * browser (plain HTTP fetches) and the device MediaStore. Each UI helper idles the main looper so
 * handlers have run before the next assertion. Background work runs on AsyncTask's real thread
 * pool, so waitFor polls a condition while idling, and waitForTasks waits for that pool to drain.
 * After each test endProcess closes the database and clears the app's singletons.
 */
package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.norlelin.helper.EncryptHelper;
import jp.norlelin.ore2weet.fragments.TweetFragment;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;
import jp.norlelin.ore2weet.structure.AccountTable;
import jp.norlelin.ore2weet.structure.ClientTable;
import standin.twitter.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Runs the app under Robolectric with the Twitter stand-in as Twitter, and does the parts of the
 * device and the browser that a job needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Consumer pairs registered with the server by startApp: the PIN pair without a callback URL,
     * the callback pair with CALLBACK_URL, which puts the OAuth screen in callback mode.
     */
    static final String PIN_KEY = "pin-consumer-key";
    static final String PIN_SECRET = "pin-consumer-secret";
    static final String CALLBACK_KEY = "callback-consumer-key";
    static final String CALLBACK_SECRET = "callback-consumer-secret";
    static final String CALLBACK_URL = "ore2weet://callback";

    /**
     * Static, so the server starts once and every later test reuses it; startApp starts it only
     * while the field is null.
     */
    protected static TwitterStandIn twitter;
    protected Ore2weetApplication app;
    /**
     * Set by each launch, so it always drives the latest main activity; tests use it to pause,
     * resume or destroy that screen.
     */
    protected ActivityController<Ore2weetActivity> controller;

    @Before
    public void startApp() throws Exception {
        if (twitter == null) {
            twitter = TwitterStandIn.start(new String[] {PIN_KEY, PIN_SECRET},
                    new String[] {CALLBACK_KEY, CALLBACK_SECRET, CALLBACK_URL});
        }
        // Robolectric makes a new application object for each test.
        app = (Ore2weetApplication) RuntimeEnvironment.getApplication();
        // The application's start thread ends by storing the version code.
        waitFor("application start", () ->
                PreferenceManager.getDefaultSharedPreferences(app).contains("version_code"));
    }

    /** The app keeps singletons across activities; each test starts a fresh process. */
    @After
    public void endProcess() throws Exception {
        // Tasks must finish before the database closes, so none of them writes to a closed helper.
        waitForTasks();
        DatabaseHelper.getInstance(app).close();
        // Each of these classes keeps its single instance in a static field named _instance; it is
        // cleared by reflection so no object from this test stays in it.
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, EncryptHelper.class, TweetFragment.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ImageLoader.getInstance().destroy();
    }

    /** Waits until the app's background tasks are done and their results handled. */
    static void waitForTasks() {
        // The platform's AsyncTask pool is a ThreadPoolExecutor; the cast gives access to its
        // active count and queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The queue is checked as well, so a task that is queued but not yet started keeps the
        // wait going.
        waitFor("background tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // A last idle runs the onPostExecute work that the final task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen's background task behind a slow earlier one, leaves the screen, then lets it answer. */
    void leaveBeforeTheAnswer(Runnable start) {
        // AsyncTask runs execute() tasks one at a time on SERIAL_EXECUTOR, so this task, blocked
        // on the latch, holds back the task that start launches.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        start.run();
        // The dialog that start showed is taken before the screen goes.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The activity is destroyed while its task is still held behind the latch.
        controller.pause().stop().destroy();
        held.countDown();
        // The task's result counts as handled once that dialog no longer shows.
        waitFor("the answer", () -> !progress.isShowing());
        waitForTasks();
    }

    /**
     * Polls every 10 ms for up to 15 seconds, idling the main looper before each check so posted
     * callbacks can change the state. On timeout it throws an AssertionError that names `what`.
     * The condition is checked at least once.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Ore2weetActivity launch() {
        // The same intent a home-screen launcher sends for the main activity.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Ore2weetActivity.class.getName()));
    }

    Ore2weetActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Ore2weetActivity.class, intent).setup();
        Ore2weetActivity activity = controller.get();
        // The screen settles once the account check it starts has answered.
        waitForTasks();
        return activity;
    }

    /** The activity aliases that are on, by name. */
    List<String> enabledAliases() {
        List<String> enabled = new ArrayList<>();
        // ALIAS_NAMES holds string ids of alias suffixes such as ".Tweet"; the component is the
        // package name followed by the suffix.
        for (int name : IntentHelper.ALIAS_NAMES) {
            String alias = app.getPackageName() + app.getString(name);
            // Only an explicit ENABLED state counts; a component left at its default is not
            // listed.
            if (app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, alias))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                enabled.add(app.getString(name));
            }
        }
        return enabled;
    }

    DatabaseHelper db() {
        return DatabaseHelper.getInstance(app);
    }

    int storeClient(String name, String key, String secret, String callback) {
        // Returns what insertClient returns; callers use it as the client id.
        return db().insertClient(new ClientTable(0, name, key, secret, callback));
    }

    /** Authorises the screen name at the stand-in for the client and stores the account. */
    int storeAccount(int clientId, String screenName) throws Exception {
        ClientTable client = db().selectClient(clientId);
        // twitter4j is used directly against the server, so an account is stored without going
        // through any screen.
        Twitter t = new TwitterFactory().getInstance();
        t.setOAuthConsumer(client.getKey(), client.getSecret());
        RequestToken request = t.getOAuthRequestToken();
        String page = browse(request.getAuthorizationURL(), null)[1];
        String[] done = browse(formAction(page), formFields(page) + screenName);
        // In callback mode the verifier is the oauth_verifier query parameter of the redirect; in
        // PIN mode it is the text between <code> and </code>.
        String pin = done[0] != null ? Uri.parse(done[0]).getQueryParameter("oauth_verifier")
                : between(done[1], "<code>", "</code>");
        AccessToken token = t.getOAuthAccessToken(request, pin);
        return db().insertAccount(new AccountTable(0, clientId, token.getUserId(), token.getScreenName(),
                token.getToken(), token.getTokenSecret()));
    }

    /** The device's MediaStore: serves the _data row of the images a test made, by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static and shared between tests; mediaImage fills it, keyed by image id.
         */
        static final Map<String, File> IMAGES = new HashMap<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File image = IMAGES.get(selection == null ? uri.getLastPathSegment() : args[0]);
            if (image != null) {
                // The row holds only the file path, so the projection is expected to ask for one
                // column.
                cursor.addRow(new Object[] {image.getAbsolutePath()});
            }
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return "image/png";
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A real PNG file on the device, in the MediaStore under the given id. */
    File mediaImage(String id) throws Exception {
        File file = new File(app.getCacheDir(), "image" + id + ".png");
        // A 16 by 16 RGB image written by ImageIO, so the app finds a real, decodable PNG.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", file);
        MediaStoreProvider.IMAGES.put(id, file);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return file;
    }

    /** The browser's part: loads a URL (a form post when a body is given); {location, body}. */
    static String[] browse(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a redirect's Location reaches the caller.
        con.setInstanceFollowRedirects(false);
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request, including any form written above.
        int code = con.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // From 400 upwards the body is read from the error stream, which can be null; in that case
        // the body stays empty.
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) {
                in.transferTo(body);
            }
        }
        // The Location element is null when the response is not a redirect.
        return new String[] {con.getHeaderField("Location"), body.toString("UTF-8")};
    }

    /** The address a page's form posts to. */
    String formAction(String page) {
        // The form's action attribute is taken as a path on the server, so baseUrl is put in front
        // of it.
        return twitter.baseUrl() + between(page, "action=\"", "\"");
    }

    /** The hidden fields of a page's form, then the screen name field's name. */
    static String formFields(String page) {
        StringBuilder b = new StringBuilder();
        // Hidden fields a=1 and b=2 give "a=1&b=2&screen_name=", and the caller appends the name;
        // values are used as they appear in the page, without encoding.
        Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            b.append(m.group(1)).append('=').append(m.group(2)).append('&');
        }
        return b.append("screen_name=").toString();
    }

    static String between(String s, String start, String end) {
        // Takes the text after the first start and before the next end, so
        // between("x<code>42</code>", "<code>", "</code>") gives "42".
        int i = s.indexOf(start) + start.length();
        return s.substring(i, s.indexOf(end, i));
    }

    static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtAccountName)).getText().toString();
    }

    static String title(Activity activity) {
        return String.valueOf(activity.getActionBar().getTitle());
    }

    /** The rows a list screen shows, footer included. */
    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Footer rows have no item, so their text is read from the view the adapter builds,
            // such as "+ Add new".
            rows.add(item == null ? ((TextView) list.getAdapter().getView(i, null, list)).getText().toString()
                    : item.toString());
        }
        return rows;
    }

    static void tapRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The row id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPressRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The listener is called directly with no view, so it must be set and must not use its
        // view argument.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the most recent AlertDialog that was shown.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the tweet button and confirms; what the stand-in received, once the app has its answer. */
    static TwitterStandIn.Tweet tweet(Activity activity) {
        // Counting first lets the wait below look for exactly one new tweet, which is returned by
        // its index.
        int before = twitter.received().size();
        click(activity, R.id.btnTweet_bottom);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the stand-in to receive the tweet", () -> twitter.received().size() == before + 1);
        waitForTasks();
        // After the answer is handled, the tweet box must be empty.
        assertEquals(0, ((TextView) activity.findViewById(R.id.txtTweet)).length());
        return twitter.received().get(before);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(Activity activity, int itemId) {
        // The ids used by the tests are 0 for the client list, 1 for the account list and 9 for
        // settings.
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views that show, in screen order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their children are skipped; an empty text with a hint is shown as
        // "[hint]", and a view with neither text nor hint is left out.
        if (view.isShown() && view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0 || t.getHint() != null) {
                texts.add(t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]");
            }
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
