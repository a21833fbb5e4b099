/*
 * Connects Android camera preview frames and audio buffers to a native encoder loaded from the
 * videoplus library. Callers usually use getInstance, init, openCamera and setCameraParameters,
 * then Record, then stopRecord or cancelRecord, and finally releaseCamera. setCameraParameters
 * registers this object as the preview callback. While isStarted is set, each frame goes to native
 * encode along with the watermark size and position stored by init. isStarted also decides whether
 * audio buffers are forwarded, and the screen-dim wake lock is held from Record until stop or
 * cancel.
 */
package com.ixtanex.swencodesdk;

import android.content.Context;
import android.hardware.Camera;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

public class SoftEncoder implements Camera.PreviewCallback {
	
	private boolean isStarted = false;

	private boolean isSnapShot = false;

	private Context mContext = null;

	private SurfaceView surface = null;

	private int resWidth, resHeight;
	
	private boolean isAddWaterMark;
    private int waterMarkW;
    private int waterMarkH;
    private int startX;
    private int startY;

    private PowerManager.WakeLock mWakeLock = null;
    
	public static final int MSG_CAMERA_DATA_WHAT = 100;

	private static final String TAG = SoftEncoder.class.getSimpleName();

	public static SoftEncoder mSfotEncoder = null;
	
	private TakePictures takePicture = null;

	private Camera mCamera = null;
	private AudioStream mAudioStream = null;

	/**
	 * Lazily creates one shared instance and keeps the context from the first call; later contexts
	 * are ignored. The public constructor can still create more instances.
	 */
	public static synchronized SoftEncoder getInstance(Context context) {
		if (mSfotEncoder == null) {
			mSfotEncoder = new SoftEncoder(context);
		}
		return mSfotEncoder;
	}
	
	private boolean isTakePicture = false;
	
	public enum TSVideoDecoderType {
		H264, H265
	}
	public boolean getIsTakePicture(){
		return isTakePicture;
	}
	public void setIsTakePicture(boolean istake){
		isTakePicture = istake;
	}

	/**
	 * Creates the wake lock here but acquires it only in Record.
	 */
	public SoftEncoder(Context context) {
		mContext = context;
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE); 
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");//屏幕灰暗
	}

	/**
	 * Takes x and y as percentages of the resolution and stores the results as pixel offsets in
	 * startX and startY. For example, 1280 wide with x=10 gives mX=128. If the watermark width is
	 * 1200, then 1280-128=1152 < 1200, so the position falls back to 5% of the width, which is 64
	 * for both coordinates. When mContext is null, the previous startX and startY are kept.
	 */
	public void init(int rwidth, int rheight, boolean isAdd, int w, int h, int x, int y) {
		if (null == mAudioStream) {
			mAudioStream = new AudioStream(this);
		}
		if(null != mContext){
			Log.e(TAG, "width is : " + rwidth + "  ,height is : " + rheight);
			if(0 <= x && 0 <= y){
				int mX = (int)((x / 100.0f) * rwidth);
				int mY = (int)((y / 100.0f) * rheight);
				Log.e(TAG, "X is : " + mX + "  ,Y is : " + mY);
				if(rwidth - mX < w){
					Toast.makeText(mContext, "水印X坐标过大，已设置成默认格式！", Toast.LENGTH_SHORT).show();
					startX = (int)(0.05f * rwidth);
					startY = (int)(0.05f * rwidth);
				}else if(rheight - mY < h){
					Toast.makeText(mContext, "水印Y坐标过大，已设置成默认格式！", Toast.LENGTH_SHORT).show();
					startX = (int)(0.05f * rheight);
					startY = (int)(0.05f * rheight);
				}else{
					startX = mX;
					startY = mY;
				}
			}else{
				Toast.makeText(mContext, "水印XY坐标不能为负值，已设置成默认格式！", Toast.LENGTH_SHORT).show();
				startX = (int)(0.05f * rwidth);
				startY = (int)(0.05f * rwidth);
			}
		}else{
			Log.e(TAG, "context is null !!!");
		}
		resWidth = rwidth;
		resHeight = rheight;
		
		isAddWaterMark = isAdd;
        waterMarkW = w;
        waterMarkH = h;
	}
	
	public void setResolvingPowerWH(int rwidth, int rheight){
		resWidth = rwidth;
		resHeight = rheight;
	}
	public void setIsAddWaterMark(boolean b){
		isAddWaterMark = b;
	}
	public void setwaterMarkWH(int w, int h){
		waterMarkW = w;
		waterMarkH = h;
	}
	/**
	 * Unlike init, these are pixel offsets that are stored as given, with no range check.
	 */
	public void setCoordinateXY(int x, int y){
		startX = x;
		startY = y;
	}

	/**
	 * 启动录像
	 */
	public void Record(int width, int height, int frameRate, int bitRate, String addr) {
        Log.v(TAG, "Record");
		// isStarted is set only after native start returns, so preview frames are not encoded
		// before the encoder exists.
		start(width, height, frameRate, bitRate, addr);
		isStarted = true;
		// The wake lock is reference counted, so each Record needs a matching stopRecord or
		// cancelRecord, and either before Record throws on release.
		mWakeLock.acquire();
	}

	/**
	 * 停止录像
	 */
	public void stopRecord() {
		Log.v(TAG, "stopRecord");
		// isStarted is cleared before native stop, so onPreviewFrame stops passing frames to the
		// encoder first.
		isStarted = false;
		stop();
		mWakeLock.release();//释放锁
	}

	/**
	 * 停止录音
	 */
	public void stopAudioRecord() {
		// Nulling the stream makes the next startAudioRecord create a new AudioStream.
		if (null != mAudioStream) {
			mAudioStream.stop();
			mAudioStream = null;
		}

	}

	/**
	 * 快照触发
	 */
	public void snapShot() {

		snapshot();
	}

	/**
	 * 打包
	 */
	public void enCode(byte[] data, int size, int width, int height,
			boolean isAddWaterMark, int srcW, int srcH, int startX, int startY) {
        Log.v(TAG, "enCode");
		encode(data, size, width, height, isAddWaterMark, srcW ,srcH, startX, startY);
		
	}

	/**
	 * 添加音频
	 */
	public void pushAudioStream(int ch, byte[] buffer, int size) {
        Log.v(TAG, "pushAudioStream");
		// Audio that arrives before Record or after stop or cancel is dropped.
		if (isStarted) {
			pushaudioStream(ch, buffer, size);
		}
	}

	public void loopE(String filename) {

		loop(filename);
	}

	public void cancelRecord() {
		cancel();
		isStarted = false;
		mWakeLock.release();
	}

	public void liveE(String filename) {
		live(filename);
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Frames reach this method only after setCameraParameters registers the callback. The frame is
	 * passed at the configured resolution, with data.length as its size.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
        Log.v(TAG, "onPreviewFrame");
		if (isStarted) {
			Log.e(TAG, "onPreviewFrame bitmap waterMarkW = " + waterMarkW + ", waterMarkH = " + waterMarkH);
			enCode(data, data.length, resWidth, resHeight, isAddWaterMark, waterMarkW, waterMarkH, startX, startY);
			// setTakePicture must be called before setIsTakePicture(true), because takePicture is
			// dereferenced without a null check.
			if(isTakePicture){
				takePicture.onTakePicture(data, camera);
			}
		}
	}
	
	public void setVideoDecoder(TSVideoDecoderType type) {
		
	}
	
	public interface TakePictures{
		void onTakePicture(byte[] data, Camera camera);
	}
	public void setTakePicture(TakePictures take){
		takePicture = take;
	}

	/**
	 * 打开相机
	 */

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			Log.v(TAG, "get mCamera fail:" + e.getMessage());
		}
		return c;
	}
	
	/**
	 * A second call keeps the camera that is already open.
	 */
	public void openCamera() {
		if(null == mCamera){
			Log.v(TAG, "openCamera");
			mCamera = getCameraInstance();
			Log.v(TAG, "get camera:" + (mCamera == null ? "fail" : "success"));
		}else{
			Log.v(TAG, "mCamera == null");
		}
	}
	
	/**
	 * 设置相机参数
	 */
	public void setCameraParameters(int width, int height, int fps){
		if(null != mCamera){
			Log.v(TAG, "setCameraParameters");
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(width, height);
			params.setPreviewFrameRate(fps);
			mCamera.setParameters(params);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		}else{
			Log.v(TAG, "camera is null !!");
		}
	}
	
	/**
	 * 开始音频录制
	 */
	public void startAudioRecord() {
		if(null != mAudioStream){
			mAudioStream.startRecord();
		}else {
			mAudioStream = new AudioStream(this);
			mAudioStream.startRecord();
		}
	}
	
	/**
	 * 设置音频采样率
	 */
	public void setAudioSampleRate(int sr){
		// This has no effect until init or startAudioRecord has created the AudioStream; the same
		// applies to setAudioBitRate.
		if(null != mAudioStream){
			mAudioStream.setAudioSampleRate(sr);
		}
	}
	
	/**
	 * 设置音频码率
	 */
	public void setAudioBitRate(int ba){
		if(null != mAudioStream){
			mAudioStream.setAudioBitRate(ba);
		}
	}
	
	/**
	 * 释放摄像头资源
	 */
	public void releaseCamera() {
		if(null != mCamera){
			// Clearing the callback first stops frames from being delivered while the camera is
			// being stopped and released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}


	static {
		// The library is loaded when the class is loaded, before any native method can be called.
		System.loadLibrary("videoplus");
	}

	/**
	 * This overload is separate from the public init and is not called by this class.
	 */
	private native void init(Object mSurface);

	private native void start(int width, int height, int frameRate, int bitRate,
			String addr);

	private native void stop();

	private native void snapshot();

	private native int encode(byte[] data, int size, int width, int height,
			boolean isAddWaterMark, int srcW, int srcH, int startX, int startY);

	private native int loop(String filename);

	private native void pushaudioStream(int ch, byte[] buffer, int size);

	private native int live(String filename);

	private native void cancel();
}
