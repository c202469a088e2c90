package shine.shineplayer.mqtt;

/**
 * Fixed device file paths for the CA, client certificate and key, plus a key password.
 */
public class InfoFile {
    public static final String ca = "/extdata/work/show/ca.crt";
    public static final String crt = "/extdata/work/show/shine_client.crt";
    public static final String key = "/extdata/work/show/shine_client.pem";
    public static final String password = "";
}
