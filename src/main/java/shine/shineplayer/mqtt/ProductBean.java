package shine.shineplayer.mqtt;

/**
 * One licensed product; only product_id 1 triggers the expiry check.
 */
public class ProductBean {
    public int product_id;
    public String expired_date;
}
