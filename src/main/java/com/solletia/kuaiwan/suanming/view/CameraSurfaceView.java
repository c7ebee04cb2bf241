/*
 * Shows a live camera preview in a SurfaceView and sizes both itself and a face-finder overlay to
 * the chosen picture's aspect ratio. When the surface is created, initCamera opens a camera
 * through getCamera, which also sets the display orientation. The first surfaceChanged then starts
 * the preview, and surfaceDestroyed releases the camera. The chosen camera's info and orientation
 * are copied into the static CameraHolder fields. Flash modes cycle auto, on, off and are saved in
 * the data preferences under the flash key. Face detection is started here when the hardware
 * supports it, and subclasses decide whether to listen for results.
 */
package com.solletia.kuaiwan.suanming.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.utils.CameraHolder;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public abstract class CameraSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Flash modes, also used as indexes into flash_light_icon and as the value saved under
	 * SETTING_FLASH_LIGHT; an unsaved value reads as 0, so the default is auto.
	 */
	static final int FL_AUTO = 0;
	static final int FL_OPEN = 1;
	static final int FL_CLOSE = 2;

	/**
	 * Icon order must match FL_AUTO, FL_OPEN, FL_CLOSE.
	 */
	private int flash_light_icon[] = {R.drawable.btn_flash_auto_selector,
			R.drawable.btn_flash_open_selector,R.drawable.btn_flash_close_selector};
	
	/**
	 * Cast to Activity for the screen size and display rotation, so it must be an Activity.
	 */
	Context context;
	
	protected CameraListerner cameraListerner;
	
	FaceFinderView faceFinderView;
	
	SurfaceHolder holder;
	
	protected Camera camera;
	
	/**
	 * Replaced by setCameraDisplayOrientation on the multi-camera path of getCamera; otherwise
	 * this 90 is what surfaceChanged applies.
	 */
	public int displayOrientation=90;
	
	/**
	 * -1 means no side chosen yet; callers set it before switcCamera to pick a camera (see
	 * getCamera).
	 */
	public int cameraPosition=-1;
	
	/**
	 * Optional; made visible on the back-camera path and hidden on the front-camera path, and its
	 * icon follows the flash mode.
	 */
	public MenuItem menuItemFlash;
	
	
	/**
	 * True once preview has started for the current surface, so later size changes do not restart
	 * it.
	 */
	boolean sizeChange=false;
	/**
	 * Set by initCamera from the hardware's face-detection support; releaseCamera reads it to
	 * decide whether to stop detection.
	 */
	boolean enableFaceRecognition = true;
	
	boolean takingPicture=false;
	
	/*
	 * 相机打开回调
	 */
	public interface CameraListerner{
		/**
		 * Called from surfaceCreated after the camera is opened and laid out, before the preview
		 * display is attached.
		 */
		void onCameraOpened(Camera camera,int displayOrientation);
	}
	

	public CameraSurfaceView(Context context,CameraListerner cameraListerner,FaceFinderView faceFinderView) {
		super(context);
		this.context=context;
		this.cameraListerner=cameraListerner;
		this.faceFinderView=faceFinderView;
		holder = getHolder();
		// Registers this view for its own surface lifecycle callbacks, which drive opening,
		// previewing and releasing the camera.
		holder.addCallback(this);
		// Push-buffer type is required for camera preview on older Android versions; newer ones
		// set it automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Keeps the screen on while this surface is shown.
		holder.setKeepScreenOn(true); 
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If no camera could be opened, initCamera throws on the null camera and the catch
			// below prints it, so the listener is not called.
			initCamera();
			// The listener is given 0 as orientation, not displayOrientation.
			cameraListerner.onCameraOpened(camera,0);
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// 只在第一次变化时设置方向并开始预览
		if(!sizeChange){
			// Applies the orientation computed in getCamera before starting the preview.
			camera.setDisplayOrientation(displayOrientation);
			try {
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sizeChange=true;
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Frees the camera whenever the surface goes away, so a later surfaceCreated can open it
		// again.
		releaseCamera();
		// the next surface brings a new camera, whose preview its first change starts
		sizeChange=false;
	}
	
	public void switcCamera(){
		// getCamera releases the current camera before opening the one chosen by cameraPosition,
		// so the old preview ends here.
		initCamera();
        // Without a surface the new camera is opened and sized, but its preview is not started.
        if (holder.getSurface() == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化相机数据
	 */
	@SuppressLint("NewApi")
	public void initCamera(){
		camera= getCamera();
		
		// Face detection needs API 14 and a camera that reports at least one detectable face.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			enableFaceRecognition= camera.getParameters().getMaxNumDetectedFaces() > 0;
		}else{
			enableFaceRecognition=false;
		}
		
		Camera.Parameters p = camera.getParameters();
		List<Camera.Size> supportedPictureSizes=p.getSupportedPictureSizes();
		int pictureWidth=0;
		int pictureHeight=0;
		
		// 选取第一个长边不超过800的尺寸
		if(supportedPictureSizes.size()!=1){
			// Sizes are checked in the camera's list order, and if none fits, width and height
			// stay 0; a single-size list is used as is, even above the limit.
			for (Camera.Size pictureSize : supportedPictureSizes) {
				if(pictureSize.width>pictureSize.height){
					if(pictureSize.width<=Config.IMAGE_SIZE){
						pictureWidth=pictureSize.width;
						pictureHeight=pictureSize.height;
						break;
					}
				}else{
					if(pictureSize.height<=Config.IMAGE_SIZE){
						pictureWidth=pictureSize.width;
						pictureHeight=pictureSize.height;
						break;
					}
				}
			}
		}else{
			pictureWidth=supportedPictureSizes.get(0).width;
			pictureHeight=supportedPictureSizes.get(0).height;
		}

		int[] screenSize = DeviceUtils.getScreenSize((Activity) context);
		int cw= screenSize[0];
        int ch=0;
        // For screens that match this test, the height is taken from screenSize[1]. Otherwise the
        // picture is treated as turned to portrait, its height mapping to the view width, e.g. an
        // 800x600 picture with cw 720 gives ch = 800 x 720/600 = 960.
        if(screenSize[2]<443&&screenSize[0]>=1080){
        	ch=screenSize[1];
        }else{
        	ch=(int) (pictureWidth * ((float) cw / pictureHeight));
        }
		// The same layout params go to the face-finder view so its overlay covers exactly the
		// preview area.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cw,ch);
		setLayoutParams(layoutParams);
		// Only the picture size is changed; the preview size stays whatever the parameters already
		// held.
		p.setPictureSize(pictureWidth, pictureHeight);
		camera.setParameters(p);
		
		faceFinderView.setWH(cw,ch);
		faceFinderView.setLayoutParams(layoutParams);
		
		if(enableFaceRecognition){
			Handler handler = new Handler();
			// Starting is delayed 1000 ms on a Handler of the calling thread, since
			// startFaceDetection works only while preview runs. The runnable reads the camera
			// field when it runs, so a camera released meanwhile makes it throw into the catch.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						camera.startFaceDetection();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
		
	}

	@SuppressLint({ "NewApi", "NewApi" })
	public Camera getCamera() {
		// Stays null if no camera matches or opening throws, and that null is returned.
		Camera camera = null;
		try {
			// A back camera is opened when cameraPosition is set and not CAMERA_FACING_BACK; the
			// only camera of a device with one, whichever way it faces. Otherwise the front camera.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				int count = Camera.getNumberOfCameras();
				for (int i = 0; i < count; i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if ((cameraPosition != Camera.CameraInfo.CAMERA_FACING_BACK
							&& cameraPosition != -1) || count <= 1) {
						if (menuItemFlash != null) {
							menuItemFlash.setVisible(true);
						}
						if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK || count <= 1) {
							// The same CameraInfo object is refilled on each pass; storing it just
							// before the break leaves it holding the chosen camera's data.
							CameraHolder.cameraInfo = cameraInfo;
							// releaseCamera acts on the field, not this local, so the previously
							// opened camera is freed before the new one opens.
							releaseCamera();
							camera = Camera.open(i);
							setCameraDisplayOrientation(i,camera);
							
							int flash_light_status = PrefsUtil.getInstance(context).getDataIntValue(PrefsUtil.SETTING_FLASH_LIGHT);
							setFlashLightMode(flash_light_status);
							break;
						}
					} else {
						if (menuItemFlash != null) {
							menuItemFlash.setVisible(false);
						}
						if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							CameraHolder.cameraInfo = cameraInfo;
							releaseCamera();
							camera = Camera.open(i);
							setCameraDisplayOrientation(i,camera);
							break;
						}
					}
				}
			} else {
				// Before multi-camera support, Camera.open() opens the default camera and no
				// orientation is computed, so displayOrientation keeps its 90.
				releaseCamera();
				camera = Camera.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return camera;
	}

	@SuppressLint("NewApi") 
	public  void releaseCamera() {
		if (camera != null) {
			// Face detection is stopped in its own try, so a failure there does not skip releasing
			// the camera.
			if(enableFaceRecognition){
				try {
					camera.stopFaceDetection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The field is cleared only after stopPreview and release both succeed.
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 设置闪光灯的模式(自动、开启、关闭)
	 * @param flashLightMode
	 */
	public void setFlashLightMode(int flashLightMode) {
		if (camera != null) {
			// Acts on the camera currently held in the field; an unknown mode writes the
			// parameters back unchanged.
			Camera.Parameters p = camera.getParameters();
		    switch (flashLightMode) {
				case FL_AUTO:
					p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					break;
				case FL_OPEN:
					p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					break;
				case FL_CLOSE:
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					break;
		    }
		    camera.setParameters(p);
		}
	}
	
	/**
	 * 切换闪光灯的模式
	 */
	public void switchFlashLightMode() {
		if (camera != null) {
			int status = PrefsUtil.getInstance(context).getDataIntValue(PrefsUtil.SETTING_FLASH_LIGHT);
			// Cycles auto, on, off, then auto again; e.g. a saved 1 (on) becomes 2, which shows
			// the off icon, saves 2 and applies FLASH_MODE_OFF.
			switch(status) {
				case FL_AUTO:
					status = FL_OPEN;
					break;
				case FL_OPEN:
					status = FL_CLOSE;
					break;
				case FL_CLOSE:
					status = FL_AUTO;
					break;					
			}
			menuItemFlash.setIcon(flash_light_icon[status]);
			PrefsUtil.getInstance(context).putDataIntValue(PrefsUtil.SETTING_FLASH_LIGHT, status);
			setFlashLightMode(status);
		}
	}
	
	@SuppressLint("NewApi") 
	public void setCameraDisplayOrientation(int cameraId, Camera camera) {
		int result =0;
		//2.2以上获取自动旋转角度
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			Camera.CameraInfo info =
		         new Camera.CameraInfo();
	             Camera.getCameraInfo(cameraId, info);
	             
	         // degrees is how far the screen is turned from its natural orientation; the sensor
	         // orientation is offset by it.
	         int rotation = ((Activity)context).getWindowManager().getDefaultDisplay()
	             .getRotation();
	         int degrees = 0;
	         switch (rotation) {
	             case Surface.ROTATION_0: degrees = 0; break;
	             case Surface.ROTATION_90: degrees = 90; break;
	             case Surface.ROTATION_180: degrees = 180; break;
	             case Surface.ROTATION_270: degrees = 270; break;
	         }
	         
	         // Example: a front sensor at 270 with the screen at 0 gives 270, then 90 after
	         // mirroring; a back sensor at 90 with the screen at 90 gives 0.
	         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	             result = (info.orientation + degrees) % 360;
	             result = (360 - result) % 360;  // compensate the mirror
	         } else {  // back-facing
	             result = (info.orientation - degrees + 360) % 360;
	         }
		}
         // On Froyo and earlier, result stays 0; storing it here and in CameraHolder lets
         // surfaceChanged and other code use the same value.
         displayOrientation=result;
         CameraHolder.displayOrientation=displayOrientation;
         camera.setDisplayOrientation(result);
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 不对子视图做布局
	}
	
	/**
	 * 手动调焦
	 */
	public void autoFocus(){
		if(camera!=null){
			try {
				// A null callback means completion is not reported; any exception is printed and
				// ignored.
				camera.autoFocus(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 拍照
	 * @param imageCallback
	 */
	public void takePicture(Camera.PictureCallback imageCallback){
		// Blocks a second capture while one is pending. The flag is cleared only when the capture
		// cannot start, even on a second try.
		if(camera!=null&&!takingPicture){
			takingPicture=true;
			try {
				// Shutter and raw callbacks are null, so only the JPEG data reaches imageCallback.
				camera.takePicture(null,null,imageCallback);
			} catch (Exception e) {
				try {
					// The capture is tried once more before giving up.
					camera.takePicture(null,null,imageCallback);
				} catch (Exception e2) {
					e2.printStackTrace();
					takingPicture=false;
				}
			}
		}
	}
}
