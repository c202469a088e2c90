package net.sf.andpdf.refs;

/**
 * Stand-in for the PDF renderer library's HardReference: only the static switch PdfOpener.init() sets.
 */
public class HardReference {
    public static boolean sKeepCaches = false;
}
