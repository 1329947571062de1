package systemstandin;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;

/**
 * Stand-in for the token that the system's screen-capture consent dialog returns in its result
 * (extra android.media.projection.extra.EXTRA_MEDIA_PROJECTION). The system service behind it is
 * not rebuilt: this Binder gives itself as an IMediaProjection that does nothing.
 */
public class MediaProjectionToken extends IMediaProjection.Stub {

	public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

	@Override
	public void start(IMediaProjectionCallback callback) {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean canProjectAudio() {
		return true;
	}

	@Override
	public boolean canProjectVideo() {
		return true;
	}

	@Override
	public boolean canProjectSecureVideo() {
		return false;
	}

	@Override
	public int applyVirtualDisplayFlags(int flags) {
		return flags;
	}

	/**
	 * Callbacks are dropped here, whereas the system's projection keeps them and calls onStop when
	 * capture ends.
	 */
	@Override
	public void registerCallback(IMediaProjectionCallback callback) {
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback) {
	}

	@Override
	public ActivityOptions.LaunchCookie getLaunchCookie() {
		return null;
	}

	@Override
	public int getTaskId() {
		return -1;
	}

	@Override
	public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
	}

	@Override
	public void setTaskId(int taskId) {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId) {
	}
}
