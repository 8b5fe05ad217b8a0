/*
 * Loads bitmaps by URL through a file cache under DownloadThread.IMAGES_PATH, keyed by the text
 * after the URL's last "/". loadDrawable returns a cached bitmap at once, or returns null and
 * starts a background thread that calls loadImageFromUrl. That method writes the download to the
 * cache file and decodes it from there. The result reaches ImageCallback through a Handler created
 * in loadDrawable, so the calling thread needs a Looper.
 */
package com.android.dream.ibooloo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * URLs in mListAsyncImageUrls are being or have been fetched and are not downloaded again. The
 * list is static, so it is shared by every loader instance.
 */
public class AsyncImageLoaderLocal {

    
    public static List<String> mListAsyncImageUrls = new ArrayList<String>();
    public Bitmap loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        Bitmap bitmap = null;
        String fn = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
        System.out.println("***pic url =" + imageUrl + ", file name=" + fn);
        File file = new File(DownloadThread.IMAGES_PATH);
        if(!file.exists())
            file.mkdirs();
        File ff = new File(DownloadThread.IMAGES_PATH + fn);
        if(ff.exists()){
            bitmap = BitmapFactory.decodeFile(DownloadThread.IMAGES_PATH + fn);
        }
        //not cached yet: download only if this url is not already listed
        else if(false == mListAsyncImageUrls.contains(imageUrl)){
            // The no-argument Handler binds to the calling thread's Looper, so imageLoaded runs on
            // that thread rather than on the download thread.
            final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                    imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
                }
            };
            // new thread download bitmap.
            new Thread() {
                @Override
                public void run() {
                    // The URL is listed only once the thread runs, not before start().
                    mListAsyncImageUrls.add(imageUrl);
                    // The bitmap may be null when the download fails, and the callback receives
                    // that null.
                    Bitmap bitmap = loadImageFromUrl(imageUrl);
                    Message message = handler.obtainMessage(0, bitmap);
                    handler.sendMessage(message);
                }
            }.start();
        }
        return bitmap;
    }

    /**
     * Runs on whatever thread calls it and blocks for the whole request. On any exception it
     * deletes the partly written file and unlists the URL, so a later loadDrawable call tries
     * again.
     */
    public static Bitmap loadImageFromUrl(String url) {
        URL imageUrl;
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            imageUrl = new URL(url);
            in = (InputStream) imageUrl.getContent();
            if(in != null){
                String fileName = url.substring(url.lastIndexOf("/")+1);
                final File imageFile = new File(DownloadThread.IMAGES_PATH + fileName);
                fos = new FileOutputStream(imageFile); 
                byte[] buffer = new byte[1024];
                // Copies 1024 bytes at a time until read returns -1 at end of stream.
                for (int c; (c = in.read(buffer)) != -1;){
                    fos.write(buffer,0,c);
                }
                // decode from the saved copy, the network stream is consumed
                in = new FileInputStream(DownloadThread.IMAGES_PATH + fileName);
            }
            if (fos != null) {
                fos.flush();
            }
        } catch(Exception e) {
            e.printStackTrace();
            try {    
                String fn = url.substring(url.lastIndexOf("/") + 1);
                File ff = new File(DownloadThread.IMAGES_PATH + fn);
                if(ff.exists())
                    ff.delete();
                mListAsyncImageUrls.remove(url);
            } catch(Exception ex) {
                ex.printStackTrace();
            } 
            
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } 
        }
        // Decodes whatever in refers to: the saved cache file on success, otherwise the stream
        // left from before the failure.
        return BitmapFactory.decodeStream(in);
    }

    // callback
    public interface ImageCallback {
        public void imageLoaded(Bitmap imageBitmap, String imageUrl);
    }
}
