/*
 * Runs the SDK end to end: initialises the shared encoder at 320x240 with a watermark box and
 * starts audio capture and recording. It then feeds five preview frames of rising gray level
 * through the shadow camera, asks for a snapshot before the last one, and prints the sizes of the
 * example files.
 */
package com.ixtanex.swencodesdk;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 示例：应用录制几帧带水印的视频和音频，并拍一张快照 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
	@Test
	public void record() {
		SoftEncoder encoder = SoftEncoder.getInstance(RuntimeEnvironment.getApplication());
		encoder.init(320, 240, true, 64, 32, 10, 10);
		Camera camera = SoftEncoder.getCameraInstance();
		camera.setPreviewCallback(encoder);
		encoder.startAudioRecord();
		encoder.Record(320, 240, 25, 500000, "target/example.y4m");
		// 320*240*3/2 = 115200 bytes, the size of one YUV 4:2:0 frame.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		for (int i = 1; i <= 5; i++) {
			Arrays.fill(frame, (byte) (i * 40));
			if (i == 5) {
				encoder.snapShot();
			}
			shadowOf(camera).invokePreviewCallback(frame);
		}
		encoder.stopRecord();
		encoder.stopAudioRecord();
		for (File f : new File("target").listFiles((dir, name) -> name.startsWith("example"))) {
			System.out.println(f + ": " + f.length() + " bytes");
		}
	}
}
