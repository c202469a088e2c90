/*
 * Result of getWebUrlInfo: the URL to load and its webType code.
 */
package shine.shineplayer.web;

public class WebUrlInfo {

    public String loadUrl;
    public int webType;
}
