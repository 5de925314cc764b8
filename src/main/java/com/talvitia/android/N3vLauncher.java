/*
 * Checks, before the main activity starts, that the device's asset type is known and that every
 * required data archive is present at an allowed version, then launches the main activity named by
 * a subclass-supplied config. onCreate builds the config and reads the stored versions; on an app
 * upgrade it also deletes data files left by older releases. onResume then calls checkAssetType
 * and then checkFiles, and each of them may start a child activity for result and return false.
 * onActivityResult turns each child's outcome into flags that the next onResume acts on: a fatal
 * dialog, a re-check of downloaded files, or a launch of the main activity. Versions, the asset
 * type and the user's choice to accept a version mismatch persist across launches in two
 * SharedPreferences files.
 */
package com.talvitia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.android.trainz.R;
import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvEventQueueActivity;
import com.nvidia.devtech.NvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply only createConfig. All other decisions are made here from the config, the
 * stored preferences and the command-line parameters read through NvUtil.
 */
public abstract class N3vLauncher extends N3vManagedActivity
{
	/**
	 * Per-app settings: the layout and view IDs of the download screen, the archive list, the
	 * redirect names, the main activity class and the upgrade delete list. onResume skips progress
	 * view IDs of zero or less, and checkAssetType sends splash extras only for a splash ID above
	 * zero.
	 */
	public static abstract class LauncherConfig
	{
		protected abstract int getDownloadScreenResourceID();
		protected abstract int getDownloadTextResourceID();
		protected abstract int getUnpackProgressResourceID();
		protected abstract int getDownloadUnpackTextResourceID();
		protected abstract int getDownloadProgressResourceID();
		protected abstract int getCancelDownloadID();
		/**
		 * Filenames are resolved under STORAGE_DATA/TrainzResources by checkFiles and
		 * reCheckDownloadedFiles.
		 */
		protected abstract fileData[] getFileList();
		/**
		 * This one name serves three purposes: it is looked up locally under /data/data and
		 * PUBLIC_DOWNLOAD_PATH, appended to the redirect base to fetch the remote redirect file,
		 * and used as the temporary file name under STORAGE_DATA.
		 */
		protected abstract String getTargetRedirect();
		/**
		 * Last-resort base URL. getDownloadUrl appends "/" and currentVersion to it.
		 */
		protected abstract String getDownloadRoot(Context context);
		protected abstract int getSplashScreenID();
		protected abstract boolean getSplashScreenFullscreen();
		protected abstract String getMainActivityClassName();
		/**
		 * Called at most once per upgrade, with the old installed version and the running version.
		 * A null result means nothing to delete, and names are taken relative to TrainzResources.
		 */
		protected abstract String[] getFilesToDelete(int oldVers, int newVers);
	};
	
	/**
	 * The local file holds the asset type and the accepted-mismatch version. The main file holds
	 * the installed and checked versions, the last Android build and the delete-skip version.
	 */
	public static final String LocalPreferencesName = "N3VLauncherPreferences";
	public static final String MainPreferencesName = "N3VMainActivityPreferences";

	public static final String InstalledVersTag = "InstalledVersion";
	public static final String CheckedVersTag = "CheckedVersion";
	public static final String LastAndroidVersTag = "LastAndroidVers";
	public static final String IgnoreBadVersionsTag = "IgnoreBadVersions";
	public static final String IgnoreDeleteForVersTag = "IgnoreDeleteForVersion";
	public static final String AssetTypeTag = "AssetType";

	/**
	 * startMainActivity forwards every entry in this file to the main activity as a string extra.
	 */
	public static final String CLArgsPreferencesName = "CommandLinePreferences";

	protected LauncherConfig config = null;
	
	// Name of the local file holding the download redirect url.
	private static final String defaultRedirect = "remoteDataUrl.txt";
	// Command line parameter that bypasses the asset version check.
	private static final String ignoreVersionCheck = "ignoreVersionCheck";
	
	/**
	 * Request codes that onActivityResult uses to tell the downloader's result from the device
	 * query's result.
	 */
	private static final int DO_DOWNLOAD_ID = 13;
	private static final int GET_ASSET_TYPE_ID = 14;

	/**
	 * Same value as the platform's sensor-landscape orientation. onCreate requests it only on API
	 * level 9 or later.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	
	/**
	 * getVersionInfo overwrites this with the package versionCode, but only when the version check
	 * is not bypassed; otherwise the initializer value is used in every comparison and in the
	 * download-root URL.
	 */
	private int currentVersion = 12345;  // Version of the program we're running
	private int installedVersion = 0;
	/**
	 * Last version for which the upgrade delete or a device query was recorded. A mismatch with
	 * currentVersion triggers a new device query.
	 */
	private int checkedVersion = 0;

	/**
	 * Set by getVersionInfo when the app version or the Android build changed, and cleared by a
	 * successful device query result. While it is true, checkAssetType queries even when a cached
	 * asset type exists.
	 */
	private boolean needsDeviceQuery = false;
	
	/**
	 * These result flags are set by onActivityResult and consumed one at a time by onResume, in
	 * the order they are tested there.
	 */
	private boolean downloadFailedConnect = false;
	private boolean downloadFailed = false;
	private boolean userCancelled = false;
	private boolean verifyDownload = false;  // Set by onActivityResult - causes verification of files in onResume.
	private boolean badPlatform = false;

	protected static final String prebuiltUnpacked = "prebuiltUnpacked";
	/**
	 * In prebuild mode, prebuilt.ja is deleted, excluded from downloading and re-checking, and
	 * "prebuild" is passed on to the main activity.
	 */
	private boolean prebuildMode = false; // Set when started with the "prebuild" parameter.
	/**
	 * Makes onResume inflate the "determining files" layout only once per onCreate, however many
	 * times the launcher resumes while child activities run.
	 */
	private boolean loadingScreenSet = false;

	protected NvUtil nvUtil = null;
	protected NvAPKFileHelper nvApkFile = null;

	/**
	 * One listener handles both buttons of the version-mismatch dialog shown by
	 * reCheckDownloadedFiles.
	 */
	private ContinueAbortClickListener continueAbortHandler = new ContinueAbortClickListener();
	/**
	 * Computed by getDownloadUrl right before the downloader starts, and passed to it as its URL
	 * extra.
	 */
	private String downloadUrl = null;
	private File redirectTmpFile = null;
	/**
	 * Texture type reported by N3vDeviceQuery, cached in LocalPreferences. getDownloadUrl appends
	 * it as the last path segment of the download URL.
	 */
	private String assetTypeString = null;
	
	/**
	 * Registers the app name and this instance statically with N3vMainActivity at construction,
	 * before any lifecycle call.
	 */
	protected N3vLauncher(String appName)
	{
		N3vMainActivity.AppName = appName;
		N3vMainActivity.SetLauncher(this);
	}

	
    /**
     * The config must exist before getVersionInfo runs, because an upgrade makes it call
     * config.getFilesToDelete. NvUtil must also receive the activity before the parameter lookups
     * below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.out.println("**** N3vLauncher.onCreate");
        
        // Sensor landscape is only available from Gingerbread on.
        if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD)
        {
        	setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

		super.onCreate(savedInstanceState);
		
        config = createConfig();
    	        
        nvUtil = NvUtil.getInstance();
        nvApkFile = NvAPKFileHelper.getInstance();
        nvUtil.setActivity(this);
        nvApkFile.setContext(this);

        // Any value of "prebuild" enables the mode, since only its presence is tested.
        if (NvUtil.getInstance().getParameter("prebuild") != null)
        {
        	System.out.println("**** N3vLauncher.onCreate - Entering prebuild mode.");
        	prebuildMode = true;
        }
        
        loadingScreenSet = false;
        // The return value is not used; the call matters for its side effects: currentVersion,
        // needsDeviceQuery and the upgrade deletions.
        getVersionInfo();
        
        N3vGenericService.DeletePendingFiles(this);
	}


	/**
	 * Only the first matching branch runs per resume. The result flags outrank the normal checks,
	 * so a failed child activity ends in a fatal dialog instead of another attempt.
	 */
	@Override
	protected void onResume()
	{        
        System.out.println("**** N3vLauncher.onResume");
        
		super.onResume();

		if (downloadFailedConnect)
		{
			NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadFailedToGetSize));
			downloadFailedConnect = false;
		}
		else if (downloadFailed)
		{
			NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadFailedBadNetwork));
			downloadFailed = false;
		}
		else if (userCancelled)
		{
			NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadCancelledByUser));
			userCancelled = false;
		}
		else if (badPlatform)
		{
			NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.BadPlatformConfiguration));
			badPlatform = false;
		}
		else if (verifyDownload)
		{
			if (reCheckDownloadedFiles())
				startMainActivity();

			verifyDownload = false;
		}
		else if (checkAssetType(needsDeviceQuery) && checkFiles())
		{
			// All good.
			System.out.println("files checked ok - starting main activity.");
			startMainActivity();
		}
		else if (!loadingScreenSet)	// Show the "determining files" screen while the checks are pending.
		{
			int layoutviewid = config.getDownloadScreenResourceID();
			int msgviewid = config.getDownloadTextResourceID();
			setContentView(layoutviewid);
			TextView fileName = (TextView)findViewById(msgviewid);
			fileName.setText(getString(R.string.DetermingFiles));
			fileName.setVisibility(View.VISIBLE);

			int progressviewid = config.getDownloadProgressResourceID();
			if (progressviewid > 0)
			{
				ProgressBar downloadProgress = (ProgressBar)findViewById(progressviewid);
				downloadProgress.setVisibility(View.INVISIBLE);
			}

			progressviewid = config.getUnpackProgressResourceID();
			if (progressviewid > 0)
			{
				ProgressBar unpackProgress = (ProgressBar)findViewById(progressviewid);
				unpackProgress.setVisibility(View.INVISIBLE);
			}
			
			loadingScreenSet = true;
		}
	}
	
	
	@Override
	protected void onPause()
	{
        System.out.println("**** N3vLauncher.onPause");
		super.onPause();
	}
	
	
	/**
	 * Resolves the main activity by name through reflection. Each CLArgs preference becomes a
	 * string extra, and the launcher finishes after both the success path and the class-not-found
	 * path, so it never stays on screen.
	 */
	protected void startMainActivity()
	{		
        String className = config.getMainActivityClassName();
        try
        {
        	Class<?> cls = Class.forName (className);
			Intent intent = new Intent(N3vLauncher.this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

	        SharedPreferences settings = getSharedPreferences(CLArgsPreferencesName, Context.MODE_PRIVATE);
	        boolean first = true;
	        try
	        {
	    		Map<String,?> prefs = settings.getAll();
	    		Set<String> prefSet = prefs.keySet();
	    		Iterator<String> itr = prefSet.iterator();
	    		
	    		while (itr.hasNext())
	    		{
					final String key = itr.next();
					// Every stored value must be a String for this cast to succeed.
					final String value = (String)prefs.get(key);
					if (first)
					{
						System.out.println("N3vLauncher: Launching main activity - command line arguments found...");
						first = false;
					}
					
					System.out.println("      Command line argument: " + key + " = " + value);
					intent.putExtra(key, value);
				}
	
	    		// Added after the stored arguments, so this value replaces any stored "prebuild"
	    		// extra.
	    		if (prebuildMode)
	    		{
	    			intent.putExtra("prebuild", "true");
	    		}
	        }
	        catch (NullPointerException npe)
			{
				// Just ignore it, no arguments.
			}
			
			startActivity(intent);
			// Transition 0, 0 switches off the animation, matching the NO_ANIMATION flag above.
			overridePendingTransition(0, 0);
        }
        catch (ClassNotFoundException cnfe)
        {
			System.out.println("**** FLAG_ACTIVITY_NEW_TASK : Failed to get class for class name " + className);
			cnfe.printStackTrace();
        }

        finish();
	}
	
	
	/**
	 * The path is baseDir/filename; the deletion itself is done by N3vGenericService.DeleteFile.
	 */
	protected void doDelete(String baseDir, String filename)
	{
        File deleteFile = new File(baseDir, filename);
        N3vGenericService.DeleteFile(this, deleteFile);
	}
	

	/**
	 * Returns true when the check is bypassed or no upgrade is detected, and false when the
	 * upgrade branch runs; onCreate ignores this value. Example: installed 5, current 7, checked 5
	 * deletes getFilesToDelete(5, 7), stores checked 7 and deletes tad.ok. The next launch sees
	 * checked 7 and deletes nothing. This method never writes InstalledVersion.
	 */
	protected boolean getVersionInfo()
	{
		boolean rv = false;
		
		String ignoreCheck = NvUtil.getInstance().getParameter(ignoreVersionCheck);
		
		// "true", "1" and "on" are accepted in any letter case. Any other value, or no value,
		// leaves the check on.
		if (ignoreCheck != null && (ignoreCheck.equalsIgnoreCase("true") || ignoreCheck.equalsIgnoreCase("1") || ignoreCheck.equalsIgnoreCase("on")))
		{
			System.out.println("Command line option \"" + ignoreVersionCheck + "\" present.  Not doing version check.");
			rv = true;
		}
		else if (NvAPKFileHelper.devDataConfig)
		{
			rv = true;
		}
		else
		{
			PackageManager packageManager = getPackageManager();
			String packageName = getApplicationInfo().packageName;
			try
			{
				PackageInfo info = packageManager.getPackageInfo(packageName, 0);
				currentVersion = info.versionCode;
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				System.out.println("PackageManager.NameNotFoundException: exception getting version info.");
				// Execution continues after the dialog, with currentVersion left at its previous
				// value.
				NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.AllicationMisConfigured));
			}

			SharedPreferences settings =  getSharedPreferences(MainPreferencesName, Context.MODE_PRIVATE);

			installedVersion = settings.getInt(InstalledVersTag, 0);
			checkedVersion = settings.getInt(CheckedVersTag, 0);
			int ignoreDeleteVersion = settings.getInt(IgnoreDeleteForVersTag, 0);
			
			// Codename, incremental build and release are joined into one string, so a change in
			// any one of them counts as a new Android version.
			String androidVersionString = Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL + " " + Build.VERSION.RELEASE;
			
			System.out.println("getVersionInfo thisVer " + currentVersion + "  installedVer " + installedVersion + "  checkedVer " + checkedVersion);
			

			// Query the device again when the app version or the Android build has changed.
			if (!needsDeviceQuery)
			{
				String lastAndroidVers = settings.getString(LastAndroidVersTag, "");
				// On first launch the stored string is empty, so this always counts as updated and
				// the device is queried.
				boolean androidVersionUpdated = (lastAndroidVers.compareTo(androidVersionString) != 0);
				
				// Example: checked 7 with current 8 sets this to true, so checkAssetType runs
				// N3vDeviceQuery again even when an asset type is cached.
				needsDeviceQuery = (checkedVersion != currentVersion) || androidVersionUpdated;
				
				if (androidVersionUpdated)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(LastAndroidVersTag, androidVersionString);				
					editor.commit();
				}
			}

			// If there is already an installed version *and* the version has changed, then delete out files from older releases.
			// But only do it once per version.
			if ((currentVersion > installedVersion) && (installedVersion > 0))
			{
				if (currentVersion == checkedVersion)
				{
					// The delete has already been done for this version.
					rv = false;
				}
                else
                {
					String storageDataDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
					String baseDir = storageDataDir + "/TrainzResources";
					String userDir = storageDataDir + "/UserData";


					// When IgnoreDeleteForVersion equals the running version, the list is skipped,
					// but CheckedVersion is still written and tad.ok is still deleted.
					if (ignoreDeleteVersion != currentVersion)  // Allows skipping the delete for this version.
					{
						String files[] = config.getFilesToDelete(installedVersion, currentVersion);
						if (files != null)
						{
							System.out.println("BaseDir "  + baseDir);
							for (int i = 0; i < files.length; i++)
							{
								Log.i(N3vMainActivity.AppName, "N3vLauncher.getVersionInfo: Upgrade - Deleting old data file: " + files[i]);
								doDelete(baseDir, files[i]);
							}
						}
					}
					
					SharedPreferences.Editor editor = settings.edit();
					// Storing the running version marks this upgrade as done. This also stops the
					// version mismatch from forcing a device query on later launches.
					editor.putInt(CheckedVersTag, currentVersion);
					editor.commit();
					
					doDelete(baseDir, "tad.ok");
					
					rv = false;

				}
			}
			else
			{
				rv = true;
			}
		}
		
		return rv;
	}
	
	
	// Returns false if the file's version is outside the allowed range.
	protected boolean checkVersions(File file, int expectedMinVersion, int expectedMaxVersion)
	{
		boolean rv = true;
		String ignoreCheck = NvUtil.getInstance().getParameter(ignoreVersionCheck);

		if (ignoreCheck != null && (ignoreCheck.equalsIgnoreCase("true") || ignoreCheck.equalsIgnoreCase("1") || ignoreCheck.equalsIgnoreCase("on")))
		{
			System.out.println("Command line option \"" + ignoreVersionCheck + "\" present.  Not doing version check.");
		}
		else if (!NvAPKFileHelper.devDataConfig)
		{
			N3vJetArchive jetArchive = new N3vJetArchive(file);
			int fileVersion = jetArchive.readFileVersion();
			if (fileVersion < 0 || fileVersion < expectedMinVersion || fileVersion > expectedMaxVersion)
			{
				System.out.println("checkVersions: File " + file.getName() + " is version " + fileVersion + ".  The allowed version range is " + expectedMinVersion + " to " + expectedMaxVersion);
				rv = false;
			}
		}

		return rv;
	}
	
	
	/**
	 * The marker lives at STORAGE_DATA/UserData/unpacked/<last path segment of fileName>. A
	 * missing, short or unreadable marker returns false, and under devDataConfig this always
	 * returns true.
	 */
	protected boolean CheckUnpackVersion(String fileName, int expectedMinVersion, int expectedMaxVersion)
	{
		boolean rv = true;
		
		if (!NvAPKFileHelper.devDataConfig)
		{
			String userDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
			userDir = userDir + "/UserData/unpacked";
	        File baseFile = new File(fileName);
	        File  file = new File(userDir, baseFile.getName());
	        if (!file.exists())
	        {
		        Log.i(N3vMainActivity.AppName, "CheckUnpackVersion: File " + file.getName() + " does not exist.");
	        	rv = false;
			}
			else
			{            
				RandomAccessFile fis = null;
				try
				{
					fis = new RandomAccessFile(file, "r");
		    	// The version is the first int of the file, as written by saveUnpackVersion.
		    	int fileVersion = fis.readInt();
		
		    	if (fileVersion < expectedMinVersion || fileVersion > expectedMaxVersion)
		    	{
		    		Log.i(N3vMainActivity.AppName, "CheckUnpackVersion: Unpack file " + file.getName() + " has version " + fileVersion + ".  The allowed version range is " + expectedMinVersion + " to " + expectedMaxVersion);
		    		rv = false;
		    	}
		    	
		    	fis.close();
				}
				catch (IOException ex)
				{
					Log.e(N3vMainActivity.AppName, "CheckUnpackVersion exception while accessing " + file.getAbsolutePath(), ex);
					// Closes the file only if the exception came after it was opened.
					N3vDownloadService.myClose(fis);
					rv = false;
				}
			}
		}
		
		return rv;
	}


	/**
	 * Uses the same path rule as CheckUnpackVersion. Removing the marker forces a new unpack
	 * request if the next one does not finish.
	 */
	protected void DeleteUnpackFile(String fileName)
	{
		if (!NvAPKFileHelper.devDataConfig)
		{
			String userDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
			userDir = userDir + "/UserData/unpacked";
	        File baseFile = new File(fileName);
	        File  file = new File(userDir, baseFile.getName());
	        file.delete();
		}
	}
	
	
	/**
	 * Static so it can be called without a launcher instance. fileName is used exactly as given,
	 * while the readers use only the last path segment, so callers must pass a bare name for the
	 * readers to find the marker.
	 */
	public static void saveUnpackVersion(String fileName, int version)
	{
		String userDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
		userDir = userDir + "/UserData/unpacked";
        File  file = new File(userDir, fileName);
        File parentDir = file.getParentFile();
        parentDir.mkdirs();
        // RandomAccessFile in "rw" mode does not truncate, so the old file is deleted first to
        // leave exactly the 4 new bytes. Write failures are only logged.
        file.delete();
        try
        {
	        RandomAccessFile  fis = new RandomAccessFile(file, "rw");
	        fis.writeInt(version);
	        fis.close();
        }
        catch (IOException ex)
        {
            Log.e(N3vMainActivity.AppName, "saveUnpackVersion exception while writing " + file.getAbsolutePath(), ex);
        }
	}
	

	/**
	 * Builds one Bundle per config entry, including entries that need nothing, so the downloader
	 * receives the full list. The downloader starts only when at least one entry needs downloading
	 * or unpacking.
	 */
	protected boolean checkFiles()		// True if all files exist.  If *not*, this launches the downloader and returns false.
	{
		boolean rv = false;

		String noDownload = NvUtil.getInstance().getParameter("noJavaDownload");			

		// Command line option to skip the download.
		if (noDownload != null && (noDownload.equalsIgnoreCase("true") || noDownload.equalsIgnoreCase("1") || noDownload.equalsIgnoreCase("on")))
		{
			System.out.println("Bypassing java asset download due to command line option.");
			rv = true;
		}
		else
		{
			SharedPreferences settings = getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);

			// This parameter removes the accepted-mismatch marker, which turns the version checks
			// below back on.
			String clearDisableVersionCheck = NvUtil.getInstance().getParameter("clearDisableVersionCheck");
			
			if (clearDisableVersionCheck != null && (clearDisableVersionCheck.equalsIgnoreCase("true") || clearDisableVersionCheck.equalsIgnoreCase("1") || clearDisableVersionCheck.equalsIgnoreCase("on")))
			{				
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("IgnoreBadVersions");				
				editor.commit();
			}

			int versionSet = settings.getInt(IgnoreBadVersionsTag, 0);

			// If the user said "OK" to a version mismatch, set the version he said OK to and skip this checking.
			if (versionSet == currentVersion)
			{
				System.out.println("Ignoring asset file version check at request of user.");
				rv = true;
			}
			else
			{
				fileData[] files = config.getFileList();
				boolean  someDoDownloads = false;

				String storageDataDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
				String baseDir = storageDataDir + "/TrainzResources";

				Bundle[] fileBundle = new Bundle[files.length];

				for (int i = 0; i < files.length; i++)
				{
					File file = new File(baseDir, files[i].filename);

					System.out.println("Checking file " + file.getAbsolutePath());

					boolean doDownload = false;
					
					boolean ignoreFile = false;

					// In prebuild mode, the file is deleted here and neither downloaded nor
					// unpacked.
					if (prebuildMode && files[i].filename.equals("prebuilt.ja"))
					{
						ignoreFile = true;
					}
					
					if (ignoreFile)
					{
						N3vGenericService.DeleteFile(this, file);
					}
					else if (!file.exists())
					{
						// File is missing - download it.
						System.out.println("File >>" + file.getAbsolutePath() + "<< Does not exist - Queueing for download");
						doDownload = true;
					}
					else if (!checkVersions(file, files[i].minVersion, files[i].maxVersion))
					{
						// Wrong version - delete it and download it again.
						System.out.println("File >>" + file.getAbsolutePath() + "<< Invalid version - Queueing for download");
						doDownload = true;
						
						// An archive with the wrong version is deleted before the downloader runs,
						// so reCheckDownloadedFiles cannot mistake it for a fresh download.
						N3vGenericService.DeleteFile(this, file);
					}

					fileBundle[i] = new Bundle();
					fileBundle[i].putSerializable("com.talvitia.android.N3vDownloadActivity.FILENAME", file);
					fileBundle[i].putBoolean("com.talvitia.android.N3vDownloadActivity.DODOWNLOAD", doDownload);

					// Unpack again if the file is being downloaded or its unpacked copy is out of date.
					if (!ignoreFile && (files[i].unpackName != null) && (files[i].unpackName.length() > 0))
					{
						if (doDownload || !CheckUnpackVersion(files[i].filename, files[i].minVersion, files[i].maxVersion))
						{
							Log.d(N3vMainActivity.AppName, "Unpack-> File needs unpacking: " + files[i].filename);
							fileBundle[i].putString("com.talvitia.android.N3vDownloadActivity.UNPACKTO", files[i].unpackName);
							doDownload = true;
							DeleteUnpackFile(files[i].filename);
						}
					}

					if (doDownload)
						someDoDownloads = true;
				}


				if (someDoDownloads)
				{
					// The URL must be resolved before the intent is built. This call can include a
					// direct network download of the remote redirect file.
					getDownloadUrl();

					Intent intent = new Intent(this, N3vDownloadActivity.class);
					intent.setAction("com.talvitia.android.ACTION_DOWNLOAD_ARCHIVES");
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.FILES", fileBundle);

					intent.putExtra("com.talvitia.android.N3vDownloadActivity.DOWNLOADSCREEN", config.getDownloadScreenResourceID());
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.DOWNLOADTEXT", config.getDownloadTextResourceID());
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.UNPACKTEXT", config.getDownloadUnpackTextResourceID());
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.DOWNLOADPROGRESS", config.getDownloadProgressResourceID());
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.UNPACKPROGRESS", config.getUnpackProgressResourceID());
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.CANCELBUTTON", config.getCancelDownloadID());

					// Add default site redirection URL
					intent.putExtra("com.talvitia.android.N3vDownloadActivity.URL", downloadUrl);
					
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, DO_DOWNLOAD_ID);
					overridePendingTransition(0, 0);

					System.out.println("checkFiles: files not found - not continuing.");
					// onResume shows the loading screen after this false result. The downloader's
					// result code then reaches onActivityResult before the next onResume.
					rv = false; // Don't continue just yet - we have to wait until we see the transition to onActivityResult.  That's where we get to re-verify we got the files.
				}
				else
				{
					System.out.println("checkFiles: All files found - continuing");
					rv = true;
				}
			}
		}
	
		return rv;
	}


	// This is the same as above, but used in the re-verify in the event that checkFiles has launched the downloader.
	protected boolean reCheckDownloadedFiles()		// True if all files exist with valid versions.  Otherwise shows an error or a continue/abort dialog.
	{
		fileData[] files = config.getFileList();
		boolean rv = true;
		boolean versionDialogRunning = false;

		String storageDataDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
		String baseDir = storageDataDir + "/TrainzResources";

		for (int i = 0; i < files.length; i++)
		{
			// Prebuild mode deleted this file in checkFiles, so it is not expected to exist.
			if (prebuildMode && files[i].filename.equals("prebuilt.ja"))
			{
			}
			else
			{		
				File file = new File(baseDir, files[i].filename);

				if (!file.exists())
				{
					// The downloaded file is missing.
					NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadFailedToInstall));
					rv = false;
					break;
				}
				
				if (!checkVersions(file, files[i].minVersion, files[i].maxVersion))
				{
					if (!versionDialogRunning)
					{
						new AlertDialog.Builder(this)
							.setMessage(getString(R.string.DownloadVersionMismatch))
							.setPositiveButton(getString(R.string.Continue), continueAbortHandler)
							.setNegativeButton(getString(R.string.Abort), continueAbortHandler)
							.show();
						versionDialogRunning = true;
					}
				
					rv = false;
				}
			}
		}
		
		return rv;
	}
	
	/**
	 * Keeps what a single read returns, at most 512 bytes, decoded with the platform charset, and
	 * strips trailing bytes below 15, such as \n and \r. Example: the 5 bytes "abc/\n" give
	 * "abc/". End of stream or an IOException gives null.
	 */
	public static String extractRedirect(InputStream tokenizer)
	{
		String rv;
		
		try
		{
			byte bytes[] = new byte[512];
			
			int numBytesRead = tokenizer.read(bytes);
			System.out.println("extractRedirect: numBytesRead " + numBytesRead);
						
			// Strip trailing control characters.
			int numRead = numBytesRead;
			while (numRead > 0)
			{
				byte val = bytes[numRead-1];
				System.out.println("numRead " + numRead + "  val " + val);
				if (val >= 15)
					break;
							
				numRead--;
			}
			
			rv = numBytesRead < 0 ? null : new String(bytes, 0, numRead);
			System.out.println("extractRedirect: Tokenizer word >>" + rv + "<<.");
		}
		catch (IOException ex)
		{
			System.out.println("extractRedirect - failed to read input stream");
			rv = null;
		}
		
		return rv;	
	}


	/**
	 * An absolute path is read from the filesystem. A relative one, such as "TrainzResources/...",
	 * is opened through NvAPKFileHelper. Missing files give null. The result is trimmed and all
	 * trailing slashes are removed, so "a/b//" becomes "a/b".
	 */
	protected String checkForLocalRedirect(String baseDir, String filename)
	{
		File urlFile = new File(baseDir, filename);
		System.out.println("CheckForLocalRedirect: path " + urlFile.getAbsolutePath());
		
		String rv = null;
		
		if (urlFile.isAbsolute())
		{
			try
			{
				FileInputStream fileInStream = new FileInputStream(urlFile);
				rv = extractRedirect(fileInStream);
				fileInStream.close();
			}
			catch (IOException ex)
			{
				System.out.println("checkForLocalRedirect file " + urlFile.getAbsolutePath() + " not found.");
				rv = null;
			}
		}
		else
		{
			NvAPKFileHelper.NvAPKFile apkFile = NvAPKFileHelper.getInstance().openFileAndroid(urlFile.getPath());
			if (apkFile != null)
			{
				rv = extractRedirect(apkFile.is);
				NvAPKFileHelper.getInstance().closeFileAndroid(apkFile);
			}
			
		}
		
		if (rv != null)
		{
			rv = rv.trim();
			
			while (rv.endsWith("/"))
			{
				rv = rv.substring(0, rv.length() - 1);
			}
		}
				
		return rv;
	}
	
	
	/**
	 * A base is searched in this order: STORAGE_DATA, the bundled TrainzResources, /data/data,
	 * PUBLIC_DOWNLOAD_PATH, and finally downloadRoot/currentVersion. The remote redirect file at
	 * base/targetRedirect is then fetched. Example: root R, version 7 and asset "etc" try
	 * R/7/<target>; if that fetch fails, the URL becomes R/7/etc.
	 */
	protected void getDownloadUrl()
	{
		String baseDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");

		String redirect = checkForLocalRedirect(baseDir, defaultRedirect);

		String targetRedirect = config.getTargetRedirect();
		
		boolean usedDownloadRoot = false;

		if (redirect == null)
		{
			// Check the TrainzResources folder in the APK.
			baseDir = "TrainzResources";
			redirect = checkForLocalRedirect(baseDir, defaultRedirect);
			
			if (redirect == null)
			{			
				// Check /data/data.
				baseDir = "/data/data";
				redirect = checkForLocalRedirect(baseDir, targetRedirect);
			
				if (redirect == null)
				{
					// Public external storage case.
					baseDir = NvUtil.getInstance().getAppLocalValue("PUBLIC_DOWNLOAD_PATH");
					redirect = checkForLocalRedirect(baseDir, targetRedirect);

					if (redirect == null)
					{
						redirect = config.getDownloadRoot(this);
						redirect = redirect + "/" + currentVersion;
						usedDownloadRoot = true;
					}
				}
			}
		}

		// Download the redirect file to internal storage.
		baseDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
		
		redirectTmpFile = new File(baseDir, targetRedirect);

		String redirectDownload = redirect + "/" + targetRedirect;
		System.out.println("Checking for remote redirect file with url " + redirectDownload);
		
		// On success, the fetched file's content replaces the base. The asset type is then
		// appended in both outcomes.
		boolean downloadOK = N3vDownloadService.directDownloadFile(redirectDownload, redirectTmpFile.getAbsolutePath());
		
	
		if (downloadOK)
		{
			try
			{

				FileInputStream fileInStream = new FileInputStream(redirectTmpFile);
				downloadUrl = extractRedirect(fileInStream);
				fileInStream.close();
				// The temporary copy is removed once read; a later call fetches it again.
				redirectTmpFile.delete();
			}
			catch (IOException ex)
			{
				System.out.println("checkForRedirect file " + redirectTmpFile.getAbsolutePath() + " not found.");
			}

			downloadUrl = downloadUrl + "/" + assetTypeString;
		}
		else
		{
			downloadUrl = redirect + "/";
			if (usedDownloadRoot)
				downloadUrl = downloadUrl + assetTypeString;
		}
	}


	/**
	 * The field is used first, then the stored preference. N3vDeviceQuery starts when neither
	 * holds a value or when doQuery is true, and only then does this return false.
	 */
	protected boolean checkAssetType(boolean doQuery)
	{
		boolean rv = true;

		// The field survives a pause, so a normal resume needs no preference read.
		if (assetTypeString == null || doQuery)	// We might already have it, if our activity's been paused.
		{ 		
			SharedPreferences settings = getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
			assetTypeString = settings.getString(AssetTypeTag, null);

			if (assetTypeString == null || doQuery)
			{
				Intent intent = new Intent(N3vLauncher.this, N3vDeviceQuery.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// Without a positive splash ID, no splash extras are sent.
				int splashScreenID = config.getSplashScreenID();

				if (splashScreenID > 0)
				{
					intent.putExtra("com.talvitia.android.N3vDeviceQuery.SPLASH_SCREEN_ID", splashScreenID);
					boolean fullScreen = config.getSplashScreenFullscreen();
					intent.putExtra("com.talvitia.android.N3vDeviceQuery.FULL_SCREEN_SPLASH", fullScreen);
				}

				startActivityForResult(intent, GET_ASSET_TYPE_ID);
				overridePendingTransition(0, 0);

				rv = false;
			}
		}

		return rv;
	}

	/**
	 * All failure flags are cleared first, so only this result can cause a fatal dialog.
	 * verifyDownload is not cleared here; onResume resets it after use.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		downloadFailedConnect = false;
		downloadFailed = false;
		userCancelled = false;
		badPlatform = false;
		// Called before onResume when returning from the download or device query activity.
		System.out.println("N3vLauncher: java onActivityResult  request " + requestCode + "  result " + resultCode +
				"   ok " + RESULT_OK + "  cancelled " + RESULT_CANCELED);
		
		// Download results: RESULT_OK if everything is downloaded and installed, 2 if back was pressed,
		// 3 if the user cancelled, 10 if the download could not connect, anything else if the download failed.
		if (requestCode == DO_DOWNLOAD_ID)
		{
			if (resultCode == RESULT_OK)  
			{
				System.out.println("N3vLauncher: All good - starting main activity.");
				verifyDownload = true;
			}
			else if (resultCode == N3vDownloadActivity.BackKeyPressed)
			{
				System.out.println("N3vLauncher: Back key pressed, exiting for now.");
				// Back ends the launcher with no dialog. A later launch runs checkFiles again.
				finish();
			}
			else if (resultCode == N3vDownloadActivity.CancelledByUser)
			{
				userCancelled = true;
			}
			else if (resultCode == N3vDownloadActivity.FailedBadServer)
			{
				downloadFailedConnect = true;
			}
			else 
			{
				downloadFailed = true;
			}
		}
		
		if (requestCode == GET_ASSET_TYPE_ID)
		{        
			if (resultCode == RESULT_OK)
			{
				// The reported texture type is cached in the field and in LocalPreferences, so
				// later launches skip the query until needsDeviceQuery is set again.
				assetTypeString = intent.getStringExtra("com.talvitia.android.N3vDeviceQuery.TEXTURE_TYPE");
				
				boolean isGPUTegra = intent.getBooleanExtra("com.talvitia.android.N3vDeviceQuery.IS_TEGRA", false);
				int viewSizeWidth = intent.getIntExtra("com.talvitia.android.N3vDeviceQuery.VIEW_WIDTH", 0);
				int viewSizeHeight = intent.getIntExtra("com.talvitia.android.N3vDeviceQuery.VIEW_HEIGHT", 0);
				String gpuVendor = intent.getStringExtra("com.talvitia.android.N3vDeviceQuery.GPU_VENDOR");
				String gpuRenderer = intent.getStringExtra("com.talvitia.android.N3vDeviceQuery.GPU_RENDERER");
				String gpuVersion = intent.getStringExtra("com.talvitia.android.N3vDeviceQuery.GPU_VERSION");
				
				System.out.println("N3vLauncher: onActivityResult for GET_ASSET_TYPE_ID:  assetType " + assetTypeString + ", Tegra " + isGPUTegra + "  viewSize " + viewSizeWidth + "x" + viewSizeHeight + ".");
				
				SharedPreferences settings = getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(AssetTypeTag, assetTypeString);
				editor.commit();
				
				// Record the current version as checked if none has been saved yet.
				SharedPreferences mainSettings = getSharedPreferences(MainPreferencesName, Context.MODE_PRIVATE);
				int savedCheckedVersion = mainSettings.getInt(CheckedVersTag, 0);
				
				// Zero means no version was ever recorded. Example: on a first install, checked 0
				// against current 7 forces a query. Storing 7 here means the next launch does not
				// query unless the Android build changes.
				if (savedCheckedVersion == 0)
				{
					editor = mainSettings.edit();
					editor.putInt(CheckedVersTag, currentVersion);				
					editor.commit();
				}
				
				// Clearing this lets the following onResume pass checkAssetType with the cached
				// value, so the query is not started again.
				needsDeviceQuery = false;
				
				// Stores the view size and GPU details reported by the query through
				// N3vMainActivity's static helpers.
				N3vMainActivity.SaveRealViewSize(this, viewSizeWidth, viewSizeHeight);
				N3vMainActivity.SaveGPUInfo(this, isGPUTegra, gpuVendor, gpuRenderer, gpuVersion);
			}
			else
			{
				// Any non-OK result makes the next onResume show the bad-platform fatal dialog.
				badPlatform = true;
			}
		}
	}
	
	
	/**
	 * Called once in onCreate, before any other use of config.
	 */
	protected abstract LauncherConfig createConfig();
	
	
	/**
	 * One required archive. The single-version constructors set min and max to the same value, so
	 * the version must match exactly. A null or empty unpackName means the archive is not
	 * unpacked.
	 */
	public static class fileData {
		public String filename;
		public String unpackName;
		public int minVersion;
		public int maxVersion;
		
		public fileData(String _filename, int version) {
			filename = _filename;
			minVersion = version;
			maxVersion = version;
		}
		
		public fileData(String _filename, String unpackDir, int version) {
			filename = _filename;
			unpackName = unpackDir;
			minVersion = version;
			maxVersion = version;
		}
	
		public fileData(String _filename, int _minVersion, int _maxVersion) {
			filename = _filename;
			minVersion = _minVersion;
			maxVersion = _maxVersion;
		}
	
		public fileData(String _filename, String unpackDir, int _minVersion, int _maxVersion) {
			filename = _filename;
			unpackName = unpackDir;
			minVersion = _minVersion;
			maxVersion = _maxVersion;
		}
	}

	
	/**
	 * Continue stores currentVersion as IgnoreBadVersions, so checkFiles skips every version check
	 * for this app version until clearDisableVersionCheck is given or the app version changes. It
	 * then starts the main activity. Abort finishes the launcher.
	 */
	protected class ContinueAbortClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    switch (which)
		    {
		    	case DialogInterface.BUTTON_POSITIVE:  // Continue.
		    	{
		    		// Remember that the user accepted the mismatch for this version.
		    		SharedPreferences settings = getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(IgnoreBadVersionsTag, currentVersion);				
					editor.commit();
					
					startMainActivity();
		    	}
		    	break;

				case DialogInterface.BUTTON_NEGATIVE:  // Abort.
					finish();
		        break;

		    	default:
		    		break;
		    }
		}
	}
}
