package com.talvitia.android;

import android.util.Log;

// Loads the engine's native library the way Android loads an app's own libraries.
public class N3vAndroidLoader
{
	public static class LoadStatus
	{
		public boolean status;
		public String reason;
	}

	private int loadCount = 0;
	private String loadedSoname = null;

	// Java cannot unmap a library, so each call loads it again: an already loaded library stays in place.
	public LoadStatus reloadSO(String soname, boolean reload)
	{
		LoadStatus status = new LoadStatus();
		String libName = soname.startsWith("lib") ? soname.substring(3) : soname;
		try
		{
			System.loadLibrary(libName);
			loadedSoname = soname;
			loadCount++;
			status.status = true;
		}
		catch (UnsatisfiedLinkError ex)
		{
			status.status = false;
			status.reason = "Failed to load " + soname + ".so: " + ex.getMessage();
			Log.e(N3vMainActivity.AppName, "N3vAndroidLoader.reloadSO: " + status.reason);
		}
		return status;
	}

	public void unloadSO()
	{
		Log.i(N3vMainActivity.AppName, "N3vAndroidLoader.unloadSO: " + loadedSoname);
		loadedSoname = null;
	}

	public int getLoadCount()
	{
		return loadCount;
	}
}
