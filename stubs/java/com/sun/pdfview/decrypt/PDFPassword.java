package com.sun.pdfview.decrypt;

/**
 * Stand-in for the PDF renderer library's password holder (only the constructor PdfOpener calls).
 */
public class PDFPassword {
    private final String password;

    public PDFPassword(String password) {
        this.password = password;
    }
}
