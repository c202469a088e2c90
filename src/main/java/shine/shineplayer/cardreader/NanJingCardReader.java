/*
 * Polls a USB card reader through the CardPBOCA library and forwards card numbers to HomeActivity.
 * open() registers a result callback, opens the device and starts a thread that sends a find-card
 * command every 150 ms while devfalg is true. Each response ends in a two-byte status; only the
 * success status produces a MSG_READ_USB_CARD message, and other statuses are only logged. A
 * failed transmit asks HomeActivity to restart the reader, and closeDev clears the flag to end
 * polling.
 */
package shine.shineplayer.cardreader;

import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import cn.bridabex.nanjing.CardPBOCA;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.log.GLog;

public class NanJingCardReader {

    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    UsbDeviceConnection mConnection = null;
    CardPBOCA cardA;

    /**
     * Written by the caller's thread and read by the polling thread, so it is volatile; the loop
     * exits the first time it sees false.
     */
    private volatile boolean devfalg = false;
    byte[] byRevdata = null;

    private HomeActivity homeActivity;

    public NanJingCardReader(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void open() {
        cardA = new CardPBOCA();
        // Assumes at least two bytes, since the last two are read as status. Example: bytes 12 34
        // 56 78 90 00 give "123456789000"; the status 90 00 matches, and dropping four hex
        // characters leaves "12345678".
        cardA.CardSetDevAttr((uidbyte, uidlen) -> {
            byRevdata = new byte[uidlen];
            System.arraycopy(uidbyte, 0, byRevdata, 0, uidlen);
            String strCardNumber = HextoString(byRevdata, 0, byRevdata.length);
            String strReturn = "";
            if (byRevdata[byRevdata.length - 2] == (byte) 0X90
                    && byRevdata[byRevdata.length - 1] == 0X00) {
                strReturn = strCardNumber.substring(0, strCardNumber.length() - 4);
                this.homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_READ_USB_CARD, strReturn).sendToTarget();
            } else if (byRevdata[byRevdata.length - 2] == 0X64
                    && byRevdata[byRevdata.length - 1] == 0X01) {
                // 7.	无卡片
                strReturn = "无卡片";
            } else if (byRevdata[byRevdata.length - 2] == 0X64
                    && byRevdata[byRevdata.length - 1] == 0X02) {
                // 8.	读取M1卡失败!
                strReturn = "读取M1卡失败!";
            } else if (byRevdata[byRevdata.length - 2] == 0X64
                    && byRevdata[byRevdata.length - 1] == 0X03) {
                // 9.	选择Desfire应用失败!
                strReturn = "选择Desfire应用失败!";
            } else if (byRevdata[byRevdata.length - 2] == 0X64
                    && byRevdata[byRevdata.length - 1] == 0X04) {
                // 10.选择Desfire卡号失败!
                strReturn = "选择Desfire卡号失败!";
            } else if (byRevdata[byRevdata.length - 2] == 0X64
                    && byRevdata[byRevdata.length - 1] == 0X05) {
                // 11.不支持该卡片!
                strReturn = "不支持该卡片!";
            } else {
                strReturn = "未知错误!";
            }

            GLog.info("strCardNumber:" + strReturn);
        });
        // If the device fails to open, devfalg stays false and the thread below exits at once, so
        // no polling happens.
        openDev();

        new Thread(){
            public void run(){ //主线程当中不允许使用等待，所以在分线程当中进行等待
                while(devfalg){
                    readDev();
                    SystemClock.sleep(150);
                }
            }
        }.start();


    }

    public void onDestroy() {
        closeDev();
    }

    /**
     * byte数组转化16进制
     * @param hex：存放得到得到的卡ID，十六进制字节数组转换为十六进制字符串
     * @param offset：偏移地址
     * @param length：长度
     * @return 16进制存入string
     */
    public static String HextoString(byte[] hex, int offset, int length) {
        // Each byte becomes two uppercase hex characters; the 0x0f mask after the shift removes
        // sign extension, so (byte)0xEA gives "EA". offset+length must stay within the array.
        char[] data = new char[length * 2];
        for (int i = 0, j = 0, k = offset; i < length; i++) {
            data[j++] = HEX[(hex[k] >> 4) & 0x0f];
            data[j++] = HEX[hex[k] & 0x0f];
            k++;
        }
        return new String(data);
    }

    /**
     * 函数功能：调用CardTransmit，发送查找卡片命令
     */
    public void cardnumber(){
        byte[] ABcardID1 = new byte[]{0x7E, (byte)0xEA, 0x00,0x01,0x00};//查找卡片命令
        HextoString(ABcardID1, 0, ABcardID1.length);
        // A non-zero result is treated as a failure and sends HomeActivity a restart message; with
        // 150 ms polling this can repeat several times a second.
        int i = cardA.CardTransmit(mConnection, ABcardID1, ABcardID1.length);
        GLog.info("readCard:" + i );
        if( i != 0 )
        {
            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_RESTART_NANJINGREADCARD);
        }

    }

    /**
     * 判断 打开设备
     */
    public void openDev() {
        // Skips reopening while a connection is already marked open.
        if (devfalg == false) {
            opendev();
        }
    }

    /**
     * 打开设备
     */
    public void opendev() {
        // A null connection leaves devfalg false, so readDev sends nothing.
        mConnection = cardA.CardOpenDevice(homeActivity);

        if (null == mConnection) {
            return;
        }

        devfalg = true;
    }
    /**
     * 读取
     */
    public void readDev() {
        if (devfalg == true) {
            cardnumber();
        }
    }

    /**
     * 关闭设备
     */
    public void closeDev() {
        // Clearing the flag first stops the loop at its next check, though a poll already under
        // way can still run. cardA must have been created by open() before this is called.
        devfalg = false;
        cardA.CardClose(mConnection);
    }

}
