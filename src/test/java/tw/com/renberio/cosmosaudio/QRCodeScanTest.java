/*
 * Checks what MainActivity does with a scanned QR code, under Robolectric. The first test runs the
 * scanner itself: the CameraSource here films the image file named by FRAME_FILE_PROPERTY, so the
 * test points it at a blank page, starts QRCodeActivity from the intent MainActivity asked a
 * result of, swaps in a QR code, and hands the scanner's result back. The second test skips the
 * camera through scanResult and checks the answer to each kind of code, and the third refuses the
 * camera permission. The property is JVM-wide, so takeThePictureAway clears it after each test.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {
    @Rule
    public final AppTestSupport.StoreRule mStore = new AppTestSupport.StoreRule();

    @After
    public void takeThePictureAway() {
        // All tests share one JVM, so a frame path left behind would be filmed by the next test's
        // camera, or would let a camera start in a test that set none.
        System.clearProperty(CameraSource.FRAME_FILE_PROPERTY);
    }

    /** A printed QR code, as the camera would film it; a blank page for null. */
    private static File qrImage(String text) throws Exception {
        // new BitMatrix(240) is a 240 by 240 matrix with no bit set, so every pixel below comes
        // out white; otherwise ZXing scales the code, quiet zone included, to fill 240 by 240.
        BitMatrix matrix = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // Each call writes a new temporary PNG, whose path the test then puts in
        // FRAME_FILE_PROPERTY for the camera to decode.
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Plays a whole scan without QRCodeActivity: the click makes MainActivity start the scanner
     * for a result, and the test answers that same request at once with RESULT_OK and the text
     * under QRCODE_URL. Callers grant CAMERA first; without it the click asks for the permission
     * instead, as the third test shows, and no request would be found.
     */
    private static void scanResult(MainActivity activity, String text) {
        activity.findViewById(R.id.btn_scan_qrcode).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.QRCODE_URL, text));
        // Runs the work the result queued, so the caller can check the outcome straight after.
        AppTestSupport.idle();
    }

    @Test
    public void scanningABooksCodeAddsItFromTheStore() throws Exception {
        // Granted before the launch so the scan button starts QRCodeActivity instead of asking for
        // the permission.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A blank page first: the camera can start, since it throws when the property is unset or
        // the file unreadable, yet it finds no code, so the scanner stays open until the real code
        // is shown.
        System.setProperty(CameraSource.FRAME_FILE_PROPERTY, qrImage(null).getPath());
        MainActivity activity = AppTestSupport.launch();

        activity.findViewById(R.id.btn_scan_qrcode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeActivity.class.getName(), request.intent.getComponent().getClassName());
        // Builds the scanner from MainActivity's own request intent and takes it through create,
        // start and resume.
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class, request.intent).setup();
        QRCodeActivity scanner = controller.get();
        SurfaceView camera = (SurfaceView) scanner.findViewById(R.id.camera_view);
        SurfaceHolder holder = camera.getHolder();
        // Robolectric's fake holder only records callbacks, so the surface coming up is played by
        // calling each one.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The code is held up while a dialog covers the scanner for a moment; its surface stays.
        System.setProperty(CameraSource.FRAME_FILE_PROPERTY,
                qrImage("http://localhost:18765/P001/scan?bid=AB2001&tid=AB2001_02").getPath());
        // The CameraSource here reads the frame file only in start() and ignores a second start
        // while running, so the QR code is filmed only after the scanner stops and starts its
        // camera again around this pause and resume.
        controller.pause().resume();
        // Frames reach the detector every 100 ms on the camera's own thread, so one idle is not
        // enough; the test waits until the scanner finishes itself.
        AppTestSupport.idleUntil("the scanner to return", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        // The scanned text comes back unchanged, query included.
        assertEquals("http://localhost:18765/P001/scan?bid=AB2001&tid=AB2001_02", result.getStringExtra(QRCodeActivity.QRCODE_URL));

        // Answers MainActivity's original request with the scanner's own result intent, closing
        // the loop the click opened.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The book counts as added once AB2001, the bid in the code, has a position on the shelf.
        AppTestSupport.idleUntil("the scanned book", () -> AppTestSupport.positionOf(activity, "AB2001") >= 0);
        BookItem book = BookCaseDAO.getSharedInstance().getBookItem("AB2001");
        assertEquals("Night Sky Stories", book.bookTitleName);
        assertEquals("9780000020014", book.bookISBN);
        assertEquals("Night Sky Stories has been added to your bookshelf.", ShadowToast.getTextOfLatestToast());
        // The dialog with a download button is polled for after the toast; its title must be the
        // added book's name.
        AppTestSupport.idleUntil("the download tip", () -> AppTestSupport.latestDialog().findViewById(R.id.btn_download) != null);
        assertEquals("Night Sky Stories",
                ((TextView) AppTestSupport.latestDialog().findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void scannedCodesForBooksOnTheShelfOrNotOursAreAnswered() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A book on the shelf whose id matches the bid of the first code below.
        AppTestSupport.addBook("AB3001_50", "Ocean Tales (trial)", true);
        MainActivity activity = AppTestSupport.launch();
        // Drops whatever the launch itself started, so the next started activity read is the one
        // the scan causes.
        shadowOf(activity).getNextStartedActivity();

        // For a shelved book the scan opens the player, asked to start at the track named by tid.
        scanResult(activity, "http://localhost:18765/P001/scan?bid=AB3001_50&tid=AB3001_50_02");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioBookActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("AB3001_50_02", player.getStringExtra(AudioBookActivity.BOOK_INIT_TRACK_NAME_KEY));

        // AB1001 is answered with the dialog that offers a download, not the player.
        scanResult(activity, "http://localhost:18765/P001/scan?bid=AB1001&tid=AB1001_01");
        assertNotNull(AppTestSupport.latestDialog().findViewById(R.id.btn_download));

        String noBook = activity.getString(R.string.bookshelf_no_qrcode_book);
        // A bid the catalogue has no book for; its message is polled for rather than checked right
        // after the idle.
        scanResult(activity, "http://localhost:18765/P001/scan?bid=ZZ9001&tid=ZZ9001_01");
        AppTestSupport.idleUntil("the no-such-book message", () -> noBook.equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.latestDialog().dismiss();

        String notOurs = activity.getString(R.string.msg_not_our_qrcode);
        // Codes for another host get the not-ours message whether or not they carry a query.
        scanResult(activity, "http://example.com/about");
        assertEquals(notOurs, AppTestSupport.latestDialogMessage());
        AppTestSupport.latestDialog().dismiss();
        scanResult(activity, "http://example.com/page?id=7&lang=en");
        assertEquals(notOurs, AppTestSupport.latestDialogMessage());
    }

    @Test
    public void refusingTheCameraOffersTheAppSettings() {
        // No CAMERA grant in this test, so the click must ask for the permission.
        MainActivity activity = AppTestSupport.launch();
        activity.findViewById(R.id.btn_scan_qrcode).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Plays the user refusing, straight through the activity's callback with the request's own
        // code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();

        AlertDialog dialog = AppTestSupport.latestDialog();
        assertEquals(activity.getString(R.string.msg_no_permission_to_start_camera_for_qrcode), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started before, so intents are skipped until the
        // app-details settings one; if none comes, settings ends null and the assertion below
        // fails.
        while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(settings);
        // The settings screen is aimed at this app through a package: URI.
        assertEquals("package:tw.com.renberio.cosmosaudio", settings.getDataString());
        // Choosing settings also closes the dialog.
        assertTrue(!dialog.isShowing());
    }
}
