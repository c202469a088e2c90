package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Stand-in for the PDF renderer library's page (only what PdfOpener calls); never created, since
 * the stand-in PDFFile opens no file.
 */
public class PDFPage {

    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }

    public Bitmap getImage(int width, int height, RectF clip, boolean drawbg, boolean wait) {
        return null;
    }
}
