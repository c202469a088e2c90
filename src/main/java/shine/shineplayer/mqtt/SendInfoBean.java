/*
 * A plain bean with a getter and setter per field; every field starts null until set, and nothing
 * is checked.
 */
package shine.shineplayer.mqtt;

/**
 * 连接后发给服务器的设备信息：动作、IP与MAC
 */
public class SendInfoBean {
    private String action;
    private String ip;
    private String mac;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
