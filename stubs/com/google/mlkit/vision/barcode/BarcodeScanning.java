/*
 * Stand-in for ML Kit's BarcodeScanning (ML Kit is not served): the entry point that gives the
 * barcode scanner stand-in.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private static final BarcodeScanner client = new BarcodeScanner();

    /** One shared client; it holds no per-image state. */
    public static BarcodeScanner getClient() {
        // ML Kit builds a new scanner on every call. This stub always returns the same scanner.
        return client;
    }
}
