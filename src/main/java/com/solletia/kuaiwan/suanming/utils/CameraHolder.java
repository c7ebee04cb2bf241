/*
 * Static slots where the camera view stores the chosen camera's info and display orientation for
 * other code to read.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.hardware.Camera;

public class CameraHolder {
    public static Camera.CameraInfo cameraInfo;
    public static int displayOrientation;
}
