/*
 * Applies a newly received control file. xmlParseAndCompareMethod parses the temp file and
 * compares it with the previously saved file. It nulls out every value whose timestamp matches,
 * then makes the temp file the new saved copy. run then applies the roll height and hands the
 * trimmed ControlXml to ManagerControlThread on shineApp.threadPool, along with the handler.
 * Nothing happens when no temp file exists.
 */
package shine.shineplayer.phpsync;

import android.os.Handler;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;

public class ManageInfoParserThread implements Runnable {

	private ShineApp shineApp;
	
	/**
	 * Not used here except to be passed on to ManagerControlThread.
	 */
	private Handler handler;
	
	public ManageInfoParserThread(Handler handler, ShineApp shineApp) {
		this.handler = handler;
		this.shineApp = shineApp;
	}

	@Override
	public void run() {
		ControlXml controlXml = xmlParseAndCompareMethod();
		if(controlXml != null) {
			String roll_height = controlXml.roll_height;
            if(roll_height != null) {
                // Non-numeric text is skipped, so ManagerControlThread is still started.
                try {
                    int rollHigh = Integer.parseInt(roll_height);
                    // Applied here, before ManagerControlThread is queued.
                    BroadUtil.getInstance().mediaTextHeight(rollHigh);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
			// Receives the object with unchanged values already nulled, so it only sees what
			// differs from the saved file.
			shineApp.threadPool.execute(new ManagerControlThread(controlXml, handler, shineApp));
		}
	}

    /**
     * Returns null when no temp file exists. It also returns null when the temp file fails to
     * parse, but that file is still moved into place. Otherwise it returns the temp contents with
     * unchanged values removed.
     */
    private ControlXml xmlParseAndCompareMethod() {
        File localControlVerTextXml = null;
        File templocalControlVerTextXml = new File(InfoUtil.localManagerInfoXmlTempFilePath);
        ControlXml tempControlXml = null;
		if(templocalControlVerTextXml.exists()) {
			try {
		        tempControlXml = new ManageInfoParser().parserLocalFile(templocalControlVerTextXml);
            }catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		    localControlVerTextXml = new File(InfoUtil.localManagerInfoXmlFilePath);
	        // Comparison happens only when a saved file exists. On first run every parsed value is
	        // returned.
	        if(tempControlXml != null && localControlVerTextXml.exists()) {
	            ControlXml localcontrolXml = null;
	            ManageInfoParser equipmentXmlParser = new ManageInfoParser();
	            try {
	            	localcontrolXml = equipmentXmlParser.parserLocalFile(localControlVerTextXml);
	            	
	    			String qtWebDemoanVTimestamp = tempControlXml.qtWebDemoanVTimestamp;
	    			String localqtWebDemoanVTimestamp = localcontrolXml.qtWebDemoanVTimestamp;
	    			// Example: a temp timestamp of "6" against a saved "5" keeps the value, and
	    			// "5" against "5" drops it. A temp timestamp of null always keeps the value.
	    			if(qtWebDemoanVTimestamp != null && qtWebDemoanVTimestamp.equals(localqtWebDemoanVTimestamp)) {
	    				tempControlXml.qtWebDemoanVertcialShow = null;
	    			}
	    			
	    			String roll_heightTimestamp = tempControlXml.roll_heightTimestamp;
	    			String localroll_heightTimestamp = localcontrolXml.roll_heightTimestamp;
	    			if(roll_heightTimestamp != null && roll_heightTimestamp.equals(localroll_heightTimestamp)) {
	    				tempControlXml.roll_height = null;
	    			}
	    			
					// manualVol stays even when unchanged: it is the mode that new volume values apply in.
	    			
					String systemvolumeTimestamp = tempControlXml.systemvolumeTimestamp;
					String localsystemvolumeTimestamp = localcontrolXml.systemvolumeTimestamp;
					if(systemvolumeTimestamp != null && systemvolumeTimestamp.equals(localsystemvolumeTimestamp)) {
					    tempControlXml.systemvolume = null;
					}

					String Keymd5Timestamp = tempControlXml.Keymd5Timestamp;
					String localKeymd5Timestamp = localcontrolXml.Keymd5Timestamp;
					if(Keymd5Timestamp != null && Keymd5Timestamp.equals(localKeymd5Timestamp)) {
						tempControlXml.Keymd5 = null;
					}

					String volumeControlTimestamp = tempControlXml.volumeControlTimestamp;
					String localvolumeControlTimestamp = localcontrolXml.volumeControlTimestamp;
					if(volumeControlTimestamp != null && volumeControlTimestamp.equals(localvolumeControlTimestamp)) {
						// The timestamp is non-null only if readTask entered the branch that also
						// created the list, so the list exists here.
						tempControlXml.volumeControlLists.clear();
						tempControlXml.volumeControlLists = null;
					}
					
					String c2ControlTimestamp = tempControlXml.c2ControlTimestamp;
					String localc2ControlTimestamp = localcontrolXml.c2ControlTimestamp;
					if(c2ControlTimestamp != null && c2ControlTimestamp.equals(localc2ControlTimestamp)) {
						tempControlXml.c2ControlLists.clear();
						tempControlXml.c2ControlLists = null;
					}
					
					String screenControlTimestamp = tempControlXml.screenControlTimestamp;
					String localscreenControlTimestamp = localcontrolXml.screenControlTimestamp;
					if(screenControlTimestamp != null && screenControlTimestamp.equals(localscreenControlTimestamp)) {
						tempControlXml.screenControlLists.clear();
						tempControlXml.screenControlLists = null;
					}

					String ftpControlTimestamp = tempControlXml.ftpControlTimestamp;
					String localftpControlTimestamp = localcontrolXml.ftpControlTimestamp;
					if(ftpControlTimestamp != null && ftpControlTimestamp.equals(localftpControlTimestamp)) {
						tempControlXml.ftpControlLists.clear();
						tempControlXml.ftpControlLists = null;
					}

					String terminaltype = tempControlXml.terminaltype;
					String localterminaltype = localcontrolXml.terminaltype;
					// terminaltype has no timestamp, so it is compared by its own text.
					if(terminaltype != null && terminaltype.equals(localterminaltype)) {
						tempControlXml.terminaltype = null;
					}

	            } catch (XmlPullParserException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // The old saved file is removed so the temp file can take its name and serve as the
	        // baseline for the next comparison. This also happens when parsing failed.
	        if(localControlVerTextXml.exists()) {
	        	localControlVerTextXml.delete();
	        }
            templocalControlVerTextXml.renameTo(localControlVerTextXml);
	        return tempControlXml;
		}
		// No temp file means nothing new to apply, so run does nothing.
		return null;
    }

}
