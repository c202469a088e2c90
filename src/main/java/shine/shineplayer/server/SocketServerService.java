/*
 * Runs as a background Android service that takes control messages from a management server,
 * either over a plain TCP socket or over MQTT, and turns them into playback tasks, scrolling-text
 * tasks, downloads, clock changes, screenshots and JavaScript calls into the home activity's web
 * element. Socket connections are read by socketThread, and MQTT messages reach receiveMessage
 * through SocketHandler and the application thread pool; both paths dispatch on a four-character
 * event code. A task start parses the task XML, compares its timestamp with a stamp file, and
 * either publishes the task at once when all its media is already on disk or queues it in
 * downList, which a consumer thread started by init drains into FTP downloads. The static taskId,
 * taskTimestamp and downStop are read here to tell which task is downloading and which stop
 * requests arrived during a download. The home activity has to be handed in through ServiceBinder
 * before any event that touches the web element or takes a screenshot.
 */
package shine.shineplayer.server;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import cn.alrilin.curl.FtpDownLoad;
import cn.alrilin.curl.FtpDownLoadByJava;

import com.alibaba.fastjson.JSON;
import com.alrilin.showclient.CShowClient;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.ftpdownload.FtpDownloadService;
import shine.shineplayer.ftpdownload.FtpElementDeleteExecute;
import shine.shineplayer.ftpdownload.FtpInfo;
import shine.shineplayer.ftpdownload.FtpInfoUtil;
import shine.shineplayer.ftpdownload.FtpTaskXml;
import shine.shineplayer.http.xyr.XyrDataBean;
import shine.shineplayer.http.xyr.XyrInterface;
import shine.shineplayer.log.GLog;
import android.util.Base64;
import shine.shineplayer.mqtt.MQTTInfoBean;
import shine.shineplayer.mqtt.MQTTManager;
import shine.shineplayer.mqtt.WebMqttSend;
import shine.shineplayer.phpsync.ManagerControlThread;
import shine.shineplayer.phpsync.ScreenCutUtil;
import shine.shineplayer.phpsync.SystemInformationUtil;
import shine.shineplayer.phpsync.SystemManager;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.JudgeTaskState;
import shine.shineplayer.xml.StringExecuteUtil;
import shine.shineplayer.xml.XmlFileUtils;

/**
 * Service that owns the communication channel and the task bookkeeping; it is bound by the home
 * activity through ServiceBinder, and both the socket reader and the MQTT handler call into the
 * same private task helpers below.
 */
public class SocketServerService extends Service {
    /**
     * Set only through ServiceBinder.setHomeActivity; the handlers for events 3201, 3202, 3203,
     * 3204 and 5721, and the logo and boot-video downloads, dereference it, so it has to be set
     * before those messages arrive.
     */
    public HomeActivity homeActivity;
    private ShineApp shineApp;
    /**
     * Together with taskTimestamp, names the task whose media is currently downloading; a
     * timestamp that is null or "0" is treated here as no active download, and taskId is only
     * compared when the timestamp passes that test.
     */
    public static String taskId;
    public static String taskTimestamp;
    /**
     * Ids of tasks that received a stop (event 3002) while their download was still running; event
     * 3001 removes the id again when the same task is restarted. The MQTT path locks on the list
     * itself while changing it.
     */
    public static ArrayList<String> downStop = new ArrayList<String>();
    private SystemInformationUtil systemInfoUtil = new SystemInformationUtil();
    private ServerSocket serverSocket;
    private XmlFileUtils xmlFileUtils = new XmlFileUtils();
    public static final String INTENT_EXTRA_FOR_JS = "INTENT_EXTRA_FOR_JS";
    private static final String ACTION_WEBLOAD_FOR_JS = "action_webload_for_js";
    /**
     * Cleared in onDestroy so the accept loop in socketMethod ends after its current iteration.
     */
    public boolean runFlag = true;
    /**
     * Created during field initialisation on the thread that creates the service, so delayed posts
     * go to that thread's looper; it is also handed to ManagerControlThread and
     * startManagerControl.
     */
    private Handler handler = new Handler();
    public ServiceBinder mBinder = new ServiceBinder();

    public static float rX = 1920f;
    public static float rY = 1080f;

    /**
     * Parses the 19-character server time strings of event 3500, for example the pattern
     * yyyy-MM-dd HH:mm:ss, which is exactly 19 characters long.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Reformats a parsed server time into the MMddHHmmyy.ss argument form that the root "date"
     * command in the generic branch of event 3500 expects.
     */
    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMddHHmmyy.ss", Locale.CHINA);

    /**
     * Bounded hand-off queue of {taskId, timestamp} pairs produced by startTaskMethod and consumed
     * by the thread started in init; capacity 10, so put blocks the producing thread while ten
     * downloads are still waiting.
     */
    private BlockingDeque<String[]> downList;

    private static final String VideoMeetingAction = "cn.alrilin.services.BackGroundService";
    /**
     * Holds the id of the thread that ran onCreate, which is the thread the service was created
     * on.
     */
    public static long threadId = 1;
    /**
     * Static so other classes can reach the one MQTT connection created in onCreate;
     * receiveMessage also uses it for acknowledgements and for the 1001, 1002 and 1020 information
     * replies.
     */
    public static MQTTManager mqttManager;
    private SocketHandler socketHandler;

    /**
     * Built only when InfoUtil.httpSrc starts with "http"; its base URL is rebuilt by
     * ServiceBinder.restart after the server address changes.
     */
    public Retrofit retrofit;
    public Retrofit xyrRetrofit;
    public XyrInterface xyrSendNearByData;

    /**
     * Picks the transport by comparing string literals: the socket branch starts the screen-share
     * client and a TCP accept thread, the MQTT branch builds the HTTP client and connects MQTT on
     * a worker thread; both call init. A separate branch builds a second HTTP client whose host is
     * read from an ini file.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        GLog.info("SocketServerService onCreate.");
        // Records the creating thread, so threadId afterwards identifies the thread that built the
        // service.
        threadId = Thread.currentThread().getId();
        // Must exist before init runs, because init starts the consumer thread that calls take on
        // this queue.
        downList = new LinkedBlockingDeque<String[]>(10);

        shineApp = (ShineApp) getApplication();
        // Gives the timer adjuster the service's main-thread handler and the application object so
        // scheduled task starts can post back to this thread.
        MstarTimerAdjust.getInstence().setHandler(handler, shineApp);

        if ("mqtt".equals("socket")) {
            //使用socket通信
            new Thread(() -> {
                // System information is collected on the worker thread before the screen-share
                // client starts, so neither blocks the main thread.
                new InfoUtil().getSystemInfos();
                //启动共享屏幕服务
                CShowClient showClient = new CShowClient();
                showClient.startShowClient();
            }).start();

            init();

            //启动socket服务
            new Thread(this::socketMethod).start();
        } else if ("mqtt".equals("mqtt")) {
            //使用mqtt通信
            new InfoUtil().getSystemInfos();
            // The null and prefix checks keep Retrofit from being built with a missing or non-HTTP
            // base URL; when they fail, retrofit stays null and restart skips rebuilding it.
            if (InfoUtil.httpSrc != null && InfoUtil.httpSrc.startsWith("http")) {
                // The "admin/open/" path suffix ends with a slash, which Retrofit requires of a
                // base URL; calls are limited to five seconds overall.
                retrofit = new Retrofit.Builder()
                        .baseUrl(InfoUtil.httpSrc + "admin/open/")
                        .client(new OkHttpClient.Builder()
                                .callTimeout(5, TimeUnit.SECONDS)
                                .build())
                        .build();
            }

            init();
            //启动mqtt服务

            socketHandler = new SocketHandler(SocketServerService.this);
            // Gets the device IP and MAC collected by getSystemInfos just above, so that call has
            // to come first.
            mqttManager = new MQTTManager(SocketServerService.this, InfoUtil.selfIp, InfoUtil.macAddress);
            if(mqttManager != null) {
                // Connecting runs on a new thread because Android forbids network I/O on the main
                // thread; incoming messages are delivered through socketHandler.
                new Thread(() -> mqttManager.connect(InfoUtil.serverSrc, InfoUtil.serverPort, socketHandler)).start();
            }
        }
        // Reads the server host for the near-by-card HTTP interface from an ini file; any line
        // starting with xyIp and containing " = " overrides the default, so the last such line
        // wins.
        if ("no_system".equals("xyr")) {
            //从配置文件读取服务器地址
            File file = new File("/extdata/work/show/MSettings.ini");
            // Default host, kept when the file is missing, unreadable or has no xyIp line.
            String ip = "203.0.113.8";
            if (file.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(file);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fin));
                    String data = null;
                    while ((data = br.readLine()) != null) {
                        GLog.info("readLine:" + data);
                        if (data.startsWith("xyIp")) {
                            if (data.split(" = ").length > 1) {
                                ip = data.split(" = ")[1].trim();
                            }
                        }
                    }
                    br.close();
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The host is combined with port 8183 and a trailing slash to form the Retrofit base
            // URL.
            String url = "http://" + ip + ":8183/";
            xyrRetrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(new OkHttpClient.Builder()
                            .callTimeout(5, TimeUnit.SECONDS)
                            .build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // Used only by ServiceBinder.sendXyrNearBy, which therefore requires this branch to
            // have run.
            xyrSendNearByData = xyrRetrofit.create(XyrInterface.class);

        }
    }

    /**
     * Hands MQTT messages from the connection back to the service; the weak reference keeps a
     * pending message from holding a destroyed service in memory.
     */
    private static class SocketHandler extends Handler{
        private WeakReference<SocketServerService> weakService;
        SocketHandler(SocketServerService service) {
            weakService = new WeakReference<>(service);
        }

        /**
         * Each message object must be an MQTTInfoBean; its fields are passed to receiveMessage on
         * the application thread pool, so slow work such as downloads and file deletion stays off
         * this handler's thread. Messages that arrive after the service is collected are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(weakService.get() != null) {
                SocketServerService service = weakService.get();
                MQTTInfoBean bean = (MQTTInfoBean) msg.obj;
                service.shineApp.threadPool.execute(() -> service.receiveMessage(bean.eventNO, bean.id, bean.msg, bean.topic));
            }
        }
    }

    /**
     * Passes START_STICKY in the flags slot of the base call; the start mode actually returned is
     * whatever the base implementation returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        GLog.info("SocketServerService onStartCommand");
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Clearing runFlag and then closing the server socket makes a pending accept in socketMethod
     * fail with an exception, which ends the accept thread.
     */
    @Override
    public void onDestroy() {
        runFlag = false;
        Log.i("info","SocketServerService--onDestroy");
        try{
            if(serverSocket != null) {
                serverSocket.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Releases the helper that setHomeActivity initialised through ServiceBinder.
        BroadUtil.getInstance().unInit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Binder the home activity uses to register itself and to trigger re-sync, download restart
     * and near-by card uploads.
     */
    public class ServiceBinder extends Binder{
        /**
         * Stores the activity for later message handlers and initialises the broadcast helper;
         * onDestroy undoes the initialisation with unInit.
         */
        public void setHomeActivity(HomeActivity mHomeActivity) throws InterruptedException {
            homeActivity = mHomeActivity;
            BroadUtil.getInstance().init();
        }

        /**
         * Rebuilding keeps the existing OkHttp client and only swaps the base URL, then queues a
         * fresh sync report on the thread pool.
         */
        public void restart(){
            // The sync follows the server address message 14 has just re-read from network.ini.
            if (retrofit != null && InfoUtil.httpSrc.startsWith("http")) {
                retrofit = retrofit.newBuilder().baseUrl(InfoUtil.httpSrc + "admin/open/").build();
            }
            shineApp.threadPool.execute(new UpToShowClientSyncInfoThread(SocketServerService.this));
        }

        /**
         * Asks the broadcast helper to restart pending FTP downloads.
         */
        public void start() {
            GLog.info("SocketServerService START");
            BroadUtil.getInstance().ftpDownRestart();
        }

        /**
         * Uploads near-by card data asynchronously; the callback only logs the response body or
         * the failure, and a response with no body makes body() null inside onResponse.
         */
        public void sendXyrNearBy(String cardId, ArrayList<XyrDataBean> xyrDataBeans) {
            xyrSendNearByData.updateCardNearBy(cardId, xyrDataBeans).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        GLog.info("response:" + response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Starts the background work shared by both transports: the power-management thread on the
     * pool and a dedicated thread that drains downList. The delayed sync report is posted only
     * when the transport is not MQTT.
     */
    public void init() {
        //非mqtt方式时延时10秒上报同步信息
        if(!"mqtt".equals("mqtt")) {
            // Sends the first sync report ten seconds after start-up, on the thread pool rather
            // than on the handler's thread.
            handler.postDelayed(() -> shineApp.threadPool.execute(new UpToShowClientSyncInfoThread(SocketServerService.this)), 10000);
        }
        // Passes a null first argument together with the main handler and the application object
        // to the power-management thread.
        shineApp.threadPool.execute(new ManagerControlThread(null, handler, shineApp));

        // Consumer side of downList: waits two seconds, then blocks on take and starts one
        // sendftpDownLoad per entry on the pool. take never returns null, so the loop ends only
        // when the thread is interrupted.
        Thread downFile = new Thread(() -> {
            SystemClock.sleep(2000);
            try {
                String v[];
                while ((v = downList.take()) != null) {
                    // Copies the array reference into an effectively final local so the lambda can
                    // capture it while v is reassigned by the next take.
                    String[] finalV = v;
                    shineApp.threadPool.execute(() -> {
                        sendftpDownLoad(finalV[0], finalV[1]);
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        });

        downFile.start();
    }

    //android socket通信
    private void socketMethod(){
        try {
            // Reuse is set before bind so the port can be bound again right after a restart while
            // old connections are still closing.
            serverSocket = new ServerSocket();
            if (!serverSocket.getReuseAddress()) {
                serverSocket.setReuseAddress(true);
            }
            try {
                // Binds the configured port on all local addresses; a bind failure is logged and
                // execution continues to the accept loop.
                serverSocket.bind(new InetSocketAddress(InfoUtil.socketPCPORT));
            } catch (IOException e) {
                e.printStackTrace();
            }
            while(runFlag){
                GLog.info("---------------------------------------------------------------");
                // Blocks until a client connects; each connection is handed to the pool so the
                // loop can accept the next one at once.
                Socket client = serverSocket.accept();
                GLog.info("收到socket的信息");
                shineApp.threadPool.execute(new socketThread(client));
                GLog.info("runFlag:" + runFlag);
                // Checked again after a connection is handed off so a stop requested during accept
                // ends the loop before the next blocking call.
                if(!runFlag) {
                    break;
                }
                GLog.info("---------------------------------------------------------------");
            }
            serverSocket.close();
            Log.i("info","socket.close--------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one complete message per TCP connection and dispatches on its leading four-character
     * event code; the connection is closed in the finally block whatever the outcome.
     */
    public class socketThread extends Thread
    {
        private Socket client;
        public socketThread(Socket client) {
            this.client = client;
        }
        /**
         * Reads until the peer closes its side or the 64 KiB buffer is full, decodes the bytes as
         * GB2312, then splits off the event code. Exceptions and OutOfMemoryError are caught so
         * one bad message cannot stop the pool thread.
         */
        @Override
        public void run() {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(client.getInputStream());
                int size = 1024 * 64;
                byte[] bt = new byte[size];
                StringBuffer buffer = new StringBuffer();
                int len = 0;
                int offset = 0;
                // Each read fills the buffer from offset onward with at most the space left; for
                // example two reads of 40000 and 25536 bytes leave size at 0 and stop the loop, so
                // anything past 65536 bytes is never read.
                while (size > 0 && (len = in.read(bt, offset, size)) > 0) {
                    offset = offset + len;
                    size = size - len;
                }
                // Only the bytes actually received, 0 to offset, are decoded; the rest of the
                // zero-filled buffer is ignored.
                String s = new String(bt, 0, offset,  "GB2312");
                Log.i("info", s);
                buffer.append(s);
                // A message shorter than four characters throws here and is dropped by the catch
                // below.
                String eventNO = buffer.substring(0, 4);
                // Removes the event code plus the one character after it; delete changes buffer in
                // place and returns the same object, so bufferMsg and buffer are the same text
                // from here on.
                StringBuffer bufferMsg = buffer.delete(0, 5);
                String id;
                String timestr;
                if (eventNO.equals("3102")) {//运营xml文本停止
                    //解析onlyID
                    id = getStopId(bufferMsg);
                    // For a text stop the id comes from the first ten characters with leading
                    // zeros removed.
                    stopTextMethod(id);
                } else if (eventNO.equals("3101")) {//运营xml文本开始
                    //解析onlyID
                    id = getTaskId(bufferMsg);
                    //解析文本内容
                    String textContent = StringExecuteUtil.replaceTextBlank(getTaskContent(bufferMsg));
                    //xml内容处理
                    startTextMethod(id, textContent);
                } else if (eventNO.equals("3003")) {//运营停止任务
                    //解析onlyID
                    id = getStopId(bufferMsg);
                    // isRename becomes true only when this stop targets the task whose download is
                    // active, which is when the running FTP transfer has to be cancelled.
                    boolean isRename = false;
                    if (taskTimestamp != null && !"0".equals(taskTimestamp)) {
                        if (taskId.equals(id)) {
                            isRename = true;
                        }

                    }
                    if (isRename) {
                        BroadUtil.getInstance().stopFtpDownLoadService();
                        FtpDownLoad.cancelTimer();
                        BroadUtil.getInstance().ftpRemove();
                        GLog.info("FtpDownloadService.downFlg false");
                        FtpDownloadService.downFlg = false;
                    }
                    // Removes only the first queued download with this id; if that empties the
                    // queue, the download flag is cleared as well.
                    for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
                        if (id.equals(BroadUtil.dlOrderList.get(i).id)) {
                            BroadUtil.dlOrderList.remove(i);
                            if (BroadUtil.dlOrderList.size() == 0) {
                                GLog.info("FtpDownloadService.downFlg false");
                                FtpDownloadService.downFlg = false;
                            }
                            break;
                        }
                    }
                    // The temporary XML is deleted before stopTaskMethod so a stopped task leaves
                    // no pending copy behind; media deletion runs only when stopTaskMethod reports
                    // success.
                    xmlFileUtils.deleteLocalXmlTempFileById(id);
                    if (stopTaskMethod(id)) {
                        FtpElementDeleteExecute ftpE = new FtpElementDeleteExecute();
                        ftpE.doDeleteMethod();
                    }
                } else if (eventNO.equals("3002")) {
                    // Unlike 3003, this stop ends playback but keeps files and does not cancel the
                    // transfer; an id that is still downloading is only recorded in downStop.
                    id = getStopId(bufferMsg);
                    stopTaskMethod(id);
                    String ftpId = taskId;
                    String ftpTimestr = taskTimestamp;
                    GLog.info("stopStrId:" + id + "---ftpId:" + ftpId + "---ftpTimestr:" + ftpTimestr);
                    //通过Id判断，目前运营源正在下载的正式素材
                    boolean downing = (ftpTimestr != null && !"0".equals(ftpTimestr) && ftpId.equals(id));
                    //下载列表是否在下载其任务
                    for(int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
                        // The running download or any queued entry for the id counts as
                        // downloading; the first match is enough.
                        if(id.equals(BroadUtil.dlOrderList.get(i).id)) {
                            GLog.info("isDownloading");
                            downing = true;
                            break;
                        }
                    }
                    GLog.info("downing:" + downing);
                    if (downing) {
                        //正在下载时将ID存入downStop做标记
                        downStop.add(id);
                    }
                } else if (eventNO.equals("3001")) {//运营开始任务
                    //解析onlyID
                    id = getTaskId(bufferMsg);
                    // A restart of the same task clears its earlier stop mark before the new task
                    // XML is processed.
                    if (downStop.contains(id)) {
                        downStop.remove(id);
                    }
                    //xml内容处理
                    startTaskMethod(bufferMsg, id);
                } else if (eventNO.equals("3201")) {
                    // Takes the text up to and including the last closing parenthesis as the
                    // JavaScript call, dropping anything after it.
                    String methodStr = getJsMethod(bufferMsg);
                    homeActivity.elementManager.loadJsMethod(methodStr);
                } else if (eventNO.equals("5003")) {
                    // In the generic case every 5003 message is applied; in the m3288 case the raw
                    // message is stored in preferences and applied only when it differs from the
                    // last one stored, so an identical repeat is ignored.
                    if (!"no_system".equals("m3288")) {
                        BroadUtil.getInstance().setC2Control(null);
                    } else {
                        SharedPreferences mSharedPreferences = getSharedPreferences("m3288", Context.MODE_PRIVATE);
                        if (!mSharedPreferences.getString("5003", "").equals(s)) {
                            mSharedPreferences.edit().putString("5003", s).apply();
                            BroadUtil.getInstance().setC2Control(null);
                        }
                    }

                } else if (eventNO.equals("5001")) {
                    //按键指令
                } else if (eventNO.equals("5049")) {
                    // Keeps only the XML part, from the first '<' to the last '>', and saves it as
                    // the management info file before power management is started from it.
                    String infoStr = getTaskContent(bufferMsg);
                    try {
                        File info = new File(InfoUtil.localManagerInfoXmlTempFilePath);
                        new XmlFileUtils().saveInfoXmlSocketStringToLocal(infoStr, info);
                        //启动电源管理
                        BroadUtil.getInstance().startManagerControl(handler, shineApp);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else if (eventNO.equals("5721")) {
                    //需要截图
                    GLog.error("收到截图:" + System.currentTimeMillis());
                    // The screenshot is taken and uploaded through the home activity, so
                    // homeActivity must already be set.
                    new ScreenCutUtil(shineApp, homeActivity).upToFtpScreencutFile();
                } else if (eventNO.equals("6100")) {
                    // The 6100 and 6300 requests carry a sub-code in the first ten characters,
                    // read with leading zeros removed, and only the listed sub-codes do anything.
                    id = getStopId(bufferMsg);
                    if(id.equals("1001")){
                        systemInfoUtil.setFtpDownLoadInfo(shineApp);
                    }else if(id.equals("1002")){
                        systemInfoUtil.setDiskInfo(shineApp);
                    }else if(id.equals("1005")){
                        BroadUtil.getInstance().setC2Control("-1");
                    }
                } else if (eventNO.equals("6300")) {
                    id = getStopId(bufferMsg);
                    if(id.equals("1020")){
                        systemInfoUtil.setSystemInfo();
                    }
                } else if (eventNO.equals("3500")) {
                    if("no_system".equals("haixin")){
                        // The first 19 characters after the event code are the server time; the
                        // clock is changed only when it is off by more than two seconds.
                        timestr = bufferMsg.substring(0, 19);
                        if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                            new SystemManager().RootCommand("date " + simpleDateFormat.parse(timestr).getTime() / 1000);
                        }
                    } else if("no_system".equals("haixin55") && HomeActivity.hotelSManager != null){
                        timestr = bufferMsg.substring(0, 19);
                        if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(simpleDateFormat.parse(timestr).getTime());
                            HomeActivity.hotelSManager.setSystemTime_Year(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                            HomeActivity.hotelSManager.setSystemTime_Hour(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        }
                    } else if("no_system".equals("m3288")){
                        timestr = bufferMsg.substring(0, 19);
                        Intent intent_time = new Intent("com.android.lango.setsystemtime");
                        intent_time.putExtra("time", simpleDateFormat.parse(timestr).getTime() + "");
                        sendBroadcast(intent_time);
                    } else if (!"no_system".equals("no_system")) {
                        timestr = bufferMsg.substring(0, 19);
                        if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                            // Parses the server text with the first format and reformats it with
                            // the second, which is the form the root date command takes.
                            String usTime = mSimpleDateFormat.format(simpleDateFormat.parse(timestr));
                            SystemManager sys = new SystemManager();
                            sys.RootCommand("date " + usTime);
                            sys.RootCommand("busybox hwclock -f /dev/rtc0 -w");
                            sys.RootCommand("busybox hwclock -f /dev/rtc1 -w");
                            if("no_system".equals("xyr")) {
                                //同步时钟发到串口
                                homeActivity.serialMain.sendTime();
                            }
                        }
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.gc();
        }
    }

    /**
     * Downloads the custom logo on a new thread and, on the main thread, installs it as the boot
     * logo on the hotel platform variant. Any error triggers another call with the attempt counter
     * raised.
     */
    private void downLogo(String url, int i) {
        Flowable.just(url)
                .subscribeOn(Schedulers.newThread())
                .map(s -> {
                    // The download writes to a fixed file name custom.jpg in the main data
                    // directory, so each new logo replaces the previous one.
                    new FtpDownLoadByJava(homeActivity).downloadFile("", url,
                            InfoUtil.localMainDir + "custom.jpg", 0, "-1");
                    return s;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if ("no_system".equals("haixin55")) {
                        boolean lg = HomeActivity.hotelSManager.setBootLogo(InfoUtil.localMainDir);
                        GLog.info("开机图片:" + InfoUtil.localMainDir + "custom.jpg" + "===" + lg);
                    }
                }, throwable -> {
                    //一个三次吧
                    int count = i + 1;
                    // Attempts are counted from 0: failures at attempts 0 and 1 retry, and the
                    // failure that raises the count to 3 stops, so the URL is tried at most three
                    // times.
                    if (count == 3) {
                        GLog.info("downLoad logo failed.");
                    } else {
                        downLogo(url, count);
                    }
                });
    }

    private void downBoot(String url) {
        // Entry point with the attempt counter starting at zero.
        downBoot(url, 0);
    }

    /**
     * Same retry scheme as downLogo, up to three tries; the mapped value is the fixed file name,
     * which the success callback uses only for logging.
     */
    private void downBoot(String url, int i) {
        Flowable.just(url)
                .subscribeOn(Schedulers.newThread())
                .map(s -> {
                    new FtpDownLoadByJava(homeActivity).downloadFile("", url,
                            InfoUtil.localMainDir + "third_party_bootvideo.mp4", 0, "-1");
                    return "third_party_bootvideo.mp4";
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if ("no_system".equals("haixin55")) {
                        boolean bm = HomeActivity.hotelSManager.setBootAnimation(InfoUtil.localMainDir);
                        GLog.info("开机视频:" + InfoUtil.localMainDir + s + "===" + bm);
                    }
                }, throwable -> {
                    //一个三次吧
                    int count = i + 1;
                    // Reaching a count of 3 ends the retries with a log line and no further
                    // download.
                    if (count == 3) {
                        GLog.info("downLoad logo failed.");
                    } else {
                        downBoot(url, count);
                    }
                });
    }

    /**
     * Inflates a gzip byte array into a string; returns null for null input or when the data is
     * not valid gzip, since the IOException is only logged.
     */
    public String gunZip(byte[] str) {
        String gzstring = null;
        if (str == null) {
            return null;
        }
        ByteArrayInputStream in = null;
        GZIPInputStream gzip = null;
        // Collects the whole decompressed payload in memory, 1 KiB at a time, before it is turned
        // into text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new ByteArrayInputStream(str);
            gzip = new GZIPInputStream(in);
            byte[] buf = new byte[1024];
            int num = -1;
            while ((num = gzip.read(buf)) != -1) {
                out.write(buf, 0, num);
            }
            // Converts the bytes with the platform default charset.
            gzstring = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return gzstring;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        // String.valueOf turns a null argument into the text "null" instead of throwing.
        for (char c : String.valueOf(value).toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Example: "Call(1);junk" gives "Call(1)"; with no ')' at all, lastIndexOf returns -1 and the
     * result is the empty string.
     */
    private String getJsMethod(StringBuffer xmlStrTxt) {
        return xmlStrTxt.substring(0, xmlStrTxt.lastIndexOf(")") + 1);
    }

    //解析开始运营文本
    private void startTextMethod(String id, String textContent) {
        // Saves and applies an incoming scrolling-text task, writing a new stamp file and
        // restarting text display only when the timestamp is new or the text file already existed.
        TextXmlFileUtils textXmlFileUtils = new TextXmlFileUtils();

        // Whether the file existed is captured before saving, because saving creates it and would
        // make the check always true afterwards.
        File f = textXmlFileUtils.getLocalTextXmlPath(id);
        boolean bl = f.exists();
        // The save replaces the file reference; a null result means nothing was written and the
        // method stops.
        f = textXmlFileUtils.saveSocketTextXMLToLocal(textContent, id);
        if (f == null) {
            return;
        }
        InfoUtil.chmodFileDir(new File(InfoUtil.localXmlTextDir));
        //解析文件得到Task
        TextUpdateInfo ts = getTextTimeStampByFile(f);
        // True when there is no stamp file for this id or its name differs from the text's
        // lastLogin value.
        boolean isAddMethod = checkNeedAddMethod(id,ts.lastLogin);
        if(isAddMethod||bl){
            //写入新的时间戳文件
            String str = InfoUtil.localPublishedXmlStampFileDir;
            // Records the new timestamp so the same text arriving again does not trigger another
            // replay.
            xmlFileUtils.mkStampFilePath(str,id, ts.lastLogin);
            replayText(ts.type);
        }
    }

    //停止运营文本
    private boolean stopTextMethod(String id) {
        //判断文件是否存在
        File fileName = new File(InfoUtil.localXmlTextDir + id + ".xml");
        // Looks for the text file first under the raw id, then under tk_ plus the numeric id,
        // deleting what it finds and restarting text display; returns false when neither exists.
        if (fileName.exists()) {
            fileName.delete();
            replayText(0);
            return true;
        } else {
            // Integer.parseInt drops leading zeros, so "00012" looks for tk_12.xml; a non-numeric
            // id throws NumberFormatException to the caller.
            fileName = new File(InfoUtil.localXmlTextDir + "tk_" + Integer.parseInt(id) + ".xml");
            GLog.info("file.path:" + fileName.getPath());
            GLog.info("file.exists:" + fileName.exists());
            if (fileName.exists()) {
                fileName.delete();
                // Alongside the text file, a tk_ file of the same number in the task XML directory
                // is removed too.
                fileName = new File(InfoUtil.localXmlFileDir + "tk_" + Integer.parseInt(id) + ".xml");
                GLog.info("file.path:" + fileName.getPath());
                GLog.info("file.exists:" + fileName.exists());
                if (fileName.exists()) {
                    fileName.delete();
                }
                replayText(0);

                return true;
            } else {
                Log.i("info", "跑马灯不存在");
                return false;
            }
        }
    }

    /**
     * 获取消息前10位中去掉前导0的ID
     */
    private String getStopId(StringBuffer str) {
        // Takes the first ten characters and strips leading zeros; for example "0000012345" gives
        // "12345". If all ten are zeros the index stays 0 and the whole ten-character string is
        // returned.
        String s = str.substring(0, 10);
        GLog.info("s:" + s);
        int id = 0;
        // Stops at the first non-zero character, whose position is where the id starts.
        for(int i = 0; i < s.length(); i++){
            if(s.charAt(i) != '0'){
                id = i;
                break;
            }
        }
        // A shorter message makes substring throw, which the callers' catch blocks handle.
        return s.substring(id);
    }


    //开始运营
    private void startTaskMethod(StringBuffer xmlStrTxt, String id) throws IOException {
        // Keeps only the XML part of the message, from the first '<' to the last '>'.
        xmlStrTxt = new StringBuffer(getTaskContent(xmlStrTxt));
        GLog.info("taskContent:" + xmlStrTxt.toString());

        //将运营源临时存储在本地
        File f = xmlFileUtils.saveXmlSocketToLocalTemp(id, xmlStrTxt.toString());

        //解析文件得到Task
        TaskUpdateInfo ts = getTimeStampByFile(f);
        // True when the task's timestamp differs from the stored stamp, that is, the task is new
        // or was updated.
        boolean isAddMethod = checkNeedAddMethod(id,ts.lastLogin);
        // True when a regular, VOD or active XML for the id is already saved locally; the type
        // argument is not used in the check.
        boolean isHasFile = checkFileExist(id,ts.type);
        // When every media file already exists locally or on a USB stick and no XML is saved yet,
        // the task may be published without any download.
        if (noDownload(id) && !isHasFile) {
            //获取安卓机下载信息
            FtpInfoUtil ftpInfomationUtil = new FtpInfoUtil();
            // Publishes directly only when the FTP task info exists and its state is "3002";
            // otherwise the code falls through to the queueing step below.
            FtpTaskXml mFtpTaskXml = ftpInfomationUtil.getFtpPublicTaskInfo(id);
            if (mFtpTaskXml != null && mFtpTaskXml.state.equals("3002")) {//待下载
                XmlFileUtils utils = new XmlFileUtils();
                int intId = Integer.parseInt(id);
                FtpInfo mFtpInfo = new FtpInfoUtil().getDownLoadSrc(id);
                utils.saveXmlFileToLocalPublish(id, ts.lastLogin);
                if (mFtpInfo.ftptask.tasktype != 3) {
                    // Ids in the range 1000000000 to 1500000000 inclusive skip saving the
                    // temporary XML; every other id saves it.
                    if (intId > 999999999 && intId <= 1500000000) {

                    }else{
                        utils.saveTempXmlFileToLocal(id, ts.lastLogin);
                    }
                    //刷新媒体资源框
                    BroadUtil.getInstance().updateMedia();
                } else {
                    if (intId > 999999999 && intId <= 1500000000) {

                    }else{
                        utils.saveTempXmlFileToLocal(id, ts.lastLogin);
                    }
                    // Task type 3 is not pushed to the media frame at once; it is scheduled
                    // through the VOD timer check instead.
                    setVodMediaTaskDuringState(id, mFtpInfo.ftptask.judgeTaskState);
                }
                return;
            }
        }
        // Queues a download when the task is new or updated, or when no local XML exists.
        if (isAddMethod || !isHasFile) {
            // Skips queueing when the same id with the same timestamp is already the active
            // download, which prevents a duplicate transfer.
            boolean isDownloading = taskTimestamp != null && !taskTimestamp.equals("0") && taskTimestamp.equals(ts.lastLogin) && taskId.equals(id);
            if (!isDownloading) {
                try {
                    // Blocks while the queue holds ten entries; an interruption is logged and the
                    // task is not queued.
                    downList.put(new String[]{id, ts.lastLogin});
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When the VOD task is outside its play window, a start timer is set so it begins later;
     * inside the window nothing is scheduled.
     */
    public void setVodMediaTaskDuringState(String id, JudgeTaskState judgeTaskState) {
        // The window check is delegated to the play-time judge using the state parsed from the
        // task.
        boolean isVodMeidaInTaskDuringTime = JudgePlayUtil.getInstance().judgeTime(judgeTaskState);
        if (!isVodMeidaInTaskDuringTime) {
            //不在播放时间段内
            Log.i("info", "当前vod插播任务定时");
            // Hands the id and its time state to the timer adjuster, which received the main
            // handler in onCreate.
            MstarTimerAdjust.getInstence().adjustTaskStartTimer(id,
                    judgeTaskState);
        }
    }

    /**
     * The type argument is not consulted; any of the three XML locations counts.
     */
    private boolean checkFileExist(String id, int type) {
        boolean xmlFile = xmlFileUtils.getLocalPath(id).exists();
        boolean vodxmlFile = xmlFileUtils.getLocalVodPath(id).exists();
        boolean activexmlFile = xmlFileUtils.getLocalActivePath(id).exists();
        return xmlFile || vodxmlFile || activexmlFile;
    }

    /**
     * A task needs processing when no stamp file exists for its id or the stamp file's name
     * differs from the given timestamp; for example a stored stamp "20" against an incoming "21"
     * returns true.
     */
    private boolean checkNeedAddMethod(String id,String timestamp){
        boolean bl = false;
        //判断是否需要执行文件下载操作
        //时间戳文件是否需要更新
        String stp = String.valueOf(id);
        // The stamp is stored as the name of a file looked up by id; null means no stamp exists.
        String fileName = StringExecuteUtil.findStampFileName(InfoUtil.localPublishedXmlStampFileDir, stp);
        if(fileName == null){
            bl = true;
        }else {
            if(!fileName.equals(timestamp)){
                bl = true;
            }
        }
        return bl;
    }

    /**
     * Parses the text XML with SAX to extract its timestamp and type; returns null when parsing
     * fails, so callers that use the result directly depend on a parsable file.
     */
    private TextUpdateInfo getTextTimeStampByFile(File file){
        TextUpdateInfo ts = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        TextLastLoginParseHandler handler = new TextLastLoginParseHandler();
        XMLReader reader = null;
        try {
            reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // Both external entity features are turned off so the parser does not fetch or read
            // external resources referenced by the XML.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputSource is = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            is = new InputSource(fis);
            reader.parse(is);
            ts = handler.getLastLogin();
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }finally{
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ts;
    }

    /**
     * Same SAX approach for task XML, extracting lastLogin and type; returns null when the reader
     * could not be created or parsing fails.
     */
    private TaskUpdateInfo getTimeStampByFile(File file){
        TaskUpdateInfo ts = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        LastLoginParseHandler handler = new LastLoginParseHandler();
        XMLReader reader = null;
        try {
            reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputSource is = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            is = new InputSource(fis);
            // Parsing is skipped when the reader could not be set up, leaving the result null.
            if(reader != null){
                reader.parse(is);
                ts = handler.getLastLogin();
            }
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }finally{
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ts;
    }

    /**
     * Returns true only if every file listed for the task exists in the local media directory or
     * in either of the two USB boot directories; an empty list also yields true.
     */
    private boolean noDownload(String id) {
        FtpInfoUtil util = new FtpInfoUtil();
        FtpInfo mFtpInfo = util.getDownLoadSrc(id);
        boolean isNoDownLoad = true;
        //判断任务所需文件是否都已存在于本地或U盘
        for (int i = 0; i < mFtpInfo.ftpPathLists.size(); i++) {
            // The three locations are checked in order and the first hit is enough for that file.
            File fileTemp = new File("/sdcard/Media/data/" + mFtpInfo.ftpPathLists.get(i).src);
            if (fileTemp.exists()) {
                //文件存在
            } else {
                fileTemp = new File("/mnt/usb/sda1/boot/data/" + mFtpInfo.ftpPathLists.get(i).src);
                if (fileTemp.exists()) {
                    //文件存在
                } else {
                    fileTemp = new File("/mnt/usb/sdb1/boot/data/" + mFtpInfo.ftpPathLists.get(i).src);
                    if (fileTemp.exists()) {
                        //文件存在
                    } else {
                        isNoDownLoad = false;
                        break;
                    }
                }
            }
        }
        // False as soon as one file is missing from all three places; the rest of the list is not
        // checked.
        return isNoDownLoad;
    }

    /**
     * The type argument is ignored; every call restarts the media text.
     */
    private void replayText(int type) {
        BroadUtil.getInstance().startMediaText();
    }
    /**
     * Reads the id as everything before the first '|' with leading zeros removed; if no '|' is
     * present, indexOf gives -1 and substring throws.
     */
    private String getTaskId(StringBuffer str) {
        // Example: "0000012345|<task/>" gives the prefix "0000012345", and stripping zeros gives
        // "12345".
        int index = str.indexOf("|");
        String s = str.substring(0, index);
        int id = 0;
        for(int i = 0; i < s.length(); i++){
            if(s.charAt(i) != '0'){
                id = i;
                break;
            }
        }
        return s.substring(id);
    }

    private String getTaskContent(StringBuffer str) {
        // Example: "12|<a>x</a>tail" yields "<a>x</a>"; with no '<' or '>', the indexes are -1 and
        // 0 and substring throws.
        return str.substring(str.indexOf("<"), str.lastIndexOf(">") + 1);
    }

    /**
     * Reads the value between the callsignvolume tags and scales it by 1.5 with integer division;
     * any failure yields -1.
     */
    private int getCallVolume(StringBuffer xmlStrTxt) {
        int callVolume = -1;
        try {
            // 16 is the length of the opening tag, so the value starts right after it.
            String v = xmlStrTxt.substring(
                    xmlStrTxt.indexOf("<callsignvolume>") + 16,
                    xmlStrTxt.indexOf("</callsignvolume>"));
            // Example: "10" gives 15 and "5" gives 7, since the division truncates.
            callVolume = (Integer.parseInt(v) * 3) / 2;
        } catch (Exception e) {
        }
        return callVolume;
    }

    //停止任务
    private boolean stopTaskMethod(String id) {
        // Stops a task by removing its published and local XML and halting playback; returns true
        // when nothing was found or the stop succeeded, and false only when deleting the local XML
        // by id reports -1.
        boolean bl = true;
        TaskUpdateInfo tts;
        // The published copy is checked first; if it is absent the local copy is tried, and if
        // neither exists there is nothing to stop.
        File file = new File(InfoUtil.localPublishedXmlFileDir + id + ".xml");
        if(!file.exists()){
            file = new File(InfoUtil.localXmlFileDir + id + ".xml");
            if(!file.exists()){
                // True here lets callers go on to delete media even though no XML existed.
                return true;
            }else {
                tts = getTimeStampByFile(file);
                if(file.exists()){
                    file.delete();
                }
            }
        }else {
            // The timestamp and type are read before the file is deleted, because the file is
            // needed for parsing.
            tts = getTimeStampByFile(file);
            file.delete();
            // A result of -1 aborts before playback is stopped and makes callers skip media
            // deletion.
            int d = xmlFileUtils.deleteLocalXmlFileById(id);
            if(d == -1){
                return false;
            }
        }
            // Whichever branch ran, any XML left in the local directory is removed too.
            File localXml = new File(InfoUtil.localXmlFileDir+id+".xml");
            if(localXml.exists()){
                localXml.delete();
            }
        Log.i("info","停止的任务类型："+tts.type);
        int temtype = tts.type;
        // Playback is stopped with argument 0 whatever the task type read above.
        BroadUtil.getInstance().stopMedia(0);
        return bl;
    }

    /**
     * Runs on a pool thread for each dequeued entry: the XML is published under its timestamp
     * first, then the FTP download service is started for the same id.
     */
    private void sendftpDownLoad(String localId, String localTimestamp) {
        // Publishing before the download starts means the published XML already exists when the
        // transfer begins.
        xmlFileUtils.saveXmlFileToLocalPublish(localId, localTimestamp);
        GLog.debug("下载3");
        BroadUtil.getInstance().startFtpDownLoadService(localId, localTimestamp);
    }

    /**
     * Runs a command in a root shell started from the absolute su path and waits for the shell to
     * exit; failures are only logged.
     */
    private void runCmd(String cmd){
        DataOutputStream os = null;
        try {
            // The command and an exit are written to the shell's standard input, so the shell ends
            // after running the one command and waitFor can return.
            Process process = Runtime.getRuntime().exec("/system/bin/su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }finally{
            if(os != null)
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Same as runCmd, but su is resolved through the search path instead of a fixed location.
     */
    private void runSuCmd(String cmd){
        DataOutputStream os = null;
        try {
            Process process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }finally{
            if(os != null)
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * MQTT counterpart of socketThread.run: the id and payload arrive already split, so no prefix
     * parsing is needed. After any handled or unknown event except 1001, 1002 and 1020, an
     * acknowledgement is published; an exception skips the acknowledgement.
     */
    public void receiveMessage(String eventNO, String id, String msg, String topic) {
        try {
            // MQTT ids are used exactly as received, without the zero-stripping applied on the
            // socket path.
            if (eventNO.equals("3102")) {//运营xml文本停止
                stopTextMethod(id);
            } else if (eventNO.equals("3101")) {//运营xml文本开始
                //xml内容处理
                startTextMethod(id, msg);
            } else if (eventNO.equals("3003")) {//运营停止任务
                // Same stop sequence as the socket handler's 3003 branch: cancel the active
                // transfer if it is this task, drop it from the queue, delete the temporary and
                // local XML, then delete media.
                boolean isRename = false;
                if (taskTimestamp != null && !"0".equals(taskTimestamp)) {
                    if (taskId.equals(id)) {
                        isRename = true;
                    }

                }
                if (isRename) {
                    BroadUtil.getInstance().stopFtpDownLoadService();
                    FtpDownLoad.cancelTimer();
                    BroadUtil.getInstance().ftpRemove();
                    GLog.info("FtpDownloadService.downFlg false");
                    FtpDownloadService.downFlg = false;
                }
                // Only the first matching queued entry is removed; an empty queue afterwards also
                // clears the download flag.
                for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
                    if (id.equals(BroadUtil.dlOrderList.get(i).id)) {
                        BroadUtil.dlOrderList.remove(i);
                        if (BroadUtil.dlOrderList.size() == 0) {
                            GLog.info("FtpDownloadService.downFlg false");
                            FtpDownloadService.downFlg = false;
                        }
                        break;
                    }
                }
                // The temporary XML goes first so the task cannot be republished from it.
                xmlFileUtils.deleteLocalXmlTempFileById(id);
                if (stopTaskMethod(id)) {
                    FtpElementDeleteExecute ftpE = new FtpElementDeleteExecute();
                    ftpE.doDeleteMethod();
                }
            } else if (eventNO.equals("3002")) {
                // Stops playback only; files stay, and a running or queued download is recorded in
                // downStop.
                stopTaskMethod(id);
                String ftpId = taskId;
                String ftpTimestr = taskTimestamp;
                GLog.info("stopStrId:" + id + "---ftpId:" + ftpId + "---ftpTimestr:" + ftpTimestr);
                //通过Id判断，目前运营源正在下载的正式素材
                boolean downing = (ftpTimestr != null && !"0".equals(ftpTimestr) && ftpId.equals(id));
                //下载列表是否在下载其任务
                for(int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
                    if(id.equals(BroadUtil.dlOrderList.get(i).id)) {
                        GLog.info("isDownloading");
                        downing = true;
                        break;
                    }
                }
                GLog.info("downing:" + downing);
                // The downStop list is changed under its own lock because pool threads may handle
                // several messages at once.
                if (downing) {
                    //正在下载时将ID存入downStop做标记
                    synchronized (downStop) {
                        // The lock covers the add only.
                        downStop.add(id);
                    }
                }
            } else if (eventNO.equals("3001")) {//运营开始任务
                // The same lock makes the contains-and-remove pair a single step against
                // concurrent 3002 messages.
                synchronized (downStop) {
                    if (downStop.contains(id)) {
                        downStop.remove(id);
                    }
                }
                //解压并处理xml内容
                String xml = gunZip(Base64.decode(msg, 0));
                // Payloads for 3001 are Base64-encoded gzip; a payload that fails to inflate makes
                // gunZip return null, and the StringBuffer construction below then throws into the
                // catch.
                GLog.info("xml:" + xml);
                // Wrapping the text in a StringBuffer lets the socket-path helper startTaskMethod
                // be reused unchanged.
                StringBuffer xmlStr = new StringBuffer(xml);
                // The id comes from the MQTT message, not from the XML text.
                startTaskMethod(xmlStr, id);
            } else if (eventNO.equals("3201")) {
                // The payload is wrapped as a JavaScript string literal and passed to Call, so
                // quotes or brackets in the message cannot break out of the call.
                homeActivity.elementManager.loadJsMethod("Call(" + jsString(msg) + ")");
            } else if (eventNO.equals("3202")) {
                // Forwards an arbitrary MQTT message and its topic to the page as a JSON event
                // named mqtt with action receive.
                WebMqttSend send = new WebMqttSend();
                send.topic = topic;
                send.message = msg;
                // Each field is serialised as a JSON string; String.valueOf turns a null field
                // into "null" first.
                String content = "{\"message\":" + JSON.toJSONString(String.valueOf(send.message)) +
                        ",\"topic\":" + JSON.toJSONString(String.valueOf(send.topic)) + "}";
                // The inner JSON is embedded as a string value, so the page receives content as
                // text it must parse again.
                String payload = "{\"name\":\"mqtt\"" +
                        ",\"action\":\"receive\"" +
                        ",\"content\":" + JSON.toJSONString(content) + "}";
                // The finished JSON is passed as an escaped JavaScript string literal to the
                // page's android function.
                homeActivity.elementManager.loadJsMethod("android(" + jsString(payload) + ")");
            } else if (eventNO.equals("3203")) {
                // Fixed notifications telling the page that the MQTT connection was established or
                // lost; they carry no message data.
                homeActivity.elementManager.loadJsMethod("android('{\"name\":\"mqtt\"" +
                        ",\"action\":\"connected\"" +
                        ",\"content\":\"connected\"}')");
            } else if (eventNO.equals("3204")) {
                homeActivity.elementManager.loadJsMethod("android('{\"name\":\"mqtt\"" +
                        ",\"action\":\"connectionLost\"" +
                        ",\"content\":\"connectionLost\"}')");
            } else if (eventNO.equals("5003")) {
                // Unlike the socket path, every 5003 message is applied without comparing it with
                // a stored copy.
                BroadUtil.getInstance().setC2Control(null);
            } else if (eventNO.equals("5049")) {
                GLog.info("xml:" + msg);
                // Keeps only the XML part of the payload before saving it as the management info
                // file.
                String infoStr = getTaskContent(new StringBuffer(msg));
                try {
                    File info = new File(InfoUtil.localManagerInfoXmlTempFilePath);
                    new XmlFileUtils().saveInfoXmlSocketStringToLocal(infoStr, info);
                    //启动电源管理
                    BroadUtil.getInstance().startManagerControl(handler, shineApp);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else if (eventNO.equals("5721")) {
                GLog.error("收到截图:" + System.currentTimeMillis());
                new ScreenCutUtil(shineApp, homeActivity).upToFtpScreencutFile();
            } else if (eventNO.equals("1001")) {
                // These three requests answer through the MQTT manager, which is why they receive
                // no generic acknowledgement below.
                systemInfoUtil.setFtpDownLoadInfo(mqttManager);
            } else if (eventNO.equals("1002")) {
                systemInfoUtil.setDiskInfo(mqttManager);
            } else if (eventNO.equals("1020")) {
                systemInfoUtil.setSystemInfo(mqttManager);
            } else if (eventNO.equals("3500")) {
                // The time sits at characters 5 to 23 of the payload, 19 characters matching the
                // yyyy-MM-dd HH:mm:ss pattern; a shorter payload throws into the catch.
                String timestr = msg.substring(5, 24);
                //不同项目时间调整方式不同
                if ("no_system".equals("haixin")) {
                    // The clock is changed only when local and server time differ by more than
                    // 2000 ms, so small drift does not trigger a clock change.
                    if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                        new SystemManager().RootCommand("date " + simpleDateFormat.parse(timestr).getTime() / 1000);
                    }
                } else if ("no_system".equals("haixin55") && HomeActivity.hotelSManager != null) {
                    if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(simpleDateFormat.parse(timestr).getTime());
                        try{
                            HomeActivity.hotelSManager.setSystemTime_Year(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                            HomeActivity.hotelSManager.setSystemTime_Hour(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        }catch (NoSuchMethodError e){
                            e.printStackTrace();
                        }
                    }
                } else if ("no_system".equals("chuangwei")) {
                    if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                        // Sets the wall clock directly through AlarmManager.setTime with the
                        // parsed epoch milliseconds.
                        long when = simpleDateFormat.parse(timestr).getTime();
                        ((AlarmManager) getSystemService(ALARM_SERVICE)).setTime(when);
                    }
                } else if ("no_system".equals("m3288")) {
                    // This variant always broadcasts the parsed time in milliseconds as text,
                    // without the two-second check.
                    Intent intent_time = new Intent("com.android.lango.setsystemtime");
                    intent_time.putExtra("time", simpleDateFormat.parse(timestr).getTime() + "");
                    sendBroadcast(intent_time);
                } else if (!"no_system".equals("no_system")) {
                    // Generic branch: sets the clock through a root shell and writes it to both
                    // hardware clock devices.
                    if (Math.abs(System.currentTimeMillis() - simpleDateFormat.parse(timestr).getTime()) > 2 * 1000) {
                        // Parses the server text and reformats it to the MMddHHmmyy.ss form for
                        // the date command.
                        String usTime = mSimpleDateFormat.format(simpleDateFormat.parse(timestr));
                        SystemManager sys = new SystemManager();
                        sys.RootCommand("date " + usTime);
                        sys.RootCommand("busybox hwclock -f /dev/rtc0 -w");
                        sys.RootCommand("busybox hwclock -f /dev/rtc1 -w");
                    }
                }
            } else if (eventNO.equals("3501")) {
                //清空任务xml并删除素材
                File taskXml = new File(InfoUtil.localXmlTempFileDir);
                // Deletes every file directly inside the temporary task XML directory;
                // subdirectories are not descended into.
                if (taskXml.exists()) {
                    File[] files = taskXml.listFiles();
                    for (File f : files) {
                        f.delete();
                    }
                }
                // The local task XML directory is emptied the same way, after which the media is
                // deleted and playback stopped.
                taskXml = new File(InfoUtil.localXmlFileDir);
                if (taskXml.exists()) {
                    File[] files = taskXml.listFiles();
                    for (File f : files) {
                        f.delete();
                    }
                }
                // Media deletion runs after the XML files are gone.
                FtpElementDeleteExecute ftpE = new FtpElementDeleteExecute();
                ftpE.doDeleteMethod();
                BroadUtil.getInstance().stopMedia(0);
            } else if (eventNO.equals("3601")) {
                //下载logo
                downLogo(msg, 0);
            } else if (eventNO.equals("3602")) {
                //下载开机动画
                downBoot(msg);
            }

            // Acknowledges every other event code with "00", even unrecognised ones.
            if(!eventNO.equals("1001")
                    &&!eventNO.equals("1002")
                    &&!eventNO.equals("1020")) {
                    MQTTInfoBean info = new MQTTInfoBean();
                    info.eventNO = eventNO;
                    info.msg = "00";
                    info.id = id;
                    // Example: a MAC of aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF, which is both the
                    // mac field and part of the publish topic.
                    info.mac = InfoUtil.macAddress.replace(":", "").toUpperCase();
                    String sendData = JSON.toJSONString(info);
                    // The acknowledgement topic contains the device's own normalised MAC, so each
                    // device publishes to its own path.
                    mqttManager.send(sendData, "/0102/0001/shinemds/" + info.mac + "/pub");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 短信发送
     * @param phoneNumber
     *            --接受短信的电话
     * @param content
     *            --短信内容
     */
    public void sendSMS(String phoneNumber, String content) {
        // 获取短信管理器   
        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        // 创建发送意图  
        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        //发送广播
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,sentIntent, 0);
        //信息接收器.
        registerReceiver(new BroadcastReceiver(){
            // Unregisters itself on the first sent-status broadcast, so for a message split into
            // several parts only the first part's result is logged.
            @Override
            public void onReceive(Context arg0, Intent arg1){
                // Unregistering inside onReceive keeps one receiver from piling up per call of
                // sendSMS.
                SocketServerService.this.unregisterReceiver(this);
                GLog.info("result:" + getResultCode());
                switch(getResultCode()){
                    case Activity.RESULT_OK:
                        GLog.info("短信发送成功。");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        break;
                }
            }
        }, new IntentFilter("SENT_SMS_ACTION") );
        //创建接受短信意图.
        Intent deliverIntent = new Intent("DELIVERED_SMS_ACTION");
        // Both PendingIntents use request code 0 with fixed actions, so every part of the message
        // shares them.
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);
        //发送接受意图
        registerReceiver( new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1){
                SocketServerService.this.unregisterReceiver(this);
                GLog.info("收信人已经成功接收.");
            }
        }, new IntentFilter("DELIVERED_SMS_ACTION"));
        // 如果内容超长分多次发送  
        ArrayList<String> smsList = smsManager.divideMessage(content);
        // divideMessage splits content longer than one SMS into parts, and each part is sent
        // separately with the same status intents.
        for(String sms : smsList){
            GLog.info("开始发送短信");
            // A null service centre address makes the platform use the device's default.
            smsManager.sendTextMessage(phoneNumber, null, sms, sentPI, deliverPI);
        }
    }
}
