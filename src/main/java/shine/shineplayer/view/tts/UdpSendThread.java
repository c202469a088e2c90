/*
 * Sends one fixed-size UDP datagram holding a text string to the local host on InfoUtil.TTS_PORT,
 * on its own thread.
 */
package shine.shineplayer.view.tts;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import shine.shineplayer.InfoUtil;

public class UdpSendThread extends Thread{
    private byte[] buffer;
    private static final int BUFFER_SIZE = 1024;
    private String string;
    public UdpSendThread(String string) {
        super();
        buffer  = new byte[BUFFER_SIZE];
        this.string = string;
    }

    /**
     * 创建一个1024字节的String
     * @param string
     * @return
     * 	返回创建的String
     */
    private String get1024String(String string){
        // Pads with 1024 spaces, then cuts to 1024 characters: "abc" becomes "abc" plus 1021
        // spaces, and a longer string loses everything past character 1024.
        StringBuffer buffer = new StringBuffer(string);
        for (int i = 0; i < BUFFER_SIZE; i++) {
            buffer.append(' ');
        }

        return buffer.substring(0, BUFFER_SIZE);
    }
    @Override
    public void run() {
        super.run();
        try {
            DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);
            String xmlStr = get1024String(string);
            Log.i("info","----"+string);
            // getBytes uses the platform charset, and setLength below sends exactly the first 1024
            // bytes, which for multi-byte text may end part-way through a character.
            packet.setData(xmlStr.getBytes());
            packet.setLength(BUFFER_SIZE);
            packet.setPort(InfoUtil.TTS_PORT);
            InetAddress address = InetAddress.getLocalHost();
            packet.setAddress(address);
            packet.setAddress(address);
            // A fresh socket is used per send and closed even if send throws; all errors are only
            // printed.
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.send(packet);
            } finally {
                socket.close();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
