package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvitia.android.trainz.R;
import com.talvitia.android.trainz.trainz;
import com.talvitia.android.trainz.trainzConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final AndroidHost host = new AndroidHost();
	final DataServer server = new DataServer();
	Activity launcher;
	Activity download;
	long totalSize = 0;

	public DownloadTest() throws IOException
	{
	}

	@Before
	public void serveTheDataFiles() throws IOException
	{
		// Every listed file is served. One with an unpackName gets two entries, one under a
		// backslashed folder name.
		N3vLauncher.LauncherConfig config = new trainzConfig();
		for (N3vLauncher.fileData file : config.getFileList())
		{
			byte[] archive = file.unpackName == null ? DataServer.archive(file.minVersion)
				: DataServer.archive(file.minVersion, "readme.txt", "Trainz", "maps\\route.txt", "route");
			server.files.put("/" + new File(file.filename).getName(), archive);
			// Sums to the total the size dialog shows.
			totalSize += archive.length;
		}
		server.pointAppAtServer(context);
	}

	@After
	public void stopServer()
	{
		// Opens the gate so server threads are not held for 20 seconds after the test.
		if (server.gate != null)
			server.gate.countDown();
		server.stop();
		// The service's downloads are static and would run on into the next test.
		N3vDownloadService.cancelDownloads();
	}

	// Starts the launcher on a fresh install and runs it up to the download size dialog.
	AlertDialog sizeDialog()
	{
		// Each body halts halfway, so a download is still running while the test looks.
		server.gate = new CountDownLatch(1);
		launcher = host.start(LauncherTest.launcherIntent(context));
		assertTrue(host.runUntil(() -> LauncherTest.dialogMessage() != null));
		download = host.top();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	TextView downloadText()
	{
		return (TextView)download.findViewById(R.id.downloadtext);
	}

	void runUntilDownloading(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The progress text for the first file shows once the user agrees.
		assertTrue(host.runUntil(() -> downloadText().getVisibility() == View.VISIBLE && downloadText().getText().toString().equals(context.getString(R.string.DownloadProgress, 1, 8))));
	}

	@Test
	public void downloadsAndUnpacksTheFilesThenStartsTheGame() throws IOException
	{
		AlertDialog dialog = sizeDialog();
		assertTrue(download instanceof N3vDownloadActivity);
		// A pause and resume keeps the same size dialog instead of showing a second.
		host.controller(download).pause().resume();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// The size is in MB: totalSize / 1048576.
		assertEquals(context.getString(R.string.DownloadSize, totalSize / (1024f * 1024f)), shadowOf(dialog).getMessage().toString());

		runUntilDownloading(dialog);
		// Agreeing stores the version, so later starts skip the size dialog.
		assertEquals(52906, context.getSharedPreferences("N3VDownloadActivityPreferences", 0).getInt("UserOKVersion", 0));

		// Lets the halted bodies finish.
		server.gate.countDown();
		assertTrue(host.runUntil(() -> host.top() instanceof trainz));
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());

		File resources = new File(context.getFilesDir(), "TrainzResources");
		assertTrue(new File(resources, "builtin/mobile-3.ja").exists());
		// Only the .ja is left; no .jaxz stays.
		assertFalse(new File(resources, "builtin/mobile-3.jaxz").exists());
		// The backslash in the entry name becomes a folder.
		assertEquals("route", new String(Files.readAllBytes(new File(resources, "prebuilt/maps/route.txt").toPath())));
		// The unpack marker holds the archive's version as a big-endian int.
		DataInputStream unpackVersion = new DataInputStream(new FileInputStream(new File(context.getFilesDir(), "UserData/unpacked/prebuilt.ja")));
		assertEquals(52900, unpackVersion.readInt());
		unpackVersion.close();
	}

	@Test
	public void cancelInTheSizeDialogShowsTheCancelledDialog()
	{
		sizeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() == launcher && LauncherTest.dialogMessage() != null));
		assertEquals(N3vDownloadActivity.CancelledByUser, shadowOf(download).getResultCode());
		assertEquals(context.getString(R.string.DownloadCancelledByUser), LauncherTest.dialogMessage());
	}

	@Test
	public void cancelButtonAndBackEndARunningDownload()
	{
		runUntilDownloading(sizeDialog());
		download.findViewById(R.id.cancelDownload).performClick();
		assertTrue(host.runUntil(() -> host.top() == launcher));
		assertEquals(N3vDownloadActivity.CancelledByUser, shadowOf(download).getResultCode());

		// A new host plays a new start on the same app storage, where the user has already agreed.
		AndroidHost second = new AndroidHost();
		server.gate = new CountDownLatch(1);
		Activity secondLauncher = second.start(LauncherTest.launcherIntent(context));
		assertTrue(second.runUntil(() -> second.top() instanceof N3vDownloadActivity && ((TextView)second.top().findViewById(R.id.downloadtext)).getText().toString().startsWith("Downloading")));
		download = second.top();
		// Back ends the download and the launcher with it.
		download.onBackPressed();
		assertTrue(second.runUntil(() -> second.top() == null));
		assertEquals(N3vDownloadActivity.BackKeyPressed, shadowOf(download).getResultCode());
		assertTrue(secondLauncher.isFinishing());
	}

	@Test
	public void noServerGivesTheFailedToGetSizeDialog()
	{
		// With the server gone, the size request fails.
		server.stop();
		launcher = host.start(LauncherTest.launcherIntent(context));
		assertTrue(host.runUntil(() -> host.top() == launcher && LauncherTest.dialogMessage() != null));
		assertEquals(context.getString(R.string.DownloadFailedToGetSize), LauncherTest.dialogMessage());
	}

	@Test
	public void missingFileAndBadArchiveFailTheDownload()
	{
		AlertDialog dialog = sizeDialog();
		// The file is now a 404, while the other files can finish once the gate opens.
		server.files.remove("/Base.ja");
		server.gate.countDown();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() == launcher && LauncherTest.dialogMessage() != null));
		assertEquals(N3vDownloadActivity.FailedDownloadError, shadowOf(download).getResultCode());
		assertEquals(context.getString(R.string.DownloadFailedBadNetwork), LauncherTest.dialogMessage());

		// The user has agreed to this version's download: no size dialog now.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the downloaded prebuilt.ja makes the next start fetch the bad bytes and fail
		// the unpack.
		server.files.put("/Base.ja", DataServer.archive(52572));
		server.files.put("/prebuilt.ja", "not an archive".getBytes());
		new File(context.getFilesDir(), "TrainzResources/prebuilt.ja").delete();
		AndroidHost second = new AndroidHost();
		Activity secondLauncher = second.start(LauncherTest.launcherIntent(context));
		assertTrue(second.runUntil(() -> second.top() instanceof N3vDownloadActivity));
		download = second.top();
		assertTrue(second.runUntil(() -> second.top() == secondLauncher && LauncherTest.dialogMessage() != null));
		assertEquals(N3vDownloadActivity.FailedUnpackError, shadowOf(download).getResultCode());
		// A failed unpack writes no marker.
		assertFalse(new File(context.getFilesDir(), "UserData/unpacked/prebuilt.ja").exists());
	}

	// The engine starts downloads of its own from the game activity.
	@Test
	public void engineDownloadsRunToTheirEnd() throws IOException
	{
		host.start(AndroidHost.intent(trainz.class));
		N3vDownloadService.startDownloadService();
		File base = new File(context.getFilesDir(), "TrainzResources/Base.ja");
		N3vDownloadService.startDownload(server.url() + "/Base.ja", base.getAbsolutePath());
		assertTrue(host.runUntil(() -> !N3vDownloadService.getAnyActive()));
		assertTrue(base.exists());

		// A failed download unpacks nothing, not even the archive already there.
		File prebuilt = new File(context.getFilesDir(), "TrainzResources/prebuilt.ja");
		DataServer.write(prebuilt, DataServer.archive(52900, "readme.txt", "Trainz"));
		String missing = server.url() + "/missing.ja";
		N3vDownloadService.startDownload(missing, prebuilt.getAbsolutePath(), "/TrainzResources/prebuilt", 1000, 1000, N3vDownloadService.JOB_DOWNLOAD | N3vDownloadService.JOB_UNPACK);
		assertTrue(host.runUntil(() -> !N3vDownloadService.getAnyActive()));
		assertFalse(N3vDownloadService.getStatus(missing).unpackSuccess);
		assertFalse(new File(context.getFilesDir(), "TrainzResources/prebuilt/readme.txt").exists());
	}

	Activity startAgreed(AndroidHost host, String... extras)
	{
		// UserOKVersion set up front, so the size dialog is skipped.
		context.getSharedPreferences("N3VDownloadActivityPreferences", 0).edit().putInt("UserOKVersion", 52906).commit();
		return launcher = host.start(LauncherTest.launcherIntent(context, extras));
	}

	@Test
	public void fileMissingAfterTheDownloadGivesTheInstallFailedDialog()
	{
		startAgreed(host);
		assertTrue(host.runUntil(() -> host.top() instanceof N3vDownloadActivity));
		download = host.top();
		assertTrue(host.runUntil(() -> download.isFinishing()));
		// Deleted after the download ends but before the launcher checks the files.
		new File(context.getFilesDir(), "TrainzResources/Base.ja").delete();
		assertTrue(host.runUntil(() -> host.top() == launcher && LauncherTest.dialogMessage() != null));
		assertEquals(context.getString(R.string.DownloadFailedToInstall), LauncherTest.dialogMessage());
	}

	@Test
	public void badVersionAfterTheDownloadAsksToContinueOrAbort()
	{
		// An archive of version 1 fails the version check after the download.
		server.files.put("/Data.ja", DataServer.archive(1));
		startAgreed(host);
		assertTrue(host.runUntil(() -> host.top() == launcher && LauncherTest.dialogMessage() != null));
		assertEquals(context.getString(R.string.DownloadVersionMismatch), LauncherTest.dialogMessage());
		// Abort finishes the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(() -> launcher.isFinishing()));

		AndroidHost second = new AndroidHost();
		startAgreed(second);
		assertTrue(second.runUntil(() -> second.top() == launcher && LauncherTest.dialogMessage() != null));
		// Continue starts the game and stores the version in IgnoreBadVersions, so the third start
		// skips the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(second.runUntil(() -> second.top() instanceof trainz));
		assertEquals(52906, context.getSharedPreferences("N3VLauncherPreferences", 0).getInt("IgnoreBadVersions", 0));

		AndroidHost third = new AndroidHost();
		startAgreed(third);
		assertTrue(third.runUntil(() -> third.top() instanceof trainz));

		AndroidHost fourth = new AndroidHost();
		// This extra brings the check back.
		startAgreed(fourth, "clearDisableVersionCheck", "true");
		assertTrue(fourth.runUntil(() -> fourth.top() instanceof N3vDownloadActivity));
	}
}
