/*
 * Watches for announcement datagrams and reacts when one carries a manifest hash it has not yet
 * handled: it downloads the manifest XML and adds each "external" entry to the shared project
 * collection as an ExternalProject. The constructor starts the listener thread. MessageReceived
 * records the URLs and hash and starts a download. The downloader answers through
 * onDownloadComplete or onDownloadFailed, and the failure path retries before telling the state
 * listener. manifestHash, the URLs and retryCount are shared by these callbacks.
 */
package com.welsalor.lib.upman;

import android.util.Log;

import com.welsalor.lib.net.IUDPCallback;
import com.welsalor.lib.net.UDPListenerThread;

import java.net.DatagramPacket;
import java.net.NetworkInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpmanExternalManager implements IUDPCallback, ExternalManifestDownloader.IDownloaderStatus
{
	private static final String TAG = "UpmanExternalManager";
	
	private UDPListenerThread listener = null;
	private ExternalManifestDownloader downloader = null;
	
	private ExternalProjectCollection projects = null;
	private String manifestDownloadUrl;
	private String manifestHash;
	private String appDownloadUrl;
	
	private IStateListener stateListener = null;
	
	public interface IStateListener
	{
		void onLoadCompleted();
		void onDownloadFailed();
	}
	
	private int retryCount = 0;
	
	public UpmanExternalManager(NetworkInterface networkInterface, 
								ExternalProjectCollection projects, 
								IStateListener stateListener)
	{
		try
		{
			Log.i(TAG, "Starting listener");
			this.stateListener = stateListener;
			downloader = new ExternalManifestDownloader();
			this.projects = projects;
			// The group address and port go unchanged to UDPListenerThread together with the
			// chosen interface; this object is passed as its callback.
			listener = new UDPListenerThread(networkInterface, "234.67.67.67", 15002, this); 
			startUpmanListener();
		}
		catch (Exception ex)
		{
			// Failures are only logged, so the manager can exist without a running listener.
			Log.e(TAG, "Exception starting listener", ex);
		}
	}
	
	public void Shutdown()
	{
		stopUpmanListener();
	}
	
	private void startUpmanListener()
	{
		Thread thread = new Thread(listener);
		thread.start();
	}
	
	private void stopUpmanListener()
	{
		if(listener != null)
		{
			listener.stop();
			// Nulling the listener makes a second Shutdown call do nothing.
			listener = null;
		}
	}

	@Override
	public void MessageReceived(DatagramPacket packet)
	{
		UpmanExternalMessage response = UpmanExternalMessage.Parse(packet);
		if(response != null)
		{
            // A broadcast whose hash matches the last one, compared without case, is ignored, so
            // only a first or changed manifest starts a download. retryCount restarts at zero for
            // each new manifest.
            if (manifestHash == null || !manifestHash.equalsIgnoreCase(response.ManifestHash))
            {
                Log.i(TAG, "Received external message, download url = " + response.ManifestDownloadURL + ", manifest hash = " + response.ManifestHash);
                manifestDownloadUrl = response.ManifestDownloadURL;
                manifestHash = response.ManifestHash;
                appDownloadUrl = response.AppDownloadURL;
                retryCount = 0;

                DownloadManifest();
            }
		}
	}

	private void DownloadManifest()
	{
        Log.i(TAG, "Starting manifest download");
		//Download the manifest XML file.
        downloader.DownloadManifest(manifestDownloadUrl, this);
	}

	@Override
	public void onDownloadComplete(Document document)
	{
		Log.i(TAG, "Manifest downloaded, parsing external projects list");
		
		ParseManifest(document);
		
		if(stateListener != null)
		{
			stateListener.onLoadCompleted();
		}
	}

	@Override
	public void onDownloadFailed()
	{
		// This is a post-increment: failures seen with retryCount 0, 1 and 2 each retry, and the
		// failure seen at 3 gives up. That makes four attempts in all.
		if(retryCount++ < 3)
		{
			Log.w(TAG, "Download failed, trying again");
			DownloadManifest();
		}
		else
		{
			Log.e(TAG, "Download failed too many times, aborting");
			// Clearing the hash lets the next broadcast start a download again, even if it carries
			// the same hash.
			manifestHash = null;
			if(stateListener != null)
			{
				stateListener.onDownloadFailed();
			}
		}
	}
	
	private void ParseManifest(Document document)
	{
		NodeList list = document.getElementsByTagName("external");
		
		// ClearUninstalledProjects runs before the loop, so the entries below are added to
		// whatever that call leaves.
		projects.ClearUninstalledProjects();
		
		for(int i = 0; i < list.getLength(); ++ i)
		{
			Node node = list.item(i);
			if(node instanceof Element)
			{
				Element moduleElement = (Element) node;
				ExternalProject project = new ExternalProject();
				project.Name = moduleElement.getAttribute("name");
				project.Description = moduleElement.getAttribute("description");
				// getAttribute returns an empty string for a missing attribute, so an entry
				// without a name or hash is still added. PackageName is never set from the
				// manifest.
				project.NewHash = moduleElement.getAttribute("hash");
				
				//Format the download URL
				project.DownloadURL = String.format("%s/%s.zip", appDownloadUrl, project.NewHash);
				
				projects.Add(project);
			}
		}
	}
}
