package systemstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Stand-in for the system's permission dialog and screen-capture consent dialog, which Robolectric
 * does not show: each answers the request that the Activity started last, as a user would, with
 * the result the system sends back.
 */
public class SystemDialogs {

	/** Grants or denies every permission in the pending request and returns the names asked. */
	public static String[] answerPermissionRequest(Activity activity, boolean grant) {
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
			throw new IllegalStateException("No permission request pending: " + request.intent);
		}
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		// Every name gets the same answer, whereas the system's dialog lets the user answer each
		// permission separately.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		ShadowLooper.idleMainLooper();
		return names;
	}

	/** Allows the pending screen capture, with a projection token, or cancels it. */
	public static void answerScreenCapture(Activity activity, boolean allow) {
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request.intent.getComponent() == null
				|| !request.intent.getComponent().getClassName().contains("MediaProjectionPermission")) {
			throw new IllegalStateException("No screen-capture consent pending: " + request.intent);
		}
		Intent data = null;
		if (allow) {
			Bundle extras = new Bundle();
			extras.putBinder(MediaProjectionToken.EXTRA_MEDIA_PROJECTION, new MediaProjectionToken());
			data = new Intent().putExtras(extras);
		}
		shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		ShadowLooper.idleMainLooper();
	}
}
