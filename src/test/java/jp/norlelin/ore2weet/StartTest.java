package jp.norlelin.ore2weet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

/** Job 1: the launcher opens the screen that the stored data implies. */
public class StartTest extends AppTestBase {
    @Test
    public void noClientOpensClientSetup() {
        Ore2weetActivity activity = launch();

        assertTrue(activity.findViewById(R.id.txtConsumerKey).isShown());
        assertEquals("", header(activity));
    }

    @Test
    public void clientWithoutAccountOpensItsAccountList() {
        storeClient("Home", PIN_KEY, PIN_SECRET, "");

        Ore2weetActivity activity = launch();

        assertEquals("Home", title(activity));
        assertEquals("Accounts", ((android.widget.TextView) activity.findViewById(R.id.txtListTitle)).getText().toString());
        assertEquals(java.util.Arrays.asList("+ Add new"), rows(activity));
    }

    @Test
    public void clientAndAccountOpenTheTweetScreen() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");

        Ore2weetActivity activity = launch();

        assertEquals("Home", title(activity));
        assertEquals("@alice", header(activity));
        assertTrue(activity.findViewById(R.id.txtTweet).isShown());
    }

    @Test
    public void theAccountIconShowsBeforeTheStartThreadEnds() throws Exception {
        storeAccount(storeClient("Home", PIN_KEY, PIN_SECRET, ""), "alice");
        ImageLoader loader = ImageLoader.getInstance();
        loader.destroy();
        // A new process start whose thread can't take the loader until the tweet screen has shown.
        synchronized (loader) {
            app.onCreate();
            Ore2weetActivity activity = launch();
            assertEquals("@alice", header(activity));
        }
    }
}
