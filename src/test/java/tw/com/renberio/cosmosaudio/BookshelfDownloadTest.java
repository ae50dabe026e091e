/*
 * Robolectric tests that drive book downloads through the shelf's own controls. Tapping a cell's
 * action button opens a tip dialog, and its download button starts the fetch. Each test then idles
 * the main looper until the shared BookCaseDAO reports the content ready or a dialog shows an
 * expected message. The mStore rule answers the app's requests while a test runs; tests stop it
 * either to put their own HttpServer on AppTestSupport.storePort() or to make the store
 * unreachable. Cover fetching, the SD card choice, a leftover partial file, cancelling and each
 * failure message are checked against files on disk and cell visibility.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class BookshelfDownloadTest {
    /**
     * Stopping this rule frees the store's port. No test here restarts it, so later steps in the
     * same test see no store unless they start a server of their own.
     */
    @Rule
    public final AppTestSupport.StoreRule mStore = new AppTestSupport.StoreRule();

    /**
     * Reads the ready flag from the shared DAO's row for the id, so the id must already be on the
     * shelf.
     */
    private static boolean isReady(String bookID) {
        return BookCaseDAO.getSharedInstance().getBookItem(bookID).isContentReady;
    }

    /**
     * Also asserts that the tip dialog's title is the built-in book's name, so it fits only
     * AB1001; the ZZ9001 case in failedDownloadsSayWhy clicks the same two buttons directly.
     */
    private static void tapDownloadInTip(MainActivity activity, String bookID) {
        AppTestSupport.cell(activity, bookID).findViewById(R.id.btn_action).performClick();
        assertEquals(AppTestSupport.context().getString(R.string.buildin_book1_name),
                ((TextView) AppTestSupport.latestDialog().findViewById(R.id.textview_title)).getText().toString());
        AppTestSupport.latestDialog().findViewById(R.id.btn_download).performClick();
    }

    @Test
    public void shelfDownloadsAMissingCoverFromTheStore() throws Exception {
        AppTestSupport.addBook("AB2001", "Night Sky Stories", false);
        // The latch holds queued background tasks until it is counted down, so work queued at
        // launch stays pending while the cell is drawn a second time.
        CountDownLatch busy = AppTestSupport.holdQueuedTasks();
        MainActivity activity = AppTestSupport.launch();
        File cover = new File(FileUtility.getExternalStoragePath(activity), "AB2001.png");
        // The cell is drawn again before its first download has run.
        AppTestSupport.cell(activity, "AB2001");
        // Releases the held tasks; finishQueuedTasks below then waits for them, so everything
        // queued by both draws has finished before the file is compared.
        busy.countDown();

        // The expected bytes are read from the folder named by the store.catalogue system
        // property, so the comparison needs no network.
        byte[] served = Files.readAllBytes(new File(System.getProperty("store.catalogue"), "P001/books/AB2001/cover.png").toPath());
        AppTestSupport.finishQueuedTasks();
        // Exact equality fails if the two draws leave the saved cover truncated, doubled or taken
        // from another file.
        assertArrayEquals(served, Files.readAllBytes(cover.toPath()));
        // The cell is fetched again so its view is rebuilt after the file exists; a drawable on
        // the cover image shows the shelf loaded it.
        ImageView image = (ImageView) AppTestSupport.cell(activity, "AB2001").findViewById(R.id.image_book_cover);
        assertNotNull(image.getDrawable());
    }

    /** AB1001's zip as the store serves it. */
    private static byte[] servedZip() throws Exception {
        // Fills the url_download_book_file pattern with the domain, publisher id and book id
        // resources.
        Context context = AppTestSupport.context();
        String zipUrl = context.getString(R.string.url_download_book_file, context.getString(R.string.url_domain_name),
                context.getString(R.string.publisher_id), "AB1001");
        // A plain URL connection is used, so the store must still be running; both callers take
        // the zip before stopping it.
        try (InputStream in = new URL(zipUrl).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadingTheContentMakesTheBookReady() {
        MainActivity activity = AppTestSupport.launch();
        tapDownloadInTip(activity, "AB1001");
        // Checked straight after the tap and before any idling, so the progress bar shows as soon
        // as the tap is handled.
        assertEquals(View.VISIBLE, AppTestSupport.cell(activity, "AB1001").findViewById(R.id.progress_downloading).getVisibility());

        // idleUntil keeps running queued work until the check holds; the text describes what is
        // awaited.
        AppTestSupport.idleUntil("the book to be ready", () -> isReady("AB1001"));
        String storage = StorageHelper.getAppStoragePath(activity);
        // The zip unpacks into a folder named after the book id in app storage, and the zip itself
        // is gone afterwards.
        assertTrue(new File(storage, "AB1001/AB1001.xml").isFile());
        assertTrue(new File(storage, "AB1001/AB1001_03.mp3").isFile());
        assertFalse(new File(storage, "AB1001.zip").exists());
        View cell = AppTestSupport.cell(activity, "AB1001");
        // Once the book is ready, the progress bar hides and neither the action button nor the top
        // cover shows.
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.progress_downloading).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.btn_action).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.btn_top_cover).getVisibility());
    }

    @Test
    @Config(shadows = AppSettingActivityTest.ShadowContextWithSdCard.class)
    public void theFirstDownloadAsksWhereToStoreBooksWhenAnSdCardIsThere() {
        // Robolectric adds a second external directory and marks it mounted. sSdCard is a static
        // field of the shadow class and is set before launch, so it is in place when the activity
        // first runs.
        File sdCard = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        AppSettingActivityTest.ShadowContextWithSdCard.sSdCard = sdCard;
        MainActivity activity = AppTestSupport.launch();
        tapDownloadInTip(activity, "AB1001");
        // With a mounted card present, the first download asks where to store books instead of
        // starting at once.
        assertEquals(activity.getString(R.string.bookshelf_storage_option), AppTestSupport.latestDialogMessage());
        // The book later lands on the card, so the neutral button is the choice that selects it.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        AppTestSupport.idleUntil("the book to be ready", () -> isReady("AB1001"));
        assertTrue(new File(sdCard, "AB1001/AB1001.xml").isFile());
    }

    @Test
    public void aPartDownloadedBeforeIsReplacedWhenTheServerSendsTheWholeZip() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        byte[] zip = servedZip();
        // Writes the first half of the served zip as AB1001.zip in app storage, standing for an
        // earlier interrupted download.
        try (FileOutputStream out = new FileOutputStream(new File(StorageHelper.getAppStoragePath(activity), "AB1001.zip"))) {
            out.write(zip, 0, zip.length / 2);
        }
        // A server that ignores the Range header answers 200 with the whole file.
        mStore.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", AppTestSupport.storePort()), 0);
        // The handler ignores the path and all request headers, so every request, ranged or not,
        // gets status 200 and all zip.length bytes.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        try {
            tapDownloadInTip(activity, "AB1001");
            // Readiness is the only check: the book must unpack even though a half-file was on
            // disk and the answer was the whole file.
            AppTestSupport.idleUntil("the book to be ready", () -> isReady("AB1001"));
        } finally {
            // Stopped in finally so the port is freed even when the wait fails; zero means no
            // grace delay.
            server.stop(0);
        }
    }

    @Test
    public void tappingADownloadingBookCancelsIt() {
        MainActivity activity = AppTestSupport.launch();
        tapDownloadInTip(activity, "AB1001");
        // Tapping the top cover of a cell that is downloading cancels the transfer.
        AppTestSupport.cell(activity, "AB1001").findViewById(R.id.btn_top_cover).performClick();

        AppTestSupport.idleUntil("the progress bar to hide", () ->
                AppTestSupport.cell(activity, "AB1001").findViewById(R.id.progress_downloading).getVisibility() == View.INVISIBLE);
        // After cancelling, the book stays not ready and the action button returns so the download
        // can be started again.
        assertFalse(isReady("AB1001"));
        assertEquals(View.VISIBLE, AppTestSupport.cell(activity, "AB1001").findViewById(R.id.btn_action).getVisibility());
    }

    @Test
    public void failedDownloadsSayWhy() throws Exception {
        // ZZ9001 is added only to the local bookcase, and the test expects the store to report its
        // file as not found.
        AppTestSupport.addBook("ZZ9001", "Not In The Store", false);
        MainActivity activity = AppTestSupport.launch();
        String storage = StorageHelper.getAppStoragePath(activity);

        // Clicked directly because tapDownloadInTip would assert the built-in book's title.
        AppTestSupport.cell(activity, "ZZ9001").findViewById(R.id.btn_action).performClick();
        AppTestSupport.latestDialog().findViewById(R.id.btn_download).performClick();
        String notFound = activity.getString(R.string.msg_download_url_not_found);
        AppTestSupport.idleUntil("the not-found message", () -> notFound.equals(AppTestSupport.latestDialogMessage()));

        // A damaged partial download: resuming it gives a zip that does not unpack.
        byte[] zip = servedZip();
        // Keeps the first half and flips bits in the 30 bytes at offsets 60 to 89 with a fixed
        // mask, so resuming from this file gives a zip with a damaged start.
        byte[] partial = Arrays.copyOf(zip, zip.length / 2);
        for (int i = 60; i < 90; i++) partial[i] ^= 0x5A;
        try (FileOutputStream out = new FileOutputStream(new File(storage, "AB1001.zip"))) {
            out.write(partial);
        }
        tapDownloadInTip(activity, "AB1001");
        String badZip = activity.getString(R.string.msg_fail_to_unzip_content_file);
        AppTestSupport.idleUntil("the unzip message", () -> badZip.equals(AppTestSupport.latestDialogMessage()));
        assertFalse(isReady("AB1001"));
        // The zip that failed to unpack is deleted, so a later attempt does not resume from it.
        assertFalse(new File(storage, "AB1001.zip").exists());

        // With the store stopped the request cannot connect, which gives the general download
        // failure message rather than not found.
        mStore.stop();
        tapDownloadInTip(activity, "AB1001");
        String failed = activity.getString(R.string.msg_fail_to_download_book_file);
        AppTestSupport.idleUntil("the download failure message", () -> failed.equals(AppTestSupport.latestDialogMessage()));
    }
}
