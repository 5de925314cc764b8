/*
 * Reads the URL the launcher hands to the download activity in three setups: no redirect, a
 * redirect file in the public Downloads folder, and a redirect file served by the app's data
 * server. Each call of downloadUrl builds a new host and starts the launcher from the splash.
 * JUnit makes a new instance, with its own DataServer, for each test, and @After stops that
 * server.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DownloadUrlTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final DataServer server = new DataServer();

	public DownloadUrlTest() throws IOException
	{
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	String downloadUrl()
	{
		AndroidHost host = new AndroidHost();
		host.start(LauncherTest.launcherIntent(context));
		assertTrue(host.runUntil(() -> host.top() instanceof N3vDownloadActivity));
		// The URL reaches the download activity as this intent extra.
		return host.top().getIntent().getStringExtra("com.talvitia.android.N3vDownloadActivity.URL");
	}

	// One start a test: a start leaves the download activity asking for the sizes.
	@Test
	public void withoutRedirectTheRootHoldsTheVersionAndAssetType()
	{
		// With no server file, the default root ends in the version and the asset type, ETC1 on
		// the plain Robolectric device.
		assertEquals("http://localhost:8000/52906/ETC1", downloadUrl());
	}

	@Test
	public void redirectInPublicDownloadsNamesTheRoot() throws IOException
	{
		File publicRedirect = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "redirectTrainz.txt");
		// The file holds a doubled slash and a CRLF, yet the expected URL ends in one slash, so
		// both are trimmed.
		DataServer.write(publicRedirect, (server.url() + "/public//\r\n").getBytes());
		assertEquals(server.url() + "/public/", downloadUrl());
	}

	@Test
	public void redirectFileOnTheServerNamesTheRootOfTheAssetTypes() throws IOException
	{
		server.pointAppAtServer(context);
		server.files.put("/redirectTrainz.txt", (server.url() + "/mirror\n").getBytes());
		// The server's redirect gets the asset type appended, unlike the public one, and no copy
		// of the redirect file is left in app storage.
		assertEquals(server.url() + "/mirror/ETC1", downloadUrl());
		assertFalse(new File(context.getFilesDir(), "redirectTrainz.txt").exists());
	}
}
