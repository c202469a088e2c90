/*
 * Runs a firmware or word-stock download to a reader over a serial port on a background thread and
 * relays progress to a FirmwareUpgradeResultInterface on the thread that built the object. The
 * StartUpgrade overloads fill in a default port, baud rate and type, and the four-argument form
 * starts one worker thread per call. Each worker opens the device through BasicOper, asks it to
 * begin, streams the file in packets whose sizes come from the device's replies, and posts
 * numbered messages to mHandler, which maps them to listener methods. Replies are strings split on
 * '|': a first field of 0000 means success, and the second field carries a length.
 */
package com.alrilor.NDKMethod;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrilor.driver.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirmwareUpgrade {

    /**
     * Receives every result; the handler calls it without a null check, so a null listener makes
     * the first delivered message throw on the handler's thread.
     */
    private FirmwareUpgradeResultInterface firmwareUpgradeResultInterface;

    private String TAG = "固件升级---------------->";

    /**
     * Last reply string from BasicOper, in the form code|value; as an instance field it is read
     * and written by every worker thread started from this object.
     */
    String ret;

    /**
     * Connection mode checked by both workers; only 0 makes them call dc_open, so with any other
     * value ReaderOpenNum stays -1 and the run ends with message 10. In the firmware worker it
     * also picks the wait: 2000 ms for 0, or dc_exit plus 5000 ms for 1.
     */
    private int mUpdateType = 0;

    /**
     * pathName, serialPath and baudRate keep the arguments of the latest call, but the worker
     * Runnables read the final parameters of the same names, which shadow these fields, so a later
     * call does not change a running transfer.
     */
    private String pathName;

    private String serialPath;

    private int baudRate;

    /**
     * File type code passed as the first argument to both dc_WordStockBegin and dc_WordStockPocess
     * in the word-stock worker.
     */
    private int filetype = 2;

    /**
     * The Handler field initializer runs during construction, so the object must be built on a
     * thread that has a Looper; listener calls are delivered on that thread.
     */
    public FirmwareUpgrade(FirmwareUpgradeResultInterface firmwareUpgradeResultInterface) {
        this.firmwareUpgradeResultInterface = firmwareUpgradeResultInterface;
    }

    /**
     * Firmware upgrade (type 1) over /dev/ttyHSL1 at 115200 baud.
     */
    public void StartUpgrade(String pathName) {
        StartUpgrade(pathName, "/dev/ttyHSL1", 115200);
    }

    /**
     * Firmware upgrade (type 1) on a caller-chosen port and baud rate.
     */
    public void StartUpgrade(String pathName, String serialPath, int baudRate) {
        StartUpgrade(1, pathName, serialPath, baudRate);
    }

    /**
     * Either upgrade type on the default port /dev/ttyHSL1 at 115200 baud.
     */
    public void StartUpgrade(int upgradeType, String pathName) {
        StartUpgrade(upgradeType, pathName, "/dev/ttyHSL1", 115200);
    }

    /**
     * Returns at once while the transfer runs on the new thread. Type 1 is firmware and type 2 is
     * word stock; any other type creates no thread and posts no message, so the listener hears
     * nothing.
     */
    public void StartUpgrade(final int upgradeType, final String pathName, final String serialPath, final int baudRate) {
        this.pathName = pathName;
        this.serialPath = serialPath;
        this.baudRate = baudRate;

        Thread updataThread = null;
        switch (upgradeType) {
            //固件
            case 1:
                updataThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            /*************************************************
                             *    1、连接设备,准备升级
                             **************************************************/
                            int ReaderOpenNum = -1;

                            if (mUpdateType == 0) {//0 = 串口，1 = USB
                                ReaderOpenNum = BasicOper.dc_open("COM", null, serialPath, baudRate);
                            }
                            // A negative dc_open result, or no open at all when mUpdateType is not
                            // 0, ends the run with message 10 before any file is touched.
                            if (ReaderOpenNum < 0) {  //设备连接失败
                                mHandler.sendEmptyMessage(10);
                                Log.d(TAG, "dc_open  ret = " + ReaderOpenNum);
                                return;
                            }

                        /*************************************************
                         *    3、统一调用此函数通知设备进入升级状态,判断接口执行结果
                        **************************************************/
                            mHandler.sendEmptyMessage(2);
                            // Messages 2 then 0 reach the listener as updataResult(2) and
                            // updataResult(0) before the device is asked to enter upgrade mode.
                            mHandler.sendEmptyMessage(0);
                            //尝试3次

                            String[] retArry;

                            // Up to three dc_DfuAccess tries. The first reply is accepted when its
                            // first '|' field is exactly 0000, while the second and third are
                            // accepted when the reply merely starts with 0000. After three
                            // failures the listener gets updataResult(9).
                            ret = BasicOper.dc_DfuAccess();
                            Log.d(TAG, "dc_DfuAccess 1 ret = " + ret);

                            if (ret.split("\\|", -1)[0].equals("0000")) {

                            } else {

                                ret = BasicOper.dc_DfuAccess();
                                Log.d(TAG, "dc_DfuAccess 2 ret = " + ret);

                                if (!ret.startsWith("0000")) {

                                    ret = BasicOper.dc_DfuAccess();
                                    Log.d(TAG, "dc_DfuAccess 3 ret = " + ret);

                                    if (!ret.startsWith("0000")) {
                                        Log.d(TAG, "通知设备进入升级状态失败");
                                        mHandler.sendEmptyMessage(9);
                                        return;
                                    }
                                }
                            }

                        /*************************************************
                         *    4、等待设备进入升级状态
                        **************************************************/
                            mHandler.sendEmptyMessage(13);
                            // Message 13 was just posted; the pause gives the device time to
                            // switch into upgrade mode before the file is sent. An interrupt
                            // during the sleep lands in the InterruptedException catch, which only
                            // prints the trace.
                            if (mUpdateType == 0) {
                                Thread.sleep(2000);
                            } else if (mUpdateType == 1) {
                                BasicOper.dc_exit();
                                mHandler.sendEmptyMessage(1);
                                Thread.sleep(5000);
                            }


                        /*************************************************
                         *    5、准备升级
                        **************************************************/
                            mHandler.sendEmptyMessage(2);

                        /*************************************************
                         *    6、读取升级文件,判断文件参数是否合法
                        **************************************************/

                            if (!Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                // Message 3 when external storage is not mounted; the check looks
                                // at the storage state only, not at where pathName points.
                                mHandler.sendEmptyMessage(3);
                                return;
                            }

                            File file = new File(pathName);
                            if (!file.exists()) {
                                // Message 4 when no file exists at pathName; the input stream is
                                // not yet open at this point.
                                mHandler.sendEmptyMessage(4);
                                return;
                            }
                            Log.d(TAG, "UpdateFile name = " + file.getName() + " , mUpdateFile len = " + file.length());
                            // Opened before the try, so the finally block closes only a stream
                            // that exists, and every return inside the try still closes it.
                            FileInputStream fileInputStream = new FileInputStream(file);
                            try {

                            Message messageFileSize = Message.obtain();
                            messageFileSize.what = 5;
                            // The length travels as a boxed Long in obj because it may not fit the
                            // int arg fields; the handler unboxes it for fileSize.
                            messageFileSize.obj = file.length();
                            mHandler.sendMessage(messageFileSize);

                            /*************************************************
                             *    开始下载：dc_DfuBegin
                            **************************************************/
                            ret = BasicOper.dc_DfuBegin(0, file.length());
                            Log.w(TAG, "dc_DfuBegin 1 ret = " + ret);
                            // 尝试3次

                            if (ret.split("\\|", -1)[0].equals("0000")) {

                            } else {

                                // The second and third dc_DfuBegin attempts use the same
                                // first-field check as the first. If all three fail, the listener
                                // gets updataResult(12) and the finally block closes the stream.
                                ret = BasicOper.dc_DfuBegin(0, file.length());
                                Log.w(TAG, "dc_DfuBegin 2 ret = " + ret);

                                if (!ret.split("\\|", -1)[0].equals("0000")) {

                                    ret = BasicOper.dc_DfuBegin(0, file.length());

                                    Log.w(TAG, "dc_DfuBegin 3 ret = " + ret);
                                    if (!ret.split("\\|", -1)[0].equals("0000")) {

                                        Log.w(TAG, "开启下载 dc_DfuBegin 失败");
                                        mHandler.sendEmptyMessage(12);
                                        return;
                                    }
                                }
                            }

                            // On success the second field is the size of the first packet the
                            // device wants; a reply of 0000|1024 makes the first read take 1024
                            // bytes. A reply with no numeric second field throws an unchecked
                            // exception that none of the catches handle.
                            int decnum = Integer.parseInt(ret.split("\\|", -1)[1]);
                            // readLen changes per packet, while decnum keeps the first size and is
                            // what the log lines print.
                            int readLen = decnum;

                            // t is the 1-based packet number reported in messages 6 and 7.
                            int t = 1;
                            Log.w(TAG, "读卡器请求第一包数据长度= " + decnum);
                            do {
                                Log.w(TAG, "读卡器请求第" + t + "包数据长度= " + decnum);
                                // Message 6 is posted before the data is sent, so updataProcess(t,
                                // readLen) fires for every packet attempted, including one that
                                // then fails.
                                Message messagePackageMax = Message.obtain();
                                messagePackageMax.what = 6;
                                messagePackageMax.arg1 = t;
                                messagePackageMax.arg2 = readLen;
                                mHandler.sendMessage(messagePackageMax);


                                // The buffer is exactly the requested length. A short read, such
                                // as reaching the end of the file first, reports message 7 and
                                // stops sending without message 11.
                                byte[] tempbyte = new byte[readLen];
                                int i = fileInputStream.read(tempbyte);
                                if (i != readLen) {
                                    LogUtil.e(TAG, "缓存数据和要求不一致！ " + decnum);
                                    Message msgShortRead = Message.obtain();
                                    msgShortRead.what = 7;
                                    msgShortRead.arg1 = t;
                                    mHandler.sendMessage(msgShortRead);
                                    return;
                                }


                                /*************************************************
                                 *    接受升级返回
                                **************************************************/
                                ret = BasicOper.dc_DfuPocess(0, tempbyte);

                                // dc_DfuPocess sends one packet; the first field of its reply is
                                // the status and the second is the size of the next packet.
                                retArry = ret.split("\\|", -1);

                                // A non-0000 status posts message 7 with the failing packet number
                                // and stops, so updataResult(11) is not sent.
                                if (!retArry[0].equals("0000")) {
                                    Log.e(TAG, "第" + t + "包传输发生错误！" + decnum);
                                    Message msgErrorNum = Message.obtain();
                                    msgErrorNum.what = 7;
                                    msgErrorNum.arg1 = t;
                                    mHandler.sendMessage(msgErrorNum);
                                    return;
                                }

                                // 读卡器请求的下一包数据长度,为0时结束
                                readLen = Integer.parseInt(retArry[1]);
                                // The device drives the loop. After a first size of 1024, replies
                                // of 0000|512 and then 0000|0 send two packets of 1024 and 512
                                // bytes and end the loop.
                                t++;
                            } while (readLen > 0);

                        /*************************************************
                         *    发包结束
                        **************************************************/
                            mHandler.sendEmptyMessage(11);
                            } finally {
                                // Runs on every exit from the transfer, including the early
                                // returns for a failed dc_DfuBegin, a short read or a rejected
                                // packet.
                                fileInputStream.close();
                            }

                        } catch (FileNotFoundException e) {
                            // Exceptions are only printed; no message reaches the listener, so a
                            // caller waiting for 11 or an error code gets neither.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            //词库
            case 2:
                // The word-stock transfer skips dc_DfuAccess and the mode-switch wait, fixes the
                // packet size from the begin reply, and counts the packets itself from the file
                // length.
                updataThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            /*************************************************
                             *    1、连接设备,准备升级
                             **************************************************/
                            int ReaderOpenNum = -1;

                            if (mUpdateType == 0) {//0 = 串口
                                ReaderOpenNum = BasicOper.dc_open("COM", null, serialPath, baudRate);
                            }
                            if (ReaderOpenNum < 0) {  //设备连接失败
                                mHandler.sendEmptyMessage(10);
                                Log.d(TAG, "dc_open  ret = " + ReaderOpenNum);
                                return;
                            }

                            // Only message 2 is posted before the file checks; the firmware
                            // worker's messages 0 and 13 are not part of this path.
                            mHandler.sendEmptyMessage(2);

                            if (!Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                mHandler.sendEmptyMessage(3);
                                return;
                            }

                            File file = new File(pathName);
                            if (!file.exists()) {
                                mHandler.sendEmptyMessage(4);
                                return;
                            }

                            Log.d(TAG, "UpdateFile name = " + file.getName() + " , mUpdateFile len = " + file.length());
                            FileInputStream fileInputStream = new FileInputStream(file);
                            try {

                            Message messageFileSize = Message.obtain();
                            messageFileSize.what = 5;
                            messageFileSize.obj = file.length();
                            mHandler.sendMessage(messageFileSize);

                            /*************************************************
                             *    开始下载：dc_WordStockBegin
                             **************************************************/
                            ret = BasicOper.dc_WordStockBegin(filetype, file.length());
                            Log.w(TAG, "dc_DfuBegin 1 ret = " + ret);
                            // 尝试3次

                            if (ret.split("\\|", -1)[0].equals("0000")) {

                            } else {

                                // dc_WordStockBegin takes the file type and total length and is
                                // retried up to three times, though the log text still names
                                // dc_DfuBegin. Three failures post message 12.
                                ret = BasicOper.dc_WordStockBegin(filetype, file.length());
                                Log.w(TAG, "dc_DfuBegin 2 ret = " + ret);

                                if (!ret.split("\\|", -1)[0].equals("0000")) {

                                    ret = BasicOper.dc_WordStockBegin(filetype, file.length());

                                    Log.w(TAG, "dc_DfuBegin 3 ret = " + ret);
                                    if (!ret.split("\\|", -1)[0].equals("0000")) {

                                        Log.w(TAG, "开启下载 dc_DfuBegin 失败");
                                        mHandler.sendEmptyMessage(12);
                                        return;
                                    }
                                }
                            }

                            // This size is used for every packet; later replies are checked only
                            // for their status.
                            int readLen = Integer.parseInt(ret.split("\\|", -1)[1]);
                            Log.w(TAG, "读卡器请求第一包数据长度= " + readLen);

                            // 总包数
                            long packageMax = (file.length() / readLen) + ((file.length() % readLen == 0 ? 0 : 1));

                            // packageMax is the file length divided by readLen, rounded up: a
                            // 10000-byte file with readLen 4096 gives 2 + 1 = 3 packets. A readLen
                            // of 0 makes that division throw an ArithmeticException, which is not
                            // caught.
                            int t = 1;
                            do {
                                Log.w(TAG, "读卡器请求第" + t + "包数据长度= " + readLen);
                                // Message 6 carries readLen as the size even for a shorter final
                                // packet.
                                Message messagePackageMax = Message.obtain();
                                messagePackageMax.what = 6;
                                messagePackageMax.arg1 = t;
                                messagePackageMax.arg2 = readLen;
                                mHandler.sendMessage(messagePackageMax);


                                byte[] tempbyte;
                                // fileSurplus is the number of bytes left after t-1 full packets,
                                // with readLen widened to long so the product cannot overflow int.
                                // In the 10000/4096 case, packet 3 sees 10000 - 8192 = 1808 and
                                // gets a 1808-byte buffer, while the earlier packets get 4096.
                                long fileSurplus = file.length() - ((long) readLen * (t - 1));
                                if (fileSurplus >= readLen) {
                                    tempbyte = new byte[readLen];
                                } else {
                                    tempbyte = new byte[(int) fileSurplus];
                                }

                                int i = fileInputStream.read(tempbyte);
                                // The check is against the buffer length rather than readLen, so
                                // the short final packet is accepted; any other short read posts
                                // message 7.
                                if (i != tempbyte.length) {
                                    LogUtil.e(TAG, "缓存数据和要求不一致！ " + readLen);
                                    Message msgShortRead = Message.obtain();
                                    msgShortRead.what = 7;
                                    msgShortRead.arg1 = t;
                                    mHandler.sendMessage(msgShortRead);
                                    return;
                                }

                                /*************************************************
                                 *    接受升级返回
                                 **************************************************/
                                // 最后一包序号传 -1
                                if (packageMax == 1) {
                                    // packageMax counts the packets still to send, so it is 1
                                    // exactly on the last one. For 3 packets the indexes passed
                                    // are 1, 2 and -1, and a one-packet file passes -1 on its only
                                    // packet. Every call also carries the full file length.
                                    ret = BasicOper.dc_WordStockPocess(filetype, -1, file.length(), tempbyte);
                                } else {
                                    ret = BasicOper.dc_WordStockPocess(filetype, t, file.length(), tempbyte);
                                }

                                String[] retArry = ret.split("\\|", -1);

                                // A non-0000 status posts message 7 for packet t and ends the run
                                // without message 11.
                                if (!retArry[0].equals("0000")) {
                                    Log.e(TAG, "第" + t + "包传输发生错误！" + readLen);
                                    Message msgErrorNum = Message.obtain();
                                    msgErrorNum.what = 7;
                                    msgErrorNum.arg1 = t;
                                    mHandler.sendMessage(msgErrorNum);
                                    return;
                                }

                                // packageMax counts down to 0 as t counts up, which ends the loop
                                // after the last packet.
                                packageMax--;
                                t++;
                            } while (packageMax != 0);

                            /*************************************************
                             *    发包结束
                             **************************************************/
                            mHandler.sendEmptyMessage(11);
                            } finally {
                                // Closes the stream on every exit path from the transfer,
                                // including the early returns.
                                fileInputStream.close();
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }

        // Starts a worker only when the type matched 1 or 2.
        if (updataThread != null)
            updataThread.start();
    }


    /**
     * Built with the no-argument constructor, so it binds to the Looper of the constructing
     * thread, and every listener call runs there rather than on the worker. Status codes go to
     * updataResult unchanged, while 5, 6 and 7 go to fileSize, updataProcess and errorPackageNum.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    firmwareUpgradeResultInterface.updataResult(0);
                    break;
                case 1:
                    firmwareUpgradeResultInterface.updataResult(1);
                    break;
                case 2:
                    firmwareUpgradeResultInterface.updataResult(2);
                    break;
                case 3:
                    firmwareUpgradeResultInterface.updataResult(3);
                    break;
                case 4:
                    firmwareUpgradeResultInterface.updataResult(4);
                    break;
                case 5:
                    // 文件长度放在 obj 中
                    long fileSize = msg.obj instanceof Long ? (Long) msg.obj : (long) msg.arg1;
                    firmwareUpgradeResultInterface.fileSize(fileSize);
                    break;
                case 6:
                    // arg1 is the 1-based packet number and arg2 the size announced for it.
                    int packageNum = msg.arg1;
                    int packageByte = msg.arg2;
                    firmwareUpgradeResultInterface.updataProcess(packageNum, packageByte);
                    break;
                case 7:
                    // arg1 is the number of the packet that failed, either because the file gave
                    // fewer bytes than needed or because the device rejected it.
                    int errorPackageNum = msg.arg1;
                    firmwareUpgradeResultInterface.errorPackageNum(errorPackageNum);
                    break;
                case 8:
                    firmwareUpgradeResultInterface.updataResult(8);
                    break;
                case 9:
                    firmwareUpgradeResultInterface.updataResult(9);
                    break;
                case 10:
                    firmwareUpgradeResultInterface.updataResult(10);
                    break;
                case 11:
                    firmwareUpgradeResultInterface.updataResult(11);
                    break;
                case 12:
                    firmwareUpgradeResultInterface.updataResult(12);
                    break;
                case 13:
                    firmwareUpgradeResultInterface.updataResult(13);
                    break;
                case 14:
                    firmwareUpgradeResultInterface.updataResult(14);
                    break;
            }
        }

        ;
    };
}
