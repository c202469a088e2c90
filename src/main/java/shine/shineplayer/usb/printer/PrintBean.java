package shine.shineplayer.usb.printer;

/**
 * 一条打印内容（页面传来的 JSON 数组的一项，fastjson 解析）。
 * type：0 走纸 freeLine 行，1 打印文字 text，2 一维条码 barString，3 二维码 QRString。
 */
public class PrintBean {
    public int type;
    public int chineseSize;     // 汉字放大：0 正常，1 倍宽倍高
    public int charSize;        // 字母字体：0 标准，1 小字体
    public int textSize;        // 文字放大倍数减一（0..7）
    public int alignment;       // 0 左，1 中，2 右
    public int bold;            // 0 不加粗，1 加粗
    public int leftMargin;      // 左边距（点）
    public int freeLine;
    public String text;
    public int barWidth;
    public int barHeight;
    public int barHriSize;
    public int barHriSeat;
    public int barCodeType;
    public String barString;
    public String QRString;
    public int QRLeft;
    public int QRMSide;
    public int QRRound;
}
