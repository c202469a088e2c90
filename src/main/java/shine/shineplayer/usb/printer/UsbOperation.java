/*
 * Holds at most one open Printer: open closes the current one first, then either asks for
 * permission and returns, or builds a Printer for the device and keeps it only if its connection
 * opens.
 */
package shine.shineplayer.usb.printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.android.print.sdk.Printer;

import shine.shineplayer.log.GLog;

/**
 * 通过打印机 SDK 连接 USB 打印机。连接结果由 SDK 发给构造时传入的 Handler。
 * 没有 USB 权限时先申请，权限到手后下一次 open 再连接。
 */
public class UsbOperation implements IPrinterOpertion {
    /**
     * Action of the intent the system broadcasts with the permission answer.
     */
    private static final String ACTION_USB_PERMISSION = "shine.shineplayer.USB_PRINTER_PERMISSION";
    private Context mContext;
    private Handler mHandler;
    private Printer mPrinter;

    public UsbOperation(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public Printer getPrinter() {
        return mPrinter;
    }

    @Override
    public void open(UsbDevice device) {
        close();
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            GLog.info("request usb printer permission: " + device.getDeviceName());
            // This call returns at once, so mPrinter stays null until a later open finds the
            // permission granted.
            manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return;
        }
        Printer printer = new Printer(manager, device, mHandler);
        if (printer.openConnection()) {
            mPrinter = printer;
        }
    }

    @Override
    public void close() {
        if (mPrinter != null) {
            // Cleared after closing, so a second close does nothing.
            mPrinter.closeConnection();
            mPrinter = null;
        }
    }
}
