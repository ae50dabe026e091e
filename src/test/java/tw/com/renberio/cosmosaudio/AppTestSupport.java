package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/** What the tests share: the store stand-in, the launcher start and waiting on the main looper. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the store stand-in for each test; stop() takes it away within a test. */
    static class StoreRule extends ExternalResource {
        private StoreServer mServer;

        @Override
        protected void before() throws IOException {
            mServer = startStore();
        }

        @Override
        protected void after() {
            stop();
        }

        void stop() {
            if (mServer != null) mServer.stop();
            mServer = null;
        }
    }

    /** The port of url_domain_name, where the app looks for the store. */
    static int storePort() {
        return URI.create("http://" + context().getString(R.string.url_domain_name)).getPort();
    }

    /** Starts the store stand-in where url_domain_name points. */
    static StoreServer startStore() throws IOException {
        return StoreServer.start(new File(System.getProperty("store.catalogue")), storePort());
    }

    /** Starts the app as the launcher does, through the manifest's launcher intent. */
    static MainActivity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity", intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static int sBooksAdded;

    /** Puts a book on the shelf before the app starts, as an earlier scan would have. */
    static BookItem addBook(String bookID, String name, boolean ready) {
        BookItem book = new BookItem();
        book.bookID = bookID;
        book.bookTitleName = name;
        book.bookIconName = bookID + ".png";
        book.bookTypeNo = 1;
        book.obtainedTime = String.format("2026%010d", ++sBooksAdded);
        book.isContentReady = ready;
        book.readingTime = GlobalHelper.getMinDateTime();
        book.bookNumber = bookID.substring(2);
        book.bookISBN = "978" + bookID.substring(2);
        book.bookFileSize = 2;
        BookCaseDAO dao = new BookCaseDAO(context(), "bookcase.sqlite");
        dao.open();
        dao.insert(book);
        dao.close();
        return book;
    }

    static GridView shelf(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    /** A freshly bound shelf cell, as the grid shows it now. */
    static View cell(MainActivity activity, int position) {
        GridView shelf = shelf(activity);
        return shelf.getAdapter().getView(position, null, shelf);
    }

    static int positionOf(MainActivity activity, String bookID) {
        Adapter adapter = shelf(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (bookID.equals(((BookItem) adapter.getItem(i)).bookID)) {
                return i;
            }
        }
        return -1;
    }

    static View cell(MainActivity activity, String bookID) {
        return cell(activity, positionOf(activity, bookID));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Holds back the AsyncTasks started with execute(), which run one at a time in order, as a
     * busy device would, until the latch is counted down.
     */
    static CountDownLatch holdQueuedTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Waits for the AsyncTasks started so far with execute(). */
    static void finishQueuedTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(15, TimeUnit.SECONDS)) fail("timed out waiting for the queued tasks");
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void clickDialogButton(int whichButton) {
        latestDialog().getButton(whichButton).performClick();
        idle();
    }

    static String latestDialogMessage() {
        AlertDialog dialog = latestDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
