/*
 * Drives the one screen for choosing, installing, updating, uninstalling and launching external
 * projects. Install and uninstall requests go to a PersistentFragment found by tag, which reports
 * back through the ICallbacks methods. Each callback stores fields such as statusMsg, progress or
 * the project list, then posts a Runnable that redraws the views from those fields and the
 * fragment's AppState. The spinner's selection sets selectedProject, which decides which buttons
 * show and which project the click handlers pass on. Status, error, progress and selection are
 * saved in onSaveInstanceState and read back in onCreate.
 */
package com.welsalor.projectloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welsalor.lib.upman.ExternalProject;
import com.welsalor.lib.upman.ExternalProjectCollection;

public class MainActivity extends AppCompatActivity implements PersistentFragment.ICallbacks, ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG = "ProjectLoader";
    private static final int PERMISSION_REQUEST_CODE = 1;


    private TextView lblAvailableProjects;
    private TextView txtStatus, txtError;
    private ProgressBar progressBar;
    private Spinner spnProjects;
    private Button btnInstall;
    private Button btnUninstall;
    private Button btnLaunch;

    private PersistentFragment persistentFragment = null;
    private ExternalProjectCollection projects;
    /**
     * The handler is created while the activity is built on the main thread, so Runnables posted
     * to it touch views there whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Only the spinner listener sets this. It is null before the first selection and after
     * onNothingSelected, and every click handler checks for that.
     */
    private ExternalProject selectedProject = null;

    private int progressMax = 0;
    private int progress = 0;
    /**
     * The saved spinner position, reapplied by updateProjectListRunnable after the adapter is
     * rebuilt.
     */
    private int selectedIndex = 0;
    private String statusMsg = "";
    private String errorMsg = "";

    private class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // The button update is posted rather than run here; it reads selectedProject when it
            // runs.
            selectedProject = (ExternalProject) parent.getItemAtPosition(pos);
            MainActivity.this.handler.post(updateVisibleButtons);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            selectedProject = null;
            btnInstall.setVisibility(View.GONE);
            btnUninstall.setVisibility(View.GONE);
            btnLaunch.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A false result means the request was only just made; the answer arrives later in
        // onRequestPermissionsResult.
        if (!ensureExternalStoragePermission())
        {
            Log.i(TAG, "No permission to write to external storage, will request it");

        }

        // The result is only logged; nothing stops an install when the setting is off.
        if (!ensureThirdPartyAppPermission())
        {
            Log.i(TAG, "Device not set to allow third party apps");
        }

        lblAvailableProjects = findViewById(R.id.lblAvailableProjects);
        txtStatus = findViewById(R.id.txtStatus);
        txtError = findViewById(R.id.txtError);
        progressBar = findViewById(R.id.progressBar);
        spnProjects = findViewById(R.id.spinnerProjects);
        btnInstall = findViewById(R.id.btnInstall);
        btnUninstall = findViewById(R.id.btnUninstall);
        btnLaunch = findViewById(R.id.btnLaunch);

        // Every control starts hidden, and updateUIRunnable reveals the ones that match the
        // fragment's state.
        lblAvailableProjects.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(0);
        spnProjects.setVisibility(View.GONE);
        btnInstall.setVisibility(View.GONE);
        btnUninstall.setVisibility(View.GONE);
        btnLaunch.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        // This is the same tag used by the add below, so a fragment kept across an orientation
        // change is found again instead of added twice.
        persistentFragment = (PersistentFragment) fm.findFragmentByTag("PersistentFragmentTag");

        //This is our main fragment and it persists across screen orientation changes.
        if (persistentFragment == null)
        {
            persistentFragment = new PersistentFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            //This will call onCreate()
            fragmentTransaction.add(persistentFragment, "PersistentFragmentTag");
            fragmentTransaction.commit();

            //Create the project collection
            projects = new ExternalProjectCollection(this);

            //Make sure the list is valid
            if (projects.getCount() > 0)
                ValidateProjectList();

            // The listener is set before LoadProjects so callbacks reach this activity. Only this
            // first-creation path runs ValidateProjectList before loading.
            persistentFragment.setListener(this);
            persistentFragment.LoadProjects(this.projects);
        }
        else
        {
            persistentFragment.setListener(this);
            // On recreation the collection comes from the fragment instead of being rebuilt, so
            // validation is skipped.
            projects = persistentFragment.getProjects();
        }

        spnProjects.setOnItemSelectedListener(new SpinnerItemSelectedListener());

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState. The two posts run after
            // onCreate returns and redraw the list and the state-dependent controls.
            selectedIndex = savedInstanceState.getInt("selected_project");
            statusMsg = savedInstanceState.getString("statusMsg");
            errorMsg = savedInstanceState.getString("errorMsg");
            progressMax = savedInstanceState.getInt("progressMax");
            progress = savedInstanceState.getInt("progress");
            handler.post(updateProjectListRunnable);
            handler.post(updateUIRunnable);

        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaches this activity from the fragment, which can outlive it.
        persistentFragment.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The spinner's live position is saved rather than selectedIndex, so a choice made since
        // the last restore is kept.
        outState.putInt("selected_project", spnProjects.getSelectedItemPosition());
        outState.putString("statusMsg", statusMsg);
        outState.putString("errorMsg", errorMsg);
        outState.putInt("progressMax", progressMax);
        outState.putInt("progress", progress);
    }

    private boolean ensureExternalStoragePermission()
    {
        // Below API 23 this permission is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                // requestPermissions returns at once, so this recheck normally still reports
                // false.
                return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return true;
        }
        return true;
    }

    private boolean ensureThirdPartyAppPermission()
    {
        // The secure setting defaults to 0 when absent; only the value 1 counts as allowed.
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Only 1 possible scenario, where we are requesting write permission
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    private boolean checkPermission(String permission)
    {
        int result = ContextCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onProjectsLoaded()
    {
        // An empty collection shows the no-projects status instead of rebuilding the spinner.
        if (projects.getCount() == 0)
        {
            updateStatus(getResources().getString(R.string.status_no_projects), "");
        }
        else
        {
            handler.post(updateProjectListRunnable);
        }
    }

    @Override
    public void onStateChanged(PersistentFragment.AppState state)
    {
        // Entering Selection clears both messages and rebuilds the list. Every state change
        // redraws the controls.
        if (state == PersistentFragment.AppState.Selection)
        {
            updateStatus("", "");
            handler.post(updateProjectListRunnable);
        }

        handler.post(updateUIRunnable);
    }

    @Override
    public void onStatusUpdate(String status, String errorMsg)
    {
        updateStatus(status, errorMsg);
    }

    private void ValidateProjectList()
    {
        ExternalProject[] items = projects.toArray();
        PackageManager manager = this.getPackageManager();

        for (ExternalProject item : items)
        {
            // Entries with a null or empty PackageName are kept. Others are deleted by Name when
            // PackageManager finds no package with that name.
            if (item.PackageName != null && item.PackageName.length() > 0)
            {
                try
                {
                    manager.getPackageInfo(item.PackageName, 0);
                }
                catch (PackageManager.NameNotFoundException ex)
                {
                    projects.DeleteProject(item.Name);
                }
            }
        }
    }

    private final Runnable updateUIRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            txtStatus.setText(statusMsg);
            txtError.setText(errorMsg);

            // Empty strings hide the views, so updateStatus("", "") clears both lines.
            if (statusMsg.length() > 0)
                txtStatus.setVisibility(View.VISIBLE);
            else
                txtStatus.setVisibility(View.GONE);

            if (errorMsg.length() > 0)
                txtError.setVisibility(View.VISIBLE);
            else
                txtError.setVisibility(View.GONE);

			// A state without a case leaves visibility as it was. Selection shows every button;
			// only updateVisibleButtons, run on a spinner selection, narrows them to the selected
			// project.
			switch (persistentFragment.getAppState())
			{
			case Listening:
			case Installing:
			case Uninstalling:
				lblAvailableProjects.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				spnProjects.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				btnUninstall.setVisibility(View.GONE);
				btnLaunch.setVisibility(View.GONE);
				break;

			case Selection:
				lblAvailableProjects.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				spnProjects.setVisibility(View.VISIBLE);
				btnInstall.setVisibility(View.VISIBLE);
				btnUninstall.setVisibility(View.VISIBLE);
				btnLaunch.setVisibility(View.VISIBLE);
				break;

			case Downloading:
				lblAvailableProjects.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				spnProjects.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				btnUninstall.setVisibility(View.GONE);
				btnLaunch.setVisibility(View.GONE);

				// Max and progress come from the last onDownloadProgress call, or from saved state
				// after recreation.
				progressBar.setMax(progressMax);
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
				break;
			}
		}
    };

	private final Runnable updateProjectListRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The adapter is rebuilt from the collection each time, so added or removed projects
			// appear. ArrayAdapter labels each item with its toString().
			ArrayAdapter<ExternalProject> projectAdapter =
                    new ArrayAdapter<ExternalProject>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, projects.toArray());

            spnProjects.setAdapter(projectAdapter);
            spnProjects.setSelection(selectedIndex);
        }
    };

	private final Runnable updateVisibleButtons = new Runnable()
	{
		@Override
		public void run()
		{
			// Example: InstalledHash "a1" with NewHash "a1" hides Install. "a1" with NewHash "b2"
			// relabels Install as Update. A null or empty InstalledHash shows only Install.
			if (selectedProject.InstalledHash != null && selectedProject.InstalledHash.length() > 0)
			{
				//It is installed, launch and uninstall are visible
				btnLaunch.setVisibility(View.VISIBLE);
				btnUninstall.setVisibility(View.VISIBLE);

				//However, if the app is at the latest version, install should hide
				if (selectedProject.InstalledHash.equals(selectedProject.NewHash))
				{
					btnInstall.setVisibility(View.GONE);
				}
				else
				{
					//Otherwise offer it as an update
					btnInstall.setText(getResources().getString(R.string.btn_update));
					btnInstall.setVisibility(View.VISIBLE);
				}
			}

			//It's not installed, show install
			else
			{
				btnInstall.setText(getResources().getString(R.string.btn_install));
				btnInstall.setVisibility(View.VISIBLE);
				btnUninstall.setVisibility(View.GONE);
				btnLaunch.setVisibility(View.GONE);
			}
		}
	};

    private void updateStatus(final String statusMsg, final String errorMsg)
    {
        // The fields are stored before the redraw is posted, so the main thread shows the latest
        // values.
        this.statusMsg = statusMsg;
        this.errorMsg = errorMsg;
        handler.post(updateUIRunnable);
    }

    @Override
    public void onDownloadProgress(int downloaded, int totalSize)
    {
        // totalSize becomes the bar's max and downloaded its position at the next redraw.
        progressMax = totalSize;
        progress = downloaded;
        handler.post(updateUIRunnable);
    }

    //////////////////////////////////////////////////////
	// Click handlers

	public void onInstallClicked(View v)
	{
		if (selectedProject == null)
			return;

		// Controls are hidden at once, before the fragment reports a new state, so Install can't
		// be tapped again meanwhile.
		lblAvailableProjects.setVisibility(View.GONE);
		txtError.setVisibility(View.GONE);
		spnProjects.setVisibility(View.GONE);
		btnInstall.setVisibility(View.GONE);
		btnLaunch.setVisibility(View.GONE);
        btnUninstall.setVisibility(View.GONE);

		persistentFragment.InstallProject(selectedProject);
	}

    public void onUninstallClicked(View v)
    {
        if(selectedProject == null)
            return;

        // Unlike install, the controls stay as they are until the fragment reports a state change.
        persistentFragment.UninstallProject(selectedProject);
    }

    public void onLaunchClicked(View v)
    {
        if (selectedProject == null || selectedProject.PackageName == null || selectedProject.PackageName.length() == 0)
            return;

        // getLaunchIntentForPackage returns null when the package has no launcher entry or is not
        // installed; the tap then does nothing.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedProject.PackageName);
        if (launchIntent != null)
            startActivity(launchIntent);
    }
}
