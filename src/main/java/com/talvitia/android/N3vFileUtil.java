package com.talvitia.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class N3vFileUtil
{
	// Copies size bytes from the archive's current position into targetDir/name; a '\' in the name is a folder.
	public static void copySubFile(RandomAccessFile archive, File targetDir, String name, int size) throws IOException
	{
		File target = new File(targetDir, name.replace('\\', '/'));
		target.getParentFile().mkdirs();

		FileOutputStream out = new FileOutputStream(target);
		try
		{
			byte[] buffer = new byte[8192];
			int remaining = size;
			while (remaining > 0)
			{
				int len = archive.read(buffer, 0, Math.min(buffer.length, remaining));
				if (len < 0)
				{
					throw new IOException("Archive ends inside " + name);
				}
				out.write(buffer, 0, len);
				remaining -= len;
			}
		}
		finally
		{
			out.close();
		}
	}

	// Deletes the file, or the folder with all it holds.
	public static void deleteFile(String path)
	{
		File file = new File(path);
		DeleteContents(path);
		if (!file.delete())
		{
			System.out.println("N3vFileUtil.deleteFile: could not delete " + path);
		}
	}

	// Deletes everything inside the folder and keeps the folder.
	public static void DeleteContents(String folder)
	{
		File[] files = new File(folder).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				deleteFile(file.getAbsolutePath());
			}
		}
	}
}
