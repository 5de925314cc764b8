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

	// Java cannot unmap a library: each call loads it, and a library already loaded stays in place.
	public LoadStatus reloadSO(String soname, boolean reload)
	{
		LoadStatus status = new LoadStatus();
		try
		{
			System.loadLibrary(soname.startsWith("lib") ? soname.substring(3) : soname);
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
		Log.i(N3vMainActivity.AppName, "N3vAndroidLoader.unloadSO: the library stays mapped until the process ends.");
	}

	public int getLoadCount()
	{
		return loadCount;
	}
}
