/*
 * Streams the body of an HTTP GET into a file, reporting through an optional status callback. A
 * non-200 answer reports Failed and returns false. Otherwise the callback receives Started, then
 * one Progress per read, then Completed, in that order. Any IOException reports Failed and returns
 * false, and the finally block closes both streams and disconnects whichever way the method ends.
 */
package com.welsalor.lib.net;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
	
	private static final String TAG = "HttpDownloader";
	
	/**
	 * Callbacks run on whatever thread called DownloadContent.
	 */
	public interface IHttpDownloaderStatus {
		public void Started();
		public void Progress(int progress, int total);
		public void Completed();
		public void Failed();
	}
	
	/**
	 * Returns true only when the response code was 200 and the whole body was written to
	 * outputFile; StatusHandler may be null.
	 */
	public static boolean DownloadContent(String fileURL, File outputFile, IHttpDownloaderStatus StatusHandler) {
		
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(fileURL);
			
			byte[] buffer = new byte[4096];
			int bytesRead;
			
			conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.d(TAG, "The response is: " + response);
            // Any other code, including other 2xx codes such as 204, counts as a failure and no
            // file is written.
            if (response != HttpURLConnection.HTTP_OK) {
            	if (StatusHandler != null) StatusHandler.Failed();
            	return false;
            }
            is = conn.getInputStream();
            
            // getContentLength gives -1 when the server sends no length, so listeners then receive
            // a total of -1.
            int contentLength = conn.getContentLength();
            Log.d(TAG, "Content length is : " + contentLength);
            if (StatusHandler != null) StatusHandler.Started();
            
            Log.d(TAG, "Starting download");
            os = new FileOutputStream(outputFile);
            int progress = 0;
            while(-1 != (bytesRead = is.read(buffer))) {
            	os.write(buffer, 0, bytesRead);
            	// progress is the running byte count: if reads return 4096, 4096 and 808 bytes,
            	// Progress is called with 4096, 8192 and 9000.
            	progress+=bytesRead;
            	if (StatusHandler != null) StatusHandler.Progress(progress, contentLength);
            }
            os.flush();
            os.close();
            Log.d(TAG, "Download complete");
            if (StatusHandler != null) StatusHandler.Completed();
            
		} catch (IOException e) {
			e.printStackTrace();
			if (StatusHandler != null) StatusHandler.Failed();
			return false;
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}
}
