/*
 * Opens a PDF file through a read-only memory map and renders its pages to Android bitmaps. Either
 * one page at a time or all pages on an AsyncTask that reports progress, errors and completion to
 * a listener. openPdf must succeed before any page is rendered, since every render reads the file
 * it stores. The static sPageImageWidth and sPageImageHeight fix the output size for every
 * instance. When they are zero, the size comes from the page size times the zoom.
 */
package com.garnovex.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.decrypt.PDFPassword;
import com.sun.pdfview.font.PDFFont;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import net.sf.andpdf.nio.ByteBuffer;
import net.sf.andpdf.refs.HardReference;

public class PdfOpener {
    private static final float DEFAULT_ZOOM = 1.0F;
    /**
     * Shared by all instances and set from outside, for example by PrintUtils; zero means derive
     * that dimension from the page size and zoom.
     */
    public static int sPageImageHeight;
    public static int sPageImageWidth;
    private PDFFile mCurrentOpenPdfFile = null;
    /**
     * Non-null while a page-loading task is running; it blocks a second concurrent load.
     */
    private AsyncTask<Float, Void, Bitmap[]> mCurrentLoadPdfPagesTask = null;
    public void openPdf(final File f, String password) throws IOException {
        RandomAccessFile randomaccessfile = new RandomAccessFile(f, "r");
        FileChannel filechannel = randomaccessfile.getChannel();
        try {
        // The whole file is mapped read-only, and the mapping stays usable after the file and
        // channel are closed in the finally block.
        ByteBuffer bytebuffer = ByteBuffer.NEW(filechannel.map(FileChannel.MapMode.READ_ONLY, 0, filechannel.size()));
        // A null password opens the file without a PDFPassword; any other string, even an empty
        // one, goes through the password constructor.
        if(password == null)
            mCurrentOpenPdfFile = new PDFFile(bytebuffer);
        else
        {
            PDFPassword passwd = new PDFPassword(password);
            mCurrentOpenPdfFile = new PDFFile(bytebuffer, passwd);
        }
        } finally {
        randomaccessfile.close();
        filechannel.close();
        }
    }
    /**
     * Page numbers are 1-based; zoom 1.0 only matters when the static size fields are zero.
     */
    public Bitmap getPdfPageImage(int pageNumber) {
        return getPdfPageImage(pageNumber, DEFAULT_ZOOM);
    }
    public int getPdfNumPages() {
        return mCurrentOpenPdfFile != null ? mCurrentOpenPdfFile.getNumPages() : 0;
    }
    public void loadAllPdfPageImages(final OnLoadPdfImageListener listener, float zoom) {
        // A call made while a load is running returns at once, and its listener receives no
        // callbacks.
        if (mCurrentLoadPdfPagesTask != null) return;
        AsyncTask<Float, Void, Bitmap[]> task = new AsyncTask<Float, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Float... params) {
                // This runs on the background thread, so listener.doInBackground and onErrorLoad
                // are called off the UI thread.
                int allPageCount = getPdfNumPages();
                Bitmap[] images = new Bitmap[allPageCount];
                try {
                    // the first failing page stops loading; pages already rendered are still returned
                    for (int i = 0; i < allPageCount; i++) {
                        if (listener != null) listener.doInBackground(allPageCount, i + 1);
                        images[i] = getPdfPageImage(i + 1, params[0]);
                    }
                } catch (Exception e) {
                    if (listener != null) listener.onErrorLoad();
                } finally {
                    // Cleared before onPostExecute runs, so onCompleted may start a new load.
                    mCurrentLoadPdfPagesTask = null;
                }
                return images;
            }
            @Override
            protected void onPostExecute(Bitmap[] images) {
                // Called even after onErrorLoad, so the array can hold nulls from the failed page
                // onward.
                if (listener != null) listener.onCompleted(PdfOpener.this, images);
            }
            @Override
            protected void onPreExecute() {
                if (listener != null) listener.onPreLoad();
            }
        };
        mCurrentLoadPdfPagesTask = task;
        task.execute(zoom);
    }
    private Bitmap getPdfPageImage(int pageNumber, float zoom) {
        // Throws NullPointerException unless openPdf has stored a file.
        PDFPage pdfPage = mCurrentOpenPdfFile.getPage(pageNumber, true);
        float pageWidth = pdfPage.getWidth();
        float pageHeight = pdfPage.getHeight();
        int dispW = sPageImageWidth;
        // Example: a 612-point-wide page at zoom 1.5 with sPageImageWidth 0 renders 918 pixels
        // wide.
        if (dispW == 0) dispW = (int) (pageWidth * zoom);
        int dispH = sPageImageHeight;
        if (dispH == 0) dispH = (int) (pageHeight * zoom);
        Bitmap renderer = pdfPage.getImage(dispW, dispH, null, true, true);
        return renderer;
    }
    /**
     * Sets library-wide static switches, so it affects every later render in the process, not just
     * one PdfOpener.
     */
    public static void init() {
        PDFImage.sShowImages = true;
        PDFPaint.s_doAntiAlias = true;
        PDFFont.sUseFontSubstitution = false;
        HardReference.sKeepCaches = false;
    }
    /**
     * Every callback has an empty default body, so a subclass overrides only the ones it needs.
     */
    public abstract static class OnLoadPdfImageListener {
        public void doInBackground(int allPageCount, int currentPage) {}
        protected void onPreLoad() {}
        protected void onCompleted(PdfOpener pdfOpener, Bitmap[] images) {}
        protected void onErrorLoad() {}
    }
}
