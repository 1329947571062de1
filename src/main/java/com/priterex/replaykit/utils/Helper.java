/*
 * Static helpers for the replay kit, all built on the activity Unity currently exposes. They read
 * the display size, density and orientation, and build recording folder paths. They also check and
 * request permissions, copy and delete files, remove MediaStore entries, and share a video through
 * a chooser. Every method that reaches the context goes through getCurrentContext, so Unity's
 * current activity must be set before any of them run. Sharing builds a FileProvider URI from the
 * package name plus a fixed suffix, which must match the authority the app declares.
 */
package com.priterex.replaykit.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.PermissionRequestFragment;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Helper {
	/**
	 * Returns Unity's current activity, so every helper below depends on Unity having set it.
	 */
	public static Context getCurrentContext() {
		return UnityPlayer.currentActivity;
	}

	public static PackageManager getPackageManager() {
		return getCurrentContext().getPackageManager();
	}

	/**
	 * Asks the media scanner to index the file so it shows up in gallery apps.
	 */
	public static void scanMedia(String path) {
		Uri uri = Uri.fromFile(new File(path));
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		getCurrentContext().sendBroadcast(scanFileIntent);
	}

	/**
	 * External saves go to a folder named after the app label at the external storage root.
	 * Internal saves go to "ReplayKit" under the app's private files directory.
	 */
	public static String getRecordingsFolder(boolean isExternalSaveRequest){
		if(isExternalSaveRequest)
			return Environment.getExternalStorageDirectory()+"/"+Helper.getApplicationName();
		else
			return getCurrentContext().getFilesDir()+"/ReplayKit";
	}

	public static Point getRawScreenSize() {
		WindowManager wm = (WindowManager) getCurrentContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		// getRealSize gives the full display size, including areas used by system bars.
		display.getRealSize(size);

		return size;
	}

	public static int getDensityDpi(){
		WindowManager wm = (WindowManager) getCurrentContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.densityDpi;
	}

	public static boolean isLandscape(){
		Configuration config = getCurrentContext().getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns true below Android M, or when the context or permissions array is null. Otherwise it
	 * returns false at the first permission not granted.
	 */
	public static boolean hasPermissions(final String... permissions) {

		Context context = getCurrentContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

	public static void makePathValid(String absoluteFilePath){
		File file = new File(absoluteFilePath);
		// Creates any missing parent directories of the file. The file itself is not created.
		file.getParentFile().mkdirs();
	}

	public static String getPackageName() {
		return getCurrentContext().getPackageName();
	}

	public static String getFileProviderAuthorityName() {
		return getPackageName()+".replaykit.fileprovider";
	}

	public static ApplicationInfo getApplicationInfo() {
		PackageManager pm = getCurrentContext().getPackageManager();

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("Helper","Package name not found!");
		}
		// Null when the package lookup fails. getApplicationName passes this straight to
		// getApplicationLabel.
		return applicationInfo;
	}

	public static String getApplicationName() {
		Context context = getCurrentContext();
		ApplicationInfo appInfo = getApplicationInfo();
		PackageManager pm = context.getPackageManager();
		return pm.getApplicationLabel(appInfo).toString();
	}

	/**
	 * Deletes only the directory's direct entries and then the directory itself. Entries that are
	 * non-empty subdirectories are not descended into, and File.delete leaves them in place.
	 */
	public static void deleteFolder(String path){
		File dir = new File(path);
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(dir, children[i]).delete();
			}
		}
		dir.delete();

	}

	/**
	 * Deletes the MediaStore row whose DATA column matches the canonical path. If none matched and
	 * the absolute path differs, for example through a symbolic link, it retries with that path.
	 */
	public static void deleteFileFromMediaStore(File file){
		ContentResolver contentResolver = getCurrentContext().getContentResolver();
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		Uri uri = MediaStore.Files.getContentUri("external");
		int result = contentResolver.delete(uri,
				MediaStore.Files.FileColumns.DATA + "=?", new String[] {canonicalPath});
		if (result == 0) {
			String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				contentResolver.delete(uri,
						MediaStore.Files.FileColumns.DATA + "=?", new String[] {absolutePath});
			}
		}

	}

    /**
     * Wraps a single permission in a list and delegates to requestPermissions.
     */
    public static void requestPermission(String permissionToCheck, String explanationMessage, IPermissionRequestCallback requestCallback)
    {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(permissionToCheck);
        Helper.requestPermissions(permissions, explanationMessage, requestCallback);
    }

	/**
	 * Returns false when the copy failed, leaving dst missing or partial. Both streams are closed
	 * either way.
	 */
	public static boolean copyFile(File src, File dst){
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

    public static void requestPermissions(ArrayList<String> permissions, String explanationMessage, IPermissionRequestCallback requestCallback) {
        PermissionRequestFragment.requestPermissions(permissions, requestCallback);
    }

    /**
     * An empty result array counts as not granted, and any single denial makes the result false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1)
            return false;

        boolean hasAllPermissions = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
                break;
            }
        }
        return hasAllPermissions;
    }

	public static void shareVideo(String path, String message, String subject) {
		final File file = new File(path);
		// A missing file returns silently, without opening a chooser.
		if (!file.exists()) {
			return;
		}
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("video/mp4");
		if (message != null)
		{
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
		}

		if (subject != null)
		{
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// The authority must match the FileProvider the app declares, or getUriForFile throws.
		Uri fileuri = FileProvider.getUriForFile(getCurrentContext(),
				getFileProviderAuthorityName(), file);
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, fileuri);

		final Activity activity = (Activity) getCurrentContext();
		// startActivity runs on the UI thread because this method may be called from another
		// thread, for example from Unity's side.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});
	}
}
