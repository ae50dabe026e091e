/*
 * Scans for a QR code with the camera and returns its text to the caller. onResume checks the
 * camera permission and builds a camera source that feeds a detector limited to QR codes; without
 * the permission the screen simply closes. The source starts on the preview surface once the
 * surface exists and is released in onPause, so a new one is built on each resume. The first
 * detection passes its displayValue to the main thread, which sets RESULT_OK with the value under
 * QRCODE_URL and finishes; the back button finishes without a result.
 */
package tw.com.renberio.cosmosaudio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRCodeActivity extends AppCompatActivity {
    /**
     * Extra key under which the scanned text is returned in the result intent.
     */
    public static final String QRCODE_URL = "QRCodeUrl";

    private SurfaceView mCameraView;
    /**
     * Created on the main thread, so the runnables posted to it from the detector callback run on
     * the main thread.
     */
    private Handler mHandler;

    private CameraSource mCameraSource;
    private String mResultUrl;
    /**
     * Tracks whether the preview surface currently exists, so createCameraSource can start the
     * camera at once instead of waiting for a callback.
     */
    private boolean mSurfaceAlive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        mCameraView = (SurfaceView) findViewById(R.id.camera_view);
        mHandler = new Handler();

        ImageButton imgBtnBack = (ImageButton) findViewById(R.id.btn_back);

        if (null != imgBtnBack) {
            imgBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startQRcodeDetection();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != mCameraSource) {
            // release frees the camera and the detector; clearing the field makes a later
            // surfaceDestroyed skip the stop call.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startQRcodeDetection() {
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)) {
            createCameraSource(true);
        } else {
            // The permission is not requested here; the activity finishes and the caller gets the
            // default canceled result.
            finish();
        }
    }

    private void existWithResult() {
        // Does nothing until a detection has stored a value.
        if (null == mResultUrl) return;

        Intent it = new Intent();
        it.putExtra(QRCODE_URL, mResultUrl);
        setResult(Activity.RESULT_OK, it);
        this.finish();
    }

    private void createCameraSource(boolean autoFocus) {
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        if (barcodeDetector.isOperational()) {
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (0 != barcodes.size()) {
                        // When several codes are in view, the first entry in the array is used.
                        mResultUrl = barcodes.valueAt(0).displayValue;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                existWithResult();
                            }
                        });
                    }
                }
            });

        }

        CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector);
        // startQRcodeDetection always passes true here.
        builder.setAutoFocusEnabled(autoFocus);
        mCameraSource = builder.build();

        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAlive = true;
                try {
                    // If the surface already exists, surfaceCreated does not fire again; it is
                    // then called below.
                    mCameraSource.start(mCameraView.getHolder());
                } catch (IOException ex) {
                    Log.e("CAMERA SOURCE", ex.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping on surface loss keeps the camera from drawing to a holder that no
                // longer exists; the source is only released in onPause.
                mSurfaceAlive = false;
                if (null != mCameraSource) {
                    mCameraSource.stop();
                }
            }
        };
        mCameraView.getHolder().addCallback(callback);

        // Resumed while the surface stayed alive, e.g. after a dialog covered the screen.
        if (mSurfaceAlive) {
            callback.surfaceCreated(mCameraView.getHolder());
        }
    }
}
