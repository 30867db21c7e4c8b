/*
 * Takes one screenshot through the MediaProjection API and saves it to storage. onCreate asks the
 * user for capture consent and starts a background looper thread. On consent, onActivityResult
 * plays a shutter sound, registers ProjectionCallback and builds a virtual display that mirrors
 * the screen into an ImageReader. The first frame ImageSaver receives stops the projection and is
 * written as PNG or JPEG as the preferences choose; it may then open Records or a crop screen, and
 * the activity finishes. ProjectionCallback tears down the display and reader, OrientationListener
 * rebuilds them when the rotation changes, and every step shares the static projection and the
 * looper's handler.
 */
package com.valvolio.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class screenshotlollipop extends Activity {

    /**
     * Static, so every instance of this activity shares it; it is set in onActivityResult and
     * stopped by ImageSaver after the first frame.
     */
    private static MediaProjection projection;
    /**
     * Process-wide count of saved images that only feeds the log line, so it keeps growing across
     * activity instances.
     */
    private static int captureCount = 0;

    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;
    private Display display;
    private VirtualDisplay virtualDisplay;
    /**
     * Stays null until the background thread runs; the projection callback, virtual display and
     * image listener all post to it.
     */
    private Handler handler;
    private int screenDensity;
    /**
     * Both are set in setUpVirtualDisplay and size the bitmap in ImageSaver, so they must match
     * the reader's current dimensions.
     */
    private int screenWidth;
    private int screenHeight;

    private OrientationListener orientationListener;
    /**
     * Starts at 0, so the first orientation event rebuilds the display if the device already sits
     * in another rotation, e.g. rotation 1.
     */
    private int lastRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectionManager = (MediaProjectionManager) getSystemService(
                MEDIA_PROJECTION_SERVICE);

        // The consent dialog is asynchronous, and its answer arrives in onActivityResult under
        // request code 100.
        requestCapturePermission();

        // Background looper thread on which the capture callbacks run
        new Thread() {
            @Override
            public void run() {
                // Handler() binds to the calling thread's looper, so prepare must come first or
                // the constructor throws.
                Looper.prepare();

                handler = new Handler();

                Looper.loop();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The background looper ends with the activity.
        if (handler != null) {
            // quitSafely still runs messages already due, such as a queued teardown, before the
            // thread ends.
            handler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    private void playShutterSound() {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The sound is on by default and plays only when the "mbSound" preference is true.
            boolean shuttersound = prefs.getBoolean("mbSound", true);
            if (shuttersound) {
                MediaPlayer shutterplayer = MediaPlayer.create(screenshotlollipop.this, R.raw.camera);
                // Each shot creates its own player, and releasing it on completion frees it once
                // the sound ends.
                shutterplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        finished.release();
                    }
                });
                shutterplayer.start();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the request code passed in requestCapturePermission.
        if (requestCode == 100) {

            projection = projectionManager.getMediaProjection(resultCode, data);

            // This is null when the user declines capture: nothing is set up, the shot ends and
            // the screen closes.
            if (projection != null) {

                try {
                    Thread.sleep(500);
                    playShutterSound();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                screenDensity = getResources().getDisplayMetrics().densityDpi;
                display = getWindowManager().getDefaultDisplay();
                // The callback must be registered before the virtual display is created.
                projection.registerCallback(new ProjectionCallback(), handler);
                setUpVirtualDisplay();

                // Without orientation sensing the display keeps the size it was first built with.
                orientationListener = new OrientationListener(this);
                if (orientationListener.canDetectOrientation())
                    orientationListener.enable();
            } else {
                // capturePending is cleared on every path that ends the activity: decline, saved
                // frame and failed save.
                FileUtils.capturePending = false;
                finish();
            }
        }
    }

    private void requestCapturePermission() {
        startActivityForResult(
                projectionManager.createScreenCaptureIntent(),
                100
        );
    }

    private void setUpVirtualDisplay() {
        Point screenSize = new Point();
        // getSize reports the size in the current orientation, so width and height swap after a
        // rotation, and OrientationListener calls this method again.
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        // With two buffers, acquireLatestImage can skip an older frame while a newer one is held.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

        virtualDisplay = projection.createVirtualDisplay("screencap", screenWidth, screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(), null, handler);

        // Frames are delivered on the handler thread, not the UI thread.
        imageReader.setOnImageAvailableListener(new ImageSaver(), handler);
    }

    private class ProjectionCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            Log.e("ScreenCapture","stopping projection.");

            // Queues the teardown behind work already on the looper, such as an onImageAvailable
            // call that is still running.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) virtualDisplay.release();
                    // The listener is detached before closing so that no further frame callbacks
                    // reach a closed reader.
                    if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                    if (imageReader != null) imageReader.close();
                    if (orientationListener != null) orientationListener.disable();
                    projection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }

    private class ImageSaver implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {

            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Image image = null;

            try {
                // This is null when no new frame is ready, and then the call does nothing.
                image = imageReader.acquireLatestImage();

                if (image != null) {

                    // Stopping after the first frame makes this a single capture.
                    // ProjectionCallback.onStop then releases the virtual display, detaches this
                    // listener and closes the reader.
                    if (projection != null) {
                        projection.stop();
                    }

                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image; e.g. width 1080, pixelStride 4 and
                    // rowStride 4352 give 32 bytes of padding, so the bitmap is 1080 + 32/4 = 1088
                    // pixels wide.
                    int rowPadding = rowStride - pixelStride * screenWidth;

                    bitmap = Bitmap.createBitmap(
                            screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888
                    );

                    // copyPixelsFromBuffer reads the rows exactly as they are laid out, padding
                    // included, which is why the bitmap width above counts the padding pixels.
                    bitmap.copyPixelsFromBuffer(buffer);

                    // Read the settings the save uses
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // get the target dir
                    String dir = prefs.getString("directoryApp", Environment.getExternalStorageDirectory().getPath() + "/screenshots/");
                    // The values 0 and 1 (1 is the default) save a lossless PNG, and any other
                    // value saves a JPEG at quality 85.
                    int saveFormat = prefs.getInt("mSaveas", 1);
                    boolean shake = prefs.getBoolean("mbShake", false);
                    boolean shownot = prefs.getBoolean("mbNotifs", true);
                    boolean crop = prefs.getBoolean("mbAutoCrop", false);
                    boolean after = prefs.getBoolean("mbAfter", false);

                    // SAVE THE IMAGE
                    String path;
                    if (saveFormat == 1 || saveFormat == 0) {
                        path = FileUtils.uniqueFileName(dir, "screenshot_", ".png");
                        fos = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } else {
                        path = FileUtils.uniqueFileName(dir, "screenshot_", ".jpg");
                        fos = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    }
                    captureCount++;

                    Log.e("screenshotlollipop", "captured image: "+ captureCount);

                    // The success toast shows only when notifications are on and the "mbShake"
                    // option is off.
                    if (shownot && !shake)
                        Toast.makeText(getApplication(), getResources().getString(R.string.successcap) + "\n" + path, Toast.LENGTH_LONG).show();

                    if (after) {
                        // Both this screen and the crop screen below can open for the same shot;
                        // NEW_TASK is needed because they start from the application context.
                        Intent intent = new Intent(getBaseContext(), Records.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(intent);
                    }

                    if (crop) {
                        Intent intent = new Intent(getBaseContext(), CropImage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("image-path", path);
                        intent.putExtra("scale", false);
                        intent.putExtra("aspectX", 0);
                        intent.putExtra("aspectY", 0);
                        getApplication().startActivity(intent);
                    }

                    FileUtils.capturePending = false;
                    // The activity finishes once a frame is saved; a failed save closes it too.
                    screenshotlollipop.this.finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, a failed file write included, shows the error toast and ends the
                // activity without a saved path.
                Toast.makeText(getApplication(), R.string.error_saving_image, Toast.LENGTH_LONG).show();
                FileUtils.capturePending = false;
                screenshotlollipop.this.finish();
            } finally {
                // These run on every path: the stream is closed, the bitmap memory is freed, and
                // the image goes back to the reader, which holds at most two.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }
            }
        }
    }

    private class OrientationListener extends OrientationEventListener {

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The listener acts on the display's quarter-turn rotation rather than the sensor's
            // degree value, so it rebuilds only when the screen actually rotates, not on every
            // sensor tick.
            final int rotation = display.getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                try {
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    if (imageReader != null)
                        imageReader.setOnImageAvailableListener(null, null);

                    // This replaces imageReader and virtualDisplay with new ones sized to the
                    // rotated screen, and the new reader gets a fresh ImageSaver.
                    setUpVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
