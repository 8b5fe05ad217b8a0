/*
 * Static helpers send blocking HTTP requests to a web service and turn JSON replies into maps and
 * lists. Most request methods build a DefaultHttpClient with the shared timeouts and attach the
 * application-wide IBoolooApplication.mCookieStore when it exists. After the first 200 reply they
 * store that client's cookie store there, so later requests send the same cookies. Failures come
 * back in the returned text as a JSON object with a myerror key instead of being thrown, and a
 * connect timeout also shows a toast through the caller's activity. The string results can be fed
 * to GetList, GetJSONObjectHashMap or getHashMap, which swallow parse errors and return what they
 * built so far.
 */
package com.android.dream.ibooloo.dataparser;

import android.app.Activity;

import com.android.dream.ibooloo.IBoolooApplication;
import com.android.dream.ibooloo.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseToString {
	
	/**
	 * Connect timeout in milliseconds, 10*1000 = 10000 ms, used by the DefaultHttpClient-based
	 * methods except getStingWebServicePostForm3, which sets its own 60000 and 30000 ms.
	 */
	private static int timeoutConnection = 10*1000;
	/**
	 * Socket read timeout, 5*1000 = 5000 ms of silence while waiting for data; exceeding it throws
	 * a socket timeout rather than ConnectTimeoutException, so it lands in the generic catch and
	 * yields the myerror result without a toast.
	 */
	private static int timeoutSocket = 5*1000;

	/**
	 * Posts the map as a UTF-8 form body and returns the reply body text whatever the status code,
	 * or {"myerror":"Exception"} on any exception. A null map sends an empty form. The call blocks
	 * the calling thread; activity supplies the user agent and hosts the timeout toast.
	 */
	public static String getStingWebServicePost(Activity activity,final String url,HashMap<String, String> hasmapMap){	
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Copied to a final local so the anonymous Runnable in the timeout handler can capture it.
		final Activity mActivity = activity;  
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json=new JSONObject();
		if(hasmapMap!=null){
			// Each entry becomes one form field; HashMap gives no order, so the order of fields in
			// the body can vary between calls.
			Iterator<Map.Entry<String, String>> it = hasmapMap.entrySet().iterator();
			while(it.hasNext()){
				
				Map.Entry<String,String> entry = it.next();
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				try {
					json.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		String strResult = "";
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			
			// UTF-8 is the charset used to percent-encode names and values; for example key q with
			// value a b is sent as q=a+b.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			// Reusing the shared store makes this client send cookies saved by earlier requests;
			// while it is still null the client starts with its own empty store.
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			// execute blocks until the reply arrives or a timeout fires; a connection not
			// established within 10000 ms ends in the ConnectTimeoutException branch.
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// The body is read before the status check, so a non-200 reply's text is returned to
			// the caller as is, while only a 200 can seed the shared cookie store.
			strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				// Seeds the shared store only once: later calls find it non-null, pass it into
				// their own client and keep working with that same store object.
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
			
		}catch(ConnectTimeoutException e){
			// A connect timeout gets the same error result as other failures plus a toast;
			// runOnUiThread is needed because the toast must be shown on the UI thread, not on the
			// thread running this request.
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch(Exception e){
			// Any other failure, such as a read timeout or an encoding error, is reported only
			// through the returned string.
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		System.out.println("JsonParseToString,strResult="+strResult);
		params.clear();
		return strResult;
	}
	
	/**
	 * Issues a GET and hands back the live response stream on 200, or null on any other status or
	 * exception. The stream reads from the open connection, so the caller must read and close it;
	 * nothing here consumes the body.
	 */
	public static InputStream getInputStreamWebServiceGet(Activity activity,String url){
		 
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final  Activity mActivity = activity;
		HttpGet httpRequest = new HttpGet(url);
		InputStream inputStream = null;
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				// Taking the content stream does not read it; the bytes arrive only as the caller
				// reads.
				inputStream = httpResponse.getEntity().getContent();
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(inputStream != null){
			return inputStream;
		}
		
		return null;
	}
	
	/**
	 * Sends a GET with the shared cookies and, on 200, seeds the shared cookie store; the reply
	 * body is opened but neither read nor returned, so the call's effects are the cookie update
	 * and the timeout toast. Unlike its siblings it sends no User-Agent header.
	 */
	public static void getPicuteWebServiceGet(Activity activity,String url){
		 
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final  Activity mActivity = activity;
		HttpGet httpRequest = new HttpGet(url);
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				httpResponse.getEntity().getContent();
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET counterpart of getStingWebServicePost: returns the body text for every status and
	 * {"myerror":"Exception"} on exceptions. The URL must already carry any query string, since no
	 * parameters are added here.
	 */
	public static String getStingWebServiceGet(Activity activity,final String url){
		 
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final  Activity mActivity = activity;
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Only a 200 may seed the shared cookie store; the else branch reads the body the same
			// way so error pages still reach the caller.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}else{
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		System.out.println("JsonParseToString,strResult="+strResult);
		return strResult;	
	}
	
	/**
	 * Posts the JSON object's text as a UTF-8 body and returns the reply text for any status. A
	 * null json throws inside the try, so it yields the myerror result rather than escaping the
	 * method.
	 */
	public static String getStingWebServicePostJson(Activity activity,String url,JSONObject json){
		 
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final Activity mActivity = activity;
		HttpPost httpRequest = new HttpPost(url);
		
		String strResult = "";
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			
			System.out.println("****json to str="+json.toString());
			// StringEntity sends exactly json.toString(), for example {"id":"7"}, with no form
			// encoding applied.
			httpRequest.setEntity(new StringEntity(json.toString(), "UTF-8"));
			
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
			
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		System.out.println("JsonParseToString,strResult="+strResult);
		return strResult;
	}
	
	/**
	 * Standalone form POST with no activity, headers or cookies: it neither reads nor seeds
	 * IBoolooApplication.mCookieStore. Unlike the other methods it returns the body only on 200
	 * and otherwise puts the status code into the error object.
	 */
	public static String getStingWebService(String url,HashMap<String, String> hasmapMap){	
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(hasmapMap!=null){
			Iterator<Map.Entry<String, String>> it = hasmapMap.entrySet().iterator();
			while(it.hasNext()){
			   
				Map.Entry<String,String> entry = it.next();
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			  
			}
		}
		
		String strResult = "";
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}else{
				// Worked case: a 404 reply gives {"myerror":"404"}, while an exception gives
				// {"myerror":"Exception"}, so callers can tell the two apart by the myerror value.
				strResult = "{\"myerror\":\""+ httpResponse.getStatusLine().getStatusCode()+"\"}";
			}
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}catch(Exception e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		
		System.out.println("JsonParseToString,strResult="+strResult);
		params.clear();
		return strResult;
	}
	
	/**
	 * Same flow as getStingWebServicePost but with byte-array values; each is turned into text and
	 * sent as an ordinary URL-encoded field, not as a file part. A null map sends an empty form.
	 */
	public static String getStingWebServicePostForm(Activity activity,String url,HashMap<String, byte[]> hasmapMap){	
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final Activity mActivity = activity; 
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json=new JSONObject();
		if(hasmapMap!=null){
			Iterator<Map.Entry<String, byte[]>> it = hasmapMap.entrySet().iterator();
			while(it.hasNext()){
				
				Map.Entry<String,byte[]> entry = it.next();
				// new String(byte[]) decodes with the platform default charset and
				// UrlEncodedFormEntity then re-encodes the text as UTF-8, so values must be text
				// bytes in that default charset to arrive unchanged.
				params.add(new BasicNameValuePair(entry.getKey(), new String(entry.getValue())));
				try {
					json.put(entry.getKey(), new String(entry.getValue()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		String strResult = "";
		try {
			// No Content-Type is set here, so the request takes the
			// application/x-www-form-urlencoded type carried by UrlEncodedFormEntity.
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}else{
				System.out.println("&&&&&&&&*****cookie store is null");
			}
			
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
			
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		System.out.println("JsonParseToString,strResult="+strResult);
		params.clear();
		return strResult;
	}
	
	/**
	 * Uploads the bytes stored under key "image" as one multipart file part over
	 * HttpURLConnection, with no cookies, user agent or connection timeouts, and returns just the
	 * first line of the reply. Any exception, including a null map or a missing image entry,
	 * returns the empty string rather than a myerror object; an empty reply makes readLine return
	 * null.
	 */
	public static String getStingWebServicePostForm2(Activity activity,String strUrl,HashMap<String, byte[]> hasmapMap){	
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpRequest = new HttpPost(strUrl);
		String strResult = "";	
	    // Multipart framing pieces: each part opens with -- plus the boundary and CRLF, and the
	    // body closes with -- boundary --; the boundary must match the one named in the
	    // Content-Type header.
	    String end = "\r\n";
	    String Hyphens = "--";
	    String boundary = "******";
		try {
			String srcPath = "image";
			
		    URL url = new URL(strUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
	        
	        /* 允许Input、Output，不使用Cache */
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        con.setUseCaches(false);
	        
	        /* 设置传送的method=POST */
	        con.setRequestMethod("POST");
	        
	        con.setRequestProperty("Connection", "Keep-Alive");
	        con.setRequestProperty("Charset", "UTF-8");
	        
	        /* 设置DataOutputStream */
	        con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
	        DataOutputStream ds = new DataOutputStream(con.getOutputStream());
	        
	        // Order matters: boundary line, part header, then an empty line that separates the
	        // header from the raw bytes, which is the layout the server parses.
	        ds.writeBytes(Hyphens + boundary + end);
	        ds.writeBytes("Content-Disposition: form-data; "+ "name=\"file\"; filename=\"" + srcPath +"\"" + end);
	        ds.writeBytes(end);
	       
	        // Bytes are written unencoded; a null entry throws here and the method returns the
	        // empty string.
	        ds.write(hasmapMap.get("image"));
	        
	        ds.writeBytes(end);
	        // The closing delimiter with trailing hyphens tells the server no more parts follow.
	        ds.writeBytes(Hyphens + boundary + Hyphens + end);
	        ds.flush();
	        // getInputStream sends the request and waits for the reply; it throws for an error
	        // status, which also ends in the empty result.
	        InputStream is = con.getInputStream();
	        
	        InputStreamReader isr = new InputStreamReader(is,"utf-8");
	        BufferedReader br = new BufferedReader(isr);
	        
	        strResult = br.readLine();
	        /* 关闭DataOutputStream */
	        ds.close();
	        is.close();
	        
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}
	
	/**
	 * Multipart upload through HttpClient: sends the "image" bytes as a file part, attaches the
	 * shared cookies when present and returns the reply text for any status. Its timeouts, 60*1000
	 * = 60000 ms to connect and 30*1000 = 30000 ms between reads, replace the class fields for
	 * this call. The part is built before the try, so a null map throws out of the method instead
	 * of becoming a myerror result.
	 */
	public static String getStingWebServicePostForm3(Activity activity,String url,HashMap<String, byte[]> hasmapMap){	
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60 *1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30 *1000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		final Activity mActivity = activity; 
		HttpPost httpRequest = new HttpPost(url);
		String strResult = "";	
		
		MultipartEntity entity = new MultipartEntity(); 
		// The part is named "image" and carries the map's "image" bytes with the image/png type.
		ByteArrayBody bin = new ByteArrayBody(hasmapMap.get("image"), "image/png", "image.png");
		entity.addPart("image", bin );
		
		try {
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("User-Agent", Utils.getUserAgent(mActivity));
			
			// MultipartEntity supplies its own multipart/form-data Content-Type with a generated
			// boundary, so no Content-Type header is set by hand.
			httpRequest.setEntity(entity);
			
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}
			System.out.println("http request header="+httpRequest.getAllHeaders().toString());
			System.out.println("http request params="+httpRequest.getURI().toString());
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				if(IBoolooApplication.mCookieStore == null){
					IBoolooApplication.mCookieStore = httpclient.getCookieStore();
					System.out.println("*****set cookie store--> cookie store is null ?"+(IBoolooApplication.mCookieStore == null));
				}
			}
			
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Utils.showTost(mActivity, "网络链接不稳定，请重试");
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			strResult = "{\"myerror\":\"Exception\"}";
		}
		System.out.println("*********JsonParseToString,strResult="+strResult);
		return strResult;
	}
	
	/**
	 * Parses str as a JSON array of objects and returns one string map per element, in array
	 * order. On a parse error it returns the maps built so far, so input that is not an array
	 * gives an empty list; an element that is not an object yields an empty map because
	 * GetJSONObjectHashMap swallows its own error. Example: [{"a":"x"},{"b":"y"}] gives {a=x} then
	 * {b=y}.
	 */
	public static List<HashMap<String, String>> GetList(String str) {   
	      
        List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();   
        
        try {
        	System.out.println("str="+str);
        	JSONArray jsonArray = new JSONArray(str);
        	for(int i=0;i<jsonArray.length();i++){
        		// Each element is turned back into text and reparsed by GetJSONObjectHashMap.
        		list.add(GetJSONObjectHashMap(jsonArray.get(i).toString()));
        	}
       } catch (JSONException e) {           
            e.printStackTrace();   
            System.out.println("GetList,exception:"+e.toString());
       } catch (Exception e) {           
           e.printStackTrace();   
           System.out.println("GetList,exception:"+e.toString());
      }        
       return list;    
	}   
	
	/**
	 * Joins every entry as key=value with no separator between entries, in HashMap iteration
	 * order; for example {code=1, msg=bad} can give code=1msg=bad. A null map throws
	 * NullPointerException.
	 */
	public static String getError(HashMap<String, String> hashMap){

		StringBuffer sbuff = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,String> entry = it.next();
			sbuff.append(entry.getKey());
			sbuff.append("=");
			sbuff.append(entry.getValue());
		}
		String str = sbuff.toString();
		System.out.println("JsonParseToString,str=="+str);
		return str;
	}
	/**  
	  * 获取JSONObject中键key的值,并返回一个HashMap<String, String>
	  * 类型变量.  
	  * @param str String
	  * @return HashMap<String, String>
	  */  
	public static HashMap<String, String> GetJSONObjectHashMap(String str){
		// Copies each top-level key with its value read through getString; if parsing or a read
		// fails, the map keeps the entries copied before the failure, so unparseable input gives
		// an empty map.
		HashMap<String, String> hashMap = new HashMap<String, String>(); 
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			for(Iterator<?> it=jo.keys();it.hasNext();){   
				String key = it.next().toString();
				String value = jo.getString(key);
				hashMap.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return hashMap;
	}
	
	/**
	 * Returns the array stored under ListName in the object parsed from str, logging each element,
	 * or null when str is not a JSON object or the key is missing or not an array. Example: str
	 * {"list":["a","b"]} with ListName list returns that two-element array.
	 */
	public static JSONArray GetJSONObjectArrayList(String str,String ListName){
		try {
			JSONObject jObject = new JSONObject(str);
			JSONArray infosjson=jObject.getJSONArray(ListName);
			for(int i=0; i<infosjson.length(); i++){
				
				System.out.println("success>>"+infosjson.getString(i));
			}
			return infosjson;
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
	
	/**
	 * Logs each entry of the map; a null map throws out of the method because nothing here catches
	 * it.
	 */
	public static void showJSONObjectHashMap(HashMap<String, String> hashMap){
		Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,String> entry = it.next();
			System.out.println("JsonParseToString,"+entry.getKey()+"="+entry.getValue());
		}
	}
	
	/**
	 * Same parsing as GetJSONObjectHashMap, including partial results on failure, but it logs
	 * every key and value and returns a raw HashMap, so assigning it to a typed map is an
	 * unchecked conversion.
	 */
	public static HashMap getHashMap(String str){
		HashMap<String, String> hashMap = new HashMap<String, String>(); 
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			for(Iterator<?> it=jo.keys();it.hasNext();){   
				String key = it.next().toString();
				String value = jo.getString(key);
				hashMap.put(key, value);
				System.out.println("JsonParseToString,key="+key);
				System.out.println("JsonParseToString,value="+value);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return hashMap;
	}
	
}
