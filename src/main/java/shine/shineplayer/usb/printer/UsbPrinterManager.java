/*
 * Drives a USB receipt printer along one of two paths chosen by the useSM flag. With useSM false,
 * it hands the connection to an IPrinterOpertion built around mHandler, polls printer status on a
 * background thread, sends print data from a worker thread, and reports the outcome to the page
 * through handler as a PrintBack(n) script call. With useSM true, it talks to UsbDriver directly:
 * it listens for attach, detach and permission broadcasts, matches devices by vendor and product
 * ID, turns a JSON list of PrintBean items into command writes, and reads status through four
 * chained queries. The expected call order is constructor, then initUSB, then printXml or
 * getCheckPaper, and finally onDestroy.
 */
package shine.shineplayer.usb.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.print.sdk.usb.USBPort;
import com.android.print.sdk.util.Utils;
import com.garnovex.cmd.PrintCmd;
import com.garnovex.usbsdk.UsbDriver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.log.GLog;

/**
 * 连接USB打印机
 */
public class UsbPrinterManager {
    /**
     * Used for system services and receiver registration, and cast to HomeActivity in handler, so
     * print callbacks need this context to be a HomeActivity.
     */
    private Context mContext;
    /**
     * Assigned only when useSM is false, and stays null on the other path.
     */
    public  IPrinterOpertion myOpertion;
    /**
     * Last status read, set to -1 whenever no printer object is available.
     */
    private int  paperState;
    /**
     * Loop condition of checkPaper. Once the thread sees it false, run returns, and initUSB will
     * not start that thread again because it only starts a thread still in the NEW state.
     */
    private boolean isCheckPaper=true;

    /**
     * Read in the constructor and in every public method to choose the path, so both must agree
     * for the lifetime of the object.
     */
    private boolean useSM=false;
    private UsbManager mUsbManager;
    private UsbDriver mUsbDriver;

    /**
     * Result of the last attach or open attempt in initUSB. It is forced to true when the driver
     * already reports a connection.
     */
    private boolean blnRtn = false;
    /**
     * A device matches only when its vendor ID equals VENDORID and its product ID is one of these
     * three values.
     */
    private static final int PID11 = 8211;
    private static final int PID13 = 8213;
    private static final int PID15 = 8215;
    private static final int VENDORID = 1305;

    /**
     * mUsbDev1 holds a device opened with PID11, mUsbDev2 one with PID13 or PID15, and mUsbDev the
     * most recently opened of either, which getCheckPaper queries.
     */
    UsbDevice mUsbDev1;
    UsbDevice mUsbDev2;
    UsbDevice mUsbDev;

    private UsbReceiver mUsbReceiver;
    /**
     * Custom action that UsbReceiver listens for. When the broadcast carries a granted permission,
     * the receiver opens the device.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

    private boolean shareFlag = false;

    private int clickFlag = 1;

    /**
     * Set true when initUSB or the polling thread finds no USB printer, or when mHandler gets code
     * 101. Cleared when a printer is found or on codes 102 to 104.
     */
    public boolean isNoPaper;//缺纸标示

    /**
     * Filled only by getMsgByLanguage, which runs only on the useSM path, so these stay empty
     * otherwise.
     */
    String receive = "", state = "", normal = "", notConnectedOrNotPopwer = "",
            notMatch = "", printerHeadOpen = "", cutterNotReset = "",
            printHeadOverheated = "", blackMarkError = "", paperExh = "",
            paperWillExh = "", abnormal = "";

    public UsbPrinterManager(Context context){
        mContext=context;
        if (!useSM){
            // UsbOperation receives mHandler so that it can post the status codes that mHandler
            // maps onto isNoPaper.
            myOpertion=new UsbOperation(context,mHandler);

        }else {
		/* USB相关配置 */
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            mUsbDriver = new UsbDriver(mUsbManager, mContext);

            mUsbReceiver = new UsbReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // This registration is undone in onDestroy. The receiver stays live until then.
            mContext.registerReceiver(mUsbReceiver, filter);//注册usb广播

            getMsgByLanguage();
        }

    }

    /**
     * Copies either the _CN or the _US set of Constant strings into the message fields, depending
     * on isZh. Every field is overwritten on each call.
     */
    private void  getMsgByLanguage(){
        if (isZh(mContext)) {
            receive = Constant.Receive_CN;
            state = Constant.State_CN;
            normal = Constant.Normal_CN;
            notConnectedOrNotPopwer = Constant.NoConnectedOrNoOnPower_CN;
            notMatch = Constant.PrinterAndLibraryNotMatch_CN;
            printerHeadOpen = Constant.PrintHeadOpen_CN;
            cutterNotReset = Constant.CutterNotReset_CN;
            printHeadOverheated = Constant.PrintHeadOverheated_CN;
            blackMarkError = Constant.BlackMarkError_CN;
            paperExh = Constant.PaperExhausted_CN;
            paperWillExh = Constant.PaperWillExhausted_CN;
            abnormal = Constant.Abnormal_CN;
        } else {
            receive = Constant.Receive_US;
            state = Constant.State_US;
            normal = Constant.Normal_US;
            notConnectedOrNotPopwer = Constant.NoConnectedOrNoOnPower_US;
            notMatch = Constant.PrinterAndLibraryNotMatch_US;
            printerHeadOpen = Constant.PrintHeadOpen_US;
            cutterNotReset = Constant.CutterNotReset_US;
            printHeadOverheated = Constant.PrintHeadOverheated_US;
            blackMarkError = Constant.BlackMarkError_US;
            paperExh = Constant.PaperExhausted_US;
            paperWillExh = Constant.PaperWillExhausted_US;
            abnormal = Constant.Abnormal_US;
        }
    }

    /**
     * Polls forever while isCheckPaper holds. With a printer present, each cycle reads the status
     * and then sleeps 10 s. Without one, it rescans USB, opens the first printer found, waits 5 s
     * and then 10 s more, so an empty cycle takes about 15 s.
     */
    private Thread checkPaper =new Thread(){
        @Override
        public void run() {
            super.run();
            while (isCheckPaper){
                if (myOpertion!=null&&myOpertion.getPrinter()!=null){
                    paperState=Utils.getPrinterStatus();
                }else {
                    paperState=-1;
                    Log.e("jiangchunyu","==  initUSB  ===");
                    UsbManager manager= (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> devices=manager.getDeviceList();
                    Log.e("jiangchunyu","devices.values().size =  "+devices.values().size());
                    List<UsbDevice> list=new ArrayList<>();
                    for (UsbDevice device : devices.values()) {
                        //device is printer
                        Log.e("jiangchunyu","device "+device.getDeviceName());
                        Log.e("jiangchunyu",""+device.getVendorId()+" pid:"+device.getProductId());
                        if (USBPort.isUsbPrinter(device)) {
                            list.add(device);
                        }
                    }
                    if (list.size()>0){
                        isNoPaper=false;
                        // Values come from a HashMap, so with two printers attached, which one is
                        // opened is not fixed.
                        myOpertion.open(list.get(0));
                    }else{
                        isNoPaper=true;
                    }
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Runs after the 5 s wait whether or not a printer was found.
                    GLog.info("sendByteData myOpertion  = "+myOpertion+"     ,\n" +
                            " myOpertion.getPrinter()  =  "+myOpertion.getPrinter());
                }
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * First path: scans attached devices with USBPort.isUsbPrinter, opens the first match, records
     * presence in isNoPaper and starts the poller. Second path: if the driver is not connected,
     * finds the first device matching the vendor and product IDs, then attaches and opens it.
     */
    public void initUSB(Context context){
        if (!useSM){
            Log.e("jiangchunyu","==  initUSB  ===");
            UsbManager manager= (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> devices=manager.getDeviceList();
            Log.e("jiangchunyu","devices.values().size =  "+devices.values().size());
            List<UsbDevice> list=new ArrayList<>();
            for (UsbDevice device : devices.values()) {
                //device is printer
                Log.e("jiangchunyu","device "+device.getDeviceName());
                Log.e("jiangchunyu",""+device.getVendorId()+" pid:"+device.getProductId());
                if (USBPort.isUsbPrinter(device)) {
                    list.add(device);
                }
            }
            if (list.size()>0){
                isNoPaper=false;
                myOpertion.open(list.get(0));
            }else{
                isNoPaper=true;
            }

            // 检测线程只能启动一次
            if (checkPaper.getState() == Thread.State.NEW) {
                checkPaper.start();
            }
        }else {
            try {
                // An already connected driver skips the search, and blnRtn is set true.
                if (!mUsbDriver.isConnected()) {
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                    UsbDevice device = null;
                    while (deviceIterator.hasNext()) {
                        UsbDevice candidate = deviceIterator.next();
                        if ((candidate.getProductId() == PID11 && candidate.getVendorId() == VENDORID)
                                || (candidate.getProductId() == PID13 && candidate.getVendorId() == VENDORID)
                                ||(candidate.getProductId()==PID15&&candidate.getVendorId()==VENDORID)) {
                            device = candidate;
                            break;
                        }
                    }
                    // With no matching device the method returns quietly, and mUsbDev keeps
                    // whatever it held before.
                    if (device == null) {
                        return;
                    }

                    // openUsbDevice is tried only if usbAttached returns true.
                    blnRtn = mUsbDriver.usbAttached(device);
                    if (!blnRtn) {
                        return ;
                    }
                    blnRtn = mUsbDriver.openUsbDevice(device);
                    if (blnRtn) {
                         // PID11 goes to mUsbDev1, while PID13 and PID15 share mUsbDev2. Either
                         // way mUsbDev points at the newly opened device.
                         if (device.getProductId() == PID11) {
                            mUsbDev1 = device;
                            mUsbDev = mUsbDev1;
                        } else {
                            mUsbDev2 = device;
                            mUsbDev = mUsbDev2;
                        }

                        GLog.info("");
                    } else {
                        GLog.info("");
                    }
                }else{
                    blnRtn=true;
                }

            } catch (Exception e) {
                // Every exception on this path is swallowed, so callers get no signal of failure.
                e.printStackTrace();
            }
        }
    }
    /**
     * First path: clears the polling flag, which the thread sees only after its current sleep, and
     * closes the operation. Second path: unregisters the receiver and drops the driver and device
     * references.
     */
    public void onDestroy() {
        if (!useSM){
            isCheckPaper=false;
            myOpertion.close();
        }else {
            try{
                if (null != mUsbReceiver){
                    mContext.unregisterReceiver(mUsbReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            mUsbDriver = null;
            mUsbDev = null;
            mUsbDev1 = null;
            mUsbDev2 = null;
        }

    }

    /**
     * These two only toggle the polling flag. They have an effect only while the checkPaper loop
     * is still running.
     */
    public  void sendOpertion(){
        isCheckPaper=true;
    }
    public void removeOpertion(){
        isCheckPaper=false;
    }
    /**
     * Reads the status on the caller's thread. First path: -1 when there is no printer object.
     * Second path: the chained result of getPrinterStatus on mUsbDev.
     */
    public int  getCheckPaper(){
        if (!useSM){
            if (myOpertion!=null&&myOpertion.getPrinter()!=null){
                paperState=Utils.getPrinterStatus();
            }else {
                paperState=-1;
            }
        }else {
            paperState = checkPrinterStatus(mUsbDev);
        }
        GLog.info("paperState:"+paperState);
        return paperState;
    }

    /**
     * First path: works on a new thread and reports through handler. A disconnected printer
     * triggers initUSB and a -1 report; otherwise it pauses polling, initialises, sends the bytes
     * and reports 1. Second path: runs on the caller's thread and sends no callback.
     */
    public void printXml(final String xml){
        if (!useSM){
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    GLog.info("myOpertion == null:"+(myOpertion==null)+"=="+(myOpertion.getPrinter()==null));
                    if (myOpertion!=null&&myOpertion.getPrinter()!=null){
                            GLog.info("myOpertion.getPrinter().isConnected():"+myOpertion.getPrinter().isConnected());
                            if (!myOpertion.getPrinter().isConnected()) {
                                //重新连接
                                initUSB(mContext);
                                handler.sendEmptyMessage(-1);
                                return;
                            }

                            // Clears isCheckPaper, so the polling loop ends at its next check.
                            // Nothing in printXml sets the flag again.
                            removeOpertion();
                            myOpertion.getPrinter().init();
                            try {
                                myOpertion.getPrinter().sendByteData(new byte[]{});
                                myOpertion.getPrinter().sendByteData(xml.getBytes(""));

                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                handler.sendEmptyMessage(-1);
                                return;
                            }
                            myOpertion.getPrinter().sendByteData(new byte[]{});
                            // Becomes the script call PrintBack(1) in handler.
                            handler.sendEmptyMessage(1);
                    }else{
                        GLog.info("myOpertion is null or myOpertion.getPrinter() is null");
                        handler.sendEmptyMessage(-1);
                    }
                }
            }.start();
        }else {

		    /* 打印内容 */
            try {


                // On this path the xml parameter is parsed as a JSON array of PrintBean items.
                List<PrintBean> list = JSON.parseArray(xml,PrintBean.class);
                for(PrintBean b: list){
                    // Every item first resends all the formatting commands, so settings never
                    // carry over from the previous item.
                    mUsbDriver.write(PrintCmd.SetSizechinese(0,0,0,b.chineseSize)); //汉字大小设置
                    mUsbDriver.write(PrintCmd.SetSizechar(0,0,0,b.charSize)); //字母大小设置
                    mUsbDriver.write(PrintCmd.SetSizetext(b.textSize,b.textSize)); //文字大小设置
                    mUsbDriver.write(PrintCmd.SetAlignment(b.alignment));  //设置左、中、右对齐
                    mUsbDriver.write(PrintCmd.SetBold(b.bold)); //设置加粗
                    mUsbDriver.write(PrintCmd.SetLeftmargin(b.leftMargin));     //设置左边距
                    // Type 0 feeds lines, 1 prints text, 2 prints a 1D barcode and 3 prints a QR
                    // code. Any other type gets only the formatting commands.
                    if(b.type==0){
                        mUsbDriver.write(PrintCmd.PrintFeedline(b.freeLine));      //走纸
                    }else if(b.type==1){
                        mUsbDriver.write(PrintCmd.PrintString(b.text,0)); //文字打印
                    }else if(b.type==2){
                        mUsbDriver.write(PrintCmd.Print1Dbar(b.barWidth,b.barHeight,b.barHriSize,b.barHriSeat,b.barCodeType,b.barString));
                    }else if(b.type==3){
                        mUsbDriver.write(PrintCmd.PrintQrcode(b.QRString,b.QRLeft,b.QRMSide,b.QRRound)); //打印二维码
                    }
                }
                // Runs once after all items: feeds two lines, then cuts the paper.
                mUsbDriver.write(PrintCmd.PrintFeedline(2));
                mUsbDriver.write(PrintCmd.PrintMarkcutpaper(0));





            } catch (Exception e) {
                // Parse or write failures end the whole job here, and items written before the
                // failure have already been sent.
                e.printStackTrace();
                GLog.info("");
            }
        }
    }

    /**
     * Registered only on the useSM path. Attach calls initUSB. Detach closes a matching device and
     * clears its slot, but not mUsbDev. A granted permission opens a matching device.
     */
    class UsbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                initUSB(context);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if ((usbDev.getProductId() == PID11 && usbDev.getVendorId() == VENDORID)
                        || (usbDev.getProductId() == PID13 && usbDev.getVendorId() == VENDORID)
                        ||(usbDev.getProductId()==PID15&&usbDev.getVendorId()==VENDORID)) {
                    mUsbDriver.closeUsbDevice(usbDev);

                    // Uses the same PID mapping as initUSB. PID13 and PID15 both clear mUsbDev2.
                    if (usbDev.getProductId() == PID11) {
                        mUsbDev1 = null;
                    } else {
                        mUsbDev2 = null;
                    }


                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing extra counts as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if ((device.getProductId() == PID11 && device.getVendorId() == VENDORID)
                                || (device.getProductId() == PID13 && device.getVendorId() == VENDORID)
                                ||(device.getProductId()==PID15 && device.getVendorId() == VENDORID)) {
                            // This local shadows the blnRtn field, so the field keeps its value
                            // from initUSB.
                            boolean blnRtn;

                            blnRtn = mUsbDriver.openUsbDevice(device);

                            if (blnRtn) {
                                if (device.getProductId() == PID11) {
                                    mUsbDev1 = device;
                                    mUsbDev = mUsbDev1;
                                } else {
                                    mUsbDev2 = device;
                                    mUsbDev = mUsbDev2;
                                }
						    }


                        }
                    } else {
                        GLog.info("permission denied for device");
                    }
                }
            }
        }
    }

    /**
     * Receives codes from UsbOperation. Code 101 sets isNoPaper, codes 102 to 104 clear it, and
     * any other code is only logged. The no-argument Handler binds to the constructing thread's
     * Looper, so this object must be built on a thread that has one.
     */
    private Handler  mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            GLog.info("mHandler  msg.what  =  "+msg.what);
            switch (msg.what){
                case 101:
                    isNoPaper=true;
                    break;

                case 102:
                    isNoPaper=false;
                    break;

                case 103:
                    isNoPaper=false;
                    break;

                case 104:
                    isNoPaper=false;
                    break;
            }
        }
    };
    //xml回调
    private Handler handler = new Handler() {
        // Runs on the Looper thread that created this object, taking results that printXml's
        // worker thread posts. A value of -1 calls PrintBack(-1); any other value n calls
        // PrintBack(n) on HomeActivity's elementManager.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==-1){
                Log.e("jiangcy","print failed");
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                ((HomeActivity) mContext).elementManager.loadJsMethod("PrintBack(-1)");

            }else{
                Log.e("jiangcy","print success");
                String callHttpBack = "PrintBack(" +msg.what+")";
                ((HomeActivity) mContext).elementManager.loadJsMethod(callHttpBack);

            }
        }
    };



    /**
     * Logs the code from getPrinterStatus and returns it unchanged. Codes 0 to 8, except 2, each
     * have their own branch.
     */
    private int checkPrinterStatus(UsbDevice dev1) {
        int returnValue = 0;

        returnValue = getPrinterStatus(dev1);
        switch (returnValue) {
            case 0:

                GLog.info("");

                break;

            case 1:

                GLog.info("");
                break;

            case 3:

                GLog.info("");

                break;

            case 4:

                GLog.info("");
                break;

            case 5:

                GLog.info("");
                break;

            case 6:

                GLog.info("");
                break;

            case 7:

                GLog.info("");
                break;

            case 8:

                GLog.info("");
                break;
            default:

                GLog.info("");
                break;
        }

        return returnValue;
    }

    /**
     * Sends four status queries in order and returns the first nonzero decoded result, or the
     * fourth result if the first three are 0.
     */
    private int getPrinterStatus(UsbDevice device) {
        int status=-1;
        // 1st status command start
        byte[] buf_R1 = new byte[1];
        byte[] buf_W1 = PrintCmd.GetStatus1();
        int intRtn = mUsbDriver.read(buf_R1, buf_W1, device);
        // A read returning 0 or less leaves status unchanged. If the first read fails, -1 is
        // returned. If a later read fails, the 0 from the previous check remains, so the chain
        // moves on as though that query passed.
        if (intRtn > 0){
            status= PrintCmd.CheckStatus1(buf_R1[0]);
        }
        if (status != 0) {
            return status;
        }
        // 1st status command end

        // 2nd status command start
        byte[] buf_R2 = new byte[1];
        byte[] buf_W2 = PrintCmd.GetStatus2();
        intRtn = mUsbDriver.read(buf_R2, buf_W2, device);
        if (intRtn > 0){
            status= PrintCmd.CheckStatus2(buf_R2[0]);
        }
        if (status != 0) {
            return status;
        }

        byte[] buf_R3 = new byte[1];
        byte[] buf_W3 = PrintCmd.GetStatus3();
        intRtn = mUsbDriver.read(buf_R3, buf_W3, device);
        if (intRtn > 0){
            status= PrintCmd.CheckStatus3(buf_R3[0]);
        }
        if (status != 0) {
            return status;
        }

        byte[] buf_R4 = new byte[1];
        byte[] buf_W4 = PrintCmd.GetStatus4();
        intRtn = mUsbDriver.read(buf_R4, buf_W4, device);
        if (intRtn > 0){
            status= PrintCmd.CheckStatus4(buf_R4[0]);
        }
        return status;
    }


    /**
     * Reads the language code of the current configuration locale.
     */
    private static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("")) {
            return true;
        }
        return false;
    }
}
