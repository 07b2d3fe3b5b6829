/*
 * Keeps a local record of installed external projects in a one-table SQLite database.
 * GetInstalledProjects reads every row back into ExternalProject objects. SaveProject replaces a
 * project's row by name, and DeleteProject removes rows by name. Each method catches its own
 * exceptions and only logs them, so a caller learns of failure only through the null result of the
 * read.
 */
package com.welsalor.lib.upman;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class ExternalProjectSqlHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
    private static final String TAG = "ExtProjectSqlHelper";
    
    private static final String PROJECT_TABLE_NAME = "project";
    private static final String PROJECT_TABLE_CREATE = "CREATE TABLE " + PROJECT_TABLE_NAME + " (" +
    		"Name TEXT, Description TEXT, PackageName TEXT, Hash TEXT);";
    
    private static final String PROJECT_LIST_QUERY = "SELECT * FROM " + PROJECT_TABLE_NAME;
    
    public ExternalProjectSqlHelper(Context context)
	{
		// The database name passed here is the table name, so the database file is also called
		// "project". Changing DATABASE_VERSION would call onUpgrade, which makes no schema
		// changes.
		super(context, PROJECT_TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			Log.i(TAG, "onCreate");
			db.execSQL(PROJECT_TABLE_CREATE);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error creating table", ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	
	public ExternalProject[] GetInstalledProjects()
	{
		ArrayList<ExternalProject> projects = new ArrayList<ExternalProject>();
		ExternalProject[] results = null;
		Cursor c = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            // SELECT * returns columns in creation order, and the getString indexes below rely on
            // it: 0 Name, 1 Description, 2 PackageName, 3 Hash.
            c = db.rawQuery(PROJECT_LIST_QUERY, null);
            if (c.moveToFirst())
            {
                do
                {
                	ExternalProject project = new ExternalProject();
                	project.Name = c.getString(0);
                	project.Description = c.getString(1);
                	project.PackageName = c.getString(2);
                	// The stored Hash is read back as InstalledHash; SaveProject wrote it from
                	// NewHash.
                	project.InstalledHash = c.getString(3);
                	projects.add(project);
                	Log.i(TAG, "Found installed project, name = " + project.Name + ", package name = " + project.PackageName);
                }
                while (c.moveToNext());
            }
            
            // With no rows, or after an exception, results stays null rather than an empty array,
            // so callers must check for null.
            if (projects.size() > 0)
            {
            	results = new ExternalProject[projects.size()];
            	projects.toArray(results);
            }
        } 
        catch (Exception ex)
        {
            Log.e(TAG, "Error reading data from project table", ex);
        }
		
        // Closing after the try/catch frees the cursor on both the normal and the error path. c is
        // still null if getReadableDatabase or rawQuery threw.
        if(c != null)
        {
        	c.close();
        }
        
        return results;
	}
	
	public void SaveProject(ExternalProject project)
	{
		//Delete the project first, we always delete and insert
		DeleteProject(project.Name);
		
		//Now insert
		try
        {
            // The table has no unique key, so the DeleteProject call above removes every row with
            // this Name and a successful insert leaves exactly one. The two run as separate
            // statements, so if the insert fails the name has no row and the error is only logged.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Name",  project.Name);
            cv.put("Description",  project.Description);
            cv.put("PackageName",  project.PackageName);
            // NewHash is stored here, so the next GetInstalledProjects reports it as
            // InstalledHash.
            cv.put("Hash", project.NewHash);
            db.insertOrThrow(PROJECT_TABLE_NAME, null, cv);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error saving project info to SQL database", ex);
        }
	}
	
	public void DeleteProject(String name)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// The bound "?" argument matches Name exactly. A name with no row deletes nothing and
			// raises no error.
			db.delete(PROJECT_TABLE_NAME, "Name = ?", new String[] {name});
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error deleting project info to SQL database", ex);
		}
	}
}
