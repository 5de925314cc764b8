/*
 * Runs the launcher through AndroidHost against a local DataServer that @Before starts and writes
 * into the app's remoteDataUrl.txt. The tests follow its routes: a first start goes through the
 * device query to the download activity, and data files in range go straight to the game. A file
 * at a wrong version is queued for download unless noJavaDownload is set, and a GPU without a
 * known texture compression ends in the bad-platform dialog. launcherIntent, writeDataFiles and
 * dialogMessage serve the other test classes too, and @After stops the server and resets the fake
 * GPU.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import com.talvitia.android.shadows.ShadowGLSurfaceView;
import com.talvitia.android.trainz.R;
import com.talvitia.android.trainz.trainz;
import com.talvitia.android.trainz.trainzConfig;
import com.talvitia.android.trainz.trainzlauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final AndroidHost host = new AndroidHost();
	DataServer server;

	@Before
	public void pointAtServer() throws IOException
	{
		server = new DataServer();
		server.pointAppAtServer(context);
	}

	@After
	public void stopServer()
	{
		server.stop();
		ShadowGLSurfaceView.reset();
	}

	static Intent launcherIntent(Context context, String... extras)
	{
		// ACTION_MAIN with CATEGORY_LAUNCHER, as the home screen sends.
		return AndroidHost.intent(trainzlauncher.class, extras).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	// Writes every data file of trainzConfig at its lowest version, but the one at badIndex at version 1.
	static void writeDataFiles(Context context, int badIndex) throws IOException
	{
		N3vLauncher.LauncherConfig config = new trainzConfig();
		N3vLauncher.fileData[] files = config.getFileList();
		for (int i = 0; i < files.length; i++)
			DataServer.write(new File(context.getFilesDir(), "TrainzResources/" + files[i].filename), DataServer.archive(i == badIndex ? 1 : files[i].minVersion));
		// Four bytes holding 52900, big-endian as ByteBuffer writes by default.
		DataServer.write(new File(context.getFilesDir(), "UserData/unpacked/prebuilt.ja"), ByteBuffer.allocate(4).putInt(52900).array());
	}

	static String dialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null when there is no dialog or it has gone, so runUntil can wait on it.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void firstStartQueriesTheDeviceThenDownloadsTheMissingFiles()
	{
		host.start(launcherIntent(context));
		assertTrue(host.runUntil(() -> host.top() instanceof N3vDownloadActivity));

		// The plain device gives asset type ETC1 and vendor Generic, stored by the query.
		assertEquals("ETC1", context.getSharedPreferences("N3VLauncherPreferences", 0).getString("AssetType", null));
		SharedPreferences gpu = context.getSharedPreferences("N3VEventQueuePreferences", 0);
		assertEquals("Generic", gpu.getString("gpuVendor", null));
		assertEquals(context.getResources().getDisplayMetrics().heightPixels, gpu.getInt("ViewSizeHeight", 0));

		Intent intent = host.top().getIntent();
		// The server file holds the URL with "/" and a newline, and the URL arrives without the
		// newline.
		assertEquals(server.url() + "/", intent.getStringExtra("com.talvitia.android.N3vDownloadActivity.URL"));
		Parcelable[] bundles = intent.getParcelableArrayExtra("com.talvitia.android.N3vDownloadActivity.FILES");
		// Of the 8 entries, the first is prebuilt.ja, marked for download with an unpack folder,
		// and the second has no unpack folder.
		assertEquals(8, bundles.length);
		Bundle prebuilt = (Bundle)bundles[0];
		assertEquals(new File(context.getFilesDir(), "TrainzResources/prebuilt.ja"), prebuilt.getSerializable("com.talvitia.android.N3vDownloadActivity.FILENAME"));
		assertTrue(prebuilt.getBoolean("com.talvitia.android.N3vDownloadActivity.DODOWNLOAD"));
		assertEquals("/TrainzResources/prebuilt", prebuilt.getString("com.talvitia.android.N3vDownloadActivity.UNPACKTO"));
		assertNull(((Bundle)bundles[1]).getString("com.talvitia.android.N3vDownloadActivity.UNPACKTO"));
	}

	@Test
	public void filesInRangeStartTheGameWithTheCommandLine() throws IOException
	{
		writeDataFiles(context, -1);
		// Saved CommandLineArgs reach the game's intent, and the launcher's prebuild "1" arrives
		// as "true".
		context.getSharedPreferences("CommandLinePreferences", 0).edit().putString("CommandLineArgs", "-nosound").commit();

		Activity launcher = host.start(launcherIntent(context, "prebuild", "1"));
		assertTrue(host.runUntil(() -> host.top() instanceof trainz));

		assertTrue(launcher.isFinishing());
		assertEquals("-nosound", host.top().getIntent().getStringExtra("CommandLineArgs"));
		assertEquals("true", host.top().getIntent().getStringExtra("prebuild"));
	}

	@Test
	public void wrongVersionIsDownloadedAgainUnlessTheDownloadIsSwitchedOff() throws IOException
	{
		writeDataFiles(context, 1);
		host.start(launcherIntent(context));
		assertTrue(host.runUntil(() -> host.top() instanceof N3vDownloadActivity));
		Parcelable[] bundles = host.top().getIntent().getParcelableArrayExtra("com.talvitia.android.N3vDownloadActivity.FILES");
		// The first file, in range, is not downloaded; the second, at version 1, is.
		assertFalse(((Bundle)bundles[0]).getBoolean("com.talvitia.android.N3vDownloadActivity.DODOWNLOAD"));
		assertTrue(((Bundle)bundles[1]).getBoolean("com.talvitia.android.N3vDownloadActivity.DODOWNLOAD"));

		// A second host starts a fresh stack; with noJavaDownload the launcher reaches the game
		// despite the bad file.
		AndroidHost second = new AndroidHost();
		second.start(launcherIntent(context, "noJavaDownload", "true"));
		assertTrue(second.runUntil(() -> second.top() instanceof trainz));
	}

	@Test
	public void failedDeviceQueryShowsTheBadPlatformDialog()
	{
		// A lone depth extension offers no texture compression the query accepts, so the query
		// fails.
		ShadowGLSurfaceView.extensions = "GL_OES_depth24";
		host.start(launcherIntent(context));
		assertTrue(host.runUntil(() -> dialogMessage() != null));
		assertEquals(context.getString(R.string.BadPlatformConfiguration), dialogMessage());
	}
}
