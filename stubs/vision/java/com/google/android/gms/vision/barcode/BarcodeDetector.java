/*
 * Stand-in for Google Play services' BarcodeDetector (com.google.android.gms.vision.barcode). It
 * decodes the QR codes in a camera frame with ZXing and reports each one's text as a Barcode.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final int mBarcodeFormats;

    public static class Builder {
        private int mBarcodeFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            mBarcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mBarcodeFormats);
        }
    }

    private BarcodeDetector(int barcodeFormats) {
        mBarcodeFormats = barcodeFormats;
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // Unlike Play services, where mask 0 means all formats, here 0 finds nothing and only QR
        // codes are read.
        if ((mBarcodeFormats & Barcode.QR_CODE) == 0) {
            return barcodes;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new QRCodeReader().decode(image);
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            // Only one code per frame here, always under key 0.
            barcodes.append(0, barcode);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return barcodes;
    }
}
