/*
 * Sets up the Trainz main activity on top of the shared parent: it sets the native library name,
 * multitouch and depth size, and it asks for screen scaling with a minimum height of 600.
 */
package com.talvitia.android.trainz;

import android.os.Bundle;

import com.talvitia.android.N3vIntermediateActivity;

public class trainz extends N3vIntermediateActivity
{

	public static final int minScreenHeight = 600;
	
	public trainz() {
		super("Trainz");
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		// These are assigned before super.onCreate, so they already hold these values while the
		// parent's onCreate runs.
		mainSoname = "libtrainz";
		wantsMultitouch = true;
		depthSize = 16;
	    super.onCreate(savedInstanceState);
	}
	
	protected String getWebViewClassName()
	{
		return "com.talvitia.android.trainz.trainzWebView";
	}
	
	public boolean requiresScreenScaling(){
		return true;
	}
	
	public int getMinimumScreenHeight(){
		return minScreenHeight;
	}
}
