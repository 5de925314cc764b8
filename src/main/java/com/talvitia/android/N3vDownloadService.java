/*
 * Runs file downloads and archive unpacking as an Android IntentService, tracking each job's
 * status in two fixed tables of maxJobs slots that share one lock. Callers use startDownload to
 * record a job in the pending table and send an intent. onHandleIntent, on the service's worker
 * thread, moves the job into the downloads table, fetches the URL into a temporary file and
 * renames it to the target once the body has been read. Jobs flagged for unpacking are then queued
 * by slot index to one background UnpackThread, which extracts the archive under the app's storage
 * directory and records its version. startDownloadService must set the static running flag before
 * any intent is acted on; cancelDownloads, or a shutdown intent, clears it and empties both
 * tables.
 */
package com.talvitia.android;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class N3vDownloadService extends IntentService {
	
	/**
	 * Size of both job tables and the capacity of the unpack queue; a request that arrives when no
	 * download slot is free is dropped.
	 */
	static final int maxJobs = 20; 
	
	/* downloadFlags */
	public static final int JOB_DOWNLOAD = 0x0001;
	/**
	 * Bit flags combined with OR: JOB_DOWNLOAD|JOB_UNPACK (3) downloads and then unpacks,
	 * JOB_UNPACK alone (2) unpacks a file already present, and JOB_VERBOSE only adds logging.
	 */
	public static final int JOB_UNPACK = 0x0002;
	public static final int JOB_VERBOSE = 0x0080;

	/**
	 * Intent extra keys that carry a job's parameters from startDownload to onHandleIntent; both
	 * sides must use these same constants.
	 */
	private static final String URL_STRING = "com.talvitia.android.N3vDownloadService.URL";
	private static final String CONNECT_TIMEOUT_STRING = "com.talvitia.android.N3vDownloadService.CONNECT_TO";
	private static final String READ_TIMEOUT_STRING = "com.talvitia.android.N3vDownloadService.READ_TO";
	private static final String FILENAME_STRING = "com.talvitia.android.N3vDownloadService.FILENAME";
	private static final String UNPACKDIR_STRING = "com.talvitia.android.N3vDownloadService.UNPACKDIR";
	private static final String FLAGS_STRING = "com.talvitia.android.N3vDownloadService.FLAGS";
	/**
	 * Actions that send an intent down a separate path in onHandleIntent instead of starting a
	 * download.
	 */
	private static final String ACTION_SHUTDOWN = "com.talvitia.android.N3vDownloadService.ACTION_SHUTDOWN";
	private static final String ACTION_GET_DOWNLOAD_SIZE = "com.talvitia.android.jnilib.N3vDownloadService.ACTION_GET_DOWNLOAD_SIZE";
	private static final String DOWNLOAD_URLS = "com.talvitia.android.jnilib.N3vDownloadService.DOWNLOAD_URLS";
	private static final String PENDING_INTENT = "com.talvitia.android.jnilib.N3vDownloadService.PENDING_INTENT";
	
	/**
	 * Milliseconds handed to HttpURLConnection: 20 seconds to connect and 5 minutes per read.
	 */
	public static final int defaultConnectTimeout = 20000;
	public static final int defaultReadTimeout = 300000;
	
	/**
	 * downloadFile makes at most this many attempts, so a failing URL is fetched twice before its
	 * job is marked failed.
	 */
	private static final int maxRetries = 2;

	/**
	 * Status record for one URL, shared by the caller, the service thread and UnpackThread; its
	 * fields are written without the lock, and callers read them through getStatus.
	 */
	public static class DownloadJob {
		public int flags = 0; /* which jobs to do (download, unpack, both) */
		public String url;
		public String targetFile;
		public String unpackDir;
		public String failureDetail;
		public String failureSummary;
		public boolean downloadComplete = false;
		public boolean downloadSuccess = false;
		public float downloadProgress = 0;
		public boolean unpackComplete = false;
		public boolean unpackSuccess = false;
		/**
		 * Handed to N3vJetArchive.unpack along with the target directory; initializeJobStatus sets
		 * its progress to 0 or 100.
		 */
		public N3vJetArchive.Progress unpackProgress = new N3vJetArchive.Progress();
		public int connectTimeout;
		public int readTimeout;
		
		DownloadJob() {
			flags = 0;
			downloadComplete = false;
			downloadSuccess = false;
			downloadProgress = 0;
			unpackComplete = false;
			unpackSuccess = false;
			unpackProgress.progress = 0;
		}
		
		/**
		 * A stage that the flags do not request is marked complete and successful at 100, so the
		 * combined completion checks in onHandleIntent, getAnyActive and deleteDownload treat it
		 * as done. With JOB_DOWNLOAD alone, for example, the download is left pending and the
		 * unpack stage counts as finished.
		 */
		public void initializeJobStatus( int f ) {
			flags = f;
			if ( ( flags & JOB_DOWNLOAD ) != 0 ) {
				downloadComplete = false;
				downloadSuccess = false;
				downloadProgress = 0;						
			} else {
				downloadComplete = true;
				downloadSuccess = true;
				downloadProgress = 100;
			}
			if ( ( flags & JOB_UNPACK ) != 0 ) {
				unpackComplete = false;
				unpackSuccess = false;
				unpackProgress.progress = 0;
			} else {
				unpackComplete = true;
				unpackSuccess = true;
				unpackProgress.progress = 100;
			}
		}
		
	}

	
	/**
	 * The only consumer of unpackQueue; it keeps polling while running is true and exits when it
	 * receives a negative slot value.
	 */
	protected class UnpackThread extends Thread {
		UnpackThread() {
			setName("UnpackThread");
		}
		@Override
		public void run() {
			while (running) {
				try {
					// The 10-second timeout makes the loop recheck running regularly, so the
					// thread ends within about that long after cancelDownloads clears the flag,
					// even when the queue is empty.
					Int it = unpackQueue.poll( 10000, TimeUnit.MILLISECONDS );
					if ( it == null ) continue;
					if ( it.value < 0 ) break;
										
					N3vDownloadService.DownloadJob job;
					lock.lock();
					try {
						// cancelDownloads or deleteDownload may have cleared the slot after it was
						// queued; the job is then null and is skipped.
						job = N3vDownloadService.downloads[ it.value ];
					} finally {
						lock.unlock();						
					}
					if ( job != null ) {
						String abaseDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
						File arfile = new File( job.targetFile );
						File artgtDir = new File( abaseDir, job.unpackDir );
						// Canonical paths resolve ".." and symbolic links, so an unpackDir such as
						// "../x" that leaves the storage directory fails the job rather than being
						// written to. The check is skipped when no storage directory value is set.
						if ( abaseDir != null && abaseDir.length() > 0 && !isWithinDirectory( new File( abaseDir ), artgtDir ) ) {
							Log.e(N3vMainActivity.AppName, "N3vDownloadService::UnpackThread: unpack directory outside storage: " + job.unpackDir );
							job.unpackSuccess = false;
							// Marking the job complete lets pollers see it as finished rather than
							// waiting on it.
							job.unpackComplete = true;
							continue;
						}
				        N3vJetArchive arch = new N3vJetArchive( arfile );
				        job.unpackSuccess = arch.unpack(artgtDir, job.unpackProgress);
				        job.unpackComplete = true;

				    	Log.d(N3vMainActivity.AppName, "N3vDownloadService::UnpackThread: UnpackDone.  success: " + job.unpackSuccess );				    				    	
				    	
				        // The archive's version is saved under the target file's name, and only
				        // after a successful unpack.
				        if ( job.unpackSuccess ) {
				        	int version = arch.readFileVersion();
				        	File tgtFile = new File( job.targetFile );
				        	N3vLauncher.saveUnpackVersion(tgtFile.getName(), version);
				        }
					}
					
				} catch ( Exception e ) {
					// An exception ends only the current item; the loop goes on to the next poll.
					Log.e(N3vMainActivity.AppName, "N3vDownloadService::UnpackThread: Exception", e);
				}
			}
			
		}
	}
	
	/**
	 * Mutable int wrapper that carries a slot index through unpackQueue.
	 */
	class Int {
		int value;
		Int( int val ) { value = val; }
	}

	/**
	 * True when target is base itself or lies beneath it. The separator is added to the prefix so
	 * that a sibling such as "/data/app2" does not count as inside "/data/app". getCanonicalPath
	 * can throw IOException.
	 */
	private static boolean isWithinDirectory( File base, File target ) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
	}
	private static UnpackThread unpackThread = null;
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * Holds at most maxJobs entries; offer in onHandleIntent returns false rather than blocking
	 * when the queue is full.
	 */
	private static final BlockingQueue<Int> unpackQueue = new LinkedBlockingQueue<Int>(maxJobs);
	/**
	 * Gate for all work: onHandleIntent ignores every intent while this is false, and the download
	 * and unpack loops stop once it turns false.
	 */
	private static boolean running = false;

	/**
	 * Jobs the service has accepted, indexed by slot; that index is the value UnpackThread
	 * receives.
	 */
	static DownloadJob[] downloads = new DownloadJob[ maxJobs ];
	/**
	 * Jobs requested through startDownload that onHandleIntent has not yet taken, so getStatus can
	 * report them before the service runs.
	 */
	static DownloadJob[] pending = new DownloadJob[ maxJobs ];
	
	public N3vDownloadService() {
		super("N3vDownloadService");
	}
	
	/**
	 * Must be called before any download is requested, because running starts false and every
	 * intent is dropped until then.
	 */
	public static void startDownloadService() {
		running = true;		
	}
	
	/**
	 * The shutdown travels as an intent, so the service handles it after the intents already
	 * queued ahead of it.
	 */
	public static void stopDownloadService() {
		Context context = NvAPKFileHelper.getInstance().getContext();
		Intent intent = new Intent( context, N3vDownloadService.class );
		intent.setAction( ACTION_SHUTDOWN );
		context.startService( intent );
	}

	/**
	 * A download in progress sees running go false in its read loop and stops, and UnpackThread
	 * exits at its next poll; the thread reference is dropped without waiting for it.
	 */
	public static void cancelDownloads() {
		running = false;
		unpackQueue.clear();
		lock.lock();
		try {
			unpackThread = null;
			for ( int i = 0;i < maxJobs; ++ i ) {
				downloads[ i ] = null;
				pending[ i ] = null;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Shutdown and size requests are dropped too while the service is not running.
		if ( !running ) return;
		String action = intent.getAction();
		if ( action != null ) {
			 if ( action.equals( ACTION_SHUTDOWN ) ) {
				 cancelDownloads();
				 return;
			 } else if ( action.equals( ACTION_GET_DOWNLOAD_SIZE ) ) {
				 GetDownloadSize( intent );
				 return;
			 }
		}
		
		String url = intent.getStringExtra( URL_STRING );
		String filename = intent.getStringExtra( FILENAME_STRING );
		int slot = -1;
		int flags;
		lock.lock();
		try {
			for ( int i = 0;i < maxJobs; ++ i ) {
				// The service now owns the job, so its pending record is removed; from here on
				// getStatus finds the entry in downloads.
				if ( pending[ i ] != null && pending[ i ].url.equals( url ) ) {
					pending[ i ] = null;	// the service has it now
				}
			}
			// Searches for a job with the same URL while noting the first free slot. An existing
			// job is replaced in its own slot only when both stages are complete and a requested
			// stage failed, for example a failed download with flags 1. Any other existing job,
			// whether successful or still running, makes this request do nothing.
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( downloads[ i ] != null ) {
					if ( downloads[ i ].url.equals( url ) ) {
						if ( downloads[ i ].downloadComplete && downloads[ i ].unpackComplete 
								&& ( ( ( downloads[ i ].flags & JOB_DOWNLOAD ) != 0 && !downloads[ i ].downloadSuccess )
										|| ( ( downloads[ i ].flags & JOB_UNPACK ) != 0 && !downloads[ i ].unpackSuccess ) ) ) {
							slot = i;
							downloads[ slot ] = null;
							break;
						} else {
							return;
						}
					}
				} else if ( slot < 0 ) {
					// The first empty slot is remembered, but the scan goes on in case a later
					// slot holds the same URL.
					slot = i;
				}
			}
			
			if ( slot < 0 ) {
				System.out.println( "N3vDownloadService. No spare download slots available for download." );
				return;
			}
			
			downloads[ slot ] = new DownloadJob();
			downloads[ slot ].url = url;
			downloads[ slot ].targetFile = filename;
			downloads[ slot ].connectTimeout = intent.getIntExtra( CONNECT_TIMEOUT_STRING, defaultConnectTimeout );
			downloads[ slot ].readTimeout = intent.getIntExtra( READ_TIMEOUT_STRING, defaultReadTimeout );
			// If the intent carries no flags, the job defaults to a verbose download without
			// unpacking.
			flags = intent.getIntExtra( FLAGS_STRING, JOB_DOWNLOAD|JOB_VERBOSE );			
			downloads[ slot ].initializeJobStatus( flags );
			if ( ( flags & JOB_UNPACK ) != 0 ) {
				downloads[ slot ].unpackDir = intent.getStringExtra( UNPACKDIR_STRING );
			}
		} finally {
			lock.unlock();
		}
		
		// This runs on the IntentService worker thread, so the download holds back the next intent
		// until it ends.
		if ( ( flags & JOB_DOWNLOAD) != 0 ) {
			try {
				downloadFile( url, filename, slot );
			} catch ( Throwable e ) {
				// Any Throwable, including a runtime error, becomes a completed, failed download
				// so pollers do not wait on it.
				Log.e(N3vMainActivity.AppName, "N3vDownloadService::onHandleIntent: Exception while downloading", e);
				downloads[ slot ].downloadSuccess = false;
				downloads[ slot ].downloadComplete = true;
			}
		}
		
		if ( ( flags & JOB_UNPACK ) != 0 ) {
			lock.lock();
			try {
				// For an unpack-only job, initializeJobStatus preset downloadSuccess to true, so
				// this check lets it through.
				if ( downloads[ slot ] != null && !downloads[ slot ].downloadSuccess ) {
					downloads[ slot ].unpackComplete = true;	// the download failed: nothing to unpack
					return;
				}
				// The unpack thread is started lazily under the lock, and a new one replaces a
				// thread that has already finished.
				if ( unpackThread == null || !unpackThread.isAlive() ) {
					unpackThread = new UnpackThread();
					unpackThread.start();
				}
				unpackQueue.offer( new Int( slot ) );
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Returns true as soon as one attempt succeeds; on that path doActualDownload has already
	 * marked the job complete and successful. After maxRetries failed attempts, or once running is
	 * cleared, the job is marked complete and failed here.
	 */
	protected boolean downloadFile( String urlpath, String filename, int slot ) {		
		Log.d(N3vMainActivity.AppName, "downloadFile for url " + urlpath);
		
		boolean verbose = false;
		DownloadJob job = null;
		lock.lock();
		try {
			job = downloads[ slot ];
		} finally {
			lock.unlock();
		}
		if ( job == null ) {
			return false;
		} else if ( ( job.flags & JOB_VERBOSE ) != 0 ) {
			verbose = true;
		}
		
		// Data is written to the file name with "xz" appended and is renamed to filename only on
		// success, so "/x/pack.jet" is first written as "/x/pack.jetxz".
		String xzTmpFile = filename;
		xzTmpFile += "xz";
		File xtf = new File( xzTmpFile );
    	File xtd = xtf.getParentFile();
    	// The parent directory is created so FileOutputStream can open the temporary file.
    	xtd.mkdirs();
		int i = 0;
		while ( running && i < maxRetries ) {
			if ( verbose ) {
				Log.d(N3vMainActivity.AppName, "Download loop attempt " + (i+1) + " of " + maxRetries );
			}
			if ( doActualDownload( urlpath, xtf, filename, job, job.connectTimeout, job.readTimeout, verbose, false, true ) ) {
					return true;
			} else if ( verbose ) {
				if ( i+1 < maxRetries ) {
					Log.e( N3vMainActivity.AppName, "Download failed.  Retrying (attempt " + (i+2) + " of "+ maxRetries + ")." );
				} else {
					Log.e( N3vMainActivity.AppName, "Download failed.  Aborting" );
				}
			}
			++i;
		}
		Log.e( N3vMainActivity.AppName, "Download failed.  exit loop" );
		job.downloadComplete = true;
		job.downloadSuccess = false;
		return false;
	}
	
	/**
	 * Close, flush and disconnect helpers that log errors instead of throwing, so cleanup in a
	 * finally block never replaces the real result.
	 */
	public static void myClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				Log.e(N3vMainActivity.AppName, "myClose exception 0.", ex );
			}
		}
	}

	public static void myFlush(Flushable f) {
		if (f != null) {
			try {
				f.flush();
			} catch (IOException ex) {
				Log.e(N3vMainActivity.AppName, "myFlush exception 0.", ex );
			}
		}
	}

	public static void myDisconnect(HttpURLConnection c) {
		if (c != null) {
			try {
				c.disconnect();
			} catch (Throwable ex) {
				Log.e(N3vMainActivity.AppName, "myDisconnect exception 0.", ex );
			}
		}
	}

	/**
	 * Downloads synchronously on the caller's thread with default timeouts and no job record;
	 * ignoreRunning is true, so it works even while the service is not running.
	 */
	public static boolean directDownloadFile( String urlpath, String filename ) {
		String xzTmpFile = filename;
		xzTmpFile += "xz";
		File xtf = new File( xzTmpFile );
    	File xtd = xtf.getParentFile();
    	xtd.mkdirs();
		return doActualDownload(urlpath, xtf, filename, null, defaultConnectTimeout, defaultReadTimeout, false, true, false );
	}
	
	/**
	 * Performs one GET of urlpath into xtf and renames xtf to filename once the body has been
	 * read. Returns true only on that path. It returns false when the loop stops because running
	 * was cleared, unless ignoreRunning is set, or when an IOException occurs, in which case the
	 * partial file is deleted. A job, if given, receives progress and failure text.
	 */
	protected static boolean doActualDownload( String urlpath, File xtf, String filename, DownloadJob job, int connectTimeout, int readTimeout, boolean verbose, boolean ignoreRunning, boolean allowResume ) {		
		// resuming is switched off here; allowResume is not consulted
		boolean resume = false;
		BufferedInputStream is = null;
		BufferedOutputStream fos = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlpath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("GET");
			connection.connect();

			// With resume false, startPos stays 0, so the temporary file is truncated rather than
			// appended to.
			long startPos = 0;
			if ( resume ) {
				startPos = xtf.length();
			}
			// download the file
			fos = new BufferedOutputStream(new FileOutputStream( xtf, startPos > 0 ));
			is = new BufferedInputStream(connection.getInputStream());
			// Logs the URL the connection finally reached after redirects; any error here is
			// ignored.
			try {
				String actURL = connection.getURL().toString();
				System.out.println("Actual URL is "+actURL);
			} catch ( Throwable e ) {
			}
			if ( startPos > 0 ) {
				System.out.println( "Resuming download. Skipping " + startPos + " bytes" );
				is.skip(startPos);
			}
			// getContentLength returns -1 when the server sends no length.
			long max = connection.getContentLength();
			System.out.println( "Downloading file of length " + max );
			byte[] buffer = new byte[8192];
			int len = 0;
			long total = startPos;
			boolean stopped = false;
			while ((len = is.read(buffer)) > 0) {
				total += len;
				if ( job != null ) {
					// Progress is a fraction of the content length, not a percentage: 4096 bytes
					// of 8192 gives 0.5.
					job.downloadProgress = ((float)total) / max;
				}
				fos.write(buffer, 0, len);
				// The check follows the write, so a cancel still writes the current buffer; the
				// loop then leaves with stopped set and the method returns false.
				if ( !(ignoreRunning || running) ) {					
					stopped = true;
					break;
				}
			}
			if ( !stopped ) {
				if ( verbose ) {
					System.out.println( "downloadFile complete" );
				}
				
		        File tgtFile = new File( filename );
		        xtf.renameTo( tgtFile );
				if ( job != null ) {
					job.downloadComplete = true;
					job.downloadSuccess = true;
				}
				connection.disconnect();
				return true;
			}
		} catch (IOException e) {
			if ( verbose ) {
				System.out.println( "downloadFile exception 0." );
				System.out.println( "downloadFile exception 0.1 " + e.getMessage() );
			}
			// Only in verbose mode is the server's error body read, up to 1024 bytes, into
			// failureDetail.
			if ( verbose) {
				try {
					InputStream es = connection.getErrorStream();
					byte[] eb = new byte[1024];
					es.read( eb );
					String ess = new String( eb );
					if ( job != null ) {
						job.failureDetail = ess;
					}
					System.out.println( "downloadFile exception 0.2 " + ess );
				} catch (IOException e2) {
					System.out.println( "downloadFile exception getting error stream." );							
				} catch ( Throwable e2 ) {
					if ( verbose ) {
						System.out.println( "Some other error." + e2.toString());
					}
					if ( job != null ) {
						job.failureDetail = "";
					}
				}
				
			}			
			if ( job != null ) {
				job.failureSummary = e.getMessage();
			}
			// The partial data is discarded so the next attempt starts from an empty file.
			if (!resume) {
				if (xtf.exists()) {
					xtf.delete();
				}
			}
		} finally {
	    	// Runs on every exit, including the successful return; the output is flushed before it
	    	// is closed.
	    	System.out.println("Closing files etc.");
	    	myClose(is);
	    	myFlush(fos);
	    	myClose(fos);
	    	myDisconnect(connection);
		}
		return false;
	}

	/**
	 * Takes the context from NvAPKFileHelper.
	 */
	public static void startDownload(String url, String filename, String unpackDir, int connectTimeout, int readTimeout, int flags ) {
		Context context = NvAPKFileHelper.getInstance().getContext();
		startDownload( context, url, filename, unpackDir, connectTimeout, readTimeout, flags );
	}
	
	/**
	 * A plain download with default timeouts, verbose logging and no unpacking.
	 */
	public static void startDownload(String url, String filename) {		
		startDownload( url, filename, null, defaultConnectTimeout, defaultReadTimeout, JOB_DOWNLOAD|JOB_VERBOSE );
	}
	
	/**
	 * Records the job in pending so getStatus and getAnyActive see it at once, then sends the
	 * intent that onHandleIntent handles. No second pending record is made for the same URL and
	 * file, nor when pending is full, but the intent is sent either way.
	 */
	public static void startDownload( Context context, String url, String filename, String unpackDir, int connectTimeout, int readTimeout, int flags ) {
		
		System.out.println( "N3vDownloadService.StartDownload. Queueing  url: " + url + "   filename: " + filename );	
		boolean found = false;
		int slot = -1;
		lock.lock();
		try {
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( pending[ i ] == null ) {
					if ( slot < 0 ) slot = i;
				} else if ( pending[ i ].url.equals( url ) && pending[ i ].targetFile.equals( filename ) ) {
					found = true;
					break;
				}
			}
			if ( !found && slot >= 0 ) {
				pending[ slot ] = new DownloadJob();
				pending[ slot ].url = url;
				pending[ slot ].targetFile = filename;
				pending[ slot ].unpackDir = unpackDir;
				pending[ slot ].connectTimeout = connectTimeout;
				pending[ slot ].readTimeout = readTimeout;
				pending[ slot ].initializeJobStatus( flags );
			}
		} finally {
			lock.unlock();
		}
		
		Intent intent = new Intent( context, N3vDownloadService.class );
		intent.putExtra( URL_STRING, url );
		intent.putExtra( FILENAME_STRING, filename );
		intent.putExtra( FLAGS_STRING, flags );
		intent.putExtra( CONNECT_TIMEOUT_STRING, connectTimeout );
		intent.putExtra( READ_TIMEOUT_STRING, readTimeout );
		if ( unpackDir != null ) {
			intent.putExtra( UNPACKDIR_STRING, unpackDir );
		}
		context.startService( intent );
	}

	/**
	 * Collects the URLs of entries marked both for download and as requested; the first pass
	 * counts them so the array has exactly that size. The service sends its answer back through
	 * p_intent.
	 */
	public static void RequestSizeFor(Context context, N3vDownloadActivity.FileData[] fileData, PendingIntent p_intent) {
		Intent intent = new Intent( context, N3vDownloadService.class );
		intent.setAction( ACTION_GET_DOWNLOAD_SIZE );
		intent.putExtra( PENDING_INTENT, p_intent );
		int count = 0;
		for ( N3vDownloadActivity.FileData p_file : fileData ) {
			if ( p_file.download && p_file.requested ) ++count;			
		}
		String[] extras = new String[ count ];
		int i = 0;
		for ( N3vDownloadActivity.FileData p_file : fileData ) {
			if ( p_file.download && p_file.requested ) {
				extras[ i++ ] = p_file.url;
			}
		}
		intent.putExtra( DOWNLOAD_URLS, extras );
		context.startService( intent );
	}

	/**
	 * Searches the active table before pending, so once the service takes a job its live record is
	 * returned. The shared object itself comes back, or null when the URL is not known.
	 */
	public static DownloadJob getStatus(String url) {
		lock.lock();
		try {
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( downloads[ i ] != null ) {
					if ( downloads[ i ].url.equals( url ) ) {
						return downloads[ i ];
					}
				}
			}		
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( pending[ i ] != null ) {
					if ( pending[ i ].url.equals( url ) ) {
						return pending[ i ];
					}
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Walks both tables slot by slot: true if any accepted job or any pending job still has an
	 * unfinished stage.
	 */
	public static boolean getAnyActive() {
		lock.lock();
		try {
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( downloads[ i ] != null && (!downloads[ i ].downloadComplete || !downloads[ i ].unpackComplete) ) {
					return true;
				} else if ( pending[ i ] == null || (pending[ i ].downloadComplete && pending[ i ].unpackComplete) ) {
					continue;
				} else {
					return true;
				}
			}	
			return false;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Pending records for the URL are always removed. An active record goes only with deleteAll,
	 * or when both stages are complete and one failed, so a plain delete leaves a successful or
	 * running job in place.
	 */
	public static void deleteDownload(String url, boolean deleteAll) {
		lock.lock();
		try {
			for ( int i = 0;i < maxJobs; ++ i ) {
				if ( downloads[ i ] != null ) {
					if ( downloads[ i ].url.equals( url ) ) {
						if ( deleteAll || ( downloads[ i ].downloadComplete && downloads[ i ].unpackComplete && ( !downloads[ i ].downloadSuccess || !downloads[ i ].unpackSuccess ) ) ) {
							downloads[ i ] = null;
						}
					}
				}
				if ( pending[ i ] != null ) {
					if ( pending[ i ].url.equals( url ) ) {
						pending[ i ] = null;
					}
				}
			}
		} finally {
			lock.unlock();
		}
					
	}
	
	/**
	 * Issues a GET for each URL and adds its content length to the total only after getInputStream
	 * succeeds, so a URL that fails there adds nothing.
	 */
	private void GetDownloadSize(Intent p_intent)
	{
		String[] extras = p_intent.getStringArrayExtra( DOWNLOAD_URLS );
		long totalBytes = 0;
		if (extras != null)
		{
			for (String url : extras) {
				try {
					URL aUrl = new URL(url);		
					HttpURLConnection connection = (HttpURLConnection) aUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					long total = connection.getContentLength();
					try {
						connection.getInputStream();
						totalBytes += total;
						Log.i(N3vMainActivity.AppName, "Size for " + url + ": " + total + " bytes.  total: " + totalBytes );
					} catch( IOException err ) {
						Log.e(N3vMainActivity.AppName, "Excetion occurred while attempting to get stream from connection for: " + url );
					}
					connection.disconnect();
				} catch (IOException e) {
					Log.e(N3vMainActivity.AppName, "Excetion occurred while attempting to determine download size.", e);					
				}
			}
		}
		
		// The total goes back as a DOWNLOAD_SIZE extra through the caller's PendingIntent; without
		// one, the result is dropped.
		PendingIntent caller = p_intent.getParcelableExtra( PENDING_INTENT );
		if (caller!=null)
		{
			try {
				Intent result = new Intent();
				result.putExtra( "com.talvitia.android.N3vDownloadActivity.DOWNLOAD_SIZE", totalBytes );
				caller.send( getApplicationContext(), 0, result );
			} catch( PendingIntent.CanceledException e) {
				Log.e(N3vMainActivity.AppName, "Excetion occurred while attempting to return the pending intent to caller.", e );					
			}
		}
		
	}
	
}
