package shine.shineplayer.mqtt;

/**
 * Posted to the handler as msg.obj; eventNO marks the locally raised events.
 */
public class MQTTInfoBean {
    public String action = "";
    public String id;
    public String mac;
    public String msg;
    public String eventNO;
    public String topic = "";
}
