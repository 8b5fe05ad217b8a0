package com.android.dream.ibooloo.utils;

import com.android.dream.ibooloo.IBoolooApplication;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Uploads one picture to the picture server as a multipart/form-data POST whose file part is named
 * "image". The reply text names the stored picture between single quotes, e.g.
 * <script>parent.uploaded('PICNAME')</script>, and is handed back as it is. The calls block, so
 * callers run them off the UI thread.
 */
public class UploadImageUtils {

	public static final String UPLOAD_FILE_URL = "http://pic.service.example:81/pic/set";

	/**
	 * Pictures are bigger than the bodies of the other requests, so the timeouts are longer: 60 s to
	 * connect and 30 s of silence while reading.
	 */
	private static int timeoutConnection = 60*1000;
	private static int timeoutSocket = 30*1000;

	/**
	 * Sends the bytes of a JPEG picture.
	 */
	public static String uploadFile(byte[] data, String url) {
		return upload(new ByteArrayBody(data, "image/jpeg", "image.jpg"), url);
	}

	/**
	 * Sends a picture file under its own file name.
	 */
	public static String uploadFile(File file, String url) {
		return upload(new FileBody(file), url);
	}

	/**
	 * Returns the reply body of a 200 response, or null for any other status and on any failure.
	 */
	private static String upload(ContentBody body, String url) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpRequest = new HttpPost(url);
		String strResult = null;
		try {
			// The entity sets the Content-Type header itself, with its boundary.
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("image", body);
			httpRequest.setEntity(entity);

			// The session cookies go with the upload, as with every other request.
			if(IBoolooApplication.mCookieStore != null){
				httpclient.setCookieStore(IBoolooApplication.mCookieStore);
			}

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("UploadImageUtils,strResult="+strResult);
		return strResult;
	}
}
