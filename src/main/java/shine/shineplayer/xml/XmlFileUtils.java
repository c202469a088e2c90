/*
 * Keeps XML files in several local directories, keyed by id, and a JSON record of file sizes keyed
 * by source string. Incoming XML text is first written to a temp copy by saveXmlSocketToLocalTemp.
 * The save methods then copy that temp file into the local, active or published directory and
 * replace the id's stamp file, named {dir}{id}_{time}, so at most one stamp per id is left by this
 * code. Per-id paths go through fileInDir, which rejects names that resolve outside their
 * directory. The size record is created by writeJsFile, merged by updateJsFile, read by readJsFile
 * and pruned by remove, all on the path in InfoUtil.remoteSrcSizeInfoJSFilePath.
 */
package shine.shineplayer.xml;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.ftpdownload.DownloadInfo;

public class XmlFileUtils {


    // 创建一个标记文件
    // 存储位置：{whichpath}{xmlId}_{time}
    public boolean mkStampFilePath(String whichpath,String xmlId,String time){
        // The old stamp for this id is removed first, so a later time replaces the earlier one
        // rather than adding a second. For example, whichpath "/s/", xmlId "12" and time "1700"
        // leave only "/s/12_1700".
        delStampFile(whichpath, xmlId);
        File file = fileInDir(whichpath, xmlId + "_" + time);
        boolean create;
        try {
            // createNewFile returns false when a file of that name already exists, and that false
            // is passed back to the caller.
            create = file.createNewFile();
        	return create;
        } catch (IOException e) {
            e.printStackTrace();
            create = false;
            return create;
        }

    }

    // delete the temporary local file by id
    public boolean deleteLocalXmlTempFileById(String id) {
        // getLocalTempPath creates an empty file when none exists, so the file is present before
        // the delete runs.
        File del = getLocalTempPath(id);
        boolean deleted =del.delete();//true为成功
        String name =del.getAbsolutePath();
        return deleted;
    }

    /**
     *get the local temp path of file ,accroding the xml file id that user given
     *<br>
     *if the file does not exist,then it will automatically create 
     *
     */
    public File getLocalTempPath(String id) {
        // If the directory or the file is missing, each is created on this call. Even a read-only
        // caller such as getStrContent therefore leaves an empty "<id>.xml" behind. A
        // createNewFile failure is only printed, and the File is returned anyway.
        File file = fileInDir(InfoUtil.localXmlTempFileDir, id + ".xml");
        File mediaFile = new File(InfoUtil.localXmlTempFileDir);
        if (!mediaFile.exists()) {
            mediaFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Copies each ".xml" file in localXmlFileDir into both the temp and the published directories,
     * overwriting any earlier copy. Nothing happens if the source directory does not exist.
     */
    public void saveXmlsToLocalTemps() throws IOException {
    	final File srcDir = new File(InfoUtil.localXmlFileDir);
		if(!srcDir.exists()){
			return;
		}
        File[] listFiles = srcDir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                // Null entries and names without the ".xml" suffix are skipped. Names come from
                // the directory listing, so the paths are joined directly and not passed through
                // fileInDir.
                if (file != null && file.getName().endsWith(".xml")) {
                    // 存在，则不创建
                    // 文件不存在，则创建
                    File dea_Temp = new File(InfoUtil.localXmlTempFileDir + file.getName());// store
                                                                                               // temp
                                                                                               // src
                    File src_Temps = new File(InfoUtil.localPublishedXmlFileDir + file.getName());// store
                                                                                                      // permanent
                                                                                                      // src
                    
                    File localPublishMediaFile = new File(InfoUtil.localXmlTempFileDir);
                    if (!localPublishMediaFile.exists()) {
                        // mkdir creates only the last path level, so the parent of
                        // localXmlTempFileDir must already exist.
                        localPublishMediaFile.mkdir();

                    }
                    File localMediaFile = new File(InfoUtil.localPublishedXmlFileDir);
                    if (!localMediaFile.exists()) {
                        localMediaFile.mkdir();

                    }
                    if (!dea_Temp.exists()) {
                        dea_Temp.createNewFile();

                    }
                    if (!src_Temps.exists()) {
                        src_Temps.createNewFile();
                    }
                    copySrcFileToDes(file, dea_Temp);
                    copySrcFileToDes(file, src_Temps);
                    File channelPublishVideosFile = new File(InfoUtil.localXmlDir);
                     // The permissions of localXmlDir are reapplied after each copied file, not
                     // once at the end.
                     InfoUtil.chmodFileDir(channelPublishVideosFile);
                }
            }
        }

    }

    /**
     * Streams the source into the destination in 1 KB blocks, truncating the destination first. An
     * IOException is printed and ends the copy early. Each close is tried on its own, so a failure
     * closing one stream does not stop the other from being closed. A stream that was never opened
     * ends up in those catch blocks as well.
     */
    public void copySrcFileToDes(File src_file, File des_file) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src_file);
            out = new FileOutputStream(des_file);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            in.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 
     * Save the string s to the temporary xml file of xmlId
     * 
     * @param xmlId
     * @param s
     * @throws IOException
     */
    public File saveXmlSocketToLocalTemp(String xmlId, String s) throws IOException {
        // The temp file and its directory are created if needed. The FileOutputStream below then
        // truncates it, so a null s leaves an empty file.
        File file = getLocalTempPath(xmlId);
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
        try {
            if (s != null) {
                // 某些特殊符号需要进行处理，需切换为转移符号再进行存储
                if (s.contains("&")) {
                    // Every '&' is rewritten, including one that already starts an entity such as
                    // "&amp;". The text is written with the platform default charset.
                    s = s.replaceAll("&", "&amp;");
                }
                out.write(s);
            }
        } finally {
            out.close();
        }
        return file;

    }

    /**
     * Loads the bundled asset "index.html" from the app's assets as one string. readInputStream
     * closes the stream.
     */
    public String readAssetsHtmlFile(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("index.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readInputStream(inputStream);
    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset. It
     * returns null after an IOException. The input stream is closed here in every case, so callers
     * must not read from it afterwards.
     */
    public String readInputStream(InputStream inputStream) {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outs.write(buf, 0, len);
            }
            return outs.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                outs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }




    /**
     * Reads the first line of the temporary xml file of xmlId
     * 
     * @return String
     */
    public String getStrContent(String xmlId) {
        // Stays null when the file is empty, because readLine returns null at end of file. It also
        // stays null when opening or reading fails.
        String strcontent = null;
        BufferedReader is = null;
        try {
            File file = getLocalTempPath(xmlId);
            is = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 1024 * 10);
            strcontent = is.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strcontent;
    }

    /**
     * Unlike saveXmlSocketToLocalTemp, the text is written as given, with no '&' escaping. The
     * target file is truncated even when s is null.
     */
    public void saveInfoXmlSocketStringToLocal(String s, File file) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
        if (s != null) {

            out.write(s);
        }
        out.close();

    }

    /**
     * Copies the temp "<id>.xml" into the published directory, then writes a stamp in
     * localPublishedXmlStampFileDir. The temp directory is created here, but the published
     * directory is not. If that directory is missing, opening the output throws. The error is
     * printed and no stamp is written.
     */
    public void saveXmlFileToLocalPublish(String xmlId, String time) {

        File dir = new File(InfoUtil.localXmlTempFileDir);
        if (!dir.exists()) {
            dir.mkdirs();

        }
        File oldfile = fileInDir(InfoUtil.localXmlTempFileDir, xmlId + ".xml");
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File newfile = fileInDir(InfoUtil.localPublishedXmlFileDir, xmlId + ".xml");
            in = new FileInputStream(oldfile);
            out = new FileOutputStream(newfile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // This line is reached only after every byte has been copied, so a failed copy never
            // gets a fresh stamp.
            mkStampFilePath(InfoUtil.localPublishedXmlStampFileDir, xmlId, time);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the temp "<id>.xml" into localActiveXmlFileDir, then replaces the id's stamp in
     * localXmlStampFileDir.
     */
    public void saveTempActiveXmlFileToLocal(String xmlId, String time) {
        File oldfile = fileInDir(InfoUtil.localXmlTempFileDir, xmlId + ".xml");
        File newfile;
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            newfile = fileInDir(InfoUtil.localActiveXmlFileDir, xmlId + ".xml");

            in = new FileInputStream(oldfile);
            out = new FileOutputStream(newfile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // Both streams are closed before the stamp is written. The repeated close in finally
            // has no effect on an already closed stream, as Closeable specifies.
            in.close();
            out.close();

            mkStampFilePath(InfoUtil.localXmlStampFileDir, xmlId, time);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as saveTempActiveXmlFileToLocal, but the destination is localXmlFileDir. Both methods
     * share localXmlStampFileDir, so a stamp for one id is replaced by either method.
     */
    public void saveTempXmlFileToLocal(String xmlId, String time) {
        FileInputStream in = null;
        FileOutputStream out = null;
        File oldfile = fileInDir(InfoUtil.localXmlTempFileDir, xmlId + ".xml");
        File newfile;
        try {
            newfile = fileInDir(InfoUtil.localXmlFileDir, xmlId + ".xml");
            in = new FileInputStream(oldfile);
            out = new FileOutputStream(newfile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
            mkStampFilePath(InfoUtil.localXmlStampFileDir, xmlId, time);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * GetLocalActiveFileNameByActiveId
     * 
     * @param activeId
     * @return String
     */
    public String getLocalActiveFileNameByActiveId(String activeId) {
        // Throws NumberFormatException for a non-integer id. For example, "1000000005" gives 6, so
        // the name is "theme-6". Ids below 999999999 give a negative number.
        int id = Integer.parseInt(activeId) - 999999999;
        return "theme-" + Integer.toString(id);
    }

    /**
     * GetLocalActiveXmlFileByActiveId
     * 
     * @param activeId
     * @return File
     */
    public File getLocalActiveXmlFileByActiveId(String activeId) {
        return fileInDir(InfoUtil.localActiveXmlFileDir, activeId + ".xml");
    }

    /**
     * DeleteLocalPublishedXmlFileById
     * 
     * @param xmlId
     * @return boolean
     */
    public boolean deleteLocalPublishedXmlFileById(String xmlId) {
        // The stamp in localPublishedXmlStampFileDir is deleted even when the file delete fails.
        // The return value reflects only the XML file.
        File file = fileInDir(InfoUtil.localPublishedXmlFileDir, xmlId + ".xml");
        boolean del = file.delete();// true为成功
        delStampFile(InfoUtil.localPublishedXmlStampFileDir, xmlId);
        return del;
    }

    /**
     * DeleteLocalActiveXmlFileById
     * 
     * @param activeId
     * @return boolean
     */
    public boolean deleteLocalActiveXmlFileById(String activeId) {
        // Uses the raw activeId as the file name, not the "theme-" name from
        // getLocalActiveFileNameByActiveId.
        File file = getLocalActiveXmlFileByActiveId(activeId);
        boolean del = file.delete();// true为成功
        delStampFile(InfoUtil.localXmlStampFileDir, activeId);
        return del;
    }

    /**
     * DelFile
     * 
     * @param file
     * @return boolean
     */
    private boolean delFile(File file) {
        // Checks existence first, so false means either "not there" or "delete failed". The caller
        // cannot tell the two apart.
        if (file.exists()) {
            return file.delete();// true为成功
        } else {
            return false;
        }
    }

    /**
     * Builds dir + name and makes sure the result lies inside the folder of dir
     */
    private static File fileInDir(String dir, String name) {
        // May throw IllegalArgumentException, and callers do not catch it. Any id that reaches
        // this method must be checked before use.
        File file = new File(dir + name);
        try {
            // Appending "x" and taking the parent gives the directory that dir names when dir ends
            // with a separator. For "/data/xml/", that is "/data/xml". Canonicalising resolves
            // "..", "." and symlinks on both sides.
            String base = new File(dir + "x").getAbsoluteFile().getParentFile().getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/xml2/a.xml" from passing as
            // inside "/data/xml". For example, name "../a.xml" resolves to "/data/a.xml", fails
            // the prefix test and is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }

    /**
     * deleteLocalXmlFileById
     * 
     * @param xmlId
     * @return int
     */
    public int deleteLocalXmlFileById(String xmlId) {
        // The stamp and all three copies are deleted unconditionally. The return value only
        // reports which deletion succeeded first.
        delStampFile(InfoUtil.localXmlStampFileDir, xmlId);
        boolean dele_local = delFile(getLocalPath(xmlId));
        boolean dele_vod = delFile(getLocalVodPath(xmlId));
        boolean dele_active = delFile(getLocalActivePath(xmlId));

        // Returns the first match in the order local, vod, active. For example, when only the vod
        // and active files existed, all three deletes run and the result is 1. If none existed,
        // the result is -1.
        if (dele_local) {
            return 0;
        } else if (dele_vod) {
            return 1;
        } else if (dele_active) {
            return 2;
        } else
            return -1;

    }

    /**
     * GetLocalVodPath
     * 
     * @param xmlId
     * @return File
     */
    public File getLocalVodPath(String xmlId) {
        return fileInDir(InfoUtil.localVodXmlFileDir, xmlId + ".xml");
    }

    /**
     * GetLocalActivePath
     * 
     * @param xmlId
     * @return File
     */
    public File getLocalActivePath(String xmlId) {
        return fileInDir(InfoUtil.localActiveXmlFileDir, xmlId + ".xml");
    }

    private void delStampFile(String whichpath, String xmlId) {
        // delete the temporary local file by id_oringin mark file
        String activeStampFile = StringExecuteUtil.findStampFileName(whichpath, xmlId);
        // The result is discarded. The call only validates that xmlId stays inside whichpath,
        // throwing IllegalArgumentException otherwise.
        fileInDir(whichpath, xmlId);
        File file = fileInDir(whichpath, activeStampFile);
        // The delete result is ignored, so a missing stamp is not an error.
        file.delete();
    }

    public File getLocalPath(String id) {
        return fileInDir(InfoUtil.localXmlFileDir, id + ".xml");
    }

    public File getLocalPublishPath(String id) {
        return fileInDir(InfoUtil.localPublishedXmlFileDir, id + ".xml");
    }
    
    
    /**
     * On first use, creates the manager directory (setting its permissions only when newly made)
     * and the empty size file, then writes the whole map. Otherwise, the existing file is merged
     * with the map.
     */
    public void writeOrUpdateJsFile(HashMap<DownloadInfo,Long> remoteSrcSizeInfos){
        String srcSizeInfoJSPathStr = InfoUtil.remoteSrcSizeInfoJSFilePath;
        File srcSizeInfoJSFile = new File(srcSizeInfoJSPathStr);
        if(!srcSizeInfoJSFile.exists()){
            File managerDir = new File(InfoUtil.localManagerInfoXmlDir);
            if (!managerDir.exists()) {
                managerDir.mkdirs();
                InfoUtil.chmodFileDir(managerDir);
            }
            try {
                srcSizeInfoJSFile.createNewFile();
                writeJsFile(remoteSrcSizeInfos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            updateJsFile(remoteSrcSizeInfos);
        }
    }
    
    /**
     * if the src js file do not exists,then use this func to write the given hashmap to it
     */
    @SuppressWarnings("rawtypes")
    private void writeJsFile(HashMap<DownloadInfo, Long> srcSizeInfos) {
        // Resulting format: {"filesize":[{"src1":size1},{"src2":size2}]}. There is one single-key
        // object per map entry, in HashMap iteration order.
        JSONObject jsObject = new JSONObject();
        JSONArray jsArray = new JSONArray();
        Iterator iter = srcSizeInfos.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry)iter.next();
            DownloadInfo key = (DownloadInfo)entry.getKey();
            long val = (Long)entry.getValue();
            JSONObject entryObj =  new JSONObject();
            try {
                // Only the DownloadInfo's src string is stored, so two keys with the same src give
                // two array entries with that name.
                entryObj.put(key.src, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsArray.put(entryObj);
        }
            try {
                jsObject.put("filesize", jsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        
        PrintStream ps = null;
        try {
            String srcSizeInfoJSPathStr = InfoUtil.remoteSrcSizeInfoJSFilePath;
            // FileOutputStream truncates the file, so the written text replaces all earlier
            // content.
            ps = new PrintStream(new FileOutputStream(srcSizeInfoJSPathStr));
            ps.print(jsObject.toString());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }finally{
            if(ps != null){
                ps.close();
            }
        }
    }
    
    
    @SuppressWarnings({ "rawtypes", "resource", "unchecked" })
    private void updateJsFile(HashMap<DownloadInfo, Long> srcSizeInfos){
    
        //src map 
        HashMap<DownloadInfo,Long> srcSizeInfosMap = (HashMap<DownloadInfo,Long>)srcSizeInfos.clone();
        try {
            String srcSizeInfoJSPathStr = InfoUtil.remoteSrcSizeInfoJSFilePath;
            FileInputStream fis = new FileInputStream(srcSizeInfoJSPathStr);
            String jsStrContent = readInputStream(fis);
            JSONObject jsonObject = new JSONObject(jsStrContent);
            JSONArray jsonArr = jsonObject.getJSONArray("filesize");
            // Each stored entry is matched to the first DownloadInfo whose src equals its key. A
            // differing size is overwritten. The matched key is then dropped from the copy, so the
            // same info cannot also be appended later. Stored entries with no match are kept
            // unchanged.
            for(int i=0;i<jsonArr.length();i++){
                JSONObject jobj = jsonArr.getJSONObject(i);
                Iterator iter = jobj.keys();
                // each entry holds a single src -> size pair
                if(iter.hasNext()){
                    String key = (String)iter.next();
                    long val = jobj.getLong(key);
                    DownloadInfo match = null;
                    for (DownloadInfo info : srcSizeInfosMap.keySet()) {
                        if (key.equals(info.src)) {
                            match = info;
                            break;
                        }
                    }
                    if(match != null){
                        long FileSize = srcSizeInfosMap.get(match);
                        if(val!=FileSize){
                            // jobj is the same object held inside jsonArr and jsonObject, so this
                            // edit appears in the text written below.
                            jobj.put(key, FileSize);
                        }
                        srcSizeInfosMap.remove(match);
                    }
                }
            }
            // Keys still left are new sources and are appended. For example, a file with
            // {"a":10},{"b":5} merged with a→12 and c→7 becomes {"a":12},{"b":5},{"c":7}.
            Iterator skeys = srcSizeInfosMap.keySet().iterator();
            while(skeys.hasNext()){
                DownloadInfo newkey = (DownloadInfo)skeys.next();
                long val = srcSizeInfosMap.get(newkey);
                JSONObject entry = new JSONObject();
                entry.put(newkey.src, val);
                jsonArr.put(entry);
            }
            // readInputStream has already closed fis, so this close has no effect. The file is
            // opened again for writing only after reading has finished.
            fis.close();
            PrintStream ps =  new PrintStream(new FileOutputStream(srcSizeInfoJSPathStr));
            ps.print(jsonObject.toString());
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @SuppressWarnings({ "rawtypes", "resource" })
    public HashMap<String,Long> readJsFile(){
        // Returns null when the size file does not exist, and a map (possibly empty) when it does.
        HashMap<String,Long> szInfos = null;
        String srcSizeInfoJSPathStr = InfoUtil.remoteSrcSizeInfoJSFilePath;
        File srcSizeInfoJSFile = new File(srcSizeInfoJSPathStr);
        if(srcSizeInfoJSFile.exists()){
            szInfos = new HashMap<String,Long>();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(srcSizeInfoJSPathStr);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String jsStrContent = readInputStream(fis);
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                JSONObject jsonObject = new JSONObject(jsStrContent);
                JSONArray jsonArr = jsonObject.getJSONArray("filesize");
                // Only the first key of each entry is read, and empty objects are skipped. A
                // source listed twice keeps its later size. After a parse error, the entries read
                // up to that point stay in the returned map.
                for(int i=0;i<jsonArr.length();i++){
                    JSONObject jobj = jsonArr.getJSONObject(i);
                    Iterator iter = jobj.keys();
                    if(iter.hasNext()){
                        String key = (String)iter.next();
                        long val = jobj.getLong(key);
                        szInfos.put(key, val);
                    }
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
             
        }
        return szInfos;
    }
    
    @SuppressWarnings("rawtypes")
    public void remove(ArrayList<String> srcs) {
        FileInputStream fis = null;
        
        String srcSizeInfoJSPathStr = InfoUtil.remoteSrcSizeInfoJSFilePath;
        try {
            
            fis = new FileInputStream(srcSizeInfoJSPathStr);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String jsStrContent = readInputStream(fis);
       
        // A new object and array are built, and only entries that are kept are copied into them.
        // Entries not listed in srcs keep their original order.
        JSONObject tmpjsonObject = new  JSONObject();//用于写入的js对象
        JSONArray tmpjsonArr = new JSONArray();//用于写入的js数组
        
        try {
            JSONObject jsonObject = new JSONObject(jsStrContent);
            JSONArray jsonArr = jsonObject.getJSONArray("filesize");
            for(int i=0;i<jsonArr.length();i++){
                JSONObject jobj = jsonArr.getJSONObject(i);
                Iterator iter = jobj.keys();
                if(iter.hasNext()){
                    String key = (String)iter.next();
                    long val = jobj.getLong(key);
                    if(srcs.contains(key)){
                        // This clears a dropped entry in place. That entry is not put into
                        // tmpjsonArr, so it does not reach the output either way.
                        jobj.remove(key);
                    }else{
                        tmpjsonArr.put(jobj);
                    }
                }
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrintStream ps = null;
        try {
            // The file is rewritten even when parsing stopped part way, holding only the entries
            // kept before the error. If nothing was kept, it becomes {"filesize":[]}.
            ps = new PrintStream(new FileOutputStream(InfoUtil.remoteSrcSizeInfoJSFilePath));
            tmpjsonObject.put("filesize", tmpjsonArr);
            ps.print(tmpjsonObject.toString());
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(ps!=null){
                ps.close();
            }
        }
        
    }


}
