package com.sun.pdfview;

/**
 * Stand-in for the PDF renderer library's PDFImage: only the static switch PdfOpener.init() sets.
 */
public class PDFImage {
    public static boolean sShowImages = true;
}
