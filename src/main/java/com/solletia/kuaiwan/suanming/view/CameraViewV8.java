/*
 * Uses the base camera view as is, without registering a face-detection listener.
 */
package com.solletia.kuaiwan.suanming.view;

import android.content.Context;

public class CameraViewV8 extends CameraSurfaceView {
	public CameraViewV8(Context context,CameraListerner cameraListerner, FaceFinderView faceFinderView) {
		super(context,cameraListerner,faceFinderView);
	}

}
