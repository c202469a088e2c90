package com.garnovex.cmd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the thermal printer SDK's command builder (only the members UsbPrinterManager
 * calls). The builders return ESC/POS byte sequences; the status decoders read the bytes the
 * printer answers to GetStatus1..4, with the bit meanings of PrintUtils' *_TS decoders, and
 * return the status codes UsbPrinterManager shows: 0 normal, 1 not connected/not powered,
 * 3 print head open, 4 cutter not reset, 5 print head overheated, 6 black mark error,
 * 7 paper exhausted, 8 paper will be exhausted, 9 other error.
 */
public class PrintCmd {
    private static final Charset GBK = Charset.forName("GBK");

    /** FS ! n: Chinese characters; iSize 1 doubles width and height. */
    public static byte[] SetSizechinese(int iHeight, int iWidth, int iUnderline, int iSize) {
        int n = ((iWidth | iSize) & 1) << 2 | ((iHeight | iSize) & 1) << 3 | (iUnderline & 1) << 7;
        return new byte[]{0x1C, 0x21, (byte) n};
    }

    /** ESC ! n: ASCII characters; iFont 0 standard font, 1 small font. */
    public static byte[] SetSizechar(int iHeight, int iWidth, int iUnderline, int iFont) {
        int n = (iFont & 1) | (iHeight & 1) << 4 | (iWidth & 1) << 5 | (iUnderline & 1) << 7;
        return new byte[]{0x1B, 0x21, (byte) n};
    }

    /** GS ! n: magnification minus one (0..7) for height and width. */
    public static byte[] SetSizetext(int iHeight, int iWidth) {
        return new byte[]{0x1D, 0x21, (byte) ((iWidth & 7) << 4 | (iHeight & 7))};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] SetAlignment(int iAlignment) {
        return new byte[]{0x1B, 0x61, (byte) iAlignment};
    }

    /** ESC E n: 1 bold on, 0 off. */
    public static byte[] SetBold(int iBold) {
        return new byte[]{0x1B, 0x45, (byte) iBold};
    }

    /** GS L nL nH: left margin in dots. */
    public static byte[] SetLeftmargin(int iLmargin) {
        return new byte[]{0x1D, 0x4C, (byte) iLmargin, (byte) (iLmargin >> 8)};
    }

    /** ESC d n: prints and feeds n lines. */
    public static byte[] PrintFeedline(int iLine) {
        return new byte[]{0x1B, 0x64, (byte) iLine};
    }

    /** The text in GBK; iNoLineFeed 0 ends it with LF. */
    public static byte[] PrintString(String strData, int iNoLineFeed) {
        byte[] text = strData.getBytes(GBK);
        if (iNoLineFeed != 0) {
            return text;
        }
        byte[] data = new byte[text.length + 1];
        System.arraycopy(text, 0, data, 0, text.length);
        data[text.length] = 0x0A;
        return data;
    }

    /**
     * One-dimensional bar code: GS w (module width), GS h (height), GS f (HRI font), GS H (HRI
     * position), then GS k m n data with m = 65 + iCodetype (0 UPC-A ... 8 CODE128).
     */
    public static byte[] Print1Dbar(int iWidth, int iHeight, int iHrisize, int iHriseat, int iCodetype, String strData) {
        byte[] code = strData.getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x77, (byte) iWidth, 0x1D, 0x68, (byte) iHeight,
                0x1D, 0x66, (byte) iHrisize, 0x1D, 0x48, (byte) iHriseat,
                0x1D, 0x6B, (byte) (65 + iCodetype), (byte) code.length}, 0, 16);
        out.write(code, 0, code.length);
        return out.toByteArray();
    }

    /**
     * QR code (GS ( k): left margin iLmargin dots, module size iMside dots, error correction
     * level iRound (0 L, 1 M, 2 Q, 3 H); the data in UTF-8.
     */
    public static byte[] PrintQrcode(String strData, int iLmargin, int iMside, int iRound) {
        byte[] code = strData.getBytes(Charset.forName("UTF-8"));
        int len = code.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {0x1D, 0x4C, (byte) iLmargin, (byte) (iLmargin >> 8),
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, (byte) iMside,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, (byte) (0x30 + iRound),
                0x1D, 0x28, 0x6B, (byte) len, (byte) (len >> 8), 0x31, 0x50, 0x30};
        out.write(head, 0, head.length);
        out.write(code, 0, code.length);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }

    /** GS V 66 n: feeds n dots and cuts. */
    public static byte[] PrintMarkcutpaper(int iFeed) {
        return new byte[]{0x1D, 0x56, 0x42, (byte) iFeed};
    }

    /** DLE EOT 1..4: real-time status requests. */
    public static byte[] GetStatus1() {
        return new byte[]{0x10, 0x04, 1};
    }

    public static byte[] GetStatus2() {
        return new byte[]{0x10, 0x04, 2};
    }

    public static byte[] GetStatus3() {
        return new byte[]{0x10, 0x04, 3};
    }

    public static byte[] GetStatus4() {
        return new byte[]{0x10, 0x04, 4};
    }

    public static int CheckStatus1(byte b) {
        if ((b & 0x08) == 0x08) return 7;   // 缺纸
        if ((b & 0x40) == 0x40) return 8;   // 纸将尽
        return 0;
    }

    public static int CheckStatus2(byte b) {
        if ((b & 0x04) == 0x04) return 9;
        if ((b & 0x08) == 0x08) return 4;   // 切刀未复位
        if ((b & 0x60) != 0) return 9;      // 切刀卡纸、切刀错误
        return 0;
    }

    public static int CheckStatus3(byte b) {
        if ((b & 0x04) == 0x04) return 3;   // 机头开启
        if ((b & 0x08) == 0x08) return 5;   // 打印头过热
        if ((b & 0x40) == 0x40) return 9;   // 电压异常
        return 0;
    }

    public static int CheckStatus4(byte b) {
        if ((b & 0x01) == 0x01) return 1;   // 未联机
        if ((b & 0x0c) == 0x0c) return 6;   // 黑标错误
        if ((b & 0x60) == 0x60) return 9;   // 切刀卡纸
        if ((b & 0x80) == 0x80) return 9;
        return 0;
    }
}
