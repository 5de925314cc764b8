/*
 * Checks, under Robolectric, how the launcher and N3vGenericService clear old game data from
 * files/TrainzResources. Each test seeds version numbers in the N3VMainActivityPreferences file,
 * writes old data, starts the launcher through AndroidHost and then polls with runUntil until the
 * result shows on disk. The tests cover deletion once per version, IgnoreDeleteForVersion,
 * DeleteFile and killApplication.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCleanupTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences main = context.getSharedPreferences("N3VMainActivityPreferences", 0);
	final File resources = new File(context.getFilesDir(), "TrainzResources");
	final File tbd = new File(context.getFilesDir(), "tbd");
	final AndroidHost host = new AndroidHost();

	void writeOldData() throws IOException
	{
		DataServer.write(new File(resources, "prebuilt/maps/route.txt"), "route".getBytes());
		DataServer.write(new File(resources, "tad.ok"), new byte[0]);
	}

	// Starts the launcher on old data and runs it until the service has emptied tbd.
	void startOnOldData() throws IOException
	{
		writeOldData();
		host.start(LauncherTest.launcherIntent(context));
		// isDirectory is checked first, so list, which gives null for a missing directory, is only
		// called once tbd exists, and a tbd that was never made does not count as finished work.
		assertTrue(host.runUntil(() -> tbd.isDirectory() && tbd.list().length == 0));
	}

	@Test
	public void upgradeDeletesOldDataOncePerVersion() throws IOException
	{
		main.edit().putInt("InstalledVersion", 52800).putInt("CheckedVersion", 52800).commit();
		startOnOldData();
		assertFalse(new File(resources, "prebuilt").exists());
		assertFalse(new File(resources, "tad.ok").exists());
		// CheckedVersion rises from 52800 to 52906, and the second start below relies on this to
		// leave the rewritten data in place.
		assertEquals(52906, main.getInt("CheckedVersion", 0));

		writeOldData();
		AndroidHost second = new AndroidHost();
		second.start(LauncherTest.launcherIntent(context));
		second.step();
		assertTrue(new File(resources, "prebuilt/maps/route.txt").exists());
		assertTrue(new File(resources, "tad.ok").exists());
	}

	@Test
	public void ignoreDeleteKeepsTheListedFilesButNotTadOk() throws IOException
	{
		// IgnoreDeleteForVersion equals 52906, the version the launcher now checks for, so the
		// listed files survive while tad.ok is still deleted.
		main.edit().putInt("InstalledVersion", 52800).putInt("IgnoreDeleteForVersion", 52906).commit();
		startOnOldData();
		assertTrue(new File(resources, "prebuilt/maps/route.txt").exists());
		assertFalse(new File(resources, "tad.ok").exists());
	}

	@Test
	public void serviceDeletesFilesOutsideStorageAndKillsTheApp() throws IOException
	{
		host.start(LauncherTest.launcherIntent(context));
		File outside = new File(context.getCacheDir(), "old/data.ja");
		DataServer.write(outside, "old".getBytes());

		N3vGenericService.DeleteFile(context, outside);
		assertFalse(outside.exists());
		// The original is gone at once, and the wait then covers the same path with a .tbd suffix,
		// which must also disappear.
		File renamed = new File(outside.getPath() + ".tbd");
		assertTrue(host.runUntil(() -> !renamed.exists()));

		N3vGenericService.killApplication(context);
		// Robolectric's ShadowProcess records the kill by pid instead of ending the test process,
		// so the test can poll for it.
		assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
	}
}
