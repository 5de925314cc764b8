// Stand-in for NVIDIA's Tegra framework class com.nvidia.devtech.NvUtil, which no registry serves:
// only the members that the app calls, written from its callers.
package com.nvidia.devtech;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class NvUtil
{
	private static NvUtil instance = new NvUtil();
	private Activity activity = null;

	public static NvUtil getInstance()
	{
		return instance;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	// The game's command-line parameters arrive as the current activity's string extras.
	public String getParameter(String name)
	{
		return activity.getIntent().getStringExtra(name);
	}

	public String getAppLocalValue(String key)
	{
		File dir = null;
		if (key.equals("STORAGE_DATA"))
			dir = activity.getFilesDir();
		else if (key.equals("EXT_STORAGE_DATA"))
			dir = activity.getExternalFilesDir(null);
		else if (key.equals("PUBLIC_DOWNLOAD_PATH"))
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return dir == null ? null : dir.getAbsolutePath();
	}
}
