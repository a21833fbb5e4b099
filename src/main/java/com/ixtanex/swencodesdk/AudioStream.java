/*
 * Captures mono 16-bit microphone PCM, encodes it to AAC with a MediaCodec encoder, and hands each
 * encoded chunk to the SoftEncoder given at construction, all on one background thread.
 * startRecord starts that thread on encodeLoop, and stop clears the volatile flag and joins it, so
 * the recorder and codec are released by the loop's own finally block before stop returns. The
 * sample-rate and bit-rate setters only affect the next startRecord, because encodeLoop reads them
 * once when it builds its objects.
 */
package com.ixtanex.swencodesdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 音频流：麦克风PCM编码为AAC，在自己的线程中交给SoftEncoder
 */
public class AudioStream {

	private static final String TAG = AudioStream.class.getSimpleName();

	private static final int CHANNEL_COUNT = 1;

	private final SoftEncoder mSoftEncoder;

	private int sampleRate = 44100;

	private int bitRate = 64000;

	/**
	 * Volatile so the loop thread sees stop's write without taking the lock.
	 */
	private volatile boolean isRunning = false;

	private Thread mThread = null;

	public AudioStream(SoftEncoder encoder) {
		mSoftEncoder = encoder;
	}

	/**
	 * 开始录音
	 */
	public synchronized void startRecord() {
		// A call while a thread exists does nothing; once stop has set mThread back to null, a new
		// loop can start.
		if (null == mThread) {
			isRunning = true;
			mThread = new Thread(this::encodeLoop, TAG);
			mThread.start();
		}
	}

	/**
	 * 停止录音，释放录音和编码器
	 */
	public synchronized void stop() {
		if (null != mThread) {
			isRunning = false;
			try {
				// Waits for the loop to notice the flag, at worst after one 10 ms input wait plus
				// one read and drain.
				mThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status; mThread is cleared even if the join was cut
				// short.
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	public void setAudioSampleRate(int sr) {
		sampleRate = sr;
	}

	public void setAudioBitRate(int ba) {
		bitRate = ba;
	}

	private void encodeLoop() {
		AudioRecord record = null;
		MediaCodec codec = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, CHANNEL_COUNT);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			record.startRecording();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (isRunning) {
				// Waits up to 10000 µs (10 ms) for a free input buffer; a negative index skips
				// filling and goes straight to draining output.
				int in = codec.dequeueInputBuffer(10000);
				if (in >= 0) {
					ByteBuffer input = codec.getInputBuffer(in);
					// A negative read result (an error code) is clamped to 0, so an empty buffer
					// is queued instead of an invalid size; the timestamp is in microseconds.
					int size = Math.max(record.read(input, input.remaining()), 0);
					codec.queueInputBuffer(in, 0, size, System.nanoTime() / 1000, 0);
				}
				int out;
				// Timeout 0 drains every ready output buffer without blocking; negative status
				// codes end the inner loop.
				while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
					byte[] aac = new byte[info.size];
					codec.getOutputBuffer(out).get(aac);
					// The bytes were copied into a fresh array above, so the codec buffer can be
					// released right after this call.
					mSoftEncoder.pushAudioStream(CHANNEL_COUNT, aac, info.size);
					codec.releaseOutputBuffer(out, false);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "audio record fail:" + e.getMessage());
		} finally {
			if (null != record) {
				record.release();
			}
			if (null != codec) {
				codec.release();
			}
		}
	}
}
