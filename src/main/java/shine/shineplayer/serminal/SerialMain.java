/*
 * Reads card and reader frames from a serial port and forwards decoded card numbers to the page
 * shown by HomeActivity, as JavaScript calls through its element manager. startReadThread opens
 * the port, schedules a poller every 150 ms and reads MSettings.ini for the number format and byte
 * order. The poller hands each chunk, as raw text or as hex text, to onDataReceived, which buffers
 * partial input in temp and splits out frames for the 66-character frame decoder, getXYRData or
 * onData; these share the isHex, order and result fields. openDoor, closeDoor and sendTime write
 * command frames to the same port, and onDestory stops polling before closing it.
 */
package shine.shineplayer.serminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import android_serialport_api.SerialPort;

import io.reactivex.Flowable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.BuildConfig;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.http.xyr.XyrDataBean;
import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.Toolkit;

/**
 * 串口工具类，用于读取设备中的串口信息
 */
public class SerialMain {

    /**
     * Created on first use by getSerialPort and reset to null by closeSerialPort, so a later
     * startReadThread opens a new port.
     */
    private SerialPort mSerialPort = null;
    private OutputStream mOutputStream;
    /**
     * Set in startReadThread; while it is still null the poller returns at once and reads nothing.
     */
    private InputStream mInputStream;
    private String path;
    private int baudrate;
    /**
     * Hex or raw text received so far but not yet used up as a whole frame; only onDataReceived
     * reads and writes it, on the poll thread.
     */
    private String temp = "";
    /**
     * Only stores the arguments; the port is not opened until startReadThread.
     */
    public SerialMain(String path, int baudrate, HomeActivity activity) {
        this.path = path;
        this.baudrate = baudrate;
        mHomeActivity = activity;
    }
    private HomeActivity mHomeActivity;
    /**
     * A single thread, so ticks never overlap and onDataReceived sees the chunks in the order they
     * were read.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    /**
     * Creates the port on the first call with flags 0 and returns the same one after that; an
     * empty path or a baud rate of -1 is rejected with InvalidParameterException before any device
     * is opened.
     */
    private SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            if(path.length() == 0 || baudrate == -1){
                throw new InvalidParameterException();
            }
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }
        return mSerialPort;
    }

    /**
     * Closes output, then input, then the port; an IOException from either stream is only printed,
     * so the later steps still run. Only mSerialPort is reset to null here.
     */
    private void closeSerialPort() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * 打开串口
     */
    public void startReadThread() {
        // The poll is scheduled before the settings file below is read, so frames arriving in that
        // window are decoded with isHex false and order true. Only IOException is caught;
        // SecurityException and InvalidParameterException from getSerialPort reach the caller.
        try {
            mSerialPort = getSerialPort();
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            beforeRun();
            scheduledExecutorService.scheduleAtFixedRate(runnable, 0 ,150, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //读取显示类型
        String wgShowType = "10";
        String wgOrder = "0";
        // Lines are matched by prefix and split on an equals sign with a space on each side, so
        // "srrType = 16" yields 16, while "srrType=16" has no second part and keeps the default.
        File file = new File("/extdata/work/show/MSettings.ini");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String readLine;
                while ((readLine = br.readLine())!= null) {
                    GLog.info("readLine:" + readLine);
                    if (readLine.startsWith("srrType")) {
                        String[] split = readLine.split(" = ");
                        if (split.length > 1) {
                            wgShowType = readLine.split(" = ")[1].trim();
                        }
                    } else if (readLine.startsWith("srrOrder")) {
                        String[] split = readLine.split(" = ");
                        if (split.length > 1) {
                            wgOrder = readLine.split(" = ")[1].trim();
                        }
                    }
                }
                // Only 16 selects hex output; 10 or any other value gives decimal.
                if (wgShowType.equals("16")) {
                    isHex = true;
                } else {
                    isHex = false;
                }
                // Values other than 0 and 1 leave order as it was, which is true unless changed.
                if (wgOrder.equals("0")) {
                    order = true;
                } else if (wgOrder.equals("1")) {
                    order = false;
                }
                br.close();
                isr.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without the file, output is decimal and order keeps its current value.
            isHex = false;
        }
    }

    private void beforeRun(){
    }

    /**
     * Writes and flushes one buffer; on IOException the trace is printed and the data is dropped.
     */
    private void sengMesage(byte[] data) {
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //卡号是否以十六进制输出
    private boolean isHex;
    private ArrayList<String> cards = new ArrayList<>();
    private byte[] sendMessage = {((byte) 0xAA), ((byte) 0xAA), ((byte) 0xAA), ((byte) 0x96), ((byte) 0x69), 0x00, 0x03, ((byte) 0x81), 0x00, ((byte)0x82)};
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    @SuppressLint("CheckResult")
    private void onDataReceived(String data) {

        // Each call appends the new chunk, so a frame split across two polls is put back together
        // here.
        temp = temp + data;
        String remain = "";
        // The two literals differ, so this branch runs for any build that is not SMARTCLASS and
        // for the ttyS3 port, which are the cases where the poller passes raw text.
        if (!BuildConfig.SMARTCLASS && !"no_system".equals("haozhuanye") || path.contains("/dev/ttyS3")) {
            // Text piles up until a chunk holding a newline arrives; then the whole buffer,
            // including anything after that newline, is sent with each CR LF pair removed, and the
            // buffer is emptied.
            if(data.contains("\n")){
                temp = temp.replace("\r\n","");
                String serialStr = "onRawInput('" + escapeJsString(temp) + "')";
                mHomeActivity.elementManager.loadJsMethod(serialStr);
                temp = "";
            }
        } else if (!BuildConfig.SMARTCLASS && !"no_system".equals("haozhuanye") || "no_system".equals("xyr")
                || path.contains("/dev/ttyS3") || "no_system".equals("m3288")) {
            if ("no_system".equals("xyr")) {
                // An odd length means the last hex digit is half a byte; it is held in remain and
                // appended again after the loop.
                if (temp.length() % 2 == 1) {
                    remain = temp.substring(temp.length() - 1);
                    temp = temp.substring(0, temp.length() - 1);
                }
                String subRemain = "";
                while (true) {
                    // Each 5A at an even index ends a candidate frame, passed on only if it also
                    // starts with A5 and has more than 20 hex characters. A 5A at an odd index
                    // spans two bytes, so the text up to it is kept in subRemain and put in front
                    // of the next aligned piece.
                    if (temp.indexOf("5A") != -1) {
                        int index = temp.indexOf("5A");
                        if (index % 2 == 0) {
                            String substring = subRemain + temp.substring(0, index + 2);
                            if (substring.startsWith("A5") && substring.endsWith("5A") && substring.length() > 20) {
                                getXYRData(substring);
                            }
                            if (index + 2 == temp.length()) {
                                temp = "";
                            } else {
                                temp = temp.substring(index + 2);
                            }
                            subRemain = "";
                        }else {
                            subRemain = temp.substring(0, index + 2);
                            temp = temp.substring(index + 2);
                        }
                    } else {
                        break;
                    }
                }
                // Whatever follows the last 5A stays buffered for the next poll.
                temp += remain;
            } else if (path.contains("/dev/ttyS3")) {
                GLog.info("temp:" + temp);
                // On this port the buffer is only logged, then dropped.
                temp = "";
            } else if ("no_system".equals("m3288") && BuildConfig.SMARTCLASS) {
                temp = "";
                if (data.length() > 0) {
                    onData(data);
                }
            }
        }else {

            // A complete frame here is 66 hex characters, 33 bytes, from 7E to AA. With more
            // buffered, a leading complete frame is cut off and the rest kept; otherwise the text
            // after the first AA7E or F77E boundary is taken as a new frame, with its 7E put back
            // in front.
            if (temp.length() > 66) {
                if (temp.startsWith("7E") && temp.substring(0,66).endsWith("AA")) {
                    remain = temp.substring(66, temp.length());
                    temp = temp.substring(0, 66);
                }else if (temp.contains("AA7E")) {
                    if (temp.split("AA7E").length > 1) {
                        temp = "7E" + temp.split("AA7E")[1];
                        remain = temp;
                        // A length of 64 means the split took this frame's closing AA as part of
                        // the next AA7E; adding it back gives a full 66-character frame and
                        // nothing left over.
                        if (remain.length() == 64) {
                            temp = temp + "AA";
                            remain = "";
                        }
                    }

                }else if (temp.contains("F77E")){
                    // remain stays empty here, so unless the rebuilt text is exactly 66 characters
                    // it is dropped at the end of this method.
                    if (temp.split("F77E").length > 1) {
                        temp = "7E" + temp.split("F77E")[1];
                    }

                }
            }else {
                // A 16-character block starting with "A7" is discarded. Leading A7 blocks are also
                // stripped below, for as long as a whole block and a "7E" are still in the buffer.
                if (temp.length() == 16 && temp.startsWith("A7")) {
                    temp = "";
                } else if (temp.length() < 66) {
                    while (true && temp.length() >= 16 && temp.contains("7E") && temp.startsWith("A7")) {
                        temp = temp.substring(16, temp.length());
                    }
                    // Short text waits in remain for more data. At exactly 66 characters neither
                    // case above applies, remain stays empty, and the frame is decoded below and
                    // then cleared.
                    remain = temp;
                }

            }
            if ("no_system".equals("haozhuanye")) {
                if (temp.length() == 66) {
                    GLog.info("66 length:" + temp);
                    // Characters 26 to 34 are bytes 13 to 16 of the frame, the four card-number
                    // bytes.
                    String code = temp.substring(26, 34);
                    GLog.info("code:" + code);
                    // The four bytes are read as one big-endian number, so 0000ABCD gives 43981.
                    long paraLong = Long.parseLong(code, 16);
                    Flowable.just(paraLong).throttleFirst(1,TimeUnit.SECONDS).subscribe(s ->{
                        GLog.info("cardresult:" + paraLong);
                        String serialStr = "onRawInput('" + paraLong + "')";
                        mHomeActivity.elementManager.loadJsMethod(serialStr);
                    }, Throwable::printStackTrace);
                }
            }else if (temp.length() == 66 && !"no_system".equals("xyr")){
                GLog.info("66 length:" + temp);
                String code = temp.substring(26, 34);
                byte[] bytes = Toolkit.hex2Bytes(code);
                byte[] bytes2 = new byte[bytes.length];
                // With order set the bytes are reversed: 12345678 becomes 78563412, sent as
                // 2018915346 in decimal or as 78563412 in hex.
                if (order) {
                    for (int i = 0; i < bytes.length; i++) {
                        bytes2[i] = bytes[bytes.length-1-i];
                    }
                    bytes = bytes2;
                }
                GLog.info("code:" + code + "===" + isHex);
                if (!isHex) {
                    long paraLong = Long.parseLong(Toolkit.bytes2Hex(bytes), 16);
                    result = "" + paraLong;
                } else {
                    result = Toolkit.bytes2Hex(bytes);
                }
                // Each frame gets its own one-item Flowable, so the subscriber runs once for this
                // frame; inside it the result field is read, not the emitted value.
                Flowable.just(result).throttleFirst(1,TimeUnit.SECONDS).subscribe(s ->{
                    GLog.info("cardresult:" + result);
                    String serialStr = "android('{\"name\":\"cardCode\",\"action\":\"cardCode\",\"content\":\""+ result +"\",\"type\":\"card\"}')";
                    if (BuildConfig.SMARTCLASS) {
                        // On SMARTCLASS builds a notification sound confirms the read, after the
                        // notification stream volume is set to the activity's smartVolume if it
                        // differs.
                        AudioManager audioManager = (AudioManager) mHomeActivity.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != mHomeActivity.smartVolume) {
                            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mHomeActivity.smartVolume, 0);
                        }
                        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        // Plays the default notification sound through MediaPlayer on the alarm
                        // stream; the completion listener releases the player and clears the
                        // field.
                        if ("no_system".equals("m3288")) {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(mHomeActivity, ringtoneUri);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                                mediaPlayer.setOnCompletionListener(mp ->{
                                        mp.release();
                                        mediaPlayer = null;
                                });
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Ringtone rt = RingtoneManager.getRingtone(mHomeActivity.getApplicationContext(),ringtoneUri);
                            rt.play();
                        }
                    }

                    // While the ssd dialog is showing, the code goes to the dialog instead of the
                    // page.
                    if (mHomeActivity.ssd != null && mHomeActivity.ssd.isShowing()) {
                        mHomeActivity.ssd.setCode( "" + result);
                    } else {
                        //课堂助手交互
                        if (BuildConfig.SMARTCLASS && HomeActivity.isTakingPicture) {
                            GLog.info("发送网页cardCode:" + result);
                            mHomeActivity.elementManager.loadJsMethod(serialStr);
                        }else {
                            mHomeActivity.elementManager.loadJsMethod(serialStr);
                        }
                    }

                } , Throwable::printStackTrace);
            }

            // The leftover text becomes the new buffer; after a decoded or dropped frame remain is
            // empty, so buffering starts over.
            temp = remain;
            GLog.info("level temp:" + temp);
        }
    }
    /**
     * Holds the player only until its completion listener runs.
     */
    private MediaPlayer mediaPlayer;

    /**
     * 转义为JS单引号字符串内容
     */
    private static String escapeJsString(String s) {
        // Makes text fit between single quotes in a JavaScript call: backslash and both quote
        // marks get a leading backslash, while control characters, DEL, angle brackets and the
        // line and paragraph separators become a backslash, u and four lowercase hex digits, so a
        // newline becomes u000a after the backslash.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029' || c == 0x7F) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
    /**
     * Hex of the five header bytes an onData frame must begin with.
     */
    private static final String DATA_HEAP = "AAAAAA9669";
    /**
     * Counted in hex characters, so a frame of 16 bytes.
     */
    private static final int DATA_LENGTH = 32;
    /**
     * 卡错误1: MF1 卡执行 WUPA 出错;
     */
    private static final String DATA_SW3_ERROR1 = "0C";
    /**
     * 卡错误2: MF1 卡防冲突出错 ;
     */
    private static final String DATA_SW3_ERROR2 = "0D";


    /**
     * 卡错误3: MF1 卡选卡失败;
     */
    private static final String DATA_SW3_ERROR3 = "0E";


    /**
     * Status in byte 9, characters 18 to 20, that marks a successful read.
     */
    private static final String DATA_SW3 = "90";
    /**
     * True unless srrOrder = 1 is set; when true, card bytes are reversed before formatting.
     */
    private boolean order = true;
    /**
     * Only status 90 with a valid checksum and exactly 32 characters yields a card: bytes 10 to 13
     * are reversed by order(), which does so whatever the order field holds, and sent in decimal
     * as a one-element array. Any other status is logged with its message from sw3.
     */
    private void onData(String data) {
        beforeRun();
        if(!data.startsWith(DATA_HEAP)){
            GLog.info("数据不是以AAAAAA9669开头");
            return;
        }
        if (data.length() > 0) {
            String color = data.substring(18, 20);
            switch (color) {
                case DATA_SW3:
                    if(checkSum(data)) {
                        if (DATA_LENGTH == data.length()) {
                            String card = data.substring(20, 28);
                            String result = order(card);
                            // For card text 12345678 the reversed 78563412 is sent as 2018915346.
                            long paraLong = Long.parseLong(result, 16);
                            Log.e("SerialMain", "card=>" + result + ",decNum=" + paraLong);
                            String serialStr = "android('{\"name\":\"cardCode\",\"action\":\"cardCode\",\"content\":[\""+ paraLong +"\"],\"type\":\"card\"}')";
                            GLog.debug(serialStr);
                            mHomeActivity.elementManager.loadJsMethod(serialStr);
                        }
                    }else{
                        Log.e("SerialMain", "check_sum error...");
                    }
                    break;
                case DATA_SW3_ERROR1:
                case DATA_SW3_ERROR2:
                case DATA_SW3_ERROR3:
                default:
                    Log.e("SerialMain", sw3(color));
                    break;
            }
        }else{
            GLog.info("data length 小于20");
        }
    }


    /**
     * Last formatted card number, written by the 66-character frame path and by getXYRData and
     * read inside their subscribers.
     */
    private String result;
    /**
     * 倒序-字符处理
     */
    private String order(String data) {
        // Reverses the four bytes of an 8-character hex string, so 12345678 gives 78563412;
        // shorter input makes substring throw StringIndexOutOfBoundsException.
        String subZero = data.substring(0, 2);
        String subOne = data.substring(2, 4);
        String subTwo = data.substring(4, 6);
        String subThrid = data.substring(6, 8);

        return subThrid + subTwo + subOne + subZero;
    }

    /**
     * 校验
     */
    private boolean checkSum(String data) {
        // Needs exactly 16 bytes. Byte 15 must equal the XOR of bytes 5 to 14, and byte 14 the XOR
        // of card bytes 10 to 13; for card bytes 01 02 04 08, byte 14 must be 0F.
        byte[] bytes = Toolkit.hex2Bytes(data);
        if (bytes.length != 16) {
            GLog.info("checkSum length 不等于16");
            return false;
        }

        byte b = (byte) (bytes[5] ^ bytes[6] ^ bytes[7] ^ bytes[8] ^ bytes[9] ^ bytes[10] ^ bytes[11] ^ bytes[12] ^ bytes[13] ^ bytes[14]);
        byte r = (byte) (bytes[10] ^ bytes[11] ^ bytes[12] ^ bytes[13]);

        if (bytes[15] == b && bytes[14] == r) {
            return true;
        }
        GLog.info("checkSum error");
        return false;
    }

    /**
     * The three known error statuses get their own message; any other value gets the general
     * read-failure text.
     */
    private String sw3(String data) {
        switch (data){
            case DATA_SW3_ERROR1:
                return "MF1 卡执行 WUPA 出错";
            case DATA_SW3_ERROR2:
                return "MF1 卡防冲突出错 ";
            case DATA_SW3_ERROR3:
                return "MF1 卡选卡失败";
            default:
                return "MF1读取失败";
        }
    }

    /**
     * 子线程读取数据
     */
    private Runnable runnable = new Runnable() {
        // Each tick reads as many bytes as available() reports; with none, the buffer has length
        // zero, read returns 0 and nothing is passed on. SMARTCLASS builds pass hex for every port
        // but ttyS3, which gets raw text. Only IOException is caught; by the
        // ScheduledExecutorService contract any other exception thrown here ends all later ticks.
        @Override
        public void run() {
            try{
                if (mInputStream == null){
                    return;
                }
                byte[] buffer = new byte[mInputStream.available()];
                int size = mInputStream.read(buffer);
                if (size > 0) {
                    if (BuildConfig.SMARTCLASS || "no_system".equals("haozhuanye")) {
                        if (path.contains("/dev/ttyS3")) {
                            onDataReceived(new String(buffer));
                        }else {
                            onDataReceived(Toolkit.bytes2Hex(buffer));
                        }
                    } else {
                        onDataReceived(new String(buffer));
                    }
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("CheckResult")
    private void getXYRData(String xyrorder) {
        xyrorder = xyrorder.replace("FD00","A5");
        xyrorder = xyrorder.replace("FD01","5A");
        xyrorder = xyrorder.replace("FD02","FD");
        String serialNum = xyrorder.substring(2, 6);
        String heartBeat = xyrorder.substring(6, 10);
        String statusFlag = xyrorder.substring(10, 12);
        String dataLength = xyrorder.substring(12, 16);
        // A frame too short for the data block makes substring throw; the exception is printed and
        // the frame ignored.
        try {
            String data = xyrorder.substring(16, 30);
            String typePan = data.substring(0, 2);
            String cardNum = data.substring(4, 12);
            byte[] bytes = Toolkit.hex2Bytes(cardNum);
            byte[] bytes2 = new byte[bytes.length];
            if (order) {
                for (int i = 0; i < bytes.length; i++) {
                    bytes2[i] = bytes[bytes.length - 1 - i];
                }
                bytes = bytes2;
            }
            Flowable.just(bytes).throttleFirst(1,TimeUnit.SECONDS).subscribe(s ->{
                if (!isHex) {
                    long paraLong = Long.parseLong(Toolkit.bytes2Hex(s), 16);
                    result = "" + paraLong;
                } else {
                    result = Toolkit.bytes2Hex(s);
                }
                String serialStr = "";
                // Types 0D and 08 are sent as type active and also reported to the bound service
                // with the MAC address, colons removed, and the current time; 0E and 0F are sent
                // as type card; any other type returns with nothing sent.
                if (typePan.equals("0D") || typePan.equals("08")) {
                    serialStr = "android('{\"name\":\"cardCode\",\"action\":\"cardCode\",\"content\":\""+ result +"\",\"type\":\"active\"}')";
                    ArrayList<XyrDataBean> arrayList = new ArrayList<>();
                    XyrDataBean bean = new XyrDataBean();
                    bean.bandId = result;
                    bean.timestamp = simpleDateFormat.format(new Date());
                    arrayList.add(bean);
                    if (mHomeActivity.mBinderService != null) {
                        mHomeActivity.mBinderService.sendXyrNearBy(InfoUtil.macAddress.replace(":",""), arrayList);
                    }
                } else if (typePan.equals("0E") || typePan.equals("0F")) {
                    serialStr = "android('{\"name\":\"cardCode\",\"action\":\"cardCode\",\"content\":\""+ result +"\",\"type\":\"card\"}')";
                } else {
                    return;
                }

                if (mHomeActivity.ssd != null && mHomeActivity.ssd.isShowing()) {
                    mHomeActivity.ssd.setCode( "" + result);
                } else {
                    mHomeActivity.elementManager.loadJsMethod(serialStr);
                }

            } , Throwable::printStackTrace);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //16进制转换成为string类型字符串
    private static String convertHexToString(String hex){
        // Turns each pair of hex digits into one char; the loop bound skips a trailing odd digit,
        // so 48693 gives Hi.
        StringBuilder sb = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    /**
     * Sends the 4-byte frame 7E 01 01 AA; does nothing while no output stream exists.
     */
    public void openDoor() {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(Toolkit.hex2Bytes("7E0101AA"));
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same frame as openDoor with 00 in the third byte.
     */
    public void closeDoor() {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(Toolkit.hex2Bytes("7E0100AA"));
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendTime() {
        //秒级时间戳，加8小时偏移
        String currentTimeMillis = Long.toHexString(System.currentTimeMillis() / 1000 + 28800).toUpperCase();
        String data = "0001" +
                "0040" +
                "02" +
                "00" +
                "0800" +
                "3000" +
                "04" +
        currentTimeMillis;
        // The BCC is taken over the payload before escaping and is appended unescaped.
        String bcc = getBCC(Toolkit.hex2Bytes(data));
        int index = 0;
        StringBuilder sb = new StringBuilder();
        //转义帧头、帧尾和转义字节
        while (index <= data.length() - 2) {
            String substring = data.substring(index, index + 2);
            switch (substring) {
                case "A5":
                    substring = "FD00";
                    break;
                case "5A":
                    substring = "FD01";
                    break;
                case "FD":
                    substring = "FD02";
                    break;
            }
            sb.append(substring);
            index = index + 2;
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.write(Toolkit.hex2Bytes("A5" + sb.toString() + bcc + "5A"));
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the schedule, interrupting a tick in progress, then closes the streams and the port.
     */
    public void onDestory() {
        scheduledExecutorService.shutdownNow();
        closeSerialPort();
        mSerialPort = null;
    }

    /**
     * XORs every byte and returns two uppercase hex digits, zero-padded: bytes 01 02 04 give 07,
     * and an empty array gives 00.
     */
    public String getBCC(byte[] bytes) {
        byte BCC[] = new byte[1];
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            BCC[0] ^= bytes[i];
        }
        String result = Integer.toHexString(BCC[0] & 0xff);
        if (result.length() == 1) {
            result = '0' + result;
        }
        result = result.toUpperCase();
        return result;
    }
}
