/*
 * Checks SoftEncoder by feeding 20x10 preview frames whose bytes are all 1 and comparing the files
 * it writes, byte for byte, with the expected Y4M, PGM and audio contents. Helpers build expected
 * Y4M text and read outputs back. The tests cover the watermark and picture callback, init's
 * fallback on bad coordinates, the snapshot, live, loop and cancel outputs, microphone audio
 * reaching a sidecar file, and frames from the encoder's own camera.
 */
package com.ixtanex.swencodesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoftEncoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SoftEncoder encoder = new SoftEncoder(RuntimeEnvironment.getApplication());

	/**
	 * 300 bytes = 200 luma bytes for 20x10 plus 100 chroma bytes for 4:2:0.
	 */
	private final byte[] frame = new byte[300];
	{
		Arrays.fill(frame, (byte) 1);
	}

	private static final String HEADER = "YUV4MPEG2 W20 H10 F25:1\n";

	/** frame, 20x10 and all 1, as a Y4M FRAME with a w x h box of luma 255 at (x0, y0) */
	private static String y4mFrame(int x0, int y0, int w, int h) {
		char[] c = new char[300];
		Arrays.fill(c, '\1');
		for (int y = y0; y < y0 + h; y++) {
			// Row y of the box starts at y*20+x0; for example, y4mFrame(10, 5, 4, 2) sets chars
			// 110 to 113 and 130 to 133, while the 100 chroma chars stay 1.
			Arrays.fill(c, y * 20 + x0, y * 20 + x0 + w, '\u00ff');
		}
		return "FRAME\n" + new String(c);
	}

	private String file(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(file(name)).toPath()), "ISO-8859-1");
	}

	private void record() {
		encoder.setResolvingPowerWH(20, 10);
		encoder.Record(20, 10, 25, 0, file("a.y4m"));
	}

	@Test
	public void recordsPreviewFramesWithWatermarkAndPictureCallback() throws Exception {
		SoftEncoder encoder = SoftEncoder.getInstance(RuntimeEnvironment.getApplication());
		List<byte[]> taken = new ArrayList<>();
		encoder.setTakePicture((data, camera) -> taken.add(data));
		encoder.setIsTakePicture(true);
		// These arguments give the 4x2 box at (10, 5) that the file assertion expects.
		encoder.init(20, 10, true, 4, 2, 50, 50);
		Camera camera = SoftEncoder.getCameraInstance();
		camera.setPreviewCallback(encoder);
		shadowOf(camera).invokePreviewCallback(frame);
		encoder.Record(20, 10, 25, 0, file("a.y4m"));
		shadowOf(camera).invokePreviewCallback(frame);
		encoder.stopRecord();
		shadowOf(camera).invokePreviewCallback(frame);
		// Only the frame delivered between Record and stopRecord is written, and the picture
		// callback receives exactly one frame, the same array.
		assertEquals(HEADER + y4mFrame(10, 5, 4, 2), read("a.y4m"));
		assertEquals(List.of(frame), taken);
	}

	@Test
	public void initFallsBackToDefaultsWithToast() {
		// Each row holds x and y passed to init, then the startX and startY expected after the
		// fallback; each toast names the rule that failed.
		int[][] cases = {{90, 0, 5, 5}, {0, 90, 2, 2}, {-1, 0, 5, 5}};
		String[] toasts = {"X坐标过大", "Y坐标过大", "不能为负值"};
		for (int i = 0; i < 3; i++) {
			encoder.init(100, 50, true, 20, 10, cases[i][0], cases[i][1]);
			assertTrue(ShadowToast.getTextOfLatestToast().contains(toasts[i]));
			assertEquals(cases[i][2], (int) ReflectionHelpers.getField(encoder, "startX"));
			assertEquals(cases[i][3], (int) ReflectionHelpers.getField(encoder, "startY"));
		}
	}

	@Test
	public void snapshotLoopLiveAndCancelLeaveTheirFiles() throws Exception {
		record();
		encoder.liveE(file("live.y4m"));
		encoder.snapShot();
		encoder.onPreviewFrame(frame, null);
		encoder.loopE(file("b.y4m"));
		encoder.onPreviewFrame(frame, null);
		encoder.cancelRecord();
		// cancelRecord leaves the encoder stopped and releases the wake lock.
		assertFalse(encoder.isStarted() || ShadowPowerManager.getLatestWakeLock().isHeld());
		String plain = y4mFrame(0, 0, 0, 0);
		assertEquals(HEADER + plain, read("a.y4m"));
		// The snapshot PGM holds only the 200 luma bytes; substring(6, 206) skips "FRAME\n" and
		// drops the chroma.
		assertEquals("P5\n20 10\n255\n" + plain.substring(6, 206), read("a.y4m-1.pgm"));
		// Both frames reached the live file, while the cancelled loop file and its audio file are
		// gone.
		assertEquals(HEADER + plain + plain, read("live.y4m"));
		assertFalse(new File(file("b.y4m")).exists() || new File(file("b.y4m.audio")).exists());
	}

	@Test
	public void microphoneReachesRecordingWhileRecording() throws Exception {
		int[] rate = new int[1];
		// Records the sample rate the AudioRecord was built with, and fills every read with 'Z'
		// after a 1 ms pause so the audio output is recognisable.
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			rate[0] = audioRecord.getSampleRate();
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
					LockSupport.parkNanos(1_000_000);
					while (buffer.hasRemaining()) {
						buffer.put((byte) 'Z');
					}
					return size;
				}
			};
		});
		encoder.init(20, 10, false, 0, 0, 0, 0);
		encoder.setAudioSampleRate(8000);
		encoder.startAudioRecord();
		record();
		// Polls up to 500 × 10 ms = 5 s for the audio file to receive its first bytes.
		for (int i = 0; i < 500 && new File(file("a.y4m.audio")).length() == 0; i++) {
			Thread.sleep(10);
		}
		encoder.stopAudioRecord();
		encoder.stopRecord();
		// Pushed after stopRecord; the assertion below shows these 1-bytes are not added to the
		// file.
		encoder.pushAudioStream(1, frame, 1);
		assertEquals(8000, rate[0]);
		assertTrue(read("a.y4m.audio").matches("Z+"));
	}

	@Test
	public void ownCameraDeliversFramesUntilReleased() throws Exception {
		encoder.openCamera();
		encoder.setCameraParameters(20, 10, 25);
		record();
		// Reads the private mCamera field to reach the shadow of the camera the encoder opened
		// itself.
		var camera = shadowOf((Camera) ReflectionHelpers.getField(encoder, "mCamera"));
		camera.invokePreviewCallback(frame);
		encoder.stopRecord();
		encoder.releaseCamera();
		assertEquals(HEADER + y4mFrame(0, 0, 0, 0), read("a.y4m"));
		// releaseCamera both released the camera and stopped its preview.
		assertTrue(camera.isReleased() && !camera.isPreviewing());
	}
}
