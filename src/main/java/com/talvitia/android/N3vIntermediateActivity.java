/*
 * Abstract activity layer that forwards an app name to N3vMainActivity and fixes the splash dialog
 * layout.
 */
package com.talvitia.android;

import com.talvitia.android.trainz.R;

public abstract class N3vIntermediateActivity extends N3vMainActivity
{
	/**
	 * Subclasses must supply the app name, which this constructor only passes on.
	 */
	protected N3vIntermediateActivity (String appName)
	{
		super(appName);
	}
	@Override
	protected int getSplashDialogResourceID()
	{
		return R.layout.start_splash_dialog;
	}
}
