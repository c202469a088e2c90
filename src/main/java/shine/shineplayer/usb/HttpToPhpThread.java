/*
 * Reports a storage path and its free-space text for this device and task to the server's
 * uploadspaceuse.php endpoint. The report is a single form POST run on a low-priority background
 * thread.
 */
package shine.shineplayer.usb;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import shine.shineplayer.InfoUtil;

public class HttpToPhpThread extends Thread
{
	private String mac;
	private String path;
	private String availeValue;
	private HttpService httpService;
	private String id;
	public HttpToPhpThread(String mac, String path, String availeValue,String id)
	{

		this.mac = mac;
		this.path = path;
		this.availeValue = availeValue;
		this.httpService = new HttpService();
		this.id=id;
	}

	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// This thread was built without a Runnable, so Thread.run does nothing here.
		super.run();
		postToPhpStorgeLow(mac, path, availeValue,id);
	}

	public void postToPhpStorgeLow(String mac, String path, String availeValue,String id)
	{
		try
		{
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("mac", mac));
			params.add(new BasicNameValuePair("data", path));
			params.add(new BasicNameValuePair("value", availeValue));
			params.add(new BasicNameValuePair("taskId", id));
			String httpSrc = InfoUtil.getHttpSrc();
			String httpUrl = httpSrc + "interface/xmlparam/uploadspaceuse.php";
			// The response is discarded and any IOException is ignored, so the caller gets no
			// confirmation that the report arrived.
			httpService.getEntity(httpUrl, params, httpService.MEHOT_POST);
		}
		catch (IOException e)
		{

		}
	}
}
