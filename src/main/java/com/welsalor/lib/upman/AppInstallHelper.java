/*
 * Downloads a zip archive, extracts an APK from it and hands that APK to the system installer,
 * reporting each stage through IAppInstallStatus. DownloadAndInstall starts a background task that
 * downloads into the activity's files directory, unzips, reads the package name from the APK and
 * fires an ACTION_VIEW intent through a FileProvider URI. Listener calls come from the task's
 * background thread, not the UI thread. The activity is held weakly; once it has been collected,
 * the task reports InstallFailed.
 */
package com.welsalor.lib.upman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.welsalor.lib.net.HttpDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppInstallHelper {
	
	private static final String TAG = "AppInstallHelper";
	
	
	public interface IAppInstallStatus {		
		void onStateChanged(State newState);
		void downloadProgress(int downloaded, int total);
		void gotPackageName(String packageName);		
	}
	
	/**
	 * A successful run goes Downloading, Unzipping, Installing, InstallInProcess; DownloadFailed
	 * ends a run after Downloading, and InstallFailed can end one at any stage.
	 */
	public enum State {
		Downloading,
		Unzipping,
		Installing,
		InstallInProcess,
		DownloadFailed,
		InstallFailed
	}
	
	private WeakReference<Activity> context;
	private IAppInstallStatus statusListener;
	
	public AppInstallHelper(Activity activity, IAppInstallStatus statusListener) {
		this.statusListener = statusListener;
		context = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Each call starts its own task, and every task downloads to the same file name.
	 */
	public void DownloadAndInstall(String location) {
		new DownloadTask().execute(location);
	}
	
	private void UpdateState(State newState) {
		if (statusListener != null) {
			statusListener.onStateChanged(newState);
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Void, String> implements HttpDownloader.IHttpDownloaderStatus {
		
	    @Override
	    protected String doInBackground(String... url) {	    	
	        try {
	        	Activity activity = context.get();
	        	if (activity == null) {
	        		Log.e(TAG, "No active activity");
	        		UpdateState(State.InstallFailed);
	        		return "";
	        	}	        	 
	        	UpdateState(State.Downloading);	        	
	        	// The archive is saved under a fixed name, so each run overwrites the previous
	        	// download.
	        	File file = new File(activity.getFilesDir(), "ccc_app.zip");
	        	Log.i(TAG, "Attempting to download from " + url[0] + " to file " + file.getPath());
	        	if (HttpDownloader.DownloadContent(url[0],file, this)) {
	        		UpdateState(State.Unzipping);
	        		File outFile = findAndUnZipApk(file);
	        		if (outFile == null || !outFile.exists()) {
	        			UpdateState(State.InstallFailed);
	        		} else {	
	        			UpdateState(State.Installing);
	        			PackageManager pm = activity.getPackageManager();
	        			// getPackageArchiveInfo returns null when the file can't be parsed as a
	        			// package, and that is reported as an install failure.
	        			PackageInfo pkg = pm.getPackageArchiveInfo(outFile.getAbsolutePath(), 0);
	        			if (pkg == null) {
	        				UpdateState(State.InstallFailed);
	        			}else {
	        				if (statusListener != null) {
	        					statusListener.gotPackageName(pkg.packageName);
	        				}
	        				InstallApk(activity, outFile);
	        				// InstallInProcess only means the installer screen was started; the
	        				// outcome of the install is not reported here.
	        				UpdateState(State.InstallInProcess);
	        			}        			
	        		}
	        	}else {
	        		UpdateState(State.DownloadFailed);
	        	}
	        } catch (Exception e) {
	            Log.e(TAG, "Exception while trying to install apk",e);
	            UpdateState(State.InstallFailed);
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {}
	    
		@Override
		public void Started() {
			Log.i(TAG, "Download started");			
		}

		@Override
		public void Progress(int progress, int total) {
			if (statusListener != null) {
				statusListener.downloadProgress(progress, total);
			}			
		}

		@Override
		public void Failed() {
			Log.i(TAG, "Download failed");			
		}

		@Override
		public void Completed() {
			Log.i(TAG, "Download completed");
		}
	}
	
	/**
	 * Extracts every entry whose name ends in .apk, compared case-insensitively, into the zip's
	 * folder. When several entries match, the file from the last one is returned, and null is
	 * returned when none match.
	 */
	private File findAndUnZipApk(File file) {
		File outFile = null;
		Log.v(TAG, "Looking for APK file in zip package " + file.getAbsolutePath());
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (e.getName().toLowerCase().endsWith(".apk")) {
					File zipEntry = new File(e.getName());					
					// Only the last part of the entry path is kept: an entry "bin/App.APK" is
					// written as App.APK beside the zip.
					File zipExtract = new File(file.getParentFile(), zipEntry.getName());
					copyFile(zip.getInputStream(e),zipExtract);
					outFile = zipExtract;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error unzipping package", e);
			UpdateState(State.InstallFailed);
		}
		return outFile;
		
	}
	
	/**
	 * Closes only the output stream; the input stream is left to the ZipFile, which closes it when
	 * the zip is closed.
	 */
	private void copyFile(InputStream is, File outFile) throws IOException {		
		try (OutputStream os = new FileOutputStream(outFile)) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while(-1 != (bytesRead = is.read(buffer))) {
				os.write(buffer, 0, bytesRead);
			}
			os.flush();
		}
	}
	
	private void InstallApk(Activity activity,File outFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider declared in the manifest as the package name
		// plus ".provider", and that provider's paths must cover the file's folder, or
		// getUriForFile throws.
		Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", outFile);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
	}
}
