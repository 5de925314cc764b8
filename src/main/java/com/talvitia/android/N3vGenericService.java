/*
 * Runs three jobs on an IntentService worker thread: killing the app's own process, deleting one
 * renamed file, and emptying the tbd folders under the internal and external data roots. Static
 * helpers build an Intent with a private action string and start the service, and onHandleIntent
 * dispatches on that action. DeleteFile does its rename on the caller's thread. Files under either
 * root are moved into that root's tbd folder to wait for a DeletePendingFiles run, while any other
 * file gets a .tbd suffix and its own queued delete intent. Both roots are read from the NvUtil
 * app-local values STORAGE_DATA and EXT_STORAGE_DATA.
 */
package com.talvitia.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.nvidia.devtech.NvUtil;

import java.io.File;

public class N3vGenericService extends IntentService {

    public N3vGenericService ()
    {
        // IntentService uses this name for its worker thread.
        super("N3vGenericService");
    }

    /**
     * The action and extra strings are only matched between the static starters and
     * onHandleIntent, so each pair must stay identical.
     */
    private static final String ACTION_KILL_APP = "com.talvitia.android.N3vGenericService.ACTION_KILL_APP";
    /**
     * Starts this service to perform action Kill App with the given parameters. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void killApplication (Context context)
    {
        Log.i (N3vMainActivity.AppName, "N3vGenericService.killApplication: entry");
        // A null context makes the call do nothing and start no service.
        if (context != null) {
            Intent intent = new Intent(context, N3vGenericService.class);
            intent.setAction(ACTION_KILL_APP);

            Log.i (N3vMainActivity.AppName, "N3vGenericService.killApplication: starting service");
            context.startService(intent);
        }
    }

    private static final String ACTION_DELETE_FILE = "com.talvitia.android.N3vGenericService.ACTION_DELETE_FILE";
    private static final String ACTION_DELETE_PENDING = "com.talvitia.android.N3vGenericService.ACTION_DELETE_PENDING";
    private static final String FILENAME = "FILENAME";

    /**
     * Marks the given file for deletion. Files under the internal or external data directory are
     * moved into its TBD directory; any other file is renamed and this service is started to
     * delete it. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void DeleteFile (Context context, File file)
    {
        Log.i (N3vMainActivity.AppName, "N3vGenericService.DeleteFile: entry");
        if (context != null) {
            String data = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
            String extData = NvUtil.getInstance().getAppLocalValue("EXT_STORAGE_DATA");
            String filename = file.getAbsolutePath();
            // The internal root is tested first, so a path matching both prefixes goes to the
            // internal tbd folder.
            if (filename.startsWith(data)) {
                MoveFileForDelete(data, file);
            }
            else
            if (filename.startsWith(extData)) {
                MoveFileForDelete(extData, file);
            }
            else {
                // The rename takes the file off its old name at once, while the real delete runs
                // later on the worker thread; if the rename fails, nothing is queued and the file
                // stays.
                File delFile = new File(filename + ".tbd");
                if (file.renameTo(delFile)) {
                    Log.i (N3vMainActivity.AppName, "N3vGenericService.DeleteFile: Renaming " + filename + " to " + delFile.getAbsolutePath());
                    Intent intent = new Intent(context, N3vGenericService.class);
                    intent.setAction(ACTION_DELETE_FILE);
                    intent.putExtra(FILENAME, delFile.getAbsolutePath());

                    Log.i (N3vMainActivity.AppName, "N3vGenericService.DeleteFile: starting service");
                    context.startService(intent);
                }
                else {
                    Log.e (N3vMainActivity.AppName, "N3vGenericService.DeleteFile: Failed to rename " + filename + " to " + delFile.getAbsolutePath() + " prior to deleting.");
                }
            }
        }
    }

    /**
     * Starts this service to perform the deleting of any files marked for deletion in the TBD directory
     * with the given parameters. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void DeletePendingFiles (Context context)
    {
        Log.i (N3vMainActivity.AppName, "N3vGenericService.DeletePendingFiles: entry");
        if (context != null) {
            Intent intent = new Intent(context, N3vGenericService.class);
            intent.setAction(ACTION_DELETE_PENDING);

            Log.e (N3vMainActivity.AppName, "N3vGenericService.DeletePendingFiles: starting service");
            context.startService(intent);
        }
    }

    private static void MoveFileForDelete(String data, File file)
    {
        // mkdirs' result is ignored; if the folder can't be made, the rename below fails and is
        // logged.
        String binname = data + "/tbd";
        // Only the last path element is kept, e.g. data/levels/a.bin becomes data/tbd/a.bin.
        File delFile = new File(binname, file.getName());
        String filename = file.getAbsolutePath();
        File bin = new File(binname);
        bin.mkdirs();
        // A failed move leaves the file in place and is only logged; callers get no result.
        if (file.renameTo(delFile)) {
            Log.i (N3vMainActivity.AppName, "Moved " + filename + " to " + delFile.getAbsolutePath() + " prior to delete.");
        }
        else {
            Log.e (N3vMainActivity.AppName, "N3vGenericService.MoveFile: Failed to rename " + filename + " to " + delFile.getAbsolutePath() + " prior to deleting.");
        }
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String action = intent.getAction();
        Log.i (N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: action: " + action);
        if (action != null) {
            if (action.equals(ACTION_KILL_APP)) {
                int pid = Process.myPid();
                Log.i (N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: about to kill self (pid: " + pid + ").");
                // myPid is this service's own process, so killing it ends every component running
                // in that process, not just this service.
                Process.killProcess(pid);
            }
            else if (action.equals(ACTION_DELETE_FILE)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null) {
                    Log.i(N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: Deleting file: " + filename);
                    // Intents are handled one at a time on the worker thread, so deletes queued by
                    // several DeleteFile calls run in the order they were started.
                    N3vFileUtil.deleteFile(filename);
                }
            }
            else if (action.equals(ACTION_DELETE_PENDING)) {
                String data = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
                String extData = NvUtil.getInstance().getAppLocalValue("EXT_STORAGE_DATA");

                Log.i(N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: Deleting files marked for deletion.");
                // The internal tbd folder is emptied before the external one.
                N3vFileUtil.DeleteContents(data+"/tbd");
                N3vFileUtil.DeleteContents(extData+"/tbd");
                
                Log.i(N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: Finished deleting files marked for deletion.");
            }
        }
    }
}
