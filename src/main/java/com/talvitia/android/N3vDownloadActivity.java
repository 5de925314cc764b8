/*
 * Shows a download screen that fetches and optionally unpacks a set of files through
 * N3vDownloadService, then finishes with a result code. onCreate reads layout IDs, a base URL and
 * a parcel of per-file bundles from the launching Intent into fileList. If any file needs
 * downloading and the stored approved version differs from the current one, it asks the service
 * for the total size through a PendingIntent that relaunches this activity with
 * ACTION_DOWNLOAD_SIZE. onResume then shows a size confirmation dialog, records approval in shared
 * preferences and calls StartMainDownload. A Handler polls job status every 100 ms while resumed,
 * updating progress views and finishing with RESULT_OK or a failure code from doFail.
 */
package com.talvitia.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.android.trainz.R;

import java.io.File;

public class N3vDownloadActivity extends N3vManagedActivity
{
	/**
	 * Compared against Build.VERSION.SDK_INT in onCreate to decide whether to lock the
	 * orientation.
	 */
	public static final int	ANDROID_BUILD_GINGERBREAD = 9;
	
	public final static int	SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;	/* ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE */
	
    /**
     * Action set on the relaunch intent built in onCreate; onResume treats an intent carrying it
     * as the size report and skips the prompt logic in onCreate.
     */
    private static final String	ACTION_DOWNLOAD_SIZE = "com.talvitia.android.jnilib.N3vDownloadActivity.DOWNLOAD_SIZE";
	
	/**
	 * Name of the private SharedPreferences file that holds UserOKVersTag.
	 */
	public static final String LocalPreferencesName = "N3VDownloadActivityPreferences";

	/**
	 * Optional int extras passed to every job as connect and read timeouts; when absent,
	 * StartMainDownload falls back to the service defaults.
	 */
	public static final String CNT_TIMEOUT_TEXT = "com.talvitia.android.N3vDownloadActivity.CONNECTTIMEOUT";
	public static final String READ_TIMEOUT_TEXT = "com.talvitia.android.N3vDownloadActivity.READTIMEOUT";
	/**
	 * Long extra read by onResume as the total byte count; zero, including a missing extra, ends
	 * the activity with FailedBadServer.
	 */
	public static final String DOWNLOAD_SIZE = "com.talvitia.android.N3vDownloadActivity.DOWNLOAD_SIZE";	

	/**
	 * Resource ID of the layout; it is mandatory, and zero ends the activity with
	 * FailedNoDownloadScreen.
	 */
	public static final String DOWNLOAD_SCREEN = "com.talvitia.android.N3vDownloadActivity.DOWNLOADSCREEN";
	/**
	 * String extra; when non-empty it replaces the download text and turns verbose progress off
	 * for the whole run.
	 */
	public static final String DOWNLOAD_SPLASH = "com.talvitia.android.N3vDownloadActivity.DOWNLOADSPLASH";
	/**
	 * Resource ID extras for the download and unpack text views and progress bars; zero leaves
	 * that view unused where the code checks for it.
	 */
	public static final String DOWNLOAD_TEXT = "com.talvitia.android.N3vDownloadActivity.DOWNLOADTEXT";
	public static final String UNPACK_TEXT = "com.talvitia.android.N3vDownloadActivity.UNPACKTEXT";
	public static final String DOWNLOAD_PROGRESS = "com.talvitia.android.N3vDownloadActivity.DOWNLOADPROGRESS";
	public static final String UNPACK_PROGRESS = "com.talvitia.android.N3vDownloadActivity.UNPACKPROGRESS";
	public static final String CANCELBUTTON = "com.talvitia.android.N3vDownloadActivity.CANCELBUTTON";
	
	/**
	 * FILES_STRING names a Parcelable array of Bundles, one per file, keyed by FILENAME_STRING (a
	 * File), DO_DOWNLOAD and UNPACK_TO_STRING; URL_STRING is the base URL that each file name is
	 * appended to.
	 */
	public static final String FILES_STRING = "com.talvitia.android.N3vDownloadActivity.FILES";
	public static final String URL_STRING = "com.talvitia.android.N3vDownloadActivity.URL";
	public static final String FILENAME_STRING = "com.talvitia.android.N3vDownloadActivity.FILENAME";
	public static final String DO_DOWNLOAD = "com.talvitia.android.N3vDownloadActivity.DODOWNLOAD";
	public static final String UNPACK_TO_STRING = "com.talvitia.android.N3vDownloadActivity.UNPACKTO";
	
	/**
	 * Result codes handed to setResult when the activity ends without completing; BackKeyPressed
	 * is set by onBackPressed, the rest by doFail.
	 */
	public static final int 	BackKeyPressed = 2;
	public static final int		CancelledByUser = 3;
	public static final int	FailedNoDownloadScreen = 4;
	public static final int	FailedNoIntentBundle = 5;
	public static final int	FailedNoIntentParcel = 6;
	public static final int	FailedNoUrlBase = 7;
	public static final int	FailedDownloadError = 8;
	public static final int	FailedUnpackError = 9;
	public static final int	FailedBadServer = 10;
	
	public static final String	UserOKVersTag = "UserOKVersion";		// Preference name.  Holds version of app that the user agreed to download already.
	 
	private Handler handler = new Handler();	// Handler for polling
	
    /**
     * Resource IDs copied from the intent extras in onCreate; zero means the view was not
     * supplied.
     */
    private int	dlTextID = 0;
    private int	upTextID = 0;
    private int	dlProgressID = 0;
    private int	upProgressID = 0;
	
    /**
     * One entry per parcel in the launching intent, index-aligned with it; entries that are not
     * requested keep a null url and null paths.
     */
    private FileData[] fileList;

	/**
	 * One-based index of the last file seen with download progress, kept across polls so the label
	 * keeps its number on ticks where no job reports progress.
	 */
	private int lastDownloading = 0;	
    /**
     * Set by StartMainDownload; until then the poll task only reschedules itself.
     */
    private boolean downloading = false;
    /**
     * Cleared on success, cancel or failure; while it is set, onBackPressed reports
     * BackKeyPressed.
     */
    private boolean stillDownloading = true;
    private boolean verbose = true;				// Show download progress?
	
	/**
	 * Per-file job description; requested is true when the file is to be downloaded, unpacked, or
	 * both, and only then are url, targetPath, unpackDir and download filled in.
	 */
	public class FileData
	{
		String 	url;
		String 	targetPath;
		String	unpackDir;
		boolean requested = false;
        boolean download = false;
	}
		
	/**
	 * Heights from getRealViewSize below this value shrink the download and unpack text in
	 * onCreate.
	 */
	private final int minScreenHeight = 600;

    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	System.out.println("**** N3vDownloadActivity.onCreate");
    	
    	//
    	// On Gingerbread and later, lock the view to sensor-driven landscape.
    	//
    	if ( android.os.Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {		    
    		setRequestedOrientation( SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
    	}
    	
        super.onCreate(savedInstanceState);
        
        // Reset here so a recreated activity treats the transfer as in progress until it completes
        // or fails.
        stillDownloading = true;
        
        Intent intent = getIntent();
        
        // The layout must exist before any view lookup, so a missing one ends the activity before
        // anything else is read.
        int resID = intent.getIntExtra(N3vDownloadActivity.DOWNLOAD_SCREEN, 0);
        if ( resID == 0 ) {
        	doFail(N3vDownloadActivity.FailedNoDownloadScreen);
        	return;
        }        

        setContentView( resID );
        
        dlTextID = intent.getIntExtra(N3vDownloadActivity.DOWNLOAD_TEXT, 0);
        upTextID = intent.getIntExtra(N3vDownloadActivity.UNPACK_TEXT, 0);
        dlProgressID = intent.getIntExtra(N3vDownloadActivity.DOWNLOAD_PROGRESS, 0);
        upProgressID = intent.getIntExtra(N3vDownloadActivity.UNPACK_PROGRESS, 0);

        // Progress bars start hidden; the poll task shows them once a job reports progress.
        if (dlProgressID > 0) {
    		ProgressBar progress = (ProgressBar)findViewById(dlProgressID);
    		progress.setVisibility(View.INVISIBLE);
        }

        if (upProgressID > 0) {
    		ProgressBar progress = (ProgressBar)findViewById(upProgressID);
    		progress.setVisibility(View.INVISIBLE);
        }

        int cancelButtonID =  intent.getIntExtra(N3vDownloadActivity.CANCELBUTTON, 0);
        // The cancel button is optional and is only wired when the extra is set and the view
        // exists in the layout.
        if ( cancelButtonID != 0 )
        {
        	Button cancelButton = (Button)findViewById(cancelButtonID);
        	if ( cancelButton != null ) {
        		cancelButton.setOnClickListener(onCancelDownload);
        	}
        }
        
        //
        // Detect minimum screen size for text resize.
        //
        N3vMainActivity.ViewSize vsize = N3vMainActivity.getRealViewSize(this);
        
        // Scales text by the height ratio times 0.75, with a floor of half the old size: height
        // 480 gives 480/600*0.75 = 0.6, so the size becomes 0.6 of the old one; height 360 gives
        // 0.45, below 0.5, so it becomes half.
        if ( vsize.height < minScreenHeight )
        {
        	TextView dlTextView = (TextView)findViewById( dlTextID );
        	
        	float oldTextSize = dlTextView.getTextSize();
        	float newTextSize = (((float)vsize.height / (float)minScreenHeight)) * 0.75f;
        	if ( newTextSize < 0.5f )
        		newTextSize = oldTextSize * 0.5f;
        	else
        		newTextSize *= oldTextSize;
        	
        	// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to keep the
        	// units consistent.
        	dlTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, newTextSize );
        	if (upTextID > 0) {
        		TextView upTextView = (TextView)findViewById( upTextID );
        		upTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, newTextSize );
        	}	
        }

        String sSplash = intent.getStringExtra(N3vDownloadActivity.DOWNLOAD_SPLASH);
        // A splash message replaces the download text and disables per-file progress display for
        // the whole run.
        if ( sSplash != null && !sSplash.isEmpty() ) 
        {
        	verbose = false;
        	
        	TextView textView = (TextView)findViewById(dlTextID);
        	textView.setText(sSplash);
        }
        
        // A missing file list or base URL ends the activity with its own failure code before the
        // service is started.
        Parcelable[] parcels = intent.getParcelableArrayExtra(N3vDownloadActivity.FILES_STRING);
        if (parcels == null) {
        	doFail(N3vDownloadActivity.FailedNoIntentParcel);
        	return;
        }
        
        String urlBase = intent.getStringExtra(N3vDownloadActivity.URL_STRING);
        if (urlBase == null) {
        	doFail(N3vDownloadActivity.FailedNoUrlBase);
        	return;
        }
        
        // Guarantees exactly one slash between base and file name: base "files" and name
        // "data.zip" give "files/data.zip".
        if ( !urlBase.endsWith("/") ) {
        	urlBase = urlBase + "/";
        }
        
        // Started only after the intent has passed its checks; the poll task stops it once every
        // job has finished.
        N3vDownloadService.startDownloadService();
    	
    	fileList = new FileData[parcels.length];
    	
        int numDownloadFiles = 0;

        for (int i = 0; i < parcels.length; ++i)
        {
        	Bundle b = (Bundle)parcels[i];
        	
        	boolean doDownload = b.getBoolean(N3vDownloadActivity.DO_DOWNLOAD);
        	String unpackPath = b.getString(N3vDownloadActivity.UNPACK_TO_STRING);
        	
        	fileList[i] = new FileData();
        	// A file with neither download nor unpack requested stays an empty entry and is
        	// skipped by StartMainDownload and doFail.
        	fileList[i].requested = doDownload || unpackPath != null;
                       	
        	if ( fileList[i].requested )
        	{
        		// Only the File's name is used for the URL; its absolute path is passed on as the
        		// job's target path.
        		File target = (File)(b.getSerializable(N3vDownloadActivity.FILENAME_STRING));
        	
        		String url = urlBase + target.getName();
        	
        		fileList[i].url = url;
        	
        		fileList[i].targetPath = target.getAbsolutePath();
        		fileList[i].unpackDir = unpackPath;
            	fileList[i].download = doDownload;
            	
                // Only downloads count toward the approval check below, so unpack-only entries
                // never trigger the size prompt.
                if (doDownload) ++numDownloadFiles;
        	}
        }
        
        //
        // Case 1 of this logic is when we're launched by N3vDownloadService to report the download size.
        // If case 1 is detected, then we don't do anything here and let the code in onResume handle that stuff.
        //
        if ( !intent.getAction().equals( N3vDownloadActivity.ACTION_DOWNLOAD_SIZE ) )
        {
            //
            // Case 2 of this logic is when we should ask the user if they want to download the files, and how much they are.
            // If they say No to this dialog, we abort.
            // Otherwise, we continue to step 3.
            //
        	SharedPreferences preferences = getSharedPreferences( N3vDownloadActivity.LocalPreferencesName, Context.MODE_PRIVATE );
        	
        	// The prompt is skipped once the user has approved the current app version; the
        	// default 0 stands for no approval recorded.
        	int userOKVers = preferences.getInt( N3vDownloadActivity.UserOKVersTag, 0 );
        	int currentVers = N3vMainActivity.GetCurrentVersion_v1_3(this);
        	
        	// With three downloads and a stored version of 0 against a current version of 12, the
        	// size request is sent; with the stored version equal to the current one, or with no
        	// downloads, downloading starts at once.
        	if ( numDownloadFiles > 0 && (userOKVers != currentVers) )
        	{
        		TextView textView = (TextView)findViewById(dlTextID);
        		textView.setText( getString(R.string.DetermingFiles) );
        		textView.setVisibility( View.VISIBLE );
        		
    	        // Create another Intent that we want the download service to handle.
    	        Intent sizeIntent = new Intent(this, getClass());
    	        // SINGLE_TOP lets a running instance receive the reply in onNewIntent instead of a
    	        // new instance being created, and fillIn merges the original extras so a
    	        // relaunched activity can rebuild fileList.
    	        sizeIntent.setAction(ACTION_DOWNLOAD_SIZE);
    	        sizeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	        sizeIntent.fillIn(getIntent(), 0);

    	        //Create a Pending Intent to make sure the Service to deliver the result back to our Activity even if going into background
    	        PendingIntent pendingSizeIntent = PendingIntent.getActivity(this, 0, sizeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Must request the info on current files from the server and alert the user.
        		N3vDownloadService.RequestSizeFor( this.getApplicationContext(), fileList, pendingSizeIntent );
        	}
            // 
        	// Case 3 of this logic is when we've already asked the user and they've approved the download, so we just start the downloading.
        	//
        	else {
        		StartMainDownload();
        	}
        }
    }

    // 
    // Case 3 of this logic.
    // 
    protected void StartMainDownload()
    {
        Intent intent = getIntent();
        
		// These timeouts apply to every job started in this call.
		int connectTimeout = intent.getIntExtra(CNT_TIMEOUT_TEXT, N3vDownloadService.defaultConnectTimeout);           	
		int readTimeout = intent.getIntExtra(READ_TIMEOUT_TEXT, N3vDownloadService.defaultReadTimeout);
		
        for (int i = 0; i < fileList.length; ++i)
        {
        	if (fileList[i].requested)        	     	
        	{
                // Verbose on, download requested and unpackDir set gives JOB_VERBOSE |
                // JOB_DOWNLOAD | JOB_UNPACK; an unpack-only file under a splash gives JOB_UNPACK
                // alone.
                int flags = 0;
                if (verbose) flags |= N3vDownloadService.JOB_VERBOSE;					// show progress
                if (fileList[i].download) flags |= N3vDownloadService.JOB_DOWNLOAD;		// download the file
            	if (fileList[i].unpackDir != null) flags |= N3vDownloadService.JOB_UNPACK;	// unpack the file
                
        		N3vDownloadService.startDownload( this.getApplicationContext(), fileList[i].url, fileList[i].targetPath, fileList[i].unpackDir, 
        										connectTimeout, readTimeout, flags );
        	}
        }
        
        // Set after all jobs are queued so the poll task starts checking their status.
        downloading = true;    	
    }
    
    // Handles case 1 of this logic.
    @Override
    protected void onResume()
    {
        System.out.println("**** N3vDownloadActivity.onResume");
        
        super.onResume();
        
    	SharedPreferences preferences = getSharedPreferences( N3vDownloadActivity.LocalPreferencesName, Context.MODE_PRIVATE );
    	
    	int userOKVers = preferences.getInt( N3vDownloadActivity.UserOKVersTag, 0 );
    	int currentVers = N3vMainActivity.GetCurrentVersion_v1_3(this);

    	Intent	intent = getIntent();

    	// A size report arrives either through onNewIntent, which replaced the intent, or as the
    	// launch intent of a new instance.
    	if ( N3vDownloadActivity.ACTION_DOWNLOAD_SIZE.equals( intent.getAction() ) )
    	{
    		intent.setAction( null );	// handled: a later resume must not ask or start again
            if ( userOKVers != currentVers )
            {            
            	// Read from getIntent, which by now holds the size reply and its extras.
            	long totalSize = getIntent().getLongExtra( N3vDownloadActivity.DOWNLOAD_SIZE, 0 );
            	System.out.println("Total download size is: " + totalSize);
            	
            	if ( totalSize == 0 )
            	{
		            doFail( FailedBadServer );
		            return;
            	}
            	
            	// Converts bytes to mebibytes for the message: 52428800 bytes gives 50.0.
            	float fsize = ((float)totalSize) / (1024 * 1024);
            	
            	String message = getString(R.string.DownloadSize, fsize);
            	
            	// Not cancelable, so only OK or Cancel can close it; OK stores approval for this
            	// version before downloading, Cancel ends the activity through DoCancelDownload.
            	new AlertDialog.Builder(this)
            	.setMessage(message)
            	.setCancelable(false)
            	.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            	
            		public void onClick(DialogInterface dialog, int id) {
            			System.out.println("User has allowed file downloads.  Starting file downloading now.");
            			
            	    	SharedPreferences preferences = getSharedPreferences( N3vDownloadActivity.LocalPreferencesName, Context.MODE_PRIVATE );
                    	
                    	int currentVers = N3vMainActivity.GetCurrentVersion_v1_3( N3vDownloadActivity.this );

                    	SharedPreferences.Editor editor = preferences.edit();
                    	editor.putInt( N3vDownloadActivity.UserOKVersTag, currentVers );
                    	// commit writes synchronously, so the approval is stored before any
                    	// download is started.
                    	editor.commit();
                    	
                    	StartMainDownload();	// Begin downloading
            		}
            	})
            	.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            	
            		public void onClick(DialogInterface dialog, int id) {
            			System.out.println("User has disallowed file downloads.  Exiting.");
            			
            			DoCancelDownload();
            		}
            	})            	
            	.show();
            }
            else {
            	StartMainDownload();	// Begin downloading
            }
    	}        
        
        // Removing first keeps at most one pending poll when onResume runs repeatedly.
        handler.removeCallbacks(updateTimerTask);
        handler.postDelayed(updateTimerTask, 100);
    }
    
    @Override
    protected void onPause()
    {
    	System.out.println("**** N3vDownloadActivity.onPause");
    	
        super.onPause();
        
        // Polling stops while paused; onResume posts it again.
        handler.removeCallbacks(updateTimerTask);    	
    }
    
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
 
        // Replaces the stored intent so onResume, which runs after this, sees the
        // ACTION_DOWNLOAD_SIZE reply and its extras.
        setIntent(intent);
    }
    
    /**
     * Checks every file's job once per 100 ms: a job whose download and unpack are both complete
     * is deleted and ends the activity on failure; when no job is unfinished, the labeled block is
     * left and the activity finishes with RESULT_OK; otherwise the progress views are updated and
     * the task reposts itself.
     */
    private Runnable updateTimerTask = new Runnable() 
    {
   		public void run() 
   		{
	    	if (downloading)
	    	{
			    	allDone:
			    	{
			    		boolean dlFound = false;
			    		boolean supFound = false;
			    		// Starts at the last shown file number so the label keeps its number when
			    		// no job reports progress this tick.
			    		int dlcNumber = lastDownloading;
			    		int spNumber = 0;
			    		float dlc = 0;
			    		float sp = 0;
		    			
			    		for (int i = 0; i < fileList.length; ++i)
			    		{
			    			N3vDownloadService.DownloadJob job = N3vDownloadService.getStatus(fileList[i].url);
			    			// A null status counts as neither downloading nor unpacking, so a file
			    			// without a job does not hold up completion.
			    			if (job != null)
			    			{
			    	    		if (!job.downloadComplete) {
			    	    			dlFound = true;
			    	    			if (verbose && job.downloadProgress > 0) {
					    				// Progress is multiplied by 100 for the bar: 0.42 gives
					    				// 42.
					    				dlc = job.downloadProgress * 100;
					    				dlcNumber = i + 1;
					    				lastDownloading = dlcNumber;
			    	    			}
			    	    		}
					    		if (!job.unpackComplete) {
					    			supFound = true;
			    	    			if (verbose && job.unpackProgress.progress > 0) {
					    				sp = job.unpackProgress.progress * 100;
					    				spNumber = i + 1;
			    	    			}
			    	    		}
			    	    				    	
			    	    		// The job is deleted before its success flags are checked; on
			    	    		// failure doFail ends the activity and the return posts no further
			    	    		// poll.
			    	    		if (job.downloadComplete && job.unpackComplete) 
			    	    		{
			    	    			N3vDownloadService.deleteDownload(fileList[i].url, false );
			    	    			
			    	    			if (!job.downloadSuccess) {
			    	    				doFail(FailedDownloadError);			    	    				
			    	    				return;
			    	    			}
			    	    			
			    	    			if (!job.unpackSuccess) {
			    	    				doFail(FailedUnpackError);			    	    				
			    	    				return;
			    	    			}
			    	    		}
			    			}
			    		}

				    	// Nothing is pending in any job, so control jumps to the completion code
				    	// after the block.
				    	if (!dlFound && !supFound) {
				    		break allDone;
				    	}
				    	
			    		// Under a splash message, the progress views are never changed here.
			    		if ( verbose ) 
			    		{
							TextView textView = (TextView)findViewById(dlTextID);
			    			ProgressBar progress = (ProgressBar)findViewById(dlProgressID);
			    			
			    			if (dlFound) 
			    			{
			    		        // Shows the one-based file number against the total entry count,
			    		        // such as file 2 of 5; the count includes entries that were not
			    		        // requested.
			    		        String message = getString( R.string.DownloadProgress, dlcNumber, fileList.length );
				    			textView.setText(message);
				    			progress.setProgress((int)dlc);
				    			textView.setVisibility(View.VISIBLE);
				    			progress.setVisibility(View.VISIBLE);
				    		}
				    		else {
				    			textView.setVisibility(View.INVISIBLE);
				    			progress.setVisibility(View.INVISIBLE);
				    		}
			    			
			    			// The unpack views are only touched when both IDs were supplied, and
			    			// they are shown only once some unpack progress is above zero.
			    			if (upTextID > 0 && upProgressID > 0) 
			    			{
								textView = (TextView)findViewById(upTextID);
				    			progress = (ProgressBar)findViewById(upProgressID);
			    				
				    			if (supFound && sp > 0) 
				    			{
						    		String message = getString( R.string.UnpackProgress, spNumber, fileList.length );
					    			textView.setText(message);
					    			progress.setProgress((int)sp);
					    			textView.setVisibility(View.VISIBLE);
					    			progress.setVisibility(View.VISIBLE);
					    		}
					    		else {
					    			textView.setVisibility(View.INVISIBLE);
					    			progress.setVisibility(View.INVISIBLE);
					    		}
			    			}
			    		}
			    		
				    	// Reschedules while work remains; the return skips the completion code
				    	// after the block.
				    	handler.removeCallbacks(updateTimerTask);
				    	handler.postDelayed(updateTimerTask, 100);
				    	return;
			    	}
			    	
			    	System.out.println("N3vDownloadActivity All downloads complete.");
			    	
			    	// Result, flag and service shutdown are all set before finish, so the caller
			    	// receives RESULT_OK.
			    	setResult(RESULT_OK);
			    	stillDownloading = false;
		    		N3vDownloadService.stopDownloadService();
			    	finish();
		            overridePendingTransition(0,0);
		            return;
	    	}

	    	// Before StartMainDownload has run, the task keeps polling without checking jobs.
	    	handler.removeCallbacks(updateTimerTask);
	    	handler.postDelayed(updateTimerTask, 100);	    	
   		}
    };
    
    /**
     * Bound to the optional cancel button in onCreate.
     */
    View.OnClickListener onCancelDownload = new View.OnClickListener() 
    {
		public void onClick(View view) 
		{
			DoCancelDownload();
	    }
	};

	/**
	 * Shared by the cancel button and the size dialog's Cancel button: it hides both progress
	 * bars, cancels service jobs and ends the activity with CancelledByUser.
	 */
	void DoCancelDownload()
	{
		System.out.println("N3vDownloadActivity.onCancelDownload - Downloads cancelled by user.");
		
		if (dlProgressID > 0) {
    		ProgressBar progress = (ProgressBar)findViewById(dlProgressID);
    		progress.setVisibility(View.INVISIBLE);
        }

        if (upProgressID > 0) {
    		ProgressBar progress = (ProgressBar)findViewById(upProgressID);
    		progress.setVisibility(View.INVISIBLE);
        }
	
		stillDownloading = false;
		
		N3vDownloadService.cancelDownloads();
		
		doFail(N3vDownloadActivity.CancelledByUser);
	}
	
    /**
     * Deletes every requested file's job with the true flag, cancels remaining downloads, sets
     * failCode as the result and finishes without a transition animation; the null check lets it
     * run before fileList is built.
     */
    protected void doFail( int failCode )
    {
    	System.out.println("N3vDownloadActivity failure: " + (failCode-1));
    	
    	stillDownloading = false;
    	
    	if (fileList != null) {
    		for (int i=0; i<fileList.length; ++i)
    		{
        		if ( fileList[i].requested ) {
        			N3vDownloadService.deleteDownload(fileList[i].url, true);
        		}
        	}
    	}
    
    	N3vDownloadService.cancelDownloads();

    	setResult(failCode);
    	finish();
        overridePendingTransition(0,0);
    }
    
    @Override
    public void onBackPressed()
    {
    	System.out.println("**** N3vDownloadActivity.onBackPressed");
    	
    	// Only reports BackKeyPressed while a transfer is under way; after success or failure the
    	// earlier result stands.
    	if (stillDownloading)
    	{
	    	System.out.println("Still downloading, setting result to 2");
    		setResult(BackKeyPressed);
    	}
    	
    	super.onBackPressed();
    
    }

}
