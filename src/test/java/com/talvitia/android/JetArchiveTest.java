/*
 * Checks N3vJetArchive on archives written by DataServer.archive into a temporary folder: the
 * build version is read, entries with backslash paths are unpacked below the target, and an entry
 * named with ".." is kept from landing outside it. Another file, a missing file and an archive cut
 * short are refused. Plain JUnit, with no Robolectric runner.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class JetArchiveTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File write(byte[] data) throws IOException
	{
		File file = folder.newFile();
		DataServer.write(file, data);
		return file;
	}

	@Test
	public void unpackWritesEachEntryInsideTheTarget() throws IOException
	{
		// Entries are name, content pairs; the third name points one folder above the target.
		File archive = write(DataServer.archive(52900, "readme.txt", "Trainz", "maps\\east\\route.txt", "route", "..\\outside.txt", "escape"));
		File target = new File(folder.getRoot(), "target");
		N3vJetArchive.Progress progress = new N3vJetArchive.Progress();

		assertEquals(52900, new N3vJetArchive(archive).readFileVersion());
		assertTrue(new N3vJetArchive(archive).unpack(target, progress));
		assertEquals("Trainz", new String(Files.readAllBytes(new File(target, "readme.txt").toPath())));
		assertEquals("route", new String(Files.readAllBytes(new File(target, "maps/east/route.txt").toPath())));
		// The ".." entry would land in the folder root, and nothing is written there.
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
		// Progress ends at 1.0 after a full unpack.
		assertEquals(1.0f, progress.progress, 0);
	}

	@Test
	public void otherFilesHaveNoVersionAndCutArchivesFail() throws IOException
	{
		// This file also begins with "ARCH" and still gives -1, as does a file that does not
		// exist.
		assertEquals(-1, new N3vJetArchive(write("ARCHIVE of something else".getBytes())).readFileVersion());
		assertEquals(-1, new N3vJetArchive(new File(folder.getRoot(), "missing.ja")).readFileVersion());

		byte[] whole = DataServer.archive(52900, "readme.txt", "Trainz for Android");
		File cut = write(Arrays.copyOf(whole, whole.length - 4));
		// Cutting 4 bytes removes the end of the last entry's data, so the header still gives the
		// version but unpack fails; a null progress is accepted.
		assertEquals(52900, new N3vJetArchive(cut).readFileVersion());
		assertFalse(new N3vJetArchive(cut).unpack(new File(folder.getRoot(), "target"), null));
	}
}
