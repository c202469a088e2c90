package com.sun.pdfview;

/**
 * Stand-in for the PDF renderer library's PDFPaint: only the static switch PdfOpener.init() sets.
 */
public class PDFPaint {
    public static boolean s_doAntiAlias = true;
}
