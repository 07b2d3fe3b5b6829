/*
 * Fetches an XML manifest from a URL and parses it into a DOM Document on a background task,
 * delivering the result on the UI thread. The body goes to a temporary file that is deleted after
 * parsing. Any download, parser or XML error yields a null Document, which is reported as
 * onDownloadFailed.
 */
package com.welsalor.lib.upman;

import android.os.AsyncTask;

import com.welsalor.lib.net.HttpDownloader;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ExternalManifestDownloader {
	
	public interface IDownloaderStatus {
		void onDownloadComplete(Document manifest);
		void onDownloadFailed();		
	}
	
	/**
	 * Replaced on each DownloadManifest call, so a later call also changes the listener for a task
	 * that is still running.
	 */
	private IDownloaderStatus statusListener;
	
	public void DownloadManifest(String location, IDownloaderStatus statusListener) {
		this.statusListener = statusListener;
		new DownloadTask().execute(location);
	}
		
	private Document downloadContent(String location) { 
		Document domDocument = null;
		File f = null;
		try {
			f = File.createTempFile("manifest", ".xml");				
			if (HttpDownloader.DownloadContent(location, f,null)) {
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
				try {
					// External general and parameter entities are turned off so that parsing does
					// not load outside resources.
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// Parser does not support these features; it keeps its defaults
				}
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				domDocument = builder.parse(f);				
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// The temporary file is deleted whether the download and parse succeeded or not.
			if (f != null) {
				f.delete();
			}
		}
		return domDocument;
	}
	
	private class DownloadTask extends AsyncTask<String, Void, Document> {
		@Override
	    protected Document doInBackground(String... url) {
			return downloadContent(url[0]);
		}    
	    @Override
	    protected void onPostExecute(Document result) {
	    	if (result == null) {
	    		statusListener.onDownloadFailed();
	    	} else {
	    		statusListener.onDownloadComplete(result);
	    	}	    	
	    }
	}	
}
