package shine.shineplayer.mqtt;

import java.util.ArrayList;

/**
 * Filled by fastjson from the $SYS/license payload; field names follow the JSON keys.
 */
public class LicenseBean {
    public int id;
    public int customer_id;
    public String create_time;
    public ArrayList<ProductBean> product = new ArrayList<ProductBean>();
}
