/*
 * Opens MoreGamesActivity against a MockWebServer that serves feeds read from disk and images from
 * the app's drawables, then checks the list, the error text, the tap on a row and the back button.
 * Because the network call and the image loads run on real threads, each step polls, sleeping in
 * real time and advancing the main looper, until the loading text changes. The feed address
 * reaches the activity through a system property that is set before the activity is built.
 */
package ca.evvavik.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The feed server's stand-in is MockWebServer: it serves stubs/feeds/ under /feeds/ (with
 * ${base} in the feed made its own address), and the drawables as the entries' images.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
    /**
     * The text the tests expect in the loading label after a failed call or a response that is not
     * successful.
     */
    private static final String NO_NETWORK = "No Network Detected\nTry Again Later";

    /**
     * A new server for each test, shut down in stopServer.
     */
    private final MockWebServer server = new MockWebServer();
    private MoreGamesActivity activity;

    @Before
    public void serveFeed() {
        // The dispatcher runs on the server's own threads and builds each reply from the files on
        // disk.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                // Only the last path segment names the file, so /feeds/x and /unlinked/x both read
                // stubs/feeds/x, and any other prefix, /missing/ included, reads from the drawable
                // folder.
                String name = path.substring(path.lastIndexOf('/') + 1);
                boolean unlinked = path.startsWith("/unlinked/");
                File file = new File(path.startsWith("/feeds/") || unlinked ? "stubs/feeds" : "src/main/res/drawable", name);
                try {
                    byte[] body = Files.readAllBytes(file.toPath());
                    if (name.endsWith(".json")) {
                        // Image addresses in the feed then point at /images/ on this server, which
                        // falls into the drawable branch above.
                        String feed = new String(body, StandardCharsets.UTF_8).replace("${base}", server.url("/images/").toString());
                        // Under /unlinked/ the games come without their download links.
                        body = (unlinked ? feed.replace("download_url", "no_link") : feed).getBytes(StandardCharsets.UTF_8);
                    }
                    // The bytes are sent as they are, with status 200.
                    return new MockResponse().setBody(new Buffer().write(body));
                } catch (java.io.IOException e) {
                    // A file that cannot be read, missing or a directory, becomes a 404.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private TextView loading() {
        return activity.findViewById(R.id.MoreGamesLoading);
    }

    /** Opens the screen on the given feed address and waits for the call to finish. */
    private void open(String feed) throws InterruptedException {
        // Set before setupActivity, because the request goes out while the activity is being
        // built.
        System.setProperty("moregames.feed", feed);
        activity = Robolectric.setupActivity(MoreGamesActivity.class);
        // Up to 200 tries, about 4 seconds; if the text never changes the call returns anyway and
        // the assertions that follow fail.
        await(() -> !loading().getText().toString().startsWith("Loading"), 200);
    }

    /** OkHttp and Picasso work on real threads: waits, moving Robolectric's clock, until done. */
    private static void await(BooleanSupplier done, int tries) throws InterruptedException {
        // Each try sleeps 20 ms of real time so the worker threads can progress, then advances the
        // looper 20 ms so their posted results run; it never fails on its own.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private View row(int position) {
        // getChildAt counts the rows laid out on screen, so the index matches the adapter position
        // only while the list is scrolled to the top.
        return ((ListView) activity.findViewById(R.id.MoreGamesListView)).getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheGamesThatAreNotInstalled() throws Exception {
        // Installing this package drops Block Drop from the list: in the tap test the same feed
        // puts Block Drop at row 1, while here row 1 is Cave Runner and the count is 2.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.blockdrop";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        open(server.url("/feeds/").toString());

        // On success the loading label is cleared, not merely hidden.
        assertEquals("", loading().getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.MoreGamesListView)).getAdapter().getCount());
        assertEquals("Star Hopper", text(row(0), R.id.listItemTitle));
        assertEquals("Jump from star to star.", text(row(0), R.id.listItemDescription));
        assertEquals("Cave Runner", text(row(1), R.id.listItemTitle));
        // Each row's image loads on its own after the list appears, so it gets up to 50 more
        // tries.
        await(() -> ((ImageView) row(1).findViewById(R.id.listItemImage)).getDrawable() != null, 50);
        assertNotNull(((ImageView) row(1).findViewById(R.id.listItemImage)).getDrawable());
    }

    @Test
    public void aFailedCallOrAnUnsuccessfulResponseReportsNoNetwork() throws Exception {
        // No file under /missing/ exists, so the server answers 404 and the call succeeds with a
        // response that is not successful.
        open(server.url("/missing/").toString());
        assertEquals(NO_NETWORK, loading().getText().toString());

        String address = server.url("/feeds/").toString();
        // The address is kept and the server stopped, so this time the call itself fails to
        // connect.
        server.shutdown();
        open(address);
        assertEquals(NO_NETWORK, loading().getText().toString());
    }

    @Test
    public void aRowTapOpensTheDownloadUrlAndLogsTheConversion() throws Exception {
        open(server.url("/feeds/").toString());
        row(1).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/apps/com.example.blockdrop", view.getDataString());
        assertTrue(Host.events().contains("logEvent More_Games_Convert {App Store=Block Drop}"));

        // Where no app here opens the link, the tap opens nothing and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checking on, startActivity throws ActivityNotFoundException for an intent no
        // activity resolves, so this step passes only if the tap absorbs that and the screen stays
        // open.
        row(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Nor does it where the game has no link.
        open(server.url("/unlinked/").toString());
        row(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        open(server.url("/feeds/").toString());
        activity.findViewById(R.id.MoreGamesBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
