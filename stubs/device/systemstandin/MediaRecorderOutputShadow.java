package systemstandin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the device's recorder output: Robolectric's MediaRecorder records its settings but
 * writes no file. As Android's MediaRecorder does, prepare() opens the output path for writing,
 * which creates the file there; no frames are encoded into it.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderOutputShadow extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void prepare() {
		if (getOutputPath() != null) {
			try {
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				// Here an unopenable path fails as IllegalStateException; Android's prepare()
				// throws the IOException.
				throw new IllegalStateException(e);
			}
		}
		super.prepare();
	}
}
