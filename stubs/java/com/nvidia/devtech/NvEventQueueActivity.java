// Stand-in for NVIDIA's Tegra framework class com.nvidia.devtech.NvEventQueueActivity, which no registry serves:
// the activity under the game's, with only the members that the app calls. The engine's native
// entry points are not rebuilt: onCreateNative and onPostQuitNative only log.
package com.nvidia.devtech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class NvEventQueueActivity extends Activity
{
	protected static NvEventQueueActivity instance = null;

	public int initState = 0;
	public boolean sosLoaded = false;
	public boolean jniOK = false;
	public boolean devKitHacks = false;
	public boolean nativeLaunched = false;
	public boolean wantsMultitouch = false;
	public int alphaSize = 0;
	public int depthSize = 0;
	public float touchScaleX = 1;
	public float touchScaleY = 1;

	public static NvEventQueueActivity getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		NvUtil.getInstance().setActivity(this);
		NvAPKFileHelper.getInstance().setContext(this);
		jniOK = sosLoaded;

		SurfaceView view = new SurfaceView(this);
		view.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceCreated(SurfaceHolder holder)
			{
				scaleView(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				SaveRealViewSizeInt(width, height);
			}

			public void surfaceDestroyed(SurfaceHolder holder)
			{
			}
		});
		setContentView(view);
	}

	// An alert with the message whose button finishes the activity.
	public static void ExShowFatalDialog(final Activity activity, String message)
	{
		System.out.println("NvEventQueueActivity fatal dialog: " + message);
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			})
			.show();
	}

	public void ShowFatalDialog(String message)
	{
		ExShowFatalDialog(this, message);
	}

	protected void FixBufferParameters(EGL10 egl, EGLDisplay display)
	{
	}

	protected void scaleView(SurfaceHolder holder)
	{
	}

	public void SaveRealViewSizeInt(int sizex, int sizey)
	{
	}

	protected void onCreateNative()
	{
		System.out.println("NvEventQueueActivity.onCreateNative: the engine starts here");
	}

	protected void onPostQuitNative()
	{
		System.out.println("NvEventQueueActivity.onPostQuitNative: the engine quits here");
	}
}
