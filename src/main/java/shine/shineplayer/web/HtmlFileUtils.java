package shine.shineplayer.web;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.usb.HttpService;

public class HtmlFileUtils {

    private static HtmlFileUtils Utils;

    private HttpService httpService;

    private HtmlFileUtils() {
        httpService = new HttpService();
    }

    public static HtmlFileUtils getInstance() {
        if (Utils == null) {
            Utils = new HtmlFileUtils();
        }
        return Utils;
    }

    public String saveWeatherPageFileToLocal(String resUrlPath) {
        GLog.debug("resUrlPath:" + resUrlPath);
        File file = getLocalWeatherHtmlPath(resUrlPath);
        if (file.exists()) {
            file.delete();
        }
        File rootPathFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf("/") + 1));
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream input = null;
        PrintWriter pw = null;
        BufferedReader in = null;
        try {
            input = httpService.getHttpStream(resUrlPath, null, 1);
            if (input != null) {
                String line;
                in = new BufferedReader(new InputStreamReader(input, "utf-8"), 1024 * 10);
                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8")));
                line = in.readLine();
                while (line != null) {
                    pw.println(line);
                    line = in.readLine();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }


    public String saveHtmlPageFileToLocal(String resUrlPath) {
        File file = getCopyLocalHtmlFile(resUrlPath);
        Log.e("htmlpage", "" + file.getName());
        if (file.exists()) {
            file.delete();
        } else {
            try {
                file.createNewFile();
                InfoUtil.chmodFileDir(file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        InputStream input = null;
        PrintWriter pw = null;
        BufferedReader in = null;
        try {
            input = httpService.getHttpStream(resUrlPath, null, 1);
            Log.i("info", "input:" + input);
            if (input != null) {
                String line;
                in = new BufferedReader(new InputStreamReader(input, "utf-8"), 1024 * 10);
                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8")));
                line = in.readLine();
                Log.i("info", "line:" + line);
                Pattern patternIframe = null;
                Matcher matcherIframe = null;
                Pattern patternImgSrc = null;
                Matcher matcherImgSrc = null;
                ArrayList<String> resArrays = new ArrayList<String>();
                while (line != null) {
                    patternIframe = Pattern.compile("(<\\s*iframe\\s+(?:[^\\s>]\\s*){0,})src\\s*=\\s*(\"|'|)([^\u0002\\s>]*)\\2((?:\\s*[^\\s>]){0,}\\s*>)");
                    matcherIframe = patternIframe.matcher(line);
                    while (matcherIframe.find()) {
                        resArrays.add(matcherIframe.group(3));
                    }

                    patternImgSrc = Pattern.compile("(<\\s*img\\s+(?:[^\\s>]\\s*){0,})src\\s*=\\s*(\"|'|)([^\u0002\\s>]*)\\2((?:\\s*[^\\s>]){0,}\\s*>)");
                    matcherImgSrc = patternImgSrc.matcher(line);
                    while (matcherImgSrc.find()) {
                        String msrc = matcherImgSrc.group(3);
                        resArrays.add(msrc);
                    }
                    pw.println(line);
                    line = in.readLine();
                }
                saveExtralHtmlFileToLocal(resArrays,resUrlPath);
            }
            //下载完成后再，将名字修改一下
            File localFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".temp")));
            file.renameTo(localFile);
            file = localFile;
            InfoUtil.chmodFileDir(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }

    private void saveExtralHtmlFileToLocal(ArrayList<String> resources,String resUrlPath) {
        if (resources != null && resources.size() > 0) {
            for (String url : resources) {
                String resPath = resUrlPath.substring(0, resUrlPath.lastIndexOf("/") + 1) + url;
                File file = getLocalHtmlFile(resPath);
                InputStream input = null;
                FileOutputStream out = null;
                try {
                    input = httpService.getHttpStream(resPath, null, 1);
                    if (input != null) {
                        out = new FileOutputStream(file);
                        byte[] buffer = new byte[1024 * 10];
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e("htmlpage", "网页下载完成");
    }

    public File getLocalWeatherHtmlPath(String resUrlPath) {
        String[] urlInfoArrays = resUrlPath.split("&");
        String mid = urlInfoArrays[0].substring(urlInfoArrays[0].indexOf("?mid=") + "?mid=".length());
        String tplid = urlInfoArrays[1].substring(urlInfoArrays[1].indexOf("tplid=") + "tplid=".length());
        String fileName = new File("mid_" + mid + "tplid_" + tplid + ".xml").getName();
        return new File(InfoUtil.localWeatherHtmlFileDir + fileName);
    }

    public File getLocalHtmlFile(String resUrlPath) {
        String fileName = resUrlPath.substring(resUrlPath.lastIndexOf("/") + 1);
        return new File(InfoUtil.localHtmlFileDir + fileName);

    }

    public File getCopyLocalHtmlFile(String resUrlPath) {
        String fileName = resUrlPath.substring(resUrlPath.lastIndexOf("/") + 1);
        return new File(InfoUtil.localHtmlFileDir + fileName + ".temp");
    }

    /**
     * @Description: 清空保存的天气端元素网页
     */
    public void deleteLocalWeatherHtmls() {
        File mFile = new File(InfoUtil.localWeatherHtmlFileDir);
        if (mFile.exists()) {
            File[] files = mFile.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * @Description: 删除早期网页下载缓存的文件
     */
    public void deleteLocalHtmls_old() {
        File mFile = new File(InfoUtil.localHtmlFileDir);
        if (mFile.exists()) {
            File[] files = mFile.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

}
