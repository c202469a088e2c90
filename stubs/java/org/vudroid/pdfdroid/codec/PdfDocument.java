package org.vudroid.pdfdroid.codec;

/**
 * Stand-in for the PDF codec library's document (only what PrintUtils calls); never created, since
 * the stand-in PdfContext opens no file.
 */
public class PdfDocument {

    /** @param pageNumber 0-based */
    public PdfPage getPage(int pageNumber) {
        return null;
    }
}
