/*
 * Reads a chunked archive with RandomAccessFile. The archive starts with a header that ArchiveInfo
 * checks, followed by tagged blocks, each a four-byte tag and a little-endian size before its
 * payload. readFileVersion parses only the header and returns its build version, or -1. unpack
 * walks the blocks after the header, writes each file entry under the target directory via
 * N3vFileUtil.copySubFile, skips index blocks and stops at any other tag. Along the way it reports
 * the read fraction into an optional Progress. Failures are printed to standard output and
 * returned as false or -1 rather than thrown.
 */
package com.talvitia.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class N3vJetArchive
{
   	/**
   	 * Byte width of the fixed, zero-padded name field at the start of each file entry.
   	 */
   	final public static int fileLengthSize = 260;
   	public static class Progress
   	{
   		/**
   		 * unpack sets this to file position over file length as it goes and to 1 when done.
   		 */
   		public float progress=0f;

   		Progress() {}
   	}

   	File file;
   	N3vJetArchive (File file)
   	{
   		this.file = file;
   	}
   	
   	private class ArchiveInfo
   	{
  	  	String arch;
   		/**
   		 * Only version 0x102 passes, since both ends of the range are equal.
   		 */
   		final int firstValidVers = 0x102;
   		final int lastValidVers = 0x102;
   		String signature;
   		int version;
   		int direntries;
   		int indexOffset;
   		int archiveBuildVersion;
   		int archiveProductCode;
   		
   		int reserved3;
   		int reserved4;
   		
   		Block block;
   		
       	/**
       	 * Expects the "ARCH" tag, then an "INFO" block holding "0CRA" and five little-endian ints:
       	 * version, entry count, index offset, build version and product code.
       	 */
       	boolean read (RandomAccessFile fis) 
       	{
       		try
       		{
       			arch = readFixedString(fis, 4);
       			if (!arch.equals ("ARCH"))
       			{
       				System.out.println ("ArchiveInfo::read invalid header string: "+arch);
       				return false;
       			}
       			block = new Block ();
       			if (!block.read (fis, "INFO"))
       			{
       				return false;
       			}
       			signature = readFixedString(fis, 4);
       			if (!signature.equals("0CRA"))
       			{
       				System.out.println ("ArchiveInfo::read invalid signature string: "+signature);
       				return false;
       			}
       			version = readInt(fis);
       			if ((version < firstValidVers) || (version > lastValidVers))
       			{
       				System.out.println ("ArchiveInfo::read invalid archive version: "+version+".  Expected range: "+firstValidVers+" - "+lastValidVers);
       				return false;
       			}
       			direntries = readInt(fis);
       			indexOffset = readInt(fis);
       			archiveBuildVersion = readInt(fis);
       			archiveProductCode = readInt(fis);
       			// Jumping to the INFO block's end skips any extra bytes inside it, so the next
       			// read starts at the first block after the header.
       			block.seekEnd(fis);
       			return true;
       		}
       		catch (IOException ex)
       		{
       			System.out.println("ArchiveInfo::read exception: \""+ex.toString());
       		}
       		return false;
       	}
   	}
   	
   	
   	private class Block
   	{
   		String blockType;
   		int blockSize;
   		long blockPos = 0;
   		/**
   		 * blockPos is recorded before the type check, so seekStart and seekEnd still work on a
   		 * block whose tag did not match, which unpack relies on.
   		 */
   		boolean read (RandomAccessFile fis, String blockName)
   		{
       		try
       		{
       			blockType = readFixedString(fis, 4);
       			blockSize = readInt(fis);
       			blockPos = fis.getFilePointer();
       			if (!blockType.equals(blockName))
       			{
       				System.out.println ("Block::read invalid block header string.");
       				return false;
       			}
       			return true;
       		}
       		catch (IOException ex)
       		{
       			System.out.println("Block::read exception: \""+ex.toString());
       		}
       		return false;
   		}
   		
   		boolean isType (String id)
   		{
   			return blockType.equals(id);
   		}
   		
   		boolean seekStart (RandomAccessFile fis)
   		{
       		try
       		{
       			fis.seek(blockPos);
       			return true;
       		}
       		catch (IOException ex)
       		{
       			System.out.println("Block::seekStart exception: \""+ex.toString());
       		}
       		return false;
   		}

   		boolean seekEnd (RandomAccessFile fis)
   		{
       		try
       		{
       			// E.g. blockPos 12 and blockSize 40 seek to byte 52.
       			fis.seek(blockPos + blockSize);
       			return true;
       		}
       		catch (IOException ex)
       		{
       			System.out.println("Block::seekEnd exception: \""+ex.toString());
       		}
       		return false;
   		}
   	}
   	
   	private class JetEntry
   	{
   		int filesize;
   		int rawsize;
   		int crc;
   		int ctime;
   		int atime;
   		int mtime;
   		int attrib;
   		String filename;
   		
   		boolean read(RandomAccessFile fis) 
   		{
       		try
       		{
       			byte[] pcBytes = new byte[fileLengthSize];
       			int LengthRead = fis.read(pcBytes);

       			if (LengthRead != fileLengthSize ) 
       			{
       				System.out.println("JetEntry::read Failed to read path name.");
       				return false;
       			}

       			// The name ends at the first zero byte, or fills all 260 bytes if there is none.
       			int Count = 0;
       			for ( Count = 0; Count < pcBytes.length; Count++ )
       			{
       				if ( pcBytes[Count] == 0 )
       					break;
       			}

       			// Decoded with the platform default charset.
       			filename = new String (pcBytes, 0, Count);
        		
       			// Seven little-endian ints follow the name; unpack uses rawsize as the number of
       			// payload bytes that follow this entry header.
       			filesize = readInt(fis);
       			rawsize = readInt(fis);
       			crc = readInt(fis);
       			ctime = readInt(fis);
       			atime = readInt(fis);
       			mtime = readInt(fis);
       			attrib = readInt(fis);
       			
       			return true;
       		}
       		catch (IOException ex)
       		{
       			System.out.println("JetEntry::read exception: \""+ex.toString());
       		}
       		return false;
   		}
   	}

   	protected int readFileVersion()
   	{	
    	try
    	{
    		RandomAccessFile fis = new RandomAccessFile(file, "r");

    		ArchiveInfo archiveInfo = new ArchiveInfo ();
    		if (archiveInfo.read (fis)) {
    			fis.close();
    			return archiveInfo.archiveBuildVersion;
    		}
			fis.close();
    	}
    	catch (IOException ex)
    	{
    		System.out.println("readFileVersion exception: \""+ex.toString()+"\" occured while accessing "+file.getAbsolutePath());
    	}

        return -1;
   	}
    
    /**
     * Unpacks the archive's files into the target directory
     * 
     * @param targetDir - Target directory
     * @param progress - Receives the unpack progress, may be null
     */
    protected boolean unpack(File targetDir, Progress progress) {
        try {
        	// mkdirs returns false rather than throwing when the directory exists or can't be
        	// made, so this catch only sees exceptions such as SecurityException.
        	targetDir.mkdirs();
        } catch (Exception mdEx) {
            System.out.println("N3vJetArchive.unpack() Exception "+mdEx.toString()+", thrown while making target directory for jar file unpack.");
            return false;
        }
           	
    	RandomAccessFile fis = null;
    	try
    	{
    		fis = new RandomAccessFile(file, "r");

    		ArchiveInfo archiveInfo = new ArchiveInfo ();
    		// Kept as a float so progress is a plain division, e.g. position 3000 of 12000 bytes
    		// gives 0.25.
    		float filelength = fis.length();
    		if (archiveInfo.read (fis))
    		{
    			boolean doingStuff = true;
    			while (doingStuff)
    			{
    				Block block = new Block ();
    				// read consumes the tag and size either way, so on a mismatch the else branch
    				// works with the same header.
    				if (block.read(fis, "FIL "))
    				{
    					JetEntry jetEntry = new JetEntry ();
    					if (jetEntry.read (fis))
    					{
    						// Names that resolve outside the target are not written; their payload
    						// is skipped by rawsize so the next block header is read from the
    						// right position.
    						if (isInsideDirectory(targetDir, jetEntry.filename))
    						{
    							N3vFileUtil.copySubFile (fis, targetDir, jetEntry.filename, jetEntry.rawsize);
    						}
    						else
    						{
    							System.out.println("N3vJetArchive.unpack() skipping entry outside target directory: "+jetEntry.filename);
    							fis.seek(fis.getFilePointer() + jetEntry.rawsize);
    						}
    					}
    				}
    				else
    				{
    					// IDX blocks are skipped. Any other tag, including the empty string a
    					// short read returns at end of file, ends the loop.
    					if (!block.isType("IDX "))
    					{
    						doingStuff = false;
    					}
    					block.seekEnd(fis);
    				}
    		    	if (progress != null) 
    		    	{
    		    		long curPos = fis.getFilePointer();
    		    		progress.progress = (float) curPos/filelength; 
    		    	}
    			}
    			
    	    	if (progress != null) 
    	    	{
    	    		progress.progress = 1.0f;
    	    	}
    	    	
    			fis.close();

    			return true;
    		}
			fis.close();
    	}
    	catch (IOException ex)
    	{
    		System.out.println("unpack exception: \""+ex.toString()+"\" occured while accessing "+file.getAbsolutePath());
    		// The exception path closes the file through myClose, while the header-failure path
    		// closes it directly above.
    		N3vDownloadService.myClose(fis);
    	}
        
        return false;
    }

    private static boolean isInsideDirectory(File dir, String name) throws IOException
    {
    	// Backslash separators are treated as slashes, and a name with a leading slash is refused
    	// outright.
    	String entry = name.replace('\\', '/');
    	if (entry.startsWith("/"))
    	{
    		return false;
    	}
    	// The trailing separator stops a sibling such as /t2/x from counting as inside /t. A name
    	// like a/../../x resolves to /x and is refused, and an empty name resolves to /t itself,
    	// which also fails the prefix test.
    	String base = dir.getCanonicalPath() + File.separator;
    	return new File(dir, entry).getCanonicalPath().startsWith(base);
    }

    private String readFixedString(RandomAccessFile fis, int length) throws IOException
    {
    	byte[] rawString = new byte[length];
    	int LengthRead = fis.read(rawString, 0, rawString.length);
    	if (LengthRead != rawString.length)
    	{
    		// A short read yields "", which matches no tag, so callers treat it as a bad header.
    		return "";
    	}

    	return new String(rawString);
    }
    
    private int readInt(RandomAccessFile fis) throws IOException
    {
    	byte[] rawInt = new byte[4];
    	int LengthRead = fis.read(rawInt, 0, rawInt.length);
    	if (LengthRead != rawInt.length)
    	{
    		return 0;
    	}

    	// Little-endian: bytes 02 01 00 00 give 0x102. A short read above yields 0 instead.
    	return ((rawInt[3] & 0xff) << 24) | ((rawInt[2] & 0xff) << 16) | ((rawInt[1] & 0xff) << 8) | ((rawInt[0] & 0xff) << 0);
    }
}
