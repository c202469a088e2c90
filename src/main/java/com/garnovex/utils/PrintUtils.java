/*
 * Renders one PDF page into an ARGB pixel array for printing. It can crop the array vertically to
 * the rows that contain any non-white pixel, and it records the kept height in a static field that
 * getCutHeight returns. It also builds small printer command byte arrays for paper cutting and
 * feeding, with "_CS" variants that append a two-byte sum. Finally, it maps printer status bytes
 * to integer codes, checked in a fixed priority order.
 */
package com.garnovex.utils;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;

import org.vudroid.pdfdroid.codec.PdfContext;
import org.vudroid.pdfdroid.codec.PdfDocument;
import org.vudroid.pdfdroid.codec.PdfPage;

public class PrintUtils
{
    /**
     * Written by each crop call and read through getCutHeight; being static, it reflects only the
     * most recent crop from any thread.
     */
    private static int m_iCutHeight = 0;
    /**
     * The page argument is 1-based and is converted to the 0-based index getPage expects; any
     * exception is printed and yields null.
     */
    public static int[] getPdfPrintData(String PdfPath, int page, int width, int height)
    {
        try
        {
            PdfContext pdfContext = new PdfContext();
            PdfDocument document = (PdfDocument) pdfContext.openDocument(PdfPath);
            PdfPage pdfPage = (PdfPage) document.getPage(page - 1);
            // Left and top stay 0, so the region passed to renderBitmap is the unit rectangle
            // (0,0)-(1,1).
            RectF rectF = new RectF();
            rectF.bottom = 1;
            rectF.right = 1;
            Bitmap bitmap = pdfPage.renderBitmap(width, height, rectF);
            int[] iarr = getPixelsByBitmap(bitmap);
            return iarr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    public static int[] getPdfPrintDataCut(String PdfPath, int page, int width, int height)
    {
        try
        {
            PdfContext pdfContext = new PdfContext();
            PdfDocument document = (PdfDocument) pdfContext.openDocument(PdfPath);
            PdfPage pdfPage = (PdfPage) document.getPage(page - 1);
            RectF rectF = new RectF();
            rectF.bottom = 1;
            rectF.right = 1;
            Bitmap bitmap = pdfPage.renderBitmap(width, height, rectF);
            int[] iArr = getPixelsByBitmap(bitmap);
            // Pixels equal to -1 are opaque white (0xFFFFFFFF); the scan looks for the first row
            // from the top holding any other value. Indexing uses the width and height arguments,
            // so it assumes the bitmap has exactly that size.
            int iStart = -1;
            int iEnd = -1;
            for (int m = 0; m < height; m++)
            {
                for (int n = 0; n < width; n++)
                {
                    if (iArr[m * width + n] != -1)
                    {
                        iStart = m;
                        break;
                    }
                }
                if (iStart != -1)
                    break;
            }
            for (int m = height - 1; m >= 0; m--)
            {
                for (int n = 0; n < width; n++)
                {
                    if (iArr[m * width + n] != -1)
                    {
                        iEnd = m;
                        break;
                    }
                }
                if (iEnd != -1)
                    break;
            }
            // Example: with height 100, first inked row 10 and last inked row 89, newHeight is 79
            // and rows 10 to 88 are copied. On an all-white page both markers stay -1, giving an
            // empty array and a cut height of 0.
            int newHeight = iEnd - iStart;
            m_iCutHeight = newHeight;
            int[] iCut = new int[width * newHeight];
            int c = 0;
            for (int m = iStart; m < iEnd; m++)
            {
                for (int n = 0; n < width; n++)
                {
                    iCut[c] = iArr[m * width + n];
                    c++;
                }
            }
            return iCut;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers see height 0 alongside the null result.
        m_iCutHeight = 0;
        return null;
    }
    private static int[] getPdfPrintDataCut_Ext(String pdf, int page, int width, int height)
    {
        // Reset first so that any failure below leaves the cut height at 0.
        m_iCutHeight = 0;
        PdfOpener.init();
        PdfOpener opener = new PdfOpener();
        try {
            opener.openPdf(new File(pdf), null);
            // These static sizes stay set on PdfOpener after this method returns and apply to
            // later renders by any instance.
            PdfOpener.sPageImageWidth = width;
            PdfOpener.sPageImageHeight = height;
            Bitmap bitmap = opener.getPdfPageImage(page);
            int[] iArr = getPixelsByBitmap(bitmap);
            int iStart = -1;
            int iEnd = -1;
            for (int m = 0; m < height; m++)
            {
                for (int n = 0; n < width; n++)
                {
                    if (iArr[m * width + n] != -1)
                    {
                        iStart = m;
                        break;
                    }
                }
                if (iStart != -1)
                    break;
            }
            for (int m = height - 1; m >= 0; m--)
            {
                for (int n = 0; n < width; n++)
                {
                    if (iArr[m * width + n] != -1)
                    {
                        iEnd = m;
                        break;
                    }
                }
                if (iEnd != -1)
                    break;
            }
            m_iCutHeight = iEnd - iStart;
            int[] iCut = new int[width * m_iCutHeight];
            int c = 0;
            for (int m = iStart; m < iEnd; m++)
            {
                for (int n = 0; n < width; n++)
                {
                    iCut[c] = iArr[m * width + n];
                    c++;
                }
            }
            return iCut;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Meaningful only right after getPdfPrintDataCut, whose returned array is width times this
     * many pixels.
     */
    public static int getCutHeight()
    {
        return m_iCutHeight;
    }
    /**
     * Row-major with stride w, so pixel (x, y) is at index y * w + x.
     */
    public static int[] getPixelsByBitmap(Bitmap bitmap)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0,0,w, h);
        return pixels;
    }
    public static byte[] PrintMarkcutpaper()
    {
        // A new array is built on each call, so callers may change it freely.
        return new byte[]{0x1d, 0x56, 0x42, 0x00};
    }
    public static byte[] PrintMarkcutpaper_CS()
    {
        // The last two bytes follow the sum scheme of PrintFeedForward_CS: 0x1d + 0x56 + 0x42 +
        // 0x00 = 0xb5, split as high byte 0 and low byte 0xb5.
        return new byte[]{0x1d, 0x56, 0x42, 0x00, 0x00, (byte) 0xb5};
    }
    public static byte[] PrintFeedForward(int iFeed)
    {
        byte[] data = new byte[3];
        data[0] = 0x1b;
        data[1] = 0x4a;
        // The division scales iFeed by 8: iFeed 5 gives 40, while iFeed 40 gives 320, which is
        // clamped to 240; negative input becomes 0.
        double value = (double)(iFeed * 10) / 1.25;
        int d  = (int)value;
        if (d < 0)
            d = 0;
        else if (d > 240)
            d = 240;
        data[2] = (byte)d;
        return data;
    }
    public static byte[] PrintFeedForward_CS(int iFeed)
    {
        byte[] data = new byte[5];
        int check = 0;
        data[0] = 0x1b;
        data[1] = 0x4a;
        double value = (double)(iFeed * 10) / 1.25;
        int d  = (int)value;
        if (d < 0)
            d = 0;
        else if (d > 240)
            d = 240;
        data[2] = (byte)d;
        // Example: d = 40 gives check 27 + 74 + 40 = 141, so data[3] is 0 and data[4] is
        // (byte)141, which Java stores as -115.
        check = 0x1b+0x4a+d;
        int n = check / 256;
        int m = check % 256;
        data[3] = (byte)n;
        data[4] = (byte)m;
        return data;
    }
    public static byte[] PrintFeedBack(int iFeed)
    {
        byte[] data = new byte[3];
        data[0] = 0x1b;
        data[1] = 0x4b;
        // Uses the same scaling and clamp as PrintFeedForward; only the second command byte
        // differs.
        double value = (double)(iFeed * 10) / 1.25;
        int d  = (int)value;
        if (d < 0)
            d = 0;
        else if (d > 240)
            d = 240;
        data[2] = (byte)d;
        return data;
    }
    /**
     * Needs at least four bytes or it throws ArrayIndexOutOfBoundsException. The checks run in a
     * fixed order and the first match wins, so a set bit in bytes[3] outranks any bit in bytes[0].
     * For example, bytes[0] = 0x08 with bytes[3] = 0x60 returns 105.
     */
    public static int CheckStatus_TS(byte[] bytes)
    {
        if ((bytes[1] & 0x04) == 0x04)
            return 103;
        if ((bytes[3] & 0x60) == 0x60)
            return 105;  // 切刀卡纸
        if ((bytes[2] & 0x04) == 0x04)
            return 107;  // 机头开启
        if ((bytes[2] & 0x08) == 0x08)
            return 108;  // 打印头过热
        if ((bytes[2] & 0x40) == 0x40)
            return 109;  // 电压异常
        if ((bytes[3] & 0x01) == 0x01)
            return 110;  // 未联机错误
        if ((bytes[3] & 0x80) == 0x80)
            return 112;
        // Both bits 0x04 and 0x08 must be set; 0x04 alone matches nothing here.
        if ((bytes[3] & 0x0c) == 0x0c)
            return 111;
        if ((bytes[0] & 0x08) == 0x08)
            return 101; // 缺纸
        if ((bytes[0] & 0x40) == 0x40)
            return 102; // 纸将尽
        return 0;
    }
    /**
     * Bit 0x08 wins when both 0x08 and 0x40 are set.
     */
    public static int CheckStatus1_TS(byte b)
    {
        if ((b & 0x08) == 0x08)
            return 101; // 缺纸
        else if ((b & 0x40) == 0x40)
            return 102; // 纸将尽
        else
            return  0;
    }
    public static int CheckStatus2_TS(byte b)
    {
        if ((b & 0x04) == 0x04)
            return 103;
        else if ((b & 0x08) == 0x08)
            return 104; // 切刀未复位
        else if ((b & 0x20) == 0x20)
            return 105; // 切刀卡纸
        else if ((b & 0x40) == 0x40)
            return 106; // 切刀错误
        else
            return  0;
    }
    public static int CheckStatus3_TS(byte b)
    {
        if ((b & 0x04) == 0x04)
            return 107; // 机头开启
        else if ((b & 0x08) == 0x08)
            return 108; // 打印头过热
        else if ((b & 0x40) == 0x40)
            return 109; // 电压异常
        else
            return 0;
    }
    public static int CheckStatus4_TS(byte b)
    {
        // The 0x0c and 0x60 masks each need both bits set, and 0x01 takes priority over all other
        // bits.
        if ((b & 0x01) == 0x01)
            return 110; // 未联机错误
        else if ((b & 0x0c) == 0x0c)
            return 111;
        else if ((b & 0x60) == 0x60)
            return 105;
        else if ((b & 0x80) == 0x80)
            return 112;
        else
            return   0;
    }
}
