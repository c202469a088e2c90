/*
 * Holds a path and an int array; no method here uses them.
 */
package shine.shineplayer.web;

public class LiveBean {

    public String path;
    public int[] array;
}
