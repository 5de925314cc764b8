/*
 * Runs a short-lived activity that probes the device's GPU and returns what it finds to the
 * activity that started it. onCreate may show a splash dialog chosen by intent extras, then hosts
 * a GLSurfaceView whose N3vDeviceQueryView renderer reads the compressed texture format, GPU
 * strings and surface size. onResume starts a one-second timer, and the renderer calls
 * checkComplete once its data is ready. Success finishes with RESULT_OK and an intent holding the
 * GPU data under the keys below; failure finishes with UnsupportedPlatform and no data.
 */
package com.talvitia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class N3vDeviceQuery extends Activity {
	
	// Intent input parameters.
	public static final String SPLASH_SCREEN_ID = "com.talvitia.android.N3vDeviceQuery.SPLASH_SCREEN_ID";
	public static final String FULL_SCREEN_SPLASH = "com.talvitia.android.N3vDeviceQuery.FULL_SCREEN_SPLASH";
	
	// Intent return data.
	public static final String TEXTURE_TYPE_STRING = "com.talvitia.android.N3vDeviceQuery.TEXTURE_TYPE";
	public static final String IS_TEGRA_STRING = "com.talvitia.android.N3vDeviceQuery.IS_TEGRA";
	public static final String VIEW_WIDTH_STRING = "com.talvitia.android.N3vDeviceQuery.VIEW_WIDTH";
	public static final String VIEW_HEIGHT_STRING = "com.talvitia.android.N3vDeviceQuery.VIEW_HEIGHT";
	public static final String GPU_VENDOR_STRING = "com.talvitia.android.N3vDeviceQuery.GPU_VENDOR";
    public static final String GPU_RENDERER_STRING = "com.talvitia.android.N3vDeviceQuery.GPU_RENDERER";
    public static final String GPU_VERSION_STRING = "com.talvitia.android.N3vDeviceQuery.GPU_VERSION";
	
	private Handler timeoutHandler = new Handler();
	private Dialog splashDialog = null;
	
	// SCREEN_ORIENTATION_SENSOR_LANDSCAPE requires API 9 level.
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	
	private GLSurfaceView glSurfaceView;
	private N3vDeviceQueryView queryView;
	
	/**
	 * With RESULT_FIRST_USER as the base, doFail logs this code as 1.
	 */
	public static final int UnsupportedPlatform = Activity.RESULT_FIRST_USER + 1;
	
	/**
	 * When fired, this lets the renderer report completion after a single surface size change
	 * instead of waiting for a second one.
	 */
	private Runnable mainTimeoutTask = new Runnable() {
		public void run () {
			queryView.SetTimeoutOccured();
			timeoutHandler.removeCallbacks(mainTimeoutTask);
		}
	};
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		System.out.println("**** N3vDeviceQuery.onCreate");
        super.onCreate(savedInstanceState);
        
        // Older platforms keep the default orientation, since the sensor-landscape value 6 is only
        // understood from API 9 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        	this.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 

        // Do the splash screen thing first.
        showSplashDialog();
        
        // Add underlying GL view.
        glSurfaceView = new GLSurfaceView(this);
        queryView = new N3vDeviceQueryView(this);
        glSurfaceView.setRenderer(queryView);
        setContentView(glSurfaceView);
	}

	@Override
    protected void onResume() {
		System.out.println("**** N3vDeviceQuery.onResume");
        super.onResume();
        
        glSurfaceView.onResume();
        // Removing any pending task first keeps at most one timer queued, so each resume restarts
        // the full one-second wait.
        timeoutHandler.removeCallbacks(mainTimeoutTask);
        timeoutHandler.postDelayed(mainTimeoutTask, 1000);
    }
	
	@Override
    protected void onPause() {
		System.out.println("**** N3vDeviceQuery.onPause");
		super.onPause();
        // The splash is only created in onCreate, so once it is dismissed here it does not come
        // back on a later resume.
        glSurfaceView.onPause();
        destroySplashDialog();
        // Cancelling here stops the timeout from reaching the renderer while the GL view is
        // paused.
        timeoutHandler.removeCallbacks(mainTimeoutTask);
    }

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		// Only logs the new configuration; nothing is rebuilt here.
		System.out.println("**** N3vDeviceQuery.onConfigurationChanged");
		String newConfigString = newConfig.toString();
		System.out.println("newConfig: >>" + newConfigString + "<<");
	}

    protected void showSplashDialog () {
        if (splashDialog == null) {
	        Intent intent = getIntent();
        	// Without the extra the id is 0, so no splash is shown; the fullscreen extra defaults
        	// to true.
        	int resID = intent.getIntExtra(SPLASH_SCREEN_ID, 0);
        	boolean doFullscreen = intent.getBooleanExtra(FULL_SCREEN_SPLASH, true);
        	if (resID > 0) {
		        if (doFullscreen) {
		        	splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		        } else {
		        	splashDialog = new Dialog(this, android.R.style.Theme_Panel);
		        }
		        splashDialog.setContentView(resID);
		        // The panel theme does not fill the screen, so the window behind it is dimmed to
		        // 0.7 and blurred.
		        if (! doFullscreen) {
			        // Blur and dim whatever lies behind the panel splash.
			        Window window = splashDialog.getWindow();
		            WindowManager.LayoutParams lp = window.getAttributes();
		            lp.dimAmount = 0.7f;
		            window.setAttributes(lp);
		            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		        }
		        splashDialog.show();
        	}
        }
    }

    protected void destroySplashDialog () {
        if (splashDialog != null) {
        	splashDialog.dismiss();
        	splashDialog = null;
        }
    }

    protected void doFail (int failCode) {
    	// Logs the code relative to RESULT_FIRST_USER, so UnsupportedPlatform prints 1.
    	System.out.println("N3vDeviceQuery failure: " + (failCode - Activity.RESULT_FIRST_USER));
    	setResult(failCode);
    	finish();
    }

    /**
     * Called by the renderer, which skips the call once the activity is finishing, so the result
     * is set only while the activity is not yet finishing.
     */
    public void checkComplete (boolean success) {
    	if (success) {
        	// Return the data sought.
        	Intent intent = new Intent();
        	intent.putExtra(TEXTURE_TYPE_STRING, queryView.textureType);
        	intent.putExtra(IS_TEGRA_STRING, queryView.isTegra);
        	intent.putExtra(VIEW_WIDTH_STRING, queryView.viewWidth);
        	intent.putExtra(VIEW_HEIGHT_STRING, queryView.viewHeight);
        	// A few torn-off extras.
        	intent.putExtra(GPU_VENDOR_STRING, queryView.gpuVendor);
        	intent.putExtra(GPU_RENDERER_STRING, queryView.gpuRenderer);
        	intent.putExtra(GPU_VERSION_STRING, queryView.gpuVersion);
        	// Close and go away.
        	this.setResult(Activity.RESULT_OK, intent);
        	this.finish();
            // Passing 0 for both animations makes the activity close without a visible transition.
            this.overridePendingTransition(0, 0);
    	} else {
        	doFail(UnsupportedPlatform);
    	}
    }
}
