/*
 * Downloads one picture by HTTP GET into IMAGES_PATH, either on its own thread through run() or on
 * the caller's thread through the static donwloadPicture. Both paths share the static
 * mListDownloadUrls: a URL already listed is skipped, and a failed download removes it so a later
 * call can retry. Each download holds a screen-bright wake lock and sends the application's cookie
 * store. A successful download broadcasts DOWNLOAD_SUCCESSFUL_ACTION with no extras, so receivers
 * learn only that some download finished.
 */
package com.android.dream.ibooloo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import com.android.dream.ibooloo.IBoolooApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThread extends Thread{

    private Context mContext;
    private String imageUrl;
    private String fileName;
    
    /**
     * Action of the broadcast sent after each successful download.
     */
    public static String DOWNLOAD_SUCCESSFUL_ACTION = "com.android.dream.ibooloo.download_end";
    /**
     * Ends in "/" so file names are appended directly. AsyncImageLoaderLocal reads and writes the
     * same directory.
     */
    public static String IMAGES_PATH = Environment.getExternalStorageDirectory().toString() +"/iboolooimages/";
    public static String HEAD_URL = "http://img.app.example/pic/get/";
    public DownloadThread(Context cx, String url, String filename) {
        super();
        mContext = cx;
        imageUrl = url;
        fileName = filename;
    }

    @Override
    public void run() {
        super.run();
        
        // Listing the URL before the request means a second start for the same URL returns at once
        // while this one is in progress, and also after it succeeded.
        if(false == mListDownloadUrls.contains(imageUrl)){
            mListDownloadUrls.add(imageUrl);
            PowerManager _PowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  
            PowerManager.WakeLock _WakeLock = _PowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "download book");  
            // Not reference counted, so the single release below frees the lock however often it
            // was acquired.
            _WakeLock.setReferenceCounted(false);  
            _WakeLock.acquire();  
            // Lowers the priority of the thread running this code.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            
            FileOutputStream fos = null;
            
            try {
                DefaultHttpClient mHttpClient = new DefaultHttpClient();
                HttpGet mGet = new HttpGet(imageUrl);
                mGet.setHeader("Accept", "application/json");
                mGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
                // Reusing the application's cookie store makes the request carry the same session
                // cookies as other calls that use that store.
                if(IBoolooApplication.mCookieStore != null)
                    mHttpClient.setCookieStore(IBoolooApplication.mCookieStore);
                HttpResponse mHttpResponse = mHttpClient.execute(mGet);
                // Only a 200 carries the picture; any other status goes the failure way below.
                if(mHttpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException("HTTP " + mHttpResponse.getStatusLine().getStatusCode());
                HttpEntity entity = mHttpResponse.getEntity();
                InputStream in = entity.getContent();
                // If the entity gives no stream, fos stays null, fos.flush() throws
                // NullPointerException, and the catch treats it as a failed download.
                if(in != null){
                    final File fileDir = new File(IMAGES_PATH);
                    fileDir.mkdirs();
                    final File imageFile = new File(IMAGES_PATH + fileName);
                    fos = new FileOutputStream(imageFile); 
                    byte[] buffer = new byte[1024];
                    for (int c; (c = in.read(buffer)) != -1;){
                        fos.write(buffer,0,c);
                    }
                }
                fos.flush();
                
                Intent intent = new Intent();
                intent.setAction(DOWNLOAD_SUCCESSFUL_ACTION);
                mContext.sendBroadcast(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Removes the partial file at Utils.IMAGES_PATH plus the file name, then unlists
                // the URL so a retry is possible.
                File ff = new File(Utils.IMAGES_PATH + fileName);
                if(ff.exists())
                    ff.delete();
                mListDownloadUrls.remove(imageUrl);
            }finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } 
            }
            if(null != _WakeLock)
                _WakeLock.release();  
        }
        
    }
    
    /**
     * Static, so every DownloadThread instance and donwloadPicture share one set of started or
     * finished URLs.
     */
    public static  List<String> mListDownloadUrls = new ArrayList<String>();
    /**
     * Same steps as run(), but runs on the calling thread and blocks it for the whole request.
     * setThreadPriority below changes the caller's own thread priority and leaves it changed
     * afterwards.
     */
    public static void donwloadPicture(final Context cx, String url, String filename) {
        if(false == mListDownloadUrls.contains(url)){
            mListDownloadUrls.add(url);
            PowerManager _PowerManager = (PowerManager) cx.getSystemService(Context.POWER_SERVICE);  
            PowerManager.WakeLock _WakeLock = _PowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "download book");  
            _WakeLock.setReferenceCounted(false);  
            _WakeLock.acquire();  
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            FileOutputStream fos = null;
            
            try {
                DefaultHttpClient mHttpClient = new DefaultHttpClient();
                HttpGet mGet = new HttpGet(url);
                mGet.setHeader("Accept", "application/json");
                mGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
                if(IBoolooApplication.mCookieStore != null)
                    mHttpClient.setCookieStore(IBoolooApplication.mCookieStore);
                HttpResponse mHttpResponse = mHttpClient.execute(mGet);
                // Only a 200 carries the picture; any other status goes the failure way below.
                if(mHttpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException("HTTP " + mHttpResponse.getStatusLine().getStatusCode());
                HttpEntity entity = mHttpResponse.getEntity();
                InputStream in = entity.getContent();
                if(in != null){
                    final File fileDir = new File(IMAGES_PATH);
                    fileDir.mkdirs();
                    final File imageFile = new File(IMAGES_PATH + filename);
                    fos = new FileOutputStream(imageFile); 
                    byte[] buffer = new byte[1024];
                    for (int c; (c = in.read(buffer)) != -1;){
                        fos.write(buffer,0,c);
                    }
                }
                fos.flush();
                
                Intent intent = new Intent();
                intent.setAction(DOWNLOAD_SUCCESSFUL_ACTION);
                cx.sendBroadcast(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
                File ff = new File(Utils.IMAGES_PATH + filename);
                if(ff.exists())
                    ff.delete();
                mListDownloadUrls.remove(url);
            }finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } 
            }
            if(null != _WakeLock)
                _WakeLock.release();  
        }
        
    }
}
