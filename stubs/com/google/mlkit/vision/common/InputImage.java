/*
 * Stand-in for ML Kit's InputImage (ML Kit is not served): an immutable holder of the pixels
 * that the barcode scanner stand-in decodes, either a camera preview frame (NV21 bytes and their
 * size) or a Bitmap, with the clockwise rotation (0, 90, 180 or 270) that makes the picture
 * upright.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final byte[] data;
    private final Bitmap bitmap;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] data, Bitmap bitmap, int width, int height, int rotationDegrees, int format) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        this.data = data;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /** A preview frame; format is an ImageFormat constant (17 = NV21, whose first plane is luminance). */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        // Any format value is accepted here. ML Kit accepts only NV21 and YV12.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            throw new IllegalArgumentException("Frame too small for " + width + "x" + height);
        }
        return new InputImage(data, null, width, height, rotationDegrees, format);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees, -1);
    }

    /** The frame bytes, or null for a Bitmap image. */
    public byte[] getByteArray() { return data; }

    /** The Bitmap, or null for a frame. */
    public Bitmap getBitmap() { return bitmap; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRotationDegrees() { return rotationDegrees; }

    public int getFormat() { return format; }
}
