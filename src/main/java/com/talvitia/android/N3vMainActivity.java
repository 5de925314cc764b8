/*
 * Base activity for a native game: onCreate loads the main shared library through a lazily created
 * static loader, reads the saved language and intent extras, then runs the parent setup, shows an
 * optional splash dialog and starts the native side. One shared-preferences file holds the view
 * size, GPU info, language and user resolution scale, and the resolution code both writes and
 * reads it. scaleView uses getInitResScale to shrink the drawing surface and set the touch scale.
 * onStop finishes the activity when the stored user scale no longer matches the scale in use.
 * onDestroy unloads the library only for the current instance.
 */
package com.talvitia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.talvitia.android.trainz.R;
import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvEventQueueActivity;
import com.nvidia.devtech.NvUtil;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class N3vMainActivity extends NvEventQueueActivity
{
	public static class Vector2
	{
	    public float x;
	    public float y;

	    public Vector2(float _x, float _y)
	    {
	        x = _x;
	        y = _y;
	    }
	}
    
	/**
	 * Cleared by onPause, so isFirstStart reports true only until the activity has paused once.
	 */
	boolean firstStart = true;

    protected static N3vLauncher mainLauncher = null;
    
    /**
     * Pixel budget for default scaling: 614400 pixels, which the scaled surface area aims at
     * unless clamped by the minimum height.
     */
    protected final int maxPixels = 640*960; 
    
    // screen scaling variables
    protected boolean scalingSupported = false;
    /**
     * Normalized scale position in the range 0 to 1, on the same scale as the stored user value.
     * onStop compares it with the stored value.
     */
    protected float initScreenScale = 0;

    // screen density
    public static class DisplayInfo
    {
        public float density;
        public float ydpi;
        public float xdpi;
        public float scaledDensity;
        public int width;
        public int height;
        public int densityType;
   }
    
	protected String languageAtStart = "none";
	protected String mainSoname;
	
	protected String jetCommandLineArgs = "";
    public static final String CommandLineArgsTag = "CommandLineArgs";
    public static final String PrebuildTag = "prebuild";

	private Dialog splashDialog = null;
	private Handler mainHandler = new Handler();
	private Runnable mainTimeoutTask;

	/**
	 * The timeout task dismisses the splash dialog and unschedules itself. Each construction also
	 * overwrites the static AppName used as the log tag.
	 */
	protected N3vMainActivity(String appName)
	{
		this.mainTimeoutTask = new Runnable()
			{
				public void run() {
					destroySplashDialog();
					mainHandler.removeCallbacks(mainTimeoutTask);
				}
			};

		AppName = appName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("**** n3vMainActivity.onCreate");

		// Forces sensor landscape only on API 9 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// The native library is reloaded, and the saved language and intent extras are read,
		// before the parent onCreate runs. A failed load shows the fatal dialog with the loader's
		// reason.
		checkLoader();
		N3vAndroidLoader.LoadStatus status = loader.reloadSO(mainSoname, true);
		if (!status.status)
		{
			ShowFatalDialog(status.reason);
		}
		sosLoaded = true;

		SharedPreferences savedPrefs = this.getSharedPreferences(EventQueuePreferencesName, MODE_PRIVATE);
		languageAtStart = savedPrefs.getString(LanguageTag, languageAtStart);

		checkCommandLineArgs();

		super.onCreate(savedInstanceState);

		showSplashDialog();
		firstStart = true;

		// Accepts "true", "1" or "on" in any case. Any other present value sets devKitHacks to
		// false, and an absent parameter leaves it unchanged.
		String devKitHacksString = NvUtil.getInstance().getParameter("devKitHacks");
		if (devKitHacksString != null)
			devKitHacks = (devKitHacksString.equalsIgnoreCase("true") || 
			devKitHacksString.equalsIgnoreCase("1") || devKitHacksString.equalsIgnoreCase("on")); 

		// Hardware volume keys control the music stream only when the native interface
		// initialised.
		if (jniOK)
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        nativeLaunched = true;
        onCreateNative();
	}

	@Override
	protected void onResume() {
		System.out.println("**** n3vMainActivity.onResume");

		super.onResume();

        // make sure we don't schedule multiple Tasks.
        // this is because there are other ways to pause the app, so we can't assume a strict
        // onPause - onResume relationship.
        this.mainHandler.removeCallbacks(this.mainTimeoutTask);
        // The splash dialog is dismissed at the latest 5000 ms after each resume, unless
        // systemReady dismisses it earlier.
        this.mainHandler.postDelayed(this.mainTimeoutTask, 5000);
	}

	@Override
	protected void onRestart() {
		System.out.println("**** n3vMainActivity.onRestart");

		super.onRestart();
	}

	@Override
	protected void onPause() {
		System.out.println("**** n3vMainActivity.onPause");

		super.onPause();

	    	// Cancels a pending splash timeout so it cannot fire while paused.
	    	this.mainHandler.removeCallbacks(this.mainTimeoutTask);

		firstStart = false;
	}

	@Override
	protected void onStop() {
		System.out.println("**** n3vMainActivity.onStop");

		super.onStop();

		// getUserResScale returns -1 when no user scale is stored, so this restart only happens
		// after setUserResScale has run. For example, a stored 0.5 against an initScreenScale of
		// 0.82 differs by more than 0.01, so the app quits so the next start can rebuild the
		// surface at the new scale.
		float userScale = getUserResScale();
		if (userScale >= 0 && Math.abs(userScale - initScreenScale) > 0.01f)
		{
			// user has changed our resolution.
			Log.i(AppName, "onStop: userScale has changed.  calling finish.");
			onPostQuitNative();
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		System.out.println("**** n3vMainActivity.onDestroy");

		super.onDestroy();

		// The static loader is shared by all instances. A stale instance's onDestroy, arriving
		// after a new instance became current, must not unload the library the new one uses.
		if(instance == this)
		{
			checkLoader();
			loader.unloadSO();
			sosLoaded = false;
		}
		else
			System.out.println("**** n3vMainActivity.onDestroy received onDestroy for another instance " + this + ", expecting " + instance);
	}

	//FixBufferParameters() is overridden to alter the cfg.alphaSize to 8
	//on API 9-10 devices with a PowerVR SGX 540 renderer.
	@Override
	protected void FixBufferParameters(EGL10 egl, EGLDisplay display) 
	{
		// Only API levels 9 and 10 are affected; all others keep the parent's buffer parameters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			return;

		SharedPreferences savedPrefs = this.getSharedPreferences(EventQueuePreferencesName, MODE_PRIVATE);
		// The renderer string is the one stored earlier by SaveGPUInfo; an empty default means no
		// match before GPU info has been saved.
		if (savedPrefs.getString(GPURendererTag, "").compareTo("PowerVR SGX 540") == 0)
		{
			Log.w(AppName, "FixBufferParameters: Detected platform with \"CPU Pegged\" bug.  Setting alphaSize to 8.");
			this.alphaSize = 8;
		}
	}

	/**
	 * Returns the installed package's versionCode, or 0 when the package manager cannot find this
	 * package.
	 */
	public static int GetCurrentVersion_v1_3(Context ctx) {
		int version = 0;

		PackageManager ctxPM = ctx.getPackageManager();
		String pkgName = ctx.getApplicationInfo().packageName;

		try {
			PackageInfo pkgInfo = ctxPM.getPackageInfo(pkgName, 0);
			version = pkgInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			System.out.println("PackageManager.NameNotFoundException: Exception getting version info (GetCurrentVersion).");
		}
		return version;
	}

	protected void showSplashDialog()
	{
        int resourceId = getSplashDialogResourceID();

        // The base getSplashDialogResourceID returns 0, so no splash appears unless a subclass
        // supplies a layout. The null check prevents a second dialog on repeated calls.
        if (resourceId > 0 && splashDialog == null) {
        	boolean doFullscreen = true;

        	if (doFullscreen)
        	{
        		splashDialog
        			= new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        	}
        	else {
        		splashDialog
        			= new Dialog(this, android.R.style.Theme_Panel);
        	}
            splashDialog.setContentView(resourceId);

            if (false == doFullscreen)
            {
            	Window mainWindow = splashDialog.getWindow();
            
            	WindowManager.LayoutParams lp = mainWindow.getAttributes();
            	lp.dimAmount=0.7f;
            	mainWindow.setAttributes(lp);
            
            	mainWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            	mainWindow.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }
                        
            splashDialog.show();
        }
	}

	protected void destroySplashDialog() {
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
	}

	protected int getSplashDialogResourceID() {
		return 0;
	}

	/**
	 * Called once the native side is ready; dismisses the splash before the 5 s timeout would.
	 */
	protected void systemReady() {
		destroySplashDialog();
	}

	protected void checkLoader() {
		if (loader == null)
			loader = new N3vAndroidLoader();	}

	protected void checkCommandLineArgs()
	{
		Intent mainIntent = getIntent();

		// check for injected command line options
		String commandLineArgs = getIntent().getStringExtra(CommandLineArgsTag);
		if (commandLineArgs != null)
		{
			System.out.println("checkCommandLineArgs: command line args >>" + commandLineArgs + "<<");
			jetCommandLineArgs = commandLineArgs;
		}

		String prebuildArg = getIntent().getStringExtra(PrebuildTag);
		// Only the exact string "true" counts. For example, args "-foo" plus prebuild gives "-foo
		// -prebuild", and prebuild alone gives " -prebuild" with a leading space.
		if (prebuildArg != null && prebuildArg.equals("true"))
			jetCommandLineArgs += " -" + PrebuildTag;
	
    }

	protected String getJetCommandLineArgs()
	{
		return jetCommandLineArgs;
	}
	public boolean isFirstStart() {
		return firstStart;
	}

	public static void SetLauncher(N3vLauncher inLauncher)
	{
		mainLauncher = inLauncher;
	}

	public void setFilesUpToDate()
	{
		//
		// ignore the dev version. if we are using loose files, we don't know what version...
		// 
		if (!NvAPKFileHelper.devDataConfig) {
			PackageManager ctxPM = this.getPackageManager();
			String pkgName = this.getApplicationInfo().packageName;
			System.out.println("getVersionInfo pkg name " + pkgName);

			try {
				PackageInfo pkgInfo = ctxPM.getPackageInfo(pkgName, 0);
				int versionNum = pkgInfo.versionCode;
				System.out.println("getVersionInfo versionCode " + versionNum);
	
				// now get / set the preferences
				SharedPreferences sharePrefs = this.getSharedPreferences("N3VMainActivityPreferences", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = sharePrefs.edit();
				prefsEditor.putInt("InstalledVersion", versionNum);
	
				// now commit to memory
				prefsEditor.commit();
			}
			catch (PackageManager.NameNotFoundException e) {
				System.out.println("PackageManager.NameNotFoundException: exception getting version info.");
				// A package that cannot look itself up is treated as misconfigured and ends in the
				// fatal dialog.
				ShowFatalDialog(getString(R.string.AllicationMisConfigured));
			}
		}

	}

	public int getLoadCount()
	{
		checkLoader();
		return loader.getLoadCount();
	}

   /**
    * A class to represent the real size of the drawing surface for this app.
    */
   public static class ViewSize
   {
       public int width;
       public int height;
       public boolean actual;

       public ViewSize(int _width, int _height, boolean _actual)
       {
           width = _width;
           height = _height;
           actual = _actual;
       }
   }

   protected String getWebViewClassName() { return null; }

    protected void launchURL(String url)
    {
    	System.out.println("java launchURL() " + url);

    	Uri jetDownloadURL = Uri.parse(url);
    	Intent launchDownloadURLIntent = new Intent(Intent.ACTION_VIEW, jetDownloadURL);
    	String webViewClassName = getWebViewClassName();
    	// Without a subclass-supplied class the system picks any handler for the URL. Otherwise
    	// the intent is made explicit to that activity class, and a missing class only prints a
    	// stack trace, so nothing is opened.
    	if (webViewClassName == null)
    		startActivity(launchDownloadURLIntent);
    	else
    	{
    		try {
				Class<?> webViewClass = Class.forName(webViewClassName);
	    		launchDownloadURLIntent.setClass(this, webViewClass);
	    		startActivity(launchDownloadURLIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    	}
    }

	public boolean requiresScreenScaling()
	{
		return false;
	}
	
	/**
	 * Subclasses give the lowest surface height in pixels; scaling is enabled only on screens
	 * taller than this, and scaled heights are clamped to it.
	 */
	public abstract int getMinimumScreenHeight();

	protected boolean getSupportScreenScaling() { return scalingSupported; }
	protected float getInitialScreenScale() { return initScreenScale; }
	
	protected void setUserResScale(float userScale)
	{
		// sanity check on scale factor.
		if (userScale < 0.05f)
			userScale = 0;
		else if (userScale > 1.0f)
			userScale = 1.0f;
		
		SharedPreferences sharePrefs = this.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		 SharedPreferences.Editor prefsEditor = sharePrefs.edit();
		 prefsEditor.putFloat(UserResScaleTag, userScale);
		 prefsEditor.commit();
	}
	protected float getUserResScale()
	{
		SharedPreferences sharePrefs = this.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		
		// -1 is the "not set" sentinel tested by onStop and getInitResScale. The 1.0 default is
		// never used, since the key is known to exist.
		if (sharePrefs.contains(UserResScaleTag))
			return sharePrefs.getFloat(UserResScaleTag, 1.0f); 
		
		return -1.0f;
	}

	protected Vector2 getInitResScale()
	{
		Vector2 scale = new Vector2(1,1);

		// if the height is set explicitly on the command line we use that....
		String explSize = NvUtil.getInstance().getParameter("displaySize");
		if (explSize != null) {
			// Splits on 'x' or ','. For example, "800.000000x480.0" gives 800 and 480, and a
			// surface of 1600x960 then yields a scale of 0.5 on each axis. Any other number of
			// parts leaves the scale at 1,1.
			String[] dims = explSize.split("[x,]");
			if (dims.length == 2) 
			{
				int userWidth = (int)Float.valueOf(dims[0].trim()).floatValue();  // have to do this since string can be 800.000000
				int userHeight = (int)Float.valueOf(dims[1].trim()).floatValue();

				// get the current surface size
				ViewSize realsize = getRealViewSize(this);
				scale.x = (float)userWidth / (float)realsize.width;
				scale.y = (float)userHeight / (float)realsize.height;

				System.out.println("getInitResScale: Explicit width and height " + userWidth + "x" + userHeight + " set by command line parameter.");
				System.out.println("getInitResScale: Setting resolution scaling to " + scale.x + ", "+  scale.y);
			}
			else
				System.out.println("getInitResScale: Error with command line parameter displaySize. Illegal number of arguments.");
		}
		else {
			// we use displayScale instead.
			String realScaleString = NvUtil.getInstance().getParameter("displayScale");
			if (realScaleString != null) {
				float realScale;

				try {
					// An unparsable value is logged and leaves the scale at 1,1.
					realScale = Float.valueOf(realScaleString.trim()).floatValue();
					scale.x = realScale; 
					scale.y = realScale;
					System.out.println("getInitResScale: using an explicit scale of " + scale);
				} catch (NumberFormatException nfe) {
					System.out.println("NumberFormatException while converting \"" + realScaleString + "\": " + nfe.getMessage());
				}
			}
			else if (this.requiresScreenScaling()) {
				// scaling is only supported when the screen is taller than the minimum height
				ViewSize realsize = getRealViewSize(this);
				scalingSupported = realsize.height > getMinimumScreenHeight();

				if (scalingSupported)
				{
					float userScale = getUserResScale();
					float scaleFactor;
					if (userScale < 0) {
						// default scaling code.
						scaleFactor = (float)Math.sqrt((double)(maxPixels) / (realsize.width * realsize.height));
						float screenHeight = (float)(realsize.height) * scaleFactor;

						// Before going below a thresh hold we just clamp at the thresh hold.
						if (screenHeight < getMinimumScreenHeight())
							scaleFactor = (float)(getMinimumScreenHeight()) / (float)(realsize.height);

						initScreenScale = (float)(realsize.height) * (1.0f - scaleFactor) / (float)(realsize.height - getMinimumScreenHeight());
					}
					else {
						// user has altered our default screen scaling.
						scaleFactor = 1.0f - ((float)(realsize.height - getMinimumScreenHeight()) * userScale) / (float)(realsize.height);
						initScreenScale = userScale;
					}

					// boundary cases.
					if (initScreenScale < 0.0f) {
						initScreenScale = 0.0f;
					}
					else if (initScreenScale > 1.0f) {
						initScreenScale = 1.0f;
					}

					scale.x = scaleFactor;
					scale.y = scaleFactor;
				}
			}
		}
		
		return scale;
	}

	@Override
	protected void scaleView(SurfaceHolder holder) {
		if(holder != null)
		{
			Vector2 scale = getInitResScale();

			// Touch scaling always follows the computed scale, even when it is 1,1 and the surface
			// keeps its size.
			touchScaleX = scale.x;
			touchScaleY = scale.y;

			if (scale.x != 1 || scale.y != 1)
			{
				ViewSize realsize = getRealViewSize(this);
				// Truncated to ints; for example, 1920x1080 at 0.544 gives a fixed surface of
				// about 1045x587.
				int sizex = (int)(realsize.width*scale.x);
				int sizey = (int)(realsize.height*scale.y);
				holder.setFixedSize(sizex, sizey);
			}
		}
	}

	public static void SaveRealViewSize(Activity activity, int sizex, int sizey)
	{
		// Stores the size that getRealViewSize will prefer over the display metrics from now on.
		SharedPreferences sharePrefs = activity.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt(ViewWidthTag, sizex);
		prefsEditor.putInt(ViewHeightTag, sizey);
		prefsEditor.commit();
	}


	// @see com.nvidia.devtech.NvEventQueueActivity#SaveRealViewSizeInt(int, int)
	@Override
	public void SaveRealViewSizeInt(int sizex, int sizey)
	{
		N3vMainActivity.SaveRealViewSize(this, sizex, sizey);
	}

	public static void SaveGPUInfo(Activity activity, boolean isTegra, String gpuVendor, String gpuRenderer, String gpuVersion)
	{
		// These values are read back by FixBufferParameters for the renderer and by GetIsTegra.
		SharedPreferences sharePrefs = activity.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean(IsTegraTag, isTegra);
		prefsEditor.putString(GPUVendorTag, gpuVendor);
		prefsEditor.putString(GPURendererTag, gpuRenderer);
		prefsEditor.putString(GPUVersionTag, gpuVersion);
		prefsEditor.commit();
	}

	public boolean GetIsTegra()
	{
		SharedPreferences sharePrefs = this.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		return sharePrefs.getBoolean(IsTegraTag, false);
	}

	// Use this to initially get the real view size after SaveRealViewSizeInt has been called i.e. after GPU setup is complete.
	public static ViewSize getRealViewSize(Activity activity)
	{
		SharedPreferences sharePrefs = activity.getSharedPreferences(EventQueuePreferencesName, android.content.Context.MODE_PRIVATE);
		// Only the height key is tested as the marker that a size was saved. When it is present,
		// the width falls back to 0 if its key is missing.
		boolean actual = sharePrefs.contains(ViewHeightTag);
		ViewSize ret;
		if(actual)
		{
			int sizex = sharePrefs.getInt(ViewWidthTag, 0);
			int sizey = sharePrefs.getInt(ViewHeightTag, 0);
			ret = new ViewSize(sizex, sizey, true);
		}
		else
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// actual is false here: the display metrics may differ from the surface the GPU setup
			// will report.
			ret = new ViewSize(metrics.widthPixels, metrics.heightPixels, false);
		}
		return ret;
	}

	public void enableScreenTimeout(final boolean enable)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// true clears keep-screen-on so the system timeout applies again; false keeps the
				// screen lit. The change runs on the UI thread, so callers on other threads are
				// allowed.
				if (enable)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public DisplayInfo getDisplayInfo()
	{
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
         
        DisplayInfo displayInfo = new DisplayInfo();
        displayInfo.density = metrics.density;
        displayInfo.scaledDensity = metrics.scaledDensity;
        displayInfo.xdpi = metrics.xdpi;
        displayInfo.ydpi = metrics.ydpi;
        displayInfo.width = metrics.widthPixels;
        displayInfo.height = metrics.heightPixels;
        // Low, medium and high densities are remapped to 1, 2 and 3. Any other density keeps its
        // raw dpi, so for example 320 stays 320.
        displayInfo.densityType = metrics.densityDpi;
        switch (metrics.densityDpi) {
        	case DisplayMetrics.DENSITY_LOW: displayInfo.densityType = 1; break;
        	case DisplayMetrics.DENSITY_MEDIUM: displayInfo.densityType = 2; break;
        	case DisplayMetrics.DENSITY_HIGH: displayInfo.densityType = 3; break;
        }
 	
        return displayInfo;
	}
	
    public void showThe9Dashboard() {	}

	// used to map the ISO language to N3V language
	protected String MapISOtoN3VLanguage(String langISO, String Country)
	{
		String n3vLang = langISO;

		// Only Chinese is remapped, to "C2", and the country is ignored. Every other ISO code
		// passes through unchanged.
		if (langISO.compareToIgnoreCase("zh") == 0) {
				n3vLang = "C2"; 
		}				
		
		return n3vLang;
	}

	public static class StringValue {
		public String value;
		public boolean valid;
		public StringValue(String val, boolean isValid) {
			value = val;
			valid = isValid;
		}
	}

	protected StringValue checkLanguageUpdate() {
		boolean languageChanged = false;

		Locale currentLocale = Locale.getDefault();
		String currentLanguage = currentLocale.getLanguage();
		String Country = currentLocale.getCountry();
		String AllowAllLang = NvUtil.getInstance().getParameter("AllowAllLanguages");	
		
	    String allowed_languages = getString(R.string.allowed_languages).toLowerCase(); 	    	
	    	
		// The resource list is matched by substring, so for example "en,de,fr" admits "de". A list
		// of "all", or the AllowAllLanguages parameter set to true, skips the check.
		if (allowed_languages.equals("all") || ((AllowAllLang != null) && (AllowAllLang.equalsIgnoreCase("true"))))
		{
		     // do nothing
		}
		else {
			if (allowed_languages.contains(currentLanguage.toLowerCase()) == false) {
		    	System.out.println("checkLanguageUpdate: Language " + currentLanguage + " is not supported");
				System.out.println("checkLanguageUpdate: Allowed Languages " + allowed_languages);
		    	currentLanguage = getString(R.string.default_language);
			}
		}

		// map the ISO language to the N3V language code
        currentLanguage = MapISOtoN3VLanguage(currentLanguage, Country);

        // UseLanguage is applied after the allowed-language check and the mapping, so it bypasses
        // both.
        String overrideLanguage = NvUtil.getInstance().getParameter("UseLanguage");
        	
        if (overrideLanguage !=null) { 
        	System.out.println("checkLanguageUpdate: Explicitly set language " + overrideLanguage);
        	currentLanguage = overrideLanguage;
        }

        Locale curLoc = new Locale("EN");
		// Upper-casing with a fixed English locale makes the result independent of the device
		// locale. For example, "fr" becomes "FR".
		currentLanguage = currentLanguage.toUpperCase(curLoc);
		
        System.out.println("checkLanguageUpdate: Current language " + currentLanguage);
        System.out.println("checkLanguageUpdate: language at start " + languageAtStart);

    	// languageAtStart is read from preferences in onCreate, with "none" as the default, so the
    	// first run always reports a change. It is not updated here, so later calls on the same
    	// instance compare against the value read at creation.
    	if (!currentLanguage.equals(languageAtStart))
			languageChanged = true;
		
		StringValue langUpdate = new StringValue(currentLanguage, languageChanged);
		
		// if we are actually changing language here we set the language properties.
		if (languageChanged) {
			System.out.println("checkLanguageUpdate: Changing language.");
			
			SharedPreferences savedPrefs = this.getSharedPreferences(EventQueuePreferencesName, MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = savedPrefs.edit();
			prefsEditor.putString(LanguageTag, currentLanguage);		
			prefsEditor.commit();
		}
	
		return langUpdate;
	}

	public int getInitState()
	{
		return initState;
	}

	public void setInitState(int state)
	{
		initState = state;
	}


	public static N3vMainActivity getInstance()
	{
		// Casts the parent's static instance, so callers get the most recently registered
		// activity.
		return (N3vMainActivity)instance;
	}

	/**
	 * Static so one loader, and one loaded library, is shared across activity instances;
	 * checkLoader creates it on first use.
	 */
	private static N3vAndroidLoader loader = null;
    public static String AppName = "N3V";

    /**
     * Preferences file shared by the view size, GPU info, language and user resolution scale
     * entries below.
     */
    public static final String EventQueuePreferencesName = "N3VEventQueuePreferences";
    public static final String ViewWidthTag = "ViewSizeWidth";
    public static final String ViewHeightTag = "ViewSizeHeight";
    public static final String IsTegraTag = "IsTegra";
    public static final String GPUVendorTag = "gpuVendor";
    public static final String GPURendererTag = "gpuRenderer";
    public static final String GPUVersionTag = "gpuVersion";
    public static final String LanguageTag = "Language";
    public static final String UserResScaleTag = "UserResScale";

	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
}
