package com.sun.pdfview;

import com.sun.pdfview.decrypt.PDFPassword;

import net.sf.andpdf.nio.ByteBuffer;

import java.io.IOException;

/**
 * Stand-in for the PDF renderer library's document (only what PdfOpener calls). No PDF renderer
 * is in this build: opening a file throws IOException, which PdfOpener's callers handle as a
 * failed open.
 */
public class PDFFile {

    public PDFFile(ByteBuffer buf) throws IOException {
        throw new IOException("no PDF renderer in this build");
    }

    public PDFFile(ByteBuffer buf, PDFPassword password) throws IOException {
        this(buf);
    }

    public int getNumPages() {
        return 0;
    }

    /** @param pagenum 1-based */
    public PDFPage getPage(int pagenum, boolean wait) {
        return null;
    }
}
