package org.vudroid.pdfdroid.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Stand-in for the PDF codec library's page (only what PrintUtils calls); never created, since
 * the stand-in PdfContext opens no file.
 */
public class PdfPage {

    /** @param pageSliceBounds the part of the page, in page fractions (0..1) */
    public Bitmap renderBitmap(int width, int height, RectF pageSliceBounds) {
        return null;
    }
}
