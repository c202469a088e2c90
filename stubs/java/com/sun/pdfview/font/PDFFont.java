package com.sun.pdfview.font;

/**
 * Stand-in for the PDF renderer library's PDFFont: only the static switch PdfOpener.init() sets.
 */
public class PDFFont {
    public static boolean sUseFontSubstitution = false;
}
