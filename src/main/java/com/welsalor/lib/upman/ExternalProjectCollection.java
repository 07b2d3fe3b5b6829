/*
 * Keeps projects keyed by Name. They are seeded from the array that the helper's
 * GetInstalledProjects returns and merged with projects added later. Add updates a project that
 * has the same name or inserts a new one, and ClearUninstalledProjects drops entries with no
 * installed hash. The parcel form writes a count followed by each project. Reading builds the
 * collection through the private constructor and Add, so a collection read from a Parcel has no
 * helper.
 */
package com.welsalor.lib.upman;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ExternalProjectCollection implements Parcelable {

	private Hashtable<String, ExternalProject> projects;
	ExternalProjectSqlHelper helper;

    public ExternalProjectCollection(Context context) {
        projects = new Hashtable<>();
        helper = new ExternalProjectSqlHelper(context);
        ExternalProject projs[] = helper.GetInstalledProjects();
        if (projs != null) {
            for (ExternalProject p : projs) {
                projects.put(p.Name, p);
            }
        }
    }

    public ExternalProject[] toArray() {
        ExternalProject[] a = new ExternalProject[projects.size()];
        projects.values().toArray(a);
        return a;
    }

    public int getCount() {
        return projects.size();
    }

    public ExternalProject Get(String name) {
	    return projects.get(name);
    }
	
	/**
	 * When a project with the same name exists, only its Description, NewHash and DownloadURL are
	 * updated and that existing object is returned, so its PackageName and InstalledHash stay. A
	 * null project, or one with a null or empty Name, is ignored and null is returned.
	 */
	public ExternalProject Add(ExternalProject p) {
		ExternalProject retVal = null;
        if (p != null && p.Name != null && p.Name.length() != 0) {
            ExternalProject proj = projects.get(p.Name);
            if (proj != null) {
                proj.Description = p.Description;
                proj.NewHash = p.NewHash;
                proj.DownloadURL = p.DownloadURL;
                retVal = proj;
            } else {
                retVal = p;
                projects.put(p.Name, p);
            }
        }
        return retVal;
	}

	/**
	 * Unlike ProjectUninstalled, this also removes the entry from the map.
	 */
	public void DeleteProject(String name) {
		ProjectUninstalled(name);
		projects.remove(name);
	}
	
	public void ProjectUninstalled(String name) {
		helper.DeleteProject(name);
	}
	
	public void ClearUninstalledProjects() {
	    // Entries are removed through the iterator so the map is not changed behind the loop.
	    for (Iterator<Map.Entry<String, ExternalProject>> it = projects.entrySet().iterator(); it.hasNext();) {
	        Map.Entry<String, ExternalProject> entry = it.next();
	        if (entry.getValue().InstalledHash == null || entry.getValue().InstalledHash.length() == 0) {
	            it.remove();
            }
        }
	}
	
	public void SetInstalledProject(ExternalProject p) {
		helper.SaveProject(p);
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(projects.size());
		for (ExternalProject p : projects.values()) {
			dest.writeParcelable(p, flags);
		}
	}

	public static final Parcelable.Creator<ExternalProjectCollection> CREATOR = new Parcelable.Creator<ExternalProjectCollection>() {
        public ExternalProjectCollection createFromParcel(Parcel in) {
            ExternalProjectCollection collection = new ExternalProjectCollection();
            int size = in.readInt();
            for (int i=0;i<size;i++) {
                ExternalProject p = in.readParcelable(ExternalProject.class.getClassLoader());
                collection.Add(p);
            }
            return collection;
        }

        public ExternalProjectCollection[] newArray(int size) {
            return new ExternalProjectCollection[size];
        }
    };
    
    private ExternalProjectCollection () {
    	projects = new Hashtable<String, ExternalProject>();
    }
	
	

}
