/*
 * Holds only string constants in two blocks that match field for field: each _CN name has an _US
 * twin with the same stem, so a caller picks one language by the suffix alone.
 */
package shine.shineplayer.usb.printer;

/**
 * 打印机状态文字（中文 _CN / 英文 _US），UsbPrinterManager 按系统语言选用。
 * 状态码 0..8 依次对应 Normal、NoConnectedOrNoOnPower、PrinterAndLibraryNotMatch、PrintHeadOpen、
 * CutterNotReset、PrintHeadOverheated、BlackMarkError、PaperExhausted、PaperWillExhausted，其他为 Abnormal。
 */
public class Constant {
    /**
     * Receive and State are label prefixes; the Chinese ones end in a full-width colon with no
     * trailing space, while the English ones end in a colon and a space.
     */
    public static final String Receive_CN = "接收：";
    public static final String State_CN = "状态：";
    public static final String Normal_CN = "正常";
    public static final String NoConnectedOrNoOnPower_CN = "打印机未连接或未上电";
    public static final String PrinterAndLibraryNotMatch_CN = "打印机和调用库不匹配";
    public static final String PrintHeadOpen_CN = "打印头打开";
    public static final String CutterNotReset_CN = "切刀未复位";
    public static final String PrintHeadOverheated_CN = "打印头过热";
    public static final String BlackMarkError_CN = "黑标错误";
    public static final String PaperExhausted_CN = "纸尽";
    public static final String PaperWillExhausted_CN = "纸将尽";
    public static final String Abnormal_CN = "异常";

    /**
     * Same order as the Chinese block, so a new status needs an entry in both.
     */
    public static final String Receive_US = "Receive: ";
    public static final String State_US = "State: ";
    public static final String Normal_US = "Normal";
    public static final String NoConnectedOrNoOnPower_US = "Printer not connected or not powered on";
    public static final String PrinterAndLibraryNotMatch_US = "Printer and library do not match";
    public static final String PrintHeadOpen_US = "Print head open";
    public static final String CutterNotReset_US = "Cutter not reset";
    public static final String PrintHeadOverheated_US = "Print head overheated";
    public static final String BlackMarkError_US = "Black mark error";
    public static final String PaperExhausted_US = "Paper exhausted";
    public static final String PaperWillExhausted_US = "Paper will be exhausted";
    public static final String Abnormal_US = "Abnormal";
}
