// Stand-in for the native libcurl binding cn.alrilin.curl.JniCurl: FTP transfers done with commons-net.
package cn.alrilin.curl;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import shine.shineplayer.InfoUtil;

/**
 * One FTP transfer handle with curl's options and result codes. setUrl takes
 * "ftp://host:port/path" (a path relative to the login directory, "//" for an absolute one);
 * the account is the one in the URL ("ftp://user:password@host/..."), else the player's FTP
 * account in InfoUtil. With setOnlyHeader(1), start() only asks the size (getRemoteFileSize,
 * -1 when the server does not tell); otherwise it fetches the file into the local path, resuming
 * from setRange. Passive mode unless setFtpPort was given ("-": active on the control
 * connection's address); useEPSV lets passive mode ask EPSV first.
 * start() returns curl's codes: 0 ok, 3 bad URL, 6 unknown host, 7 cannot connect,
 * 19 RETR refused, 23 local write failed, 28 timeout, 36 resume offset past the end,
 * 42 stopped, 56 receive failed or transfer not confirmed, 67 login denied, 78 remote file not
 * found.
 */
public class JniCurl {

    public static boolean useEPSV = true;
    /** Speed limit of the native binding; no limit is applied here. */
    public static int speed;

    private String url;
    private String localPath;
    private long range;
    private boolean onlyHeader;
    private String ftpPort;
    private long remoteFileSize = -1;
    private volatile boolean stopped;
    private volatile FTPClient ftp;
    private volatile InputStream data;

    /** Returns 0 on failure. */
    public int initOnce() {
        return 1;
    }

    public void finishOnce() {
        close();
    }

    public void finish() {
        close();
    }

    /** Breaks off a running start(), which then returns 42. */
    public void stop() {
        stopped = true;
        InputStream in = data;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setRange(long range) {
        this.range = range;
    }

    public void setOnlyHeader(int onlyHeader) {
        this.onlyHeader = onlyHeader != 0;
    }

    public void setFtpPort(String ftpPort) {
        this.ftpPort = ftpPort;
    }

    public long getRemoteFileSize() {
        return remoteFileSize;
    }

    public int start() {
        stopped = false;
        remoteFileSize = -1;
        Uri uri = Uri.parse(url == null ? "" : url);
        String path = uri.getPath();
        if (!"ftp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || path == null || path.length() < 2) {
            return 3;
        }
        path = path.substring(1);
        String[] account = (uri.getUserInfo() != null ? uri.getUserInfo()
                : InfoUtil.ftpUserName + ":" + InfoUtil.ftpPassWord).split(":", 2);
        FTPClient client = new FTPClient();
        ftp = client;
        try {
            client.setConnectTimeout(20000);
            client.setDefaultTimeout(20000);
            client.setDataTimeout(Duration.ofSeconds(20));
            client.setControlEncoding("UTF-8");
            try {
                client.connect(uri.getHost(), uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort());
            } catch (IOException e) {
                return code(e, 7);
            }
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                return 7;
            }
            if (!client.login(account[0], account.length > 1 ? account[1] : "")) {
                return 67;
            }
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (ftpPort != null) {
                client.enterLocalActiveMode();
            } else {
                client.enterLocalPassiveMode();
            }
            client.setUseEPSVwithIPv4(useEPSV);
            String size = client.getSize(path);
            if (size != null) {
                remoteFileSize = Long.parseLong(size.trim());
            } else if (client.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                return 78;
            }
            return onlyHeader ? 0 : download(client, path);
        } catch (IOException e) {
            return code(e, 56);
        } finally {
            data = null;
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private int download(FTPClient client, String path) throws IOException {
        if (range > 0 && remoteFileSize >= 0 && range >= remoteFileSize) {
            // nothing left to fetch, or an offset past the end
            return range == remoteFileSize ? 0 : 36;
        }
        OutputStream out;
        try {
            out = new FileOutputStream(localPath == null ? "" : localPath, range > 0);
        } catch (IOException e) {
            return 23;
        }
        boolean writing = false;
        try {
            client.setRestartOffset(range);
            InputStream in = client.retrieveFileStream(path);
            if (in == null) {
                return client.getReplyCode() == FTPReply.FILE_UNAVAILABLE ? 78 : 19;
            }
            data = in;
            byte[] buf = new byte[64 * 1024];
            int n;
            try {
                while ((n = in.read(buf)) != -1) {
                    writing = true;
                    out.write(buf, 0, n);
                    writing = false;
                }
            } finally {
                in.close();
            }
            writing = true;
            out.close();
            writing = false;
            return client.completePendingCommand() ? 0 : 56;
        } catch (IOException e) {
            return writing ? 23 : code(e, 56);
        } finally {
            out.close();
        }
    }

    private int code(IOException e, int other) {
        if (stopped) {
            return 42;
        }
        if (e instanceof UnknownHostException) {
            return 6;
        }
        if (e instanceof SocketTimeoutException) {
            return 28;
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return 7;
        }
        return other;
    }

    private void close() {
        FTPClient client = ftp;
        ftp = null;
        if (client != null && client.isConnected()) {
            try {
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
