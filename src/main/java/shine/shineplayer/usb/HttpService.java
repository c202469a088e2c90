/*
 * Wraps Apache HttpClient: getEntity sends one GET or POST with name/value parameters and returns
 * the response body only for status 200, and the other helpers read that entity. Each helper
 * accepts a null entity and returns 0 or null, so a non-200 reply flows through as null rather
 * than as an exception.
 */
package shine.shineplayer.usb;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpService {
	public static final int MEHOT_GET=1;
	public static final int MEHOT_POST=2;
	/**
	 * mehot selects MEHOT_GET or MEHOT_POST, and a new DefaultHttpClient is created for every
	 * call.
	 */
	public HttpEntity getEntity(String path,ArrayList<BasicNameValuePair> params,int mehot) throws IOException{
		HttpClient client = new DefaultHttpClient();
		HttpUriRequest request=null;
		switch (mehot) {
		case MEHOT_GET:
			StringBuilder builder = new StringBuilder(path);
			if(params!=null && !params.isEmpty()){
				builder.append('?');
				for(BasicNameValuePair pair: params){
					builder.append(pair.getName()).append('=').append(pair.getValue()).append('&');
				}
				builder.deleteCharAt(builder.length() - 1);
			}
			request = new HttpGet(builder.toString());
			break;
		case MEHOT_POST:
			request = new HttpPost(path);
			if(params!=null && !params.isEmpty()){
				// POST sends the parameters as a UTF-8 form-encoded body instead of in the URL.
				HttpEntity entity= new UrlEncodedFormEntity(params,"utf8");
				((HttpPost) request).setEntity(entity);
			}
			break;
		}
		HttpResponse response = client.execute(request);
		if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
			return response.getEntity();
		}
		return null;
	}
	
	public long getContentLength(HttpEntity entity){
		if(entity!=null){
			return entity.getContentLength();
		}
		return 0;
	}
	
	public InputStream getStream(HttpEntity entity) throws IOException{
		if(entity!=null){
			return entity.getContent();
		}
		return null;
	}
	
	public byte[] getBytes(HttpEntity entity) throws IOException{
		if(entity!=null){
			return EntityUtils.toByteArray(entity);
		}
		return null;
	}
	
	public String toString(HttpEntity entity) throws IOException{
		if(entity!=null){
			return EntityUtils.toString(entity);
		}
		return null;
	}
	
	public InputStream getHttpStream(String path,ArrayList<BasicNameValuePair> params,int mehot) throws IOException{
		HttpEntity entity = this.getEntity(path,params,mehot);
		if(entity!=null){
			return entity.getContent();
		}
		return null;
	}
	
}
