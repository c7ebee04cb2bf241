/*
 * Adds face-detection handling to the camera view. When initCamera found support, the view
 * registers itself as the camera's face listener before preview starts. Each detection result
 * passes the first face, or null when none is seen, to the face-finder view.
 */
package com.solletia.kuaiwan.suanming.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 包含人脸识别功能的相机类
 * 
 *
 */
@SuppressLint("NewApi")
public class CameraViewV14 extends CameraSurfaceView implements
		android.hardware.Camera.FaceDetectionListener {

	public CameraViewV14(Context context,
			CameraListerner cameraListerner, FaceFinderView faceFinderView) {
		super(context, cameraListerner, faceFinderView);
	}

	// 打开相机，并设置预览
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Unlike the base class, only IOException is caught here, so a failure to open a camera
		// propagates to the caller.
		try {
			initCamera();
			cameraListerner.onCameraOpened(camera, 0);
			camera.setPreviewDisplay(holder);
			if (enableFaceRecognition) {
				camera.setFaceDetectionListener(this);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
		}
	}

	@Override
	public void switcCamera() {
		initCamera();
		if (holder.getSurface() == null) {
			return;
		}

		try {
			camera.setPreviewDisplay(holder);
			if (enableFaceRecognition) {
				camera.setFaceDetectionListener(this);
			}
			camera.startPreview();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}



	@Override
	public void onFaceDetection(Camera.Face[] faces,  Camera camera) {
		if(faceFinderView!=null){
			// Only the first reported face is passed on; an empty array passes null.
			if(faces.length==0){
				faceFinderView.setFace(null);
			}else{	
				faceFinderView.setFace(faces[0]);
			}
		}
		
	}

}
