/*
 * Turns barcode requests (a numeric format code, the text to encode and two ARGB colours) into
 * bitmaps on an AsyncTask worker thread, then hands the whole result array to a callback.
 * generateBarcodes picks a ZXing writer by format code, paints the returned BitMatrix pixel by
 * pixel into an ARGB bitmap, and for some formats draws that onto a larger canvas with
 * human-readable text beneath it. Linear formats get a centred label sized by fitTextSize, and the
 * EAN/UPC formats get digit groups with a check digit from computeCheckDigit or from the input.
 * Failures do not propagate: each one becomes a result with success false, sometimes with a
 * message, and is usually logged.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dalneren.apps.pointnscan.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Takes BarcodeRequest varargs in, reports no progress, and produces one BarcodeResult per
 * request. As an AsyncTask, each instance can be executed only once.
 */
public class BarcodeTask extends AsyncTask<BarcodeTask.BarcodeRequest, Void, BarcodeTask.BarcodeResult[]> {
    /**
     * formatCode selects the branch in generateBarcodes. An unknown code yields a failed result,
     * and a null code makes the switch throw a NullPointerException, which is caught as a general
     * failure.
     */
    public static class BarcodeRequest {
        public Integer formatCode;
        public String content;
        /**
         * Colours are packed ARGB ints with a full alpha byte, so the defaults give opaque black
         * bars on an opaque white ground.
         */
        public Integer foregroundColor = 0xff000000;
        public Integer backgroundColor = 0xffffffff;

        public BarcodeRequest(Integer formatCode, String content) {
            this.formatCode = formatCode;
            this.content = content;
        }
    }

    /**
     * On every failure path in generateBarcodes, bitmap is null and success is false. errorMessage
     * is set only for Code 128 input checks and for IllegalArgumentException from the QR code and
     * PDF417 branches.
     */
    public static class BarcodeResult {
        public Boolean success;
        public Bitmap bitmap;
        public String errorMessage = null;

        public BarcodeResult(Boolean success, Bitmap bitmap) {
            this.success = success;
            this.bitmap = bitmap;
        }
        public BarcodeResult(Boolean success, Bitmap bitmap, String errorMessage) {
            this.success = success;
            this.bitmap = bitmap;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Tag handed to AppLogger for every error this task logs.
     */
    private static String logTag = "BarcodeGenerator";

    /**
     * Needed on the worker thread for string resources and for the font asset, so it must stay
     * usable until the task finishes.
     */
    private Context context;
    /**
     * Receives the results from onPostExecute via deliverResult.
     */
    private BarcodeCallback listener;
    private AppLogger logger;

    public BarcodeTask(BarcodeCallback cb, Context context) {
        this.listener = cb;
        this.context = context;
        logger = new AppLogger(logTag, context);
    }
    /**
     * Builds a fixed 2048x768 canvas, copies the barcode to its top-left corner, and blanks the
     * bottom strip so the content text can be drawn there. Any part of a barcode wider or taller
     * than the canvas is clipped at its edge.
     */
    private static Bitmap drawWithLabel(Context ctx, Bitmap barcode, BarcodeRequest request) {
        Bitmap outBmp = Bitmap.createBitmap(2048,768,Bitmap.Config.ARGB_8888);
        Canvas outCanvas = new Canvas(outBmp);
        outCanvas.drawColor(request.backgroundColor);
        outCanvas.drawBitmap(barcode,0,0,null);
        // clear a background-coloured strip at the bottom for the text
        Paint maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(request.backgroundColor);
        // The strip runs from y 612 to 768, so the lower part of the bars is hidden and the text
        // baseline at 750 sits inside it.
        outCanvas.drawRect(0,612,2048,768,maskPaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(request.foregroundColor);
        Typeface robotoCondensedTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto.ttf");
        textPaint.setTypeface(robotoCondensedTypeface);
        // fitTextSize gives the size at which the text would span 1800 of the 2048 pixels. This
        // leaves a margin of about 124 on each side when the text is centred.
        float textSize = fitTextSize(textPaint,1800,request.content);
        // For example, if the text is 600 px wide at size 48, the fitted size is 48*1800/600 =
        // 144, which is capped here to 120.
        if (textSize > 120) {
            textPaint.setTextSize(120);
        } else {
            textPaint.setTextSize(textSize);
        }
        // text that would be too small is left out
        if (textSize > 60) {
            // With Align.CENTER, the x of 1024 is the horizontal centre of the text, not its left
            // edge.
            outCanvas.drawText(request.content, 1024, 750, textPaint);
        }
        outCanvas.drawBitmap(outBmp, 0,0,null);
        return outBmp;
    }

    /**
     * Measures the text at size 48 on a copy of the paint, so the caller's paint keeps its size,
     * then scales linearly to the target width. For empty text the bounds width is 0, and float
     * division gives Infinity. drawWithLabel then caps that to 120 and draws an empty string.
     */
    private static float fitTextSize(Paint paint, float width, String text) {
        float testTextSize = 48f;
        Paint tempPaint = new Paint(paint);
        tempPaint.setTextSize(testTextSize);
        Rect textBounds = new Rect();
        tempPaint.getTextBounds(text,0,text.length(),textBounds);
        // The multiplication is in float before the division by the int width, so small widths do
        // not truncate.
        return testTextSize * width / textBounds.width();
    }

    /**
     * Computes the EAN/UPC check digit for digits that do not yet include one. Digits are weighted
     * 3 and 1 alternately from the rightmost. For example, for "9638507", odd = 7+5+3+9 = 24 and
     * even = 0+8+6 = 14, so total = 24*3+14 = 86 and the result is (1000-86)%10 = 4.
     */
    static int computeCheckDigit(CharSequence barcodeContents) {
        int oddTotal = 0;
        // Starting at the last index gives the rightmost digit weight 3, whatever the length. This
        // is why a leading zero added for UPC-A leaves the result unchanged.
        for (int i = barcodeContents.length() - 1; i >= 0; i -= 2) {
            int digit = (int) barcodeContents.charAt(i) - (int) '0';
            // Any character outside '0' to '9' aborts with an IllegalArgumentException.
            // generateBarcodes turns that into a failed result with no message for the EAN/UPC
            // formats.
            if (digit < 0 || digit > 9) {
                throw new IllegalArgumentException(FormatException.getFormatInstance());
            }
            oddTotal += digit;
        }

        int evenTotal = 0;

        for (int i = barcodeContents.length() - 2; i >= 0; i -= 2) {
            int digit = (int) barcodeContents.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                throw new IllegalArgumentException(FormatException.getFormatInstance());
            }
            evenTotal += digit;
        }

        int total = oddTotal * 3 + evenTotal;

        // For the 7, 11 and 12 digit inputs used here, total is at most 216, so 1000-total stays
        // positive and the result is always 0 to 9.
        return (1000 - total) % 10;
    }
    /**
     * Processes requests in order. Every switch branch and every catch adds exactly one result
     * before moving on, so the returned array lines up with the requests by index.
     */
    protected BarcodeResult[] generateBarcodes(BarcodeRequest... requests) {
        ArrayList<BarcodeResult> resultArrayList = new ArrayList<>();
        BitMatrix result;
        // Declared outside the loop but filled only in the QR code branch. The other writers are
        // called without hints.
        Hashtable<EncodeHintType,Object> hints = null;
        for (BarcodeRequest pair : requests) {
            Bitmap bmp;
            try {
                // The codes are distinct powers of two from 1 to 4096, one per format. Any other
                // value falls through to the default branch.
                switch (pair.formatCode) {
                    case 256: // QR code
                        // ZXing's QR writer returns a matrix at least this size with the symbol
                        // scaled up to fill it, so the bitmap is roughly 1024 square.
                        int qrCodeDimension = 1024;
                        QRCodeWriter qrCodeWriter = new QRCodeWriter();
                        hints = new Hashtable<>();
                        // Level M lets the symbol recover from roughly 15% damage. A higher level
                        // would need more modules for the same content.
                        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                        result = qrCodeWriter.encode(pair.content, BarcodeFormat.QR_CODE, qrCodeDimension,
                                qrCodeDimension, hints);
                        int pxWidth = result.getWidth();
                        int pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight, Bitmap.Config.ARGB_8888);
                        // A set matrix bit becomes a foreground pixel and a clear one a background
                        // pixel. This costs one setPixel call per pixel, about a million for a
                        // 1024 square.
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }
                        // Two-dimensional codes are returned unlabelled at the matrix size, not
                        // placed on a fixed canvas.
                        resultArrayList.add(new BarcodeResult(true,  bmp));
                        break;
                    case 4096: // Aztec
                        int aztecDimension = 1024;
                        AztecWriter aztecWriter = new AztecWriter();
                        // Called without hints, so the writer uses its own defaults for error
                        // correction and layer count.
                        result = aztecWriter.encode(pair.content, BarcodeFormat.AZTEC, aztecDimension,
                                aztecDimension);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }
                        resultArrayList.add(new BarcodeResult(true, bmp));
                        break;
                    case 1: // Code 128
                        // The length and character checks run before encoding so the user gets a
                        // localised message instead of the silent failure the catch blocks give
                        // this format.
                        final int len = pair.content.length();
                        boolean hasIllegalChar = false;
                        if (len < 1 || len > 80) {
                            // The actual length is passed as a format argument to the string
                            // resource. For example, an empty string reports 0.
                            resultArrayList.add(new BarcodeResult(false, null,context.getString(R.string.length_min1_max80, len)));
                            // This break leaves the Code 128 case of the outer switch, so no
                            // encoding is attempted.
                            break;
                        }
                        // only ASCII and the escape characters \u00f1 to \u00f4 are accepted
                        for (int i = 0; i < len; i++) {
                            char c = pair.content.charAt(i);
                            switch (c) {
                                case '\u00f1':
                                case '\u00f2':
                                case '\u00f3':
                                case '\u00f4':
                                    // Here break only ends the inner switch on the character, so
                                    // the escape characters are accepted and the loop continues.
                                    break;
                                default:
                                    if (c > 0x7f) {
                                        // Only the first offending character is reported, because
                                        // the loop stops as soon as the flag is set.
                                        resultArrayList.add(new BarcodeResult(false, null,context.getString(R.string.bad_char_input, c)));
                                        hasIllegalChar = true;
                                    }
                            }
                            if (hasIllegalChar) {break;}
                        }
                        // Needed because the break inside the loop only left the for loop. Without
                        // it, the request would get a second, encoded result.
                        if (hasIllegalChar) { break; }
                        Code128Writer code128Writer = new Code128Writer();
                        // The 2048x768 size matches the canvas in drawWithLabel, so the bars fill
                        // it and the strip from 612 down is masked for the label.
                        result = code128Writer.encode(pair.content, BarcodeFormat.CODE_128,
                                2048, 768);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }
                        resultArrayList.add(new BarcodeResult(true, drawWithLabel(context, bmp, pair)));
                        break;
                    case 512: // UPC-A
                        UPCAWriter upcAWriter = new UPCAWriter();
                        // The prefix makes 11 input digits reach length 12 for the check-digit
                        // case and does not change the weighted sum. For "03600029145", odd = 14
                        // and even = 16, total = 58, and the check digit is 2.
                        CharSequence upcAInput = "0" + pair.content;
                        int check;
                        // without a check digit it is calculated, otherwise the given one is shown
                        switch (upcAInput.length()) {
                            case 12:
                                check = computeCheckDigit(upcAInput);
                                break;
                            default:
                                // With any other length, the last input character is shown as the
                                // check digit. A non-digit makes Integer.valueOf throw
                                // NumberFormatException, an IllegalArgumentException, which gives
                                // a failed result with no message.
                                check = Integer.valueOf(Character.toString(upcAInput.charAt(upcAInput.length()-1)));
                        }
                        // The writer gets the original content, not the zero-prefixed string,
                        // which is only used for the check digit.
                        result = upcAWriter.encode(pair.content, BarcodeFormat.UPC_A,
                        1928, 1024);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        // The bars are shifted 60 px right on a 2048x1024 canvas, leaving room at
                        // x 40 for the leading digit outside the bars.
                        Bitmap outBmp = Bitmap.createBitmap(2048,1024,Bitmap.Config.ARGB_8888);
                        Canvas outCanvas = new Canvas(outBmp);
                        outCanvas.drawColor(pair.backgroundColor);
                        outCanvas.drawBitmap(bmp,60,0,null);

                        // draw 3 background-coloured rects underneath the numbers
                        Paint maskPaint = new Paint();
                        maskPaint.setStyle(Paint.Style.FILL);
                        maskPaint.setColor(pair.backgroundColor);
                        // The full-width strip from y 910 and two blocks from y 820 under the
                        // digit groups cut the data bars short. The uncovered guard bars stay
                        // longer, as on printed UPC-A.
                        outCanvas.drawRect(0,910,2048,1024,maskPaint);
                        outCanvas.drawRect(365,820,990,1024,maskPaint);
                        outCanvas.drawRect(1057,820,1690,1024,maskPaint);

                        Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
                        numberPaint.setColor(pair.foregroundColor);
                        numberPaint.setTextSize(190);
                        Typeface numberTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
                        numberPaint.setTypeface(numberTypeface);
                        // The substrings need at least 11 characters. Shorter content throws
                        // StringIndexOutOfBoundsException, which the general catch turns into a
                        // failed result.
                        outCanvas.drawText(pair.content.substring(0,1), 40, 990, numberPaint);
                        outCanvas.drawText(pair.content.substring(1,6), 405, 990, numberPaint);
                        outCanvas.drawText(pair.content.substring(6,11), 1110, 990, numberPaint);
                        // The check digit comes from the switch above, either computed or copied
                        // from the twelfth input character.
                        outCanvas.drawText(String.valueOf(check), 1905, 990, numberPaint);

                        outCanvas.drawBitmap(outBmp,0,0,null);
                        resultArrayList.add(new BarcodeResult(true, outBmp));
                        break;
                    case 2: // Code 39
                        Code39Writer code39Writer = new Code39Writer();
                        // The content is passed through unvalidated, so any characters the writer
                        // rejects reach the catch blocks and fail without a message.
                        BitMatrix bitMatrix = code39Writer.encode(pair.content, BarcodeFormat.CODE_39, 2048, 768);
                        pxWidth = bitMatrix.getWidth();
                        pxHeight = bitMatrix.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(bitMatrix.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        // add label beneath barcode
                        resultArrayList.add(new BarcodeResult(true, drawWithLabel(context, bmp, pair)));
                        break;
                    case 4: // Code 93
                        Code93Writer code93Writer = new Code93Writer();
                        bitMatrix = code93Writer.encode(pair.content, BarcodeFormat.CODE_93, 2048, 768);
                        pxWidth = bitMatrix.getWidth();
                        pxHeight = bitMatrix.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(bitMatrix.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        // add label beneath barcode
                        resultArrayList.add(new BarcodeResult(true, drawWithLabel(context, bmp, pair)));
                        break;
                    case 8: // Codabar
                        // As with Code 39, no input checks are made here. The drawn label is the
                        // raw content, including any start and stop characters the caller gives.
                        CodaBarWriter codabarWriter = new CodaBarWriter();
                        bitMatrix = codabarWriter.encode(pair.content, BarcodeFormat.CODABAR, 2048, 768);
                        pxWidth = bitMatrix.getWidth();
                        pxHeight = bitMatrix.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(bitMatrix.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        // add label beneath barcode
                        resultArrayList.add(new BarcodeResult(true, drawWithLabel(context, bmp, pair)));
                        break;
                    case 16: // Data Matrix
                        // Like QR code and Aztec, the result is returned at matrix size with no
                        // label.
                        int dmCodeDimension = 1024;
                        DataMatrixWriter dmCodeWriter = new DataMatrixWriter();
                        result = dmCodeWriter.encode(pair.content, BarcodeFormat.DATA_MATRIX,
                                dmCodeDimension, dmCodeDimension);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }
                        resultArrayList.add(new BarcodeResult(true, bmp));
                        break;
                    case 128: // ITF
                        ITFWriter itfCodeWriter = new ITFWriter();
                        // The writer's own validation applies, and any rejection ends in a failed
                        // result without a message.
                        bitMatrix = itfCodeWriter.encode(pair.content, BarcodeFormat.ITF, 2048, 768);
                        pxWidth = bitMatrix.getWidth();
                        pxHeight = bitMatrix.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(bitMatrix.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        // add label beneath barcode
                        resultArrayList.add(new BarcodeResult(true, drawWithLabel(context, bmp, pair)));
                        break;
                    case 64: // EAN-8
                        EAN8Writer ean8Writer = new EAN8Writer();
                        int check2;
                        // Seven digits get a computed check digit, and any other length shows its
                        // last character instead.
                        switch (pair.content.length()) {
                            case 7:
                                check2 = computeCheckDigit(pair.content);
                                break;
                            default:
                                check2 = Integer.valueOf(Character.toString(pair.content.charAt(pair.content.length()-1)));
                        }
                        // The bitmap from the writer is copied unshifted onto a canvas of the same
                        // 2048x1400 size.
                        result = ean8Writer.encode(pair.content, BarcodeFormat.EAN_8,
                        2048, 1400);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        outBmp = Bitmap.createBitmap(2048,1400,Bitmap.Config.ARGB_8888);
                        outCanvas = new Canvas(outBmp);
                        outCanvas.drawColor(pair.backgroundColor);
                        outCanvas.drawBitmap(bmp,0,0,null);

                        // draw 3 background-coloured rects underneath the numbers
                        maskPaint = new Paint();
                        maskPaint.setStyle(Paint.Style.FILL);
                        maskPaint.setColor(pair.backgroundColor);
                        // The full-width strip from y 1240 and two blocks from y 1105 under the
                        // four-digit halves leave the guard bars longer than the data bars.
                        outCanvas.drawRect(0,1240,2048,1400,maskPaint);
                        outCanvas.drawRect(245,1105,975,1400,maskPaint);
                        outCanvas.drawRect(1075,1105,1805,1400,maskPaint);

                        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
                        numberPaint.setColor(pair.foregroundColor);
                        numberPaint.setTextSize(280);
                        numberTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
                        numberPaint.setTypeface(numberTypeface);
                        // The right-hand group is three content digits plus the check digit, for 8
                        // shown digits in all. At least 7 characters are required, or the
                        // substring throws.
                        outCanvas.drawText(pair.content.substring(0,4), 290, 1350, numberPaint);
                        outCanvas.drawText(pair.content.substring(4,7) + check2, 1125, 1350, numberPaint);

                        outCanvas.drawBitmap(outBmp,0,0,null);
                        resultArrayList.add(new BarcodeResult(true, outBmp));
                        break;
                    case 32: // EAN-13
                        EAN13Writer ean13Writer = new EAN13Writer();
                        int check3;
                        // For "590123412345", odd = 22 and even = 17, total = 83, and the check
                        // digit is 7.
                        switch (pair.content.length()) {
                            case 12:
                                check3 = computeCheckDigit(pair.content);
                                break;
                            default:
                                check3 = Integer.valueOf(Character.toString(pair.content.charAt(pair.content.length()-1)));
                        }

                        result = ean13Writer.encode(pair.content, BarcodeFormat.EAN_13,
                        1928, 1024);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        outBmp = Bitmap.createBitmap(2048,1024,Bitmap.Config.ARGB_8888);
                        outCanvas = new Canvas(outBmp);
                        outCanvas.drawColor(pair.backgroundColor);
                        // The same 60 px shift and 2048x1024 canvas as UPC-A, so the first digit
                        // drawn at x 40 falls left of the bars.
                        outCanvas.drawBitmap(bmp,60,0,null);

                        // draw 3 background-coloured rects underneath the numbers
                        maskPaint = new Paint();
                        maskPaint.setStyle(Paint.Style.FILL);
                        maskPaint.setColor(pair.backgroundColor);
                        outCanvas.drawRect(0,910,2048,1024,maskPaint);
                        // These blocks are wider than in UPC-A, at 232 to 990 and 1057 to 1815,
                        // because each EAN-13 half holds six digits and has no separate outer
                        // digits.
                        outCanvas.drawRect(232,820,990,1024,maskPaint);
                        outCanvas.drawRect(1057,820,1815,1024,maskPaint);

                        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
                        numberPaint.setColor(pair.foregroundColor);
                        numberPaint.setTextSize(190);
                        Typeface numbTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
                        numberPaint.setTypeface(numbTypeface);
                        outCanvas.drawText(pair.content.substring(0,1), 40, 990, numberPaint);
                        outCanvas.drawText(pair.content.substring(1,7), 287, 990, numberPaint);
                        // The substrings need at least 12 characters. A 13-digit input shows its
                        // own last digit through check3.
                        outCanvas.drawText(pair.content.substring(7,12) + check3, 1123, 990, numberPaint);

                        outCanvas.drawBitmap(outBmp,0,0,null);
                        resultArrayList.add(new BarcodeResult(true, outBmp));
                        break;
                    case 1024: // UPC-E
                        UPCEWriter upcEWriter = new UPCEWriter();
                        int check4;
                        // Seven characters means the check digit is computed from their UPC-A
                        // expansion, as the writer does. Any other length takes the last character
                        // as the check digit.
                        switch (pair.content.length()) {
                            case 7:
                                check4 = computeCheckDigit(UPCEReader.convertUPCEtoUPCA(pair.content));
                                break;
                            default:
                                check4 = Integer.valueOf(Character.toString(pair.content.charAt(pair.content.length()-1)));
                        }
                        // The 1848x1536 size is placed 100 px right on a 2048x1536 canvas, leaving
                        // room on both sides for the outer digits.
                        result = upcEWriter.encode(pair.content, BarcodeFormat.UPC_E,
                        1848, 1536);
                        pxWidth = result.getWidth();
                        pxHeight = result.getHeight();
                        bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < pxWidth; x++) {
                            for (int y = 0; y < pxHeight; y++) {
                                bmp.setPixel(x,y,(result.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                            }
                        }

                        outBmp = Bitmap.createBitmap(2048,1536,Bitmap.Config.ARGB_8888);
                        outCanvas = new Canvas(outBmp);
                        outCanvas.drawColor(pair.backgroundColor);
                        outCanvas.drawBitmap(bmp,100,0,null);

                        // draw 2 background-coloured rects underneath the numbers
                        maskPaint = new Paint();
                        maskPaint.setStyle(Paint.Style.FILL);
                        maskPaint.setColor(pair.backgroundColor);
                        // Only one block, from x 361 to 1625, sits under the middle digits. UPC-E
                        // has no centre guard to keep uncovered.
                        outCanvas.drawRect(0,1340,2048,1536,maskPaint);
                        outCanvas.drawRect(361,1220,1625,1536,maskPaint);

                        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
                        numberPaint.setColor(pair.foregroundColor);
                        numberPaint.setTextSize(300);
                        numberTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
                        numberPaint.setTypeface(numberTypeface);
                        outCanvas.drawText(pair.content.substring(0,1), 50, 1485, numberPaint);
                        // Everything after the first character is drawn here, and the check digit
                        // is then drawn separately at x 1825.
                        outCanvas.drawText(pair.content.substring(1), 490, 1485, numberPaint);
                        outCanvas.drawText(String.valueOf(check4), 1825, 1485, numberPaint);

                        outCanvas.drawBitmap(outBmp,0,0,null);
                        resultArrayList.add(new BarcodeResult(true, outBmp));
                        break;
                    case 2048: // PDF417
                        PDF417Writer pdf417Writer = new PDF417Writer();
                        // The inner catch handles WriterException here, logging it and giving a
                        // failed result without a message. An IllegalArgumentException still
                        // reaches the outer catch, which passes its message on.
                        try {
                            bitMatrix = pdf417Writer.encode(pair.content, BarcodeFormat.PDF_417,
                                    2048, 512);
                            pxWidth = bitMatrix.getWidth();
                            pxHeight = bitMatrix.getHeight();
                            bmp = Bitmap.createBitmap(pxWidth,pxHeight,Bitmap.Config.ARGB_8888);
                            for (int x = 0; x < pxWidth; x++) {
                                for (int y = 0; y < pxHeight; y++) {
                                    bmp.setPixel(x,y,(bitMatrix.get(x,y)) ? pair.foregroundColor : pair.backgroundColor);
                                }
                            }
                            resultArrayList.add(new BarcodeResult(true, bmp));
                        } catch (WriterException e) {
                            resultArrayList.add(new BarcodeResult(false, null));
                            logger.logError(e);
                        }
                        break;
                    default:
                        // An unrecognised format code gives a failed result with no message and
                        // nothing logged.
                        resultArrayList.add(new BarcodeResult(false, null));
                        break;
                }
            } catch (IllegalArgumentException e) {
                // only QR code and PDF417 pass the message on, the other formats fail silently
                if (pair.formatCode == 256 || pair.formatCode == 2048) {
                    // getMessage can be null, in which case the result carries no message even for
                    // these two formats.
                    resultArrayList.add(new BarcodeResult(false, null, e.getMessage()));
                } else {
                    resultArrayList.add(new BarcodeResult(false, null));
                    logger.logError(e);
                }
            } catch (Exception e) {
                // Catches WriterException from the other writers, index errors from short content
                // and the NullPointerException for a null format code. Each becomes a failed
                // result and is logged.
                resultArrayList.add(new BarcodeResult(false, null));
                logger.logError(e);
            }
        }

        // A zero-length array argument makes toArray allocate a correctly sized BarcodeResult
        // array.
        return resultArrayList.toArray(new BarcodeResult[0]);
    }

    @Override
    protected BarcodeResult[] doInBackground(BarcodeRequest... requests) {
        // Runs on the AsyncTask worker thread. All bitmap work happens here, and the context is
        // used only for resources and assets.
        return generateBarcodes(requests);
    }

    /**
     * Any exception thrown by the listener is swallowed, including the NullPointerException a null
     * listener would cause, so result delivery cannot crash the caller.
     */
    protected void deliverResult(BarcodeResult[] barcodes) {
        try {
            listener.onResult(barcodes);
        } catch (Exception ignored) {
            // don't crash as a result of exceptions in the listener
        }
    }

    @Override
    protected void onPostExecute(BarcodeResult[] barcodeResults) {
        // AsyncTask calls this on the main thread, so the callback can update views directly.
        deliverResult(barcodeResults);
    }

    /**
     * Implemented by the caller; output holds one entry per request in request order.
     */
    public interface BarcodeCallback {
        void onResult(BarcodeResult[] output);
    }
}
