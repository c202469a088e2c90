package shine.shineplayer.mqtt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ResponseBody;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.http.MediaInterface;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.SystemManager;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.server.UpToShowClientSyncInfoThread;

/**
 * Wraps one MqttClient with manual 60 s reconnects. Device topics are subscribed only after the
 * license check in doCheck passes.
 */
public class MQTTManager {
    String department = "0";
    MqttClient client;
    private MqttDefaultFilePersistence defaultFile;
    private MqttConnectOptions mqttConnectOptions;
    private static final String userName = "shine";
    private static final String pw = "<MQTT_PASSWORD>";
    String ip = "";
    String mac = "";
    Handler handler;
    private int index = 0;

    ArrayList<String> topics = new ArrayList<>();
    String mqttUrl = "";
    SocketServerService socketServerService;
    Disposable disLost;
    private String bedMQTTFile;

    public MQTTManager(SocketServerService socketServerService, String ip, String mac){
        this.ip = ip;
        // The MAC is used as the client id and inside topic names, so "aa:bb:cc" becomes "AABBCC".
        this.mac = mac.replace(":","").toUpperCase();
        this.socketServerService = socketServerService;
        bedMQTTFile = socketServerService.getFilesDir().toString()+"/bedMqttFile";
        GLog.info("this.mac:"+this.mac);
    }

    public void connect(String url,int port,Handler handler){
        GLog.info("connect:"+url+"== 1883");
        if(null==url || "".equals(url)){
            return;
        }
        this.handler = handler;
        mqttUrl = "ssl://"+url+":1883";
        GLog.info("connect....");
        // The persistence directory is keyed by index, which stays 0 within this class.
        File bedFile = new File(bedMQTTFile+"/"+index+"/");
        if(!bedFile.exists()){
            bedFile.mkdirs();
            // The chmod runs on its own thread. The 1 s sleep blocks the caller, but nothing waits
            // for the command to finish.
            new Thread(()->new SystemManager().RootCommand("chmod -R 777 "+bedFile.getPath())).start();
            SystemClock.sleep(1000);
        }
        defaultFile = new MqttDefaultFilePersistence(bedFile.getPath());
        initMqtt();
    }

   /**
    * The topic is recorded before subscribing, so connectComplete restores it even if this
    * subscribe fails. Only MqttException is caught, so client must already exist.
    */
   public boolean addSubscribeToTopic(String topic){
       GLog.info("subscribeToTopic:"+topic);
       if(!topics.contains(topic)){
           topics.add(topic);
       }
       try {
           client.subscribe(topic,1);
       }catch(MqttException e){
           GLog.info("topic error:"+topic);
           e.printStackTrace();
           return false;
       }
       return true;
    }

    /**
     * Unlike addSubscribeToTopic, this does not add to topics, so the subscription is lost on
     * reconnect unless it is issued again.
     */
    final void subscribeToTopic(String topic){
        GLog.info("subscribeToTopic:"+topic);
        try {
            client.subscribe(topic,1);
        }catch(MqttException e){
            GLog.info("topic error:"+topic);
            e.printStackTrace();
        }
    }

    /**
     * When there is no connected client, the message is dropped without notice. QoS 1, not
     * retained.
     */
    public void send(String info,String topic){
        GLog.info("send string:"+info+"== topic:"+topic);
        try {
            if(client != null && client.isConnected()) {
                MqttMessage msg = new MqttMessage();
                msg.setPayload(info.getBytes());
                msg.setQos(1);
                msg.setRetained(false);
                client.publish(topic, msg);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * topics is kept, so a later initMqtt resubscribes everything.
     */
    public void close(){
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        GLog.info("network close.");
    }

    /**
     * The topic leaves the resubscribe list even if unsubscribe throws.
     */
    public boolean disSubscribe(String topic){
        topics.remove(topic);
        try {
            if (client != null) {
                client.unsubscribe(topic);
            }
            GLog.info("unsubscribe:" + topic);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    Disposable disposable;
    private Disposable onTimeDisposable;

    /**
     * Only one pending check exists at a time. After 60 s, initMqtt runs only if a client exists
     * and is still disconnected; on error the check is scheduled again.
     */
    final void doReConnect(){
        if(null!=disLost){
            disLost.dispose();
            disLost = null;
        }
        disLost = Flowable.just("")
                .delay(60,TimeUnit.SECONDS)
                .observeOn(Schedulers.io()).filter(new Predicate<String>() {
                    @Override
                    public boolean test(String data) throws Exception {
                        if(null!=client && !client.isConnected()){
                            return true;
                        }
                        return false;
                    }
                })
                .subscribe((data)->{
                    GLog.info("doReConnect....");
                    initMqtt();
                },(throwable)->{
                    doReConnect();
                });
    }

    /**
     * Each call builds a new client. Automatic reconnect is off because doReConnect handles
     * retries. With a clean session the broker keeps no subscriptions, so connectComplete must
     * restore them.
     */
    private void initMqtt(){
        mqttConnectOptions = new MqttConnectOptions();

        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setUserName(userName);
        mqttConnectOptions.setPassword(pw.toCharArray());
        mqttConnectOptions.setConnectionTimeout(60);
        mqttConnectOptions.setKeepAliveInterval(60);

        try {
            if (client != null) {
                try {
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            //여설정,데이터를 DefaultFilePersistence 에 보존한다
            client = new MqttClient(mqttUrl, mac, defaultFile);
            client.setCallback(new MqttCallbackExtended() {

                @Override
                public void connectionLost(Throwable cause) {
                    GLog.info("mqttAndroidClient connectionLost.");
                    GLog.info("60秒后重新连接.");
                    MQTTInfoBean info = new MQTTInfoBean();
                    info.eventNO = "3204";
                    info.msg = "connectionLost";
                    Message msg = handler.obtainMessage();
                    msg.obj = info;
                    msg.sendToTarget();
                    doReConnect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    GLog.info(topic);
                    GLog.info("message:" + new String(message.getPayload()));
                    try {
                        if (handler !=  null) {
                            String info = new String(message.getPayload());
                            // This device's Call topic and any /0401/0400/ topic become event
                            // 3201; /0201/0200/ topics become 3202. Both keep the topic name.
                            if(topic.equals("/0303/0300/shinemds/"+mac+"/Call")
                              || topic.startsWith("/0401/0400/") ){
                                MQTTInfoBean info1 = new MQTTInfoBean();
                                info1.eventNO= "3201";
                                info1.msg = info;
                                info1.topic = topic;
                                Message msg = handler.obtainMessage();
                                msg.obj = info1;
                                msg.sendToTarget();
                            }else if(topic.startsWith("/0201/0200/")){
                                MQTTInfoBean info1 = new MQTTInfoBean();
                                info1.eventNO= "3202";
                                info1.msg = info;
                                info1.topic = topic;
                                Message msg = handler.obtainMessage();
                                msg.obj = info1;
                                msg.sendToTarget();
                            }else if(topic.equals("$SYS/license")){
                                GLog.info("message:"+ info);
                                try {
                                    LicenseBean bean = JSON.parseObject(info, LicenseBean.class);
                                    if(bean.product != null && bean.product.size() > 0) {
                                        for (ProductBean prod : bean.product) {
                                            if (prod.product_id == 1) {
                                                checkProduct(prod.expired_date);
                                                return;
                                            }
                                        }
                                    }
                                    doFinishTask();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }else {
                                // Any action other than "connected", including null, is forwarded.
                                // "connected" is answered with this device's ip and MAC instead.
                                MQTTInfoBean bean = JSON.parseObject(info, MQTTInfoBean.class);
                                if(bean != null && (bean.action == null || !bean.action.equals("connected"))) {
                                    Message msg = handler.obtainMessage();
                                    msg.obj = bean;
                                    msg.sendToTarget();
                                }else if(bean != null && bean.action != null && bean.action.equals("connected")){
                                    SendInfoBean sendInfo = new SendInfoBean();
                                    sendInfo.setAction("connected");
                                    sendInfo.setIp(ip);
                                    sendInfo.setMac(mac);
                                    send(JSON.toJSONString(sendInfo), "/0102/0001/shinemds/" + mac + "/pub");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    GLog.info("mqttAndroidClient deliveryComplete.");
                }

                @Override
                public void connectComplete(boolean b, String s) {
                    GLog.info("mqttAndroidClient connectComplete.  "+client.isConnected()+" == "+b);
                    GLog.info("mqttAndroidClient connect"+mqttUrl+" success");
                    try {
                        client.unsubscribe("/0001/+/shinemds/" + mac + "/sub");
                        client.unsubscribe("/0001/+/shinemds/platform/broadcast");
                        client.unsubscribe("/0101/+/shinemds/" + mac + "/sub");
                        client.unsubscribe("/0101/+/shinemds/platform/broadcast");
                        client.unsubscribe("/0303/+/shinemds/" + mac + "/Call");
                    }catch(MqttException e){
                        e.printStackTrace();
                    }finally {
                        GLog.info("topics.length:" + topics.size());
                        for (String s1 : topics) {
                            subscribeToTopic(s1);
                        }
                        MQTTInfoBean info = new MQTTInfoBean();
                        info.eventNO = "3203";
                        info.msg = "connected";
                        Message msg = handler.obtainMessage();
                        msg.obj = info;
                        msg.sendToTarget();
                        // Subscribed last; the license reply drives checkProduct or doFinishTask.
                        subscribeToTopic("$SYS/license");
                        // Connected, so the pending 60 s reconnect check is no longer needed.
                        if (null != disLost) {
                            disLost.dispose();
                            disLost = null;
                        }
                        // send connect to ip
                        SendInfoBean sendInfo = new SendInfoBean();
                        sendInfo.setAction("connected");
                        if (InfoUtil.selfIp == null || InfoUtil.selfIp.equals("")) {
                            InfoUtil.selfIp = getIpAddress(socketServerService);
                        }
                        sendInfo.setIp(InfoUtil.selfIp);
                        sendInfo.setMac(mac);
                        send(JSON.toJSONString(sendInfo), "/0102/0001/shinemds/" + mac + "/pub");
                    }
                    // Replaces any earlier pending sync, so quick repeated connects start one sync
                    // thread 5 s after the last connect.
                    if(null!=disposable && !disposable.isDisposed()){
                        disposable.dispose();
                    }
                    disposable = Flowable.just("")
                            .delay(5,TimeUnit.SECONDS)
                            .subscribe((data)->{
                                new UpToShowClientSyncInfoThread(socketServerService).start();
                            },(throwable)->{
                                throwable.printStackTrace();
                            });
                }
            });
            // A doReConnect is scheduled on success too. Its filter finds the client connected and
            // does nothing, unless connectComplete has already disposed it.
            mqttConnectOptions.setSocketFactory(getSocketFactory(InfoUtil.ca, InfoUtil.crt, InfoUtil.key, InfoFile.password));
            client.connect(mqttConnectOptions);
            doReConnect();
        }catch(Exception e){
            e.printStackTrace();
            doReConnect();
        }
    }

    /**
     * TLS连接：ca证书校验服务器，客户端证书与PKCS#8私钥（PEM文件）向服务器表明身份
     */
    private static SSLSocketFactory getSocketFactory(String caPath, String crtPath, String keyPath, String password) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        try (FileInputStream in = new FileInputStream(caPath)) {
            trustStore.setCertificateEntry("ca", cf.generateCertificate(in));
        }
        Certificate crt;
        try (FileInputStream in = new FileInputStream(crtPath)) {
            crt = cf.generateCertificate(in);
        }
        byte[] pemBytes = new byte[(int) new File(keyPath).length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(keyPath))) {
            in.readFully(pemBytes);
        }
        String pem = new String(pemBytes, "UTF-8");
        byte[] der = android.util.Base64.decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), 0);
        PrivateKey key = KeyFactory.getInstance(crt.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[]{crt});
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    // 获取IPv4地址
    public String getIpAddress(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            GLog.info("info.getType():"+info.getType());
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                try {
                    Enumeration<NetworkInterface> en = null;
                    en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                @SuppressLint("WifiManagerLeak")
                WifiManager wifiManager = (WifiManager) ShineApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return intIP2StringIP(wifiInfo.getIpAddress());
            }
        }
        return "";
    }

    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) +
                "." +
                (ip >> 24 & 0xFF);
    }

    /**
     * Prefers server time and falls back to the device clock if the request fails. The raw time
     * string is forwarded as "3500|" + timeStr. A null body or unparsable time ends without any
     * check.
     */
    final void checkProduct(String endTime){
        Retrofit retrofit = socketServerService.retrofit;
        MediaInterface retrofitInterface = retrofit.create(MediaInterface.class);
        Call<ResponseBody> req = retrofitInterface.getServerTime();
        req.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody body = response.body();
                    String timeStr = body.string();
                    socketServerService.receiveMessage("3500","","3500|"+timeStr,"");
                    SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    doCheck(endTime, bartDateFormat.parse(timeStr).getTime());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GLog.info("取得不到服务器时间.");
                try {
                    doCheck(endTime, System.currentTimeMillis());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    // 终了时间取得
    private void doCheck(String endTime, long serverTime) throws Exception{
        // 'Z' is matched as a literal, so endTime is read in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
        Date date = sdf.parse(endTime);
        // 32 hours after the expiry date
        long time = date.getTime() + 115200000L;
        // 32 * 3,600,000 ms = 115,200,000. An expiry at 00:00 stays valid until 08:00 the next
        // day.
        if (time <= serverTime) {
            doFinishTask();
        } else {
            subscribeToTopic("/0001/+/shinemds/" + mac + "/sub");
            subscribeToTopic("/0001/+/shinemds/platform/broadcast");
            subscribeToTopic("/0101/+/shinemds/" + mac + "/sub");
            subscribeToTopic("/0101/+/shinemds/platform/broadcast");
            subscribeToTopic("/0303/+/shinemds/" + mac + "/Call");
            subscribeToTopic("/0401/0400/shinemds/"+ mac +"/Call");
            // The end timer fires when the 32 h grace ends, measured from serverTime.
            if(null != onTimeDisposable){
                onTimeDisposable.dispose();
            }
            onTimeDisposable = Flowable.just("")
                    .delay(time - serverTime,TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((data)->{
                        doFinishTask();
                    }, Throwable::printStackTrace);
            new UpToShowClientSyncInfoThread(socketServerService).start();
        }
    }


    // 终了时间
    final void doFinishTask(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                File dirs = new File(InfoUtil.localXmlDir);
                delFile(dirs);
                SystemClock.sleep(1500);
                BroadUtil.getInstance().stopMedia(0);
                BroadUtil.getInstance().startMediaText();
            }
        }.start();
    }

    // 定义递归方法，参数传入要递归的File对象
    private void delFile(File file) {
        // 使用file对象的listFiles()获取所有的子目录或文件的File对象
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        // 循环遍历File数组
        for (File file1 : files) {

            // 判断file1是否为文件夹
            if (file1.isDirectory()) {

                // 是文件夹，递归删除该文件夹中的所有内容，传入file1
                delFile(file1);

            } else {

                // 文件，直接删除
                file1.delete();
            }
        }
    }

}
