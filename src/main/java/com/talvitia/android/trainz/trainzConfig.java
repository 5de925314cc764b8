/*
 * Supplies the launcher with this app's settings. These are eight fileData entries for the
 * archives to fetch, and the files to delete when the version code rises. It also gives the layout
 * and view IDs for the download and unpack screen and the splash layout. Last come the main
 * activity's class name, the download root and the redirect file name.
 */
package com.talvitia.android.trainz;

import android.content.Context;

import com.talvitia.android.N3vLauncher;

public class trainzConfig extends N3vLauncher.LauncherConfig
{

	protected N3vLauncher.fileData[] getFileList()
	{
		int i = 0;
		// The size must match the eight entries below: a ninth would throw
		// ArrayIndexOutOfBoundsException, and fewer would leave null slots at the end.
		N3vLauncher.fileData[] files = new N3vLauncher.fileData[8];
		
		// Only this entry passes a second path string; the numeric arguments are handed to
		// fileData as they stand.
		files[i++] = new N3vLauncher.fileData("prebuilt.ja", "/TrainzResources/prebuilt", 52900);
		files[i++] = new N3vLauncher.fileData("Data.ja", 52866);
		files[i++] = new N3vLauncher.fileData("builtin/android-1.ja", 48043, 52572);
		files[i++] = new N3vLauncher.fileData("builtin/android-2.ja", 52572);
		files[i++] = new N3vLauncher.fileData("builtin/mobile-1.ja", 48043, 51921);
		files[i++] = new N3vLauncher.fileData("builtin/mobile-2.ja", 51921);
		files[i++] = new N3vLauncher.fileData("builtin/mobile-3.ja", 52900);
		files[i++] = new N3vLauncher.fileData("Base.ja", 52572);
		
		return files;
	}
	
	protected String[] getFilesToDelete(int oldVersionCode, int newVersionCode)
	{
		// Stays null, not an empty array, when nothing should be removed.
		String[] filesToDelete = null;
		
		// For example, old 52900 and new 52905 give {"prebuilt"}, while old 52905, or an old code
		// equal to or above the new one, gives null.
		if (oldVersionCode != 52905 && oldVersionCode < newVersionCode)
		{
			int i = 0;
			filesToDelete = new String[1];
			filesToDelete[i++] = "prebuilt";
		}
		
		return filesToDelete;
	}
	
	protected int getDownloadScreenResourceID()
	{	
		return R.layout.loadingscreen;
	}
	
	protected int getDownloadTextResourceID()
	{
		return R.id.downloadtext;
	}
	
	protected int getDownloadUnpackTextResourceID()
	{
		return R.id.unpacktext;
	}
	
	protected int getDownloadProgressResourceID()
	{
		return R.id.downloadProgressBar;
	}
	
	protected int getUnpackProgressResourceID()
	{
		return R.id.unpackProgressBar;
	}
	
	protected int getCancelDownloadID()
	{
		return R.id.cancelDownload;
	}

	
	protected int getSplashScreenID()
	{
		return R.layout.start_splash_con_logo;
	}
	
	protected boolean getSplashScreenFullscreen()
	{
		return true;
	}
	
	protected String getMainActivityClassName()
	{
		// A plain string no compiler checks, so it must be kept in step with the trainz class's
		// full name.
		return "com.talvitia.android.trainz.trainz";
	}
	
	protected String getDownloadRoot(Context context){
		// Read from a string resource, so the root can differ by resource configuration.
		return context.getString(R.string.downloadURL);
	}
	
	protected String getTargetRedirect(){
		return "redirectTrainz.txt";
	}
	
}
