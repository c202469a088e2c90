/*
 * Connection contract: open attaches to one USB device, close drops it, and getPrinter exposes the
 * result.
 */
package shine.shineplayer.usb.printer;

import android.hardware.usb.UsbDevice;

import com.android.print.sdk.Printer;

/**
 * USB 打印机操作接口
 */
public interface IPrinterOpertion {

    /**
     * @return 已连接的打印机，未连接时为 null
     */
    Printer getPrinter();

    void open(UsbDevice device);

    void close();
}
