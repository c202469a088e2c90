/*
 * Writes a text XML string to a file named after a text id under InfoUtil.localXmlTextDir, and
 * builds that file's path.
 */
package shine.shineplayer.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shine.shineplayer.InfoUtil;

/**
 * 描述：xml文本文件的本地存储工具类
 */

public class TextXmlFileUtils {
    /**
     * 获取本地xml文本文件显示地址
     */
    public File getLocalTextXmlPath(String textIdString){
       // Plain concatenation, so for id "12" the file is localXmlTextDir followed directly by
       // "12.xml".
       String path= InfoUtil.localXmlTextDir+textIdString+".xml";
        return new File(path);
    }

    public File saveSocketTextXMLToLocal(String info,String textString){//处理显示文本xml文件
        File localTextXmlDir=new File(InfoUtil.localXmlTextDir);
        if (!localTextXmlDir.exists()) {
            localTextXmlDir.mkdirs();
        }
        File xmlFile = getLocalTextXmlPath(textString);
        FileOutputStream fos=null;
        try {
            fos =new FileOutputStream(xmlFile);
            // getBytes uses the platform default charset, and an existing file is overwritten.
            fos.write(info.getBytes());
        } catch (IOException e1) {
            e1.printStackTrace();
            // A partly written file is deleted and null is returned, so callers must check for
            // null.
            xmlFile.delete();
            return null;
        }finally{
            try{
                if (fos !=null){
                    fos.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return  xmlFile; // 保存到本地
    }
}
