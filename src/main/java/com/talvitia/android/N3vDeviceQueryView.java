package com.talvitia.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer that gathers extension, vendor and size data and reports to the parent once
 * everything is known.
 */
public class N3vDeviceQueryView implements GLSurfaceView.Renderer {

	// Public because the Activity fetches the relevant data.
	public int viewWidth = 0; // GL seems not to give this until resize logic.
	public int viewHeight = 0;

	// Supported compressed texture format: "S3TC", "ATC", "PVRTC" or "ETC1".
	public String textureType = null;
    
	// TRUE if the GPU vendor is NVIDIA, taken as Tegra hardware.
	public boolean isTegra = false;
	protected boolean tegraChecked = false;

	// Hw description strings.
    public String gpuVendor;
    public String gpuRenderer;
    public String gpuVersion;

	// Something wrong with this device: no supported texture format.
	protected boolean failure = false;
	// Set once the activity's timeout has fired.
	protected boolean timeoutOccured = false;
	// Number of surface size changes seen so far.
	protected int numViewSize = 0;

	// Parent activity to actually manage completeness of queries.
	protected N3vDeviceQuery parent = null;

	public N3vDeviceQueryView (N3vDeviceQuery creator) {
		parent = creator;
	}

	public void onDrawFrame (GL10 gl) {
		gl.glClearColor(0.1f, 0.1f, 0.3f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public void onSurfaceChanged (GL10 gl, int width, int height) {
		System.out.println("N3vDeviceQueryView.onSurfaceChanged: New surface: " +
				width + ", " + height);

		gl.glViewport(0, 0, width, height);

		// A 1280 by 720 surface gives 1.78; a height of 0 yields a float infinity rather than an
		// exception.
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);

		viewWidth = width;
		viewHeight = height;
		// The second size is taken as final without waiting for the timeout.
		numViewSize++;
		
		checkAllData();
	}

	// Helper function: true if chars appears as a whole space-separated token in from.
	public boolean checkString (String from, CharSequence chars) { 
		// Whole-token match so an extension that only shares a prefix, such as "GL_FOO" against
		// "GL_FOO_BAR", is not counted.
		return from.startsWith(chars + " ")
			|| from.endsWith(" " + chars)
			|| from.contains(" " + chars + " ")
			|| from.contentEquals(chars);
	}

	public void onSurfaceCreated (GL10 gl, EGLConfig config) {
		String extns = gl.glGetString(GL10.GL_EXTENSIONS);

		// Order sets priority: S3TC wins over ATC, then PVRTC, then ETC1.
		if (checkString(extns, "GL_EXT_texture_compression_s3tc")) {
			textureType = "S3TC";
    	} else if (checkString(extns, "GL_AMD_compressed_ATC_texture")
    	 	|| checkString(extns,"GL_ATI_texture_compression_atitc")) {
			textureType = "ATC";
    	} else if (checkString(extns, "GL_IMG_texture_compression_pvrtc")) {
			textureType = "PVRTC";
    	} else if (checkString(extns, "GL_OES_compressed_ETC1_RGB8_texture")) {
			textureType = "ETC1";
    	} else {
    		System.out.println("N3vDeviceQueryView: No supported texture types.");
    		failure = true;
    	}
		if (textureType != null)
			System.out.println("N3vDeviceQueryView: Using texture type " + textureType);
		
    	gpuVendor = gl.glGetString(GL10.GL_VENDOR);
    	gpuRenderer = gl.glGetString(GL10.GL_RENDERER);
    	gpuVersion = gl.glGetString(GL10.GL_VERSION);
    	
		if (checkString(gpuVendor, "NVIDIA")) {
			System.out.println("N3vDeviceQueryView: We are running on Tegra.");
			isTegra = true;
		} else {
			System.out.println("N3vDeviceQueryView: Not a Tegra platform.");
		}
		// Needed because isTegra's default false can't distinguish "not checked" from "not
		// NVIDIA".
		tegraChecked = true;

		checkAllData();
	}

	public void SetTimeoutOccured () {
		timeoutOccured = true;
		checkAllData();
	}

	protected void checkAllData () {
		// Later resizes or the timeout must not report a second result.
		if (parent.isFinishing()) {
			return;	// the result is given
		}
		// textureType stays null on failure, so the success branch below cannot also fire.
		if (failure) {
			parent.checkComplete(false);
		}
		if (viewWidth != 0 && viewHeight != 0 && textureType != null && tegraChecked
			 && (timeoutOccured || numViewSize >= 2) ) {
			parent.checkComplete(true);
		}
	}
}
