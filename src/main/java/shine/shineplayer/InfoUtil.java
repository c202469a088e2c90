/*
 * Holds the player's shared configuration as static state: fixed paths under the app's files
 * directory, ports, and server and FTP endpoints read from network.ini. setSystemInfos and
 * getSystemInfos both reset the endpoints to built-in defaults, override them from key=value
 * lines, and then derive curlSrc and curlPwd. getHttpSrc and getServerSrc load lazily on first
 * use. getListInfos fills the screen IP and position from listscreen.ini in the same lazy way.
 * Other helpers copy the certificate assets and set file permissions, run a shell command through
 * su, and report the device IPv4 address.
 */
package shine.shineplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.SystemInformationUtil;
import shine.shineplayer.phpsync.SystemManager;

/**
 * Every member is static except deleteAllElementSrc, mkdirFileDir and getSystemInfos, which need
 * an instance. The path fields are computed once, when the class is loaded, from
 * ShineApp.getInstance().getFilesDir().
 */
public class InfoUtil {

    public static String selfIp;
    public static String dns;//DNS
    public static String gate;//网关
    public static String net;//网段
    public static String macAddress;
    /**
     * A null value means network.ini has not been loaded yet. getHttpSrc tests for exactly that,
     * and after any load this field is always non-null.
     */
    public static String httpSrc = null;//获取服务器地址
    public static String serverSrc = null;
    /**
     * Only setSystemInfos assigns this, from the commuport key. It is not reset to a default, so
     * it stays null until that key is read.
     */
    public static String port;
    public static String ftpSrc = null;
    public static String ftpUserName = null;//ftp 用户名
    public static String ftpPassWord = null;//ftp 密码
    /**
     * Stays 0 until one of the two loaders sets its default of 21 or reads ftpport.
     */
    public static int ftpPort;
    /**
     * Built from ftpSrc and ftpPort at the end of each load, so it must not be read before a
     * loader has run.
     */
    public static String curlSrc = null;
    public static String curlPwd = null;
    public static final String password = "";
    public static final int socketBUFFER_SIZE = 65536;
    public static int socketPCPORT = 55555;
    public static int socketSyncPORT = 5002;
    public static final String localPicture = ShineApp.getInstance().getFilesDir().toString() + "/picture/";
    public static final String localMainDir = ShineApp.getInstance().getFilesDir().toString() + "/";
    public static final String localWork = ShineApp.getInstance().getFilesDir().toString() + "/work";
    public static final String localUpdate = localMainDir + "update/";
    public static final String SmartClassPath = "/sdcard/";
    public static final String localNetWork = localMainDir + "mac.ini";
    /**
     * These three certificate targets are written by doFile from assets of the same file names and
     * then restricted to owner read/write.
     */
    public static final String ca = localWork + "/show/ca.crt";
    public static final String crt = localWork + "/show/shine_client.crt";
    public static final String key = localWork + "/show/shine_client.pem";
    public static int TTS_PORT = 81;
    public static int serverPort = 1883;
    public static String imageDir = "images/";
    public static String localDir = ShineApp.getInstance().getFilesDir().toString() + "/boot";
    /**
     * This key=value file is read by setSystemInfos, getSystemInfos and getFTPIP. Keys that none
     * of them match are ignored.
     */
    public static final String localIniFilePath = ShineApp.getInstance().getFilesDir().toString() + "/work/show/system/network.ini";
    public static final String localIniFileDir = ShineApp.getInstance().getFilesDir().toString() + "/work/show/system";
    public static final String localListIniFilePath = ShineApp.getInstance().getFilesDir().toString() + "/work/show/system/listscreen.ini";
    public static final String localListIniFileDir = ShineApp.getInstance().getFilesDir().toString() + "/work/show/system";
    public static String localXmlDir = ShineApp.getInstance().getFilesDir().toString() + "/xml";
    public static String localHtmlFileDir = localXmlDir + "/html/";
    public static String localWeatherHtmlFileDir = localXmlDir + "/weather/";
    public static String localXmlTempFileDir = localXmlDir + "/xmltemp/";
    public static String localPublishedXmlFileDir = localXmlDir + "/xmlpublish/";
    public static String localActiveXmlFileDir = localXmlDir + "/activexml/";
    public static String localXmlFileDir = localXmlDir + "/xml/";
    public static String localXmlStampFileDir = localXmlDir + "/xml_stamp/";
    public static String localPublishedXmlStampFileDir = localXmlDir + "/xmlpublish_stamp/";
    public static String localXmlTextDir = localXmlDir + "/text/";//本地点播资源文字文件夹
    public static String localManagerInfoXmlDir = localXmlDir + "/infoxml/";//本地格式化Xml文件夹
    public static String localManagerInfoXmlFileRemoteFlag = localManagerInfoXmlDir + "remote";
    public static String localManagerInfoXmlFilePath = localManagerInfoXmlDir + "managerinfo.xml";
    public static String localManagerInfoXmlTempFilePath = localManagerInfoXmlDir + "managerinfo.xml.temp";
    public static String remoteSrcSizeInfoJSFilePath = localManagerInfoXmlDir + "remote_src_size.js";

    public static String enterAppIniFilePath = ShineApp.getInstance().getFilesDir().toString() + "/playerinfo/playerconfig.ini";

    public static String localVodXmlFileDir = localXmlDir + "/vodxml/xml/";
    public static final String dingdongFilePath = ShineApp.getInstance().getFilesDir().toString() + "/work/show/dingdong.wav";

    public static String vodElePath = ShineApp.getInstance().getFilesDir().toString() + "/vod/temp";
    public static String vodKeepDir0 = ShineApp.getInstance().getFilesDir().toString() + "/boot/data/vod/style";
    public static String vodKeepDir1 = ShineApp.getInstance().getFilesDir().toString() + "/boot/data/vod/using";
    public static String localVodEleDir = ShineApp.getInstance().getFilesDir().toString() + "/boot/data/vod/temp";
    public static String localVodEleXmlFileDir = localXmlDir + "/vodxml/temp/";
    public static String localVodXmlPublishedDir = localXmlDir + "/vodxml/publish/";
    public static String vodEleXml = "vodelement.xml";
    public static String vodDefaultZipPath = ".zip";
    public static String vodDir = localXmlDir + "/vodxml";

    public static final String videoMeetingDir = ShineApp.getInstance().getFilesDir().toString() + "/boot/data/shinevideomeeting";
    public static String schoolId = "smartclass";//学校ID


    //递归删除目录下的所有文件
    private void deleteAllElementSrc(File file) {
        // listFiles returns null when the path is not a directory or cannot be listed, so such a
        // path, like an empty directory, returns at once. The root passed in is emptied but not
        // deleted itself.
        File files[] = file.listFiles();
        if (files == null || files.length <= 0) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else if (files[i].isDirectory()) {
                // A subdirectory is emptied before its own delete call, because File.delete only
                // succeeds on an empty directory. The boolean results are not checked.
                deleteAllElementSrc(files[i]);
                files[i].delete();
            }
        }
    }

    //chmod
    public static void chmodFileDir(File targetFile) {
        // Grants read, write and execute to all users (ownerOnly=false) on a file. For a
        // directory, it recurses into the children first and then applies the same bits to the
        // directory.
        if (targetFile.isFile()) {
            targetFile.setWritable(true, false);
            targetFile.setReadable(true, false);
            targetFile.setExecutable(true, false);
        } else {
            // A path that does not exist is not a file, and listFiles returns null for it, so only
            // the set calls below run, and they have no effect.
            File[] files = targetFile.listFiles();
            if (files != null && files.length > 0) {
                for (File aFile : files) {
                    chmodFileDir(aFile);
                }
            }
            targetFile.setWritable(true, false);
            targetFile.setReadable(true, false);
            targetFile.setExecutable(true, false);
        }
    }

    //仅限本应用读写
    private static void restrictToOwner(File targetFile) {
        // The order matters. The first three calls remove each bit for everyone, owner included,
        // and the next two restore read and write for the owner alone. For example, rwxrwxrwx
        // becomes --------- and then rw-------, with execute left off.
        targetFile.setReadable(false, false);
        targetFile.setWritable(false, false);
        targetFile.setExecutable(false, false);
        targetFile.setReadable(true, true);
        targetFile.setWritable(true, true);
    }

    /**
     * 获取HTTP服务器地址
     */
    public static String getHttpSrc() {
        // Loads only while httpSrc is null. Later edits to network.ini are picked up only when
        // setSystemInfos or getSystemInfos is called explicitly.
        if (null == httpSrc) setSystemInfos();
        return httpSrc;
    }

    /**
     * 获取服务器的地址
     */
    public static String getServerSrc() {
        if (null == serverSrc) setSystemInfos();
        return serverSrc;
    }


    /**
     * 拷贝证书文件
     */
    static void doFile(Context context) {
        // getWireMacAddress yields an empty string when the interface file cannot be read, so the
        // uppercase call still works. A later setSystemInfos call replaces this value with the one
        // from SystemInformationUtil.
        macAddress = InfoUtil.getWireMacAddress().toUpperCase();
        try {
            String airName = "ca.crt";
            // All three copies share one try block, so an exception on one certificate skips the
            // copies after it.
            CopyFile(context, airName, ca);
            airName = "shine_client.crt";
            CopyFile(context, airName, crt);
            airName = "shine_client.pem";
            CopyFile(context, airName, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On this thread the three certificates are restricted after the RootCommand call returns,
        // so they are the last mode change this thread makes to them, after the broad chmod on
        // work/show.
        new Thread(() -> {
            SystemManager systemManager = new SystemManager();
            systemManager.RootCommand("chmod 777 " + localWork + "/show/*");
            restrictToOwner(new File(ca));
            restrictToOwner(new File(crt));
            restrictToOwner(new File(key));
        }).start();
    }

    private static void CopyFile(Context context, String inFileName, String pathName) throws Exception {
        InputStream myInput;
        FileOutputStream myOutput;
        File outFile = new File(pathName);
        // The asset is opened before any file work, so a missing asset throws straight to doFile
        // and leaves the target untouched.
        myInput = context.getAssets().open(inFileName);
        // The work/show folder is created, and opened to all users by chmodFileDir, only when the
        // target is missing and the folder does not exist.
        if (!outFile.exists()) {
            //证书所在的文件夹
            File dir = new File(localWork + "/show");
            if (!dir.exists()) {
                dir.mkdirs();
                chmodFileDir(dir);
            }
        }
        myOutput = null;
        try {
            outFile.createNewFile();
            // FileOutputStream truncates an existing file, so every call overwrites the
            // certificate. createNewFile has no effect when the file is already there.
            myOutput = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // A read error during the copy is printed but not rethrown, and the file keeps
                // whatever bytes were written before it.
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (myInput != null) {
                    myInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取网络配置信息以及服务器信息
     */
    public void getSystemInfos() {
        // Parses network.ini the same way setSystemInfos does, except that commuport is not read.
        // It then creates the working directories and sets their permissions.
        macAddress = new SystemInformationUtil().getMacAddress();
        // Defaults until network.ini gives its own values.
        serverSrc = "203.0.113.10";
        httpSrc = "http://203.0.113.10/";
        ftpSrc = "203.0.113.10";
        ftpPort = 21;
        ftpUserName = "ftpuser";
        ftpPassWord = "YOUR_FTP_PASSWORD";
        FileInputStream iniData = null;
        BufferedReader bufferedReader = null;
        try {
            iniData = new FileInputStream(localIniFilePath);
            bufferedReader = new BufferedReader(new InputStreamReader(iniData));
            String mLine;
            String[] temp;
            while ((mLine = bufferedReader.readLine()) != null) {
                // The limit of 2 keeps any further '=' in the value. For example, "ftppasswd=a=b"
                // gives the key ftppasswd and the value "a=b".
                temp = mLine.split("=", 2);
                // Lines without '=' or with an empty value are skipped, so the default set above
                // stays in place for that key.
                if (temp.length < 2 || temp[1].isEmpty()) continue;
                if ((temp[0]).equals("ip")) {
                    InfoUtil.selfIp = temp[1];
                } else if ((temp[0]).equals("commuip")) {
                    serverSrc = temp[1];
                    httpSrc = "http://" + temp[1] + "/";

                } else if ((temp[0]).equals("ftpip")) {
                    ftpSrc = temp[1];
                } else if ((temp[0]).equals("ftpusr")) {
                    ftpUserName = temp[1];
                } else if ((temp[0]).equals("ftppasswd")) {
                    ftpPassWord = temp[1];
                } else if ((temp[0]).equals("ftpport")) {
                    // A non-numeric port throws NumberFormatException, which the outer catch
                    // handles. That stops the scan, so keys on later lines are not applied, but
                    // curlSrc and curlPwd are still built afterwards.
                    ftpPort = Integer.parseInt(temp[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (null != iniData)
                    iniData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != bufferedReader)
                    bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        curlSrc = "ftp://" + ftpSrc + ":" + ftpPort;
        curlPwd = ftpUserName + ":" + ftpPassWord;
        // Each call creates the directory with its missing parents and does nothing if it already
        // exists.
        new InfoUtil().mkdirFileDir(InfoUtil.localPublishedXmlStampFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localXmlStampFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localXmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localVodEleXmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localVodXmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localVodXmlPublishedDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localActiveXmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localPublishedXmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localXmlTempFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localXmlTextDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localManagerInfoXmlDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localHtmlFileDir);
        new InfoUtil().mkdirFileDir(InfoUtil.localWeatherHtmlFileDir);
        new InfoUtil().mkdirFileDir(ShineApp.getInstance().getFilesDir().toString() + "/boot/data/");
        //修改xml点播资源文件夹权限
        InfoUtil.chmodFileDir(new File(InfoUtil.localXmlDir));
        //修改data目录权限
        InfoUtil.chmodFileDir(new File(ShineApp.getInstance().getFilesDir().toString()));
        // These calls must come after the recursive chmod of the whole files directory above,
        // which opened every file to all users. Running them earlier would let that chmod undo
        // them.
        restrictToOwner(new File(ca));
        restrictToOwner(new File(crt));
        restrictToOwner(new File(key));
        restrictToOwner(new File(localIniFilePath));
        //boot目录权限
        String mainPath = ShineApp.getInstance().getFilesDir().toString() + "/boot/data/";
        // InfoUtil.this is the same instance as this. boot/data was already created above, so this
        // mkdir usually has nothing to do.
        InfoUtil.this.mkdirFileDir(mainPath);
        InfoUtil.chmodFileDir(new File(mainPath));
        //data目录权限
        String dataPath = ShineApp.getInstance().getFilesDir().toString() + "/data/";
        InfoUtil.this.mkdirFileDir(dataPath);
        InfoUtil.chmodFileDir(new File(dataPath));

    }

    /**
     * 获取网络配置信息以及服务器信息
     */
    public static void setSystemInfos() {
        // The static loader used by getHttpSrc and getServerSrc. It also reads commuport into port
        // and creates no directories.
        macAddress = new SystemInformationUtil().getMacAddress();
        // Defaults until network.ini gives its own values.
        serverSrc = "203.0.113.10";
        httpSrc = "http://203.0.113.10/";
        ftpSrc = "203.0.113.10";
        ftpPort = 21;
        ftpUserName = "ftpuser";
        ftpPassWord = "YOUR_FTP_PASSWORD";
        FileInputStream iniData = null;
        BufferedReader bufferedReader = null;
        try {
            iniData = new FileInputStream(localIniFilePath);
            bufferedReader = new BufferedReader(new InputStreamReader(iniData));

            String mLine;
            String[] temp;
            while ((mLine = bufferedReader.readLine()) != null) {
                temp = mLine.split("=", 2);
                // Same skip rule as in getSystemInfos: a line with no '=' or an empty value keeps
                // the default for that key.
                if (temp.length < 2 || temp[1].isEmpty()) continue;
                if ((temp[0]).equals("ip")) {
                    selfIp = temp[1];
                } else if ((temp[0]).equals("commuip")) {
                    serverSrc = temp[1];
                    httpSrc = "http://" + temp[1] + "/";

                } else if ((temp[0]).equals("ftpip")) {
                    ftpSrc = temp[1];
                } else if ((temp[0]).equals("ftpusr")) {
                    ftpUserName = temp[1];
                } else if ((temp[0]).equals("ftppasswd")) {
                    ftpPassWord = temp[1];
                } else if ((temp[0]).equals("ftpport")) {
                    // A bad number ends the scan in the catch below, and the keys read so far
                    // remain applied.
                    ftpPort = Integer.parseInt(temp[1]);
                } else if ((temp[0]).equals("commuport")) {
                    // Because port is not reset at the start of this method, a value from an
                    // earlier load survives if the key is later removed from the file.
                    port = temp[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (null != iniData)
                    iniData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != bufferedReader)
                    bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after finally, so it is built from defaults when network.ini is missing or
        // unreadable.
        curlSrc = "ftp://" + ftpSrc + ":" + ftpPort;
        curlPwd = ftpUserName + ":" + ftpPassWord;
    }

    /**
     * 获取FTP的IP地址
     */
    public static String getFTPIP() {
        // Reads network.ini afresh on every call. It neither uses nor updates ftpSrc.
        FileInputStream iniData = null;
        BufferedReader bufferedReader = null;
        String ip = "";
        try {
            iniData = new FileInputStream(localIniFilePath);
            bufferedReader = new BufferedReader(new InputStreamReader(iniData));
            String mLine;
            String[] temp;
            while (((mLine = bufferedReader.readLine()) != null)) {
                // Without a limit, text after a second '=' is dropped: "ftpip=a=b" gives "a". The
                // last ftpip line wins. The result is "" when the file or key is absent, and any
                // exception ends the scan with the value found so far.
                temp = mLine.split("=");
                if ((temp[0]).equals("ftpip")) {
                    ip = temp[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != iniData)
                    iniData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != bufferedReader)
                    bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ip;
    }

    // 得到网卡的地址

    private static String getWireMacAddress() {
        String macSerial = "";
        String str;
        // The eth0 sysfs address file is preferred, and wlan0 is used only when eth0 has none.
        File wireFile1 = new File("/sys/class/net/eth0/address");
        if (!wireFile1.exists()) {
            wireFile1 = new File("/sys/class/net/wlan0/address");
        }
        // Seventeen bytes fit a colon-separated MAC such as aa:bb:cc:dd:ee:ff (6 pairs plus 5
        // colons), so the trailing newline in the file is not read.
        byte[] b = new byte[17];
        byte[] c;
        int filesize;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(wireFile1);

            filesize = fis.read(b);
            c = new byte[filesize];
            System.arraycopy(b, 0, c, 0, filesize);
        } catch (IOException e) {
            e.printStackTrace();
            // When the file cannot be opened or read, the result is an empty string.
            c = new byte[0];
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            str = new String(c, "utf-8");
            macSerial = str;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return macSerial;
    }

    /**
     * mkdirs also creates missing parent directories. Its result is not checked.
     */
    public void mkdirFileDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 获取窗口信息以及ID号
     */
    private static String listScreenIp;
    /**
     * Both fields are cached from listscreen.ini and stay null until getListInfos finds their
     * keys. address is kept as raw text and parsed on each getAddress call.
     */
    private static String address;

    public static void getListInfos() {
        // Values are never cleared here, so they persist from an earlier read if the file later
        // disappears. Lines are split on every '=', and the last matching line wins.
        FileInputStream iniData = null;
        BufferedReader bufferedReader = null;
        try {
            iniData = new FileInputStream(localListIniFilePath);
            bufferedReader = new BufferedReader(new InputStreamReader(iniData));
            String mLine;
            String[] temp;
            while ((mLine = bufferedReader.readLine()) != null) {
                temp = mLine.split("=");
                if ((temp[0]).equals("ip")) {
                    listScreenIp = temp[1];
                } else if ((temp[0]).equals("address")) {
                    address = temp[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (null != iniData)
                    iniData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != bufferedReader)
                    bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 获取当前位置信息
     */
    public static Integer getAddress() {
        // parseInt(null) throws, so a missing address also yields -1, like non-numeric text does.
        // For example, "address=12" gives 12 and "address=A3" gives -1. While address stays null,
        // every call rereads the file.
        if (null == address) getListInfos();
        try {
            return Integer.parseInt(address);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取当前设备IP
     */
    public static String getListScreenIp() {
        // Returns "" instead of null when listscreen.ini has no ip key.
        String listIp = "";
        if (listScreenIp == null) {
            getListInfos();
        }
        if (listScreenIp != null) {
            listIp = listScreenIp;
        }
        return listIp;
    }

    /**
     * 以root权限执行命令
     */
    public static void runCmd(String cmd) {
        Process process = null;
        DataOutputStream os = null;
        try {
            // The command runs inside an interactive su shell, fed through its standard input
            // rather than passed as arguments.
            process = Runtime.getRuntime().exec("su");
            Worker worker = new Worker(process); //创建线程

            worker.start();
            // Each stream is drained on its own thread, so the shell cannot block on a full output
            // pipe while this thread writes and waits.
            printMessage(process.getInputStream());
            printMessage(process.getErrorStream());

            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.flush();
            // The exit line ends the shell, which lets waitFor below return.
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();

            // By now the process has ended, so the Worker's own waitFor finishes and this join
            // usually returns well before the 100 ms limit.
            worker.join(100);//线程执行超时

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The process is destroyed only when closing its input stream fails. If exec
                    // itself threw, os is still null and nothing here runs.
                    process.destroy();
                }
            }
        }
    }

    /**
     * Does nothing but block on process.waitFor. runCmd joins it with a timeout after its own
     * wait.
     */
    private static class Worker extends Thread {
        private final Process process;

        private Worker(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            try {
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打印输出信息
     */
    private static void printMessage(final InputStream inputStream) {
        // One thread per stream logs each line with a "cmd out:" prefix until the stream ends,
        // which happens when the su process exits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader console = new BufferedReader(inputStreamReader);
                String s;
                try {
                    while ((s = console.readLine()) != null) {
                        GLog.info("cmd out:" + s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //获取IP地址
    public static String getIpAddress(HomeActivity home) {
        // The activity serves only as the Context used to look up ConnectivityManager. The result
        // is "" when no network is connected, the type is neither Ethernet nor Wi-Fi, or no
        // address is found.
        ConnectivityManager connectivityManager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            GLog.info("info.getType():" + info.getType());
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {//有线网络
                try {
                    // The scan covers every interface, not just the wired one, and returns the
                    // first non-loopback IPv4 address in enumeration order. An exception ends the
                    // scan, and the method returns "".
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    InetAddress ip;
                    while (en.hasMoreElements()) {
                        NetworkInterface nif = en.nextElement();
                        Enumeration<InetAddress> inet = nif.getInetAddresses();
                        while (inet.hasMoreElements()) {
                            ip = inet.nextElement();
                            if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                                return ip.getHostAddress();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {//一般系统
                WifiManager wifiManager = (WifiManager) ShineApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                // WifiInfo packs the address into an int, which intIP2StringIP turns into dotted
                // text.
                return intIP2StringIP(ipAddress);
            }
        }
        return "";
    }

    //将得到的int类型的IP转换为String类型
    private static String intIP2StringIP(int ip) {
        // The first octet sits in the low byte. For example, 0x0501A8C0 gives 192.168.1.5. Because
        // >> binds tighter than &, the last term is (ip >> 24) & 0xFF, and the mask removes the
        // sign bits that the arithmetic shift copies in.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
}
