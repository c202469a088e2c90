package org.vudroid.pdfdroid.codec;

/**
 * Stand-in for the PDF codec library's context (only what PrintUtils calls). No PDF codec is in
 * this build: openDocument throws, which PrintUtils catches and answers with null.
 */
public class PdfContext {

    public PdfDocument openDocument(String fileName) {
        throw new UnsupportedOperationException("no PDF codec in this build: " + fileName);
    }
}
