/*
 * Stand-in for Google Play services' Barcode (com.google.android.gms.vision.barcode): one decoded
 * code, with the members QRCodeActivity uses.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;
}
