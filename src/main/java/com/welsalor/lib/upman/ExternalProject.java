/*
 * Holds one project's name, description, package name, installed and new hashes and download URL,
 * and can be sent through a Parcel. The fields are public and may be null. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.welsalor.lib.upman;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternalProject implements Parcelable {

	public String Name;
	public String Description;
	public String PackageName;	
	public String InstalledHash;
	public String NewHash;
	public String DownloadURL;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns Description, which can be null.
	 */
	public String toString() {
		return Description;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(Description);
        dest.writeString(PackageName);
        dest.writeString(InstalledHash);
        dest.writeString(NewHash);
        dest.writeString(DownloadURL);
	}	
	
	public static final Parcelable.Creator<ExternalProject> CREATOR = new Parcelable.Creator<ExternalProject>() {
        // Reads fields in exactly the order writeToParcel writes them; changing one order without
        // the other shifts every value into the wrong field.
        public ExternalProject createFromParcel(Parcel in) {
            ExternalProject project = new ExternalProject();
            project.Name = in.readString();
            project.Description = in.readString();
            project.PackageName = in.readString();
            project.InstalledHash = in.readString();
            project.NewHash = in.readString();
            project.DownloadURL = in.readString();
            return project;
        }

        public ExternalProject[] newArray(int size) {
            return new ExternalProject[size];
        }
    };
    
	public ExternalProject() {
		
	}
	
	

}
