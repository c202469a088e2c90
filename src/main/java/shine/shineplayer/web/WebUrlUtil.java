/*
 * Classifies a configured web URL and picks what to load. URLs tagged all_WebPlayInLanShine are
 * online pages: escaped ampersands are decoded and the device MAC is appended. Other .html/.htm
 * URLs map to a file in the local html directory, marked offline or needing download depending on
 * whether that file exists. Anything else loads unchanged with type 0.
 */
package shine.shineplayer.web;

import java.io.File;

import shine.shineplayer.InfoUtil;

public class WebUrlUtil {

    public final int webType_other = 0;
    public final int webType_offline = 1;                               //断网版本，离线其他网站保存的网页
    public final static int webType_offline_NeedDown = 2;               //断网版本，需要下载到本地的html网址
    public final static int webType_online = 3;                         //在线网址，此只读模块，输入输出
    public final static int webType_online_NeedTouch = 4;               //在线网址，此模块可输入

    public WebUrlInfo getWebUrlInfo(String urlStr) {
        WebUrlInfo webUrlInfo = new WebUrlInfo();

        boolean b = false;
        // The marker may follow '?', '&amp;amp;' or '&amp;', depending on how many times the URL
        // was HTML-escaped.
        if (urlStr.contains("?name=all_WebPlayInLanShine") ||
                urlStr.contains("&amp;amp;name=all_WebPlayInLanShine") ||
                urlStr.contains("&amp;name=all_WebPlayInLanShine")) {
            b = true;
        }
        boolean isHtmlPageUrl = false;
        if (urlStr.endsWith(".html") || urlStr.endsWith(".htm")) {
            isHtmlPageUrl = true;
        }

        if (b) {
            boolean bt = false;
            if (urlStr.contains("?clientType=shineprint") ||
                    urlStr.contains("&amp;amp;clientType=shineprint") ||
                    urlStr.contains("&amp;clientType=shineprint")) {
                bt = true;
            }
            if (bt) {
                webUrlInfo.webType = webType_online_NeedTouch;
            } else {
                webUrlInfo.webType = webType_online;
            }
            //兼容问题&amp;替换为&
            if(urlStr.contains("&amp;amp;")){
                urlStr = urlStr.replaceAll("&amp;amp;","&");
            }
            if(urlStr.contains("&amp;")){
                urlStr = urlStr.replaceAll("&amp;","&");
            }
            //末尾添加mac地址，格式替换"："为"-"
            webUrlInfo.loadUrl = urlStr + "&mac=" + InfoUtil.macAddress.replaceAll(":", "-");

        } else {
            if (isHtmlPageUrl) {
                File file = HtmlFileUtils.getInstance().getLocalHtmlFile(urlStr);
                if (file.exists()) {
                    webUrlInfo.loadUrl = "file://" + file.getPath();
                    webUrlInfo.webType = webType_offline;
                } else {
                    webUrlInfo.loadUrl = "file://" + file.getPath();
                    webUrlInfo.webType = webType_offline_NeedDown;

                }
            }
        }
        // Reached only for untagged URLs that are not .html/.htm, which load as given.
        if (webUrlInfo.loadUrl == null) {
            webUrlInfo.loadUrl = urlStr;
        }

        return webUrlInfo;
    }
}
