/*
 * Holds a list of Bt entries, each pairing a feature string with an rfid string.
 */
package shine.shineplayer;

import java.util.ArrayList;

public class Info {
    public class Bt {
        public String feature;
        public String rfid;
    }

    public ArrayList<Bt> bts = new ArrayList<Bt>();

}
