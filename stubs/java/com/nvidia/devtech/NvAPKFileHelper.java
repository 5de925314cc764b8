// Stand-in for NVIDIA's Tegra framework class com.nvidia.devtech.NvAPKFileHelper, which no registry serves:
// only the members that the app calls, written from its callers.
package com.nvidia.devtech;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class NvAPKFileHelper
{
	public static class NvAPKFile
	{
		public InputStream is;
	}

	// False: the data comes packaged, so its versions are checked.
	public static boolean devDataConfig = false;

	private static NvAPKFileHelper instance = new NvAPKFileHelper();
	private Context context = null;

	public static NvAPKFileHelper getInstance()
	{
		return instance;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	// Opens a file of the APK's assets, or gives null where there is none.
	public NvAPKFile openFileAndroid(String path)
	{
		try
		{
			NvAPKFile file = new NvAPKFile();
			file.is = context.getAssets().open(path);
			return file;
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	public void closeFileAndroid(NvAPKFile file)
	{
		try
		{
			file.is.close();
		}
		catch (IOException ex)
		{
			System.out.println("NvAPKFileHelper.closeFileAndroid: " + ex.toString());
		}
	}
}
