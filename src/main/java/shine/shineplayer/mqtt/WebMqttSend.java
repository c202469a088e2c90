package shine.shineplayer.mqtt;

/**
 * Plain holder pairing a topic with its message text.
 */
public class WebMqttSend {
    public String topic = "";
    public String message = "";
}
