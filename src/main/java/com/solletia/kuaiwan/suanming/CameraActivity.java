/*
 * Runs the photo-capture screen: it stacks a version-specific camera preview under a face-finder
 * overlay, turns menu items into flash and camera-switch calls, and saves captured JPEG data
 * through FileUtil. Camera work is delegated to the CameraSurfaceView held in cameraView, whose
 * public cameraPosition field this activity also reads and rewrites. A capture runs in order:
 * shutter click, takePicture, onPictureTaken writes the file, then saveResult either opens
 * RotatePicActivity with the file path or restarts the camera.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;
import com.solletia.kuaiwan.suanming.view.CameraSurfaceView;
import com.solletia.kuaiwan.suanming.view.CameraViewV14;
import com.solletia.kuaiwan.suanming.view.CameraViewV8;
import com.solletia.kuaiwan.suanming.view.FaceFinderView;

public class CameraActivity extends BaseActivity implements View.OnClickListener, FileUtil.PhotoSaveCallBack,
        Camera.PictureCallback, CameraSurfaceView.CameraListerner {


    private FrameLayout fl_camera_container;
    private ImageButton btn_shutter;
    private CameraSurfaceView cameraView;
    private FaceFinderView faceFinderView;
    private Uri imageUri;
    /**
     * Path of the last captured photo, set in onPictureTaken and later read by saveResult to pass
     * to the next screen.
     */
    private String facePictureName;
    private MenuItem menuItemFlash;
    private int displayOrientation;
    private Camera camera;
    /**
     * Indexed directly by the stored PrefsUtil.SETTING_FLASH_LIGHT preference, so that value must
     * stay within 0..2 and keep this order.
     */
    private int[] flash_light_icon = {R.drawable.btn_flash_auto_selector, R.drawable.btn_flash_open_selector,
            R.drawable.btn_flash_close_selector};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(35, 35, 35)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        faceFinderView = new FaceFinderView(this);
        btn_shutter = (ImageButton) findViewById(R.id.btn_main_start);
        fl_camera_container = (FrameLayout) findViewById(R.id.fl_camera_container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        faceFinderView.setLayoutParams(lp);
        // Both views are inserted at index 0, so the camera view added afterwards ends up first in
        // draw order, under the face finder and under any children from the layout.
        fl_camera_container.addView(faceFinderView, 0);

        // Devices on API 14 or newer get CameraViewV14 and older ones get CameraViewV8; both
        // receive this activity as listener and the same overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cameraView = new CameraViewV14(this, this, faceFinderView);
        } else {
            cameraView = new CameraViewV8(this, this, faceFinderView);
        }

        fl_camera_container.addView(cameraView, 0);

        btn_shutter.setOnClickListener(this);
        cameraView.setOnClickListener(this);
    }

    /**
     * Stays 0 until the window first gains focus; onKeyUp ignores Back while it is 0.
     */
    long startTime = 0;

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera, menu);
        menuItemFlash = menu.findItem(R.id.action_main_flash);
        // The flash item starts hidden; its icon is still set from the stored flash preference,
        // and the item is handed to the camera view.
        menuItemFlash.setVisible(false);

        menuItemFlash.setIcon(flash_light_icon[PrefsUtil.getInstance(this).getDataIntValue(PrefsUtil.SETTING_FLASH_LIGHT)]);
        cameraView.menuItemFlash = menuItemFlash;

        // Camera switching is hidden below API 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            menu.findItem(R.id.action_main_switch).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else if (id == R.id.action_main_flash) {
            cameraView.switchFlashLightMode();
        } else if (id == R.id.action_main_switch) {
            // Toggles the position before asking the view to reopen: 0 or -1 becomes 1, and
            // anything else becomes 0.
            if (cameraView.cameraPosition == 0 || cameraView.cameraPosition == -1)
                cameraView.cameraPosition = 1;
            else
                cameraView.cameraPosition = 0;
            cameraView.switcCamera();
        }

        // Flash and switch clicks also fall through to the superclass; only Home returns true
        // directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void saveResult(final boolean success) {

        // Wrapped in runOnUiThread so the activity and camera calls run on the main thread
        // whatever thread delivers the save result.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (success) {
                    Intent intent = new Intent(CameraActivity.this, RotatePicActivity.class);
                    intent.putExtra(Config.KEY_PATH, facePictureName);
                    // cameraPosition 0 is sent on as 1 and every other value as 2, e.g. position 1
                    // gives 2.
                    intent.putExtra(Config.KEY_CAMERA_POSITION, cameraView.cameraPosition == 0 ? 1 : 2);
                    // The camera is released before the next activity starts; on failure it is
                    // released and then reopened so capture can be retried.
                    cameraView.releaseCamera();
                    startActivity(intent);
                    finish();
                } else {
                    cameraView.releaseCamera();
                    cameraView.initCamera();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Tapping the preview triggers autofocus, while the shutter button starts a capture with
        // this activity as the picture callback.
        if (v == cameraView) {
            cameraView.autoFocus();
        } else if (id == R.id.btn_main_start) {
            cameraView.takePicture(this);
        }

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Null data or buffers of 1024 bytes or fewer are dropped silently, so no file is written
        // and saveResult is never called.
        if (data == null || data.length <= 1024) {
            return;
        }
        if (FileUtil.checkSDCardIsAvailable()) {

            // data 是保存原始照片的数据
            facePictureName = FileUtil.FACE_PATH + System.currentTimeMillis() + ".jpg";
            // A position of -1 is normalised to 0 before saving, so the save call and the later
            // saveResult mapping both see 0.
            if (cameraView.cameraPosition == -1) {
                cameraView.cameraPosition = 0;
            }

            FileUtil.savePicture(cameraView.displayOrientation, data, facePictureName, cameraView.cameraPosition,
                    this, this);
            imageUri = Uri.parse("file://" + facePictureName);
        } else {
            Toast.makeText(this, getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Returns false without navigating if the window has never had focus.
            if (startTime <= 0)
                return false;
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            // Releases the camera after launching the welcome screen and before finishing; the
            // event still reaches the superclass afterwards.
            cameraView.releaseCamera();
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCameraOpened(Camera camera, int cameraPosition) {

        // Only stores the opened camera; cameraPosition is not used here.
        this.camera = camera;
    }

}
