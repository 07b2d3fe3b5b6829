/*
 * Keeps project discovery and install or uninstall state in a retained fragment with no UI, so it
 * survives activity recreation. LoadProjects stores the project collection and builds an
 * UpmanExternalManager on the first non-loopback IPv4 interface, retrying every 15 seconds while
 * none is found; the manager reports back through onLoadCompleted and onDownloadFailed.
 * InstallProject hands the project's download URL to AppInstallHelper, whose states are mapped
 * onto AppState; once the helper reports the package name, installReceiver waits for that package
 * to be added. UninstallProject registers the same receiver for removals before opening the system
 * uninstall dialog, and every state or status change is forwarded to the optional ICallbacks
 * listener.
 */
package com.welsalor.projectloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.welsalor.lib.upman.AppInstallHelper;
import com.welsalor.lib.upman.ExternalProject;
import com.welsalor.lib.upman.ExternalProjectCollection;
import com.welsalor.lib.upman.UpmanExternalManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Both the manager and the install helper report into this one object, so they share appState,
 * selectedProject and projects.
 */
public class PersistentFragment extends Fragment
		implements UpmanExternalManager.IStateListener, AppInstallHelper.IAppInstallStatus
{
	/**
	 * Every call into the listener is null-checked, so events raised while no listener is set are
	 * dropped, though getAppState still returns the latest state.
	 */
	public interface ICallbacks
	{
		void onProjectsLoaded();
		void onStateChanged(AppState state);
		/**
		 * Each call in this class fills only one of the two strings and passes an empty string for
		 * the other.
		 */
		void onStatusUpdate(String status, String errorMsg);

		// download progress
		void onDownloadProgress(int downloaded, int totalSize);
	}
	private ICallbacks callbackListener;

	// --------------------------------------------------------------------------------

	public enum AppState {
		Listening,		// broadcasting our service and listening for projects
		Selection,		// user selecting projects
		Installing,		// user clicked install button
		Downloading,	// download in process for project install
		Uninstalling
	}
	/**
	 * Changed only through updateState, so the listener hears every change.
	 */
	private AppState appState = AppState.Listening;
	/**
	 * Used only to schedule reconnectRunnable for network retries.
	 */
	private final Handler handler = new Handler();

	private ExternalProjectCollection projects;
	private static final String TAG = "PersistentFragment";
	private static final int UNINSTALL_REQUEST_CODE = 1;

	private UpmanExternalManager upmanManager = null;
	/**
	 * Only one operation is tracked at a time; a new install or uninstall overwrites it, and the
	 * receiver compares broadcasts against it.
	 */
	private ExternalProject selectedProject = null;		// the project that we are currently installing
	private Context appContext;		// outlives the activity, for an install that ends after it

	/**
	 * Calls back into _ReconnectUpmanManager, which posts this again on failure, forming a retry
	 * loop that onDestroy breaks.
	 */
	private final Runnable reconnectRunnable = new Runnable() {
		@Override public void run() {
			_ReconnectUpmanManager();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the manager, handler and receiver registrations across
		// configuration changes instead of recreating them.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		appContext = context.getApplicationContext();
	}

	@Override
	public void onDestroy()
	{
		// The pending retry is removed first so it cannot build a new manager after shutdown.
		handler.removeCallbacks(reconnectRunnable);
		if(upmanManager != null)
			upmanManager.Shutdown();
		super.onDestroy();
	}

	public void setListener(ICallbacks listener) { callbackListener = listener; }
	public AppState getAppState() { return appState; }
	public ExternalProjectCollection getProjects()
	{
		return projects;
	}

	public void LoadProjects(ExternalProjectCollection projects)
	{
		this.projects = projects;
		// Any existing manager is replaced, so calling this again restarts discovery with the new
		// collection.
		_ReconnectUpmanManager();
	}

	private void updateStatus(String status, String errorMsg)
	{
		if(callbackListener != null)
			callbackListener.onStatusUpdate(status, errorMsg);
	}

	private void updateState(AppState state)
	{
		// Assigned before notifying, so getAppState called from inside the callback already sees
		// the new state.
		appState = state;
		if(callbackListener != null)
			callbackListener.onStateChanged(state);
	}

	// --------------------------------------------------------------------------------

	@Override
	public void onLoadCompleted() {
		updateState(AppState.Selection);
		if(callbackListener != null)
			callbackListener.onProjectsLoaded();
	}

	@Override
	public void onDownloadFailed()
	{
		// Only the error text is reported; appState is left as it was.
		updateStatus("", "Failed to download application list, will try again...");
	}

	private void _ReconnectUpmanManager()
	{
		// Toss out the previous if we had one
		if(upmanManager != null)
		{
			// Shut down before replacing so two managers never run at the same time.
			upmanManager.Shutdown();
			upmanManager = null;
		}

		NetworkInterface networkInterface = _FindNetworkInterface();
		if(networkInterface != null)
		{
			upmanManager = new UpmanExternalManager(networkInterface, this.projects, this);
		}
		else
		{
			updateStatus("", "Failed to find network interface!");
			// 1000 * 15 gives 15000 ms.
			handler.postDelayed(reconnectRunnable, 1000 * 15);
		}
	}

	/**
	 * Returns the first interface, in enumeration order, that has a non-loopback IPv4 address; one
	 * holding only IPv6 addresses is skipped, and null comes back when none matches or the lookup
	 * throws.
	 */
	private NetworkInterface _FindNetworkInterface()
	{
		try
		{
			for(Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements();)
			{
				NetworkInterface networkInterface = list.nextElement();

				for(Enumeration<InetAddress> addrList = networkInterface.getInetAddresses(); addrList.hasMoreElements();)
				{
					InetAddress currentAddress = addrList.nextElement();

					if(currentAddress.isLoopbackAddress() == false && currentAddress instanceof Inet4Address)
					{
						Log.i(TAG, "Using network interface " + networkInterface.getDisplayName() + " with address " + currentAddress.getHostAddress());
						return networkInterface;
					}
				}
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// --------------------------------------------------------------------------------

	public void InstallProject(ExternalProject project)
	{
		selectedProject = project;

		updateState(AppState.Installing);
		// Needs an attached activity; progress, states and the package name come back through this
		// fragment's callbacks.
		new AppInstallHelper(getActivity(), this).DownloadAndInstall(selectedProject.DownloadURL);
	}

	public void UninstallProject(ExternalProject project)
	{
		// Register that we want to know about the package installer first
		Context context = requireActivity().getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// Registered before the dialog opens so the removal broadcast cannot be missed.
		context.registerReceiver(installReceiver, filter);

		// now, show the uninstall dialog
		selectedProject = project;
		updateState(AppState.Uninstalling);

		// get the URI to the package and then build an intent to send to the manager to handle uninstalling
		Uri packageURI = Uri.parse("package:" + selectedProject.PackageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// Asking for a result code lets onActivityResult tell a cancelled or failed uninstall
		// apart from a completed one.
		uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		startActivityForResult(uninstallIntent, UNINSTALL_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// cancelled or failed: no package broadcast will come
		if(requestCode == UNINSTALL_REQUEST_CODE && resultCode != Activity.RESULT_OK)
		{
			// Drops the receiver registered in UninstallProject and returns to Selection.
			appContext.unregisterReceiver(installReceiver);
			updateState(AppState.Selection);
		}
	}

	@Override
	public void downloadProgress(int downloaded, int total) {
		if(callbackListener != null)
			callbackListener.onDownloadProgress(downloaded, total);
	}

	@Override
	public void onStateChanged(AppInstallHelper.State state)
	{
		// Unzipping and Installing both map to AppState.Installing; the two failures and
		// InstallInProcess return to Selection.
		switch(state)
		{
			case Downloading:
				updateState(AppState.Downloading);
				updateStatus(appContext.getResources().getString(R.string.status_downloading), "");
				break;
			case Unzipping:
				updateState(AppState.Installing);
				updateStatus(appContext.getResources().getString(R.string.status_unzipping), "");
				break;
			case Installing:
				updateState(AppState.Installing);
				updateStatus(appContext.getResources().getString(R.string.status_installing), "");
				break;
			case DownloadFailed:
				updateState(AppState.Selection);
				updateStatus("", appContext.getResources().getString(R.string.error_download_failed));
				break;
			case InstallFailed:
				updateState(AppState.Selection);
				updateStatus("", appContext.getResources().getString(R.string.error_install_failed));
				break;
			// No status text here; success is reported later by installReceiver when the
			// package-added broadcast arrives.
			case InstallInProcess:
				updateState(AppState.Selection);
				break;
		}
	}

	@Override
	public void gotPackageName(String packageName)
	{
		// This name replaces whatever the project held and is what installReceiver compares
		// broadcasts against.
		selectedProject.PackageName = packageName;

		// register our intent filter after we get the package name so that we can update the local project hash if installed
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Registered on the application context so the broadcast can still be caught after the
		// activity is gone.
		appContext.registerReceiver(installReceiver, filter);
	}

	// --------------------------------------------------------------------------------

	BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action == null)
				return;

			// Verify the package name that was installed/removed is the same one that we want
			if(action.equals(Intent.ACTION_PACKAGE_ADDED))
			{
				Uri data = intent.getData();
				if(data == null)
					return;

				// For a URI such as package:com.example.app the scheme-specific part is
				// com.example.app; broadcasts for other packages are ignored and the receiver
				// stays registered.
				if(data.getEncodedSchemeSpecificPart().equals(selectedProject.PackageName))
				{
					updateState(AppState.Selection);
					updateStatus(context.getResources().getString(R.string.status_success), "");
					// Copying NewHash marks the project as up to date before the collection
					// records it as installed.
					selectedProject.InstalledHash = selectedProject.NewHash;
					projects.SetInstalledProject(selectedProject);

					// unregister this receiver as we're successful with what we want
					context.getApplicationContext().unregisterReceiver(installReceiver);
				}
			}

			if(action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				Uri data = intent.getData();
				if(data == null)
					return;

				if(data.getEncodedSchemeSpecificPart().equals(selectedProject.PackageName))
				{
					updateState(AppState.Selection);
					// Clearing the hash marks the project as not installed before the collection
					// is told of the removal.
					selectedProject.InstalledHash = "";
					projects.ProjectUninstalled(selectedProject.Name);

					// unregister this receiver as we're successful with what we want
					context.getApplicationContext().unregisterReceiver(installReceiver);
				}
			}
		}
	};
}
