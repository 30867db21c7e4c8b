/*
 * These tests cover screenshotlollipop's capture flow under Robolectric. start writes the save
 * settings to default preferences, marks a capture as pending and launches the activity. answer
 * then replies to the capture request, either granted or declined, and capture pushes one frame
 * through the activity's reader and waits for the saved file. The granted test saves a JPEG and
 * then a PNG and checks which activities follow each save; the declined test checks that nothing
 * is written.
 */
package com.valvolio.screenshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** screenshotlollipop asks for capture and saves the first frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.ShadowFrame.class)
public class CaptureTest {

  /** The host's frame: one RGBA plane, which legacy graphics leaves out. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * The real Image behind this shadow, read for its width and height.
     */
    @RealObject Image image;

    @Implementation
    protected Image.Plane[] getPlanes() throws Exception {
      int w = image.getWidth();
      // ImagePlane is built by reflection with a row stride of w*4, a pixel stride of 4 and a
      // direct buffer of w*h*4 bytes; a 40x25 frame, for example, gets 4000 bytes.
      Object plane = ReflectionHelpers.callConstructor(Class.forName("android.media.ImageReader$ImagePlane"),
          ClassParameter.from(int.class, w * 4), ClassParameter.from(int.class, 4),
          ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(w * image.getHeight() * 4)));
      return new Image.Plane[] {(Image.Plane) plane};
    }
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ActivityController<screenshotlollipop> controller;

  private screenshotlollipop start(String dir, int format, boolean extras) {
    // format is stored as mSaveas (2 saves a .jpg and 1 a .png in these tests), and extras sets
    // both the after-shot flag and the auto-crop flag.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("directoryApp", dir).putInt("mSaveas", format)
        .putBoolean("mbAfter", extras).putBoolean("mbAutoCrop", extras).commit();
    // A capture is marked as pending; both tests check that the flag is cleared by the end.
    FileUtils.capturePending = true;
    controller = Robolectric.buildActivity(screenshotlollipop.class).setup();
    return controller.get();
  }

  /** The system's answer to the capture request: granted carries a projection token. */
  private static void answer(Activity activity, boolean granted) throws Exception {
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The request shows up both as a for-result start and as a plain start, and the two must be
    // the same intent.
    assertEquals(request, shadowOf(activity).getNextStartedActivity());
    Intent data = null;
    if (granted) {
      Binder binder = new Binder();
      Class<?> type = Class.forName("android.media.projection.IMediaProjection");
      // IMediaProjection is implemented with a dynamic proxy: asBinder returns the binder,
      // applyVirtualDisplayFlags returns its first argument, and every other method returns true,
      // -1 or null according to its return type.
      Object impl = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
        Class<?> r = m.getReturnType();
        if (m.getName().equals("asBinder")) return binder;
        if (m.getName().equals("applyVirtualDisplayFlags")) return a[0];
        return r == boolean.class ? (Object) true : r == int.class ? (Object) (-1) : r == long.class ? (Object) (-1L) : null;
      });
      // With the proxy attached, queryLocalInterface on this binder returns it directly, so the
      // projection calls stay in process.
      binder.attachInterface((android.os.IInterface) impl, type.getName());
      Bundle extras = new Bundle();
      // The projection binder goes into the result under this extra key.
      extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
      data = new Intent().putExtras(extras);
    }
    // A declined answer carries no data.
    shadowOf(activity).receiveResult(request, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
  }

  /** Posts one frame on the reader's surface and waits for the save on the capture thread. */
  private static File capture(Activity activity, File file) throws Exception {
    // imageReader is a private field of the activity, so it is read by reflection.
    ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
    Surface surface = reader.getSurface();
    // Locking and then posting an untouched canvas queues one frame on the reader's surface.
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
    // The loop polls up to 100 times at 50 ms, about 5 s in all, until the file has bytes and the
    // activity is finishing; the main looper is then drained so posted toasts and activity starts
    // run.
    for (int i = 0; i < 100 && !(file.length() > 0 && activity.isFinishing()); i++) Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idle();
    return file;
  }

  private static void assertMagic(File file, int... magic) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    for (int i = 0; i < magic.length; i++) assertEquals(file + " byte " + i, (byte) magic[i], bytes[i]);
  }

  @Test
  public void grantedSavesJpegThenPng() throws Exception {
    String dir = tmp.newFolder("shots").getPath() + "/";
    screenshotlollipop activity = start(dir, 2, true);
    answer(activity, true);
    // Both saves are numbered 000000, the first as .jpg and the second as .png.
    File jpg = capture(activity, new File(dir + "screenshot_000000.jpg"));
    assertMagic(jpg, 0xFF, 0xD8);
    assertTrue(ShadowToast.getTextOfLatestToast().contains(jpg.getPath()));
    Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // latest first
    assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
    assertEquals(jpg.getPath(), crop.getStringExtra("image-path"));
    Intent records = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Records.class.getName(), records.getComponent().getClassName());
    // The pending-capture flag is cleared once the shot is saved.
    assertFalse(FileUtils.capturePending);
    assertTrue(activity.isFinishing());
    // The handler runs on its own looper thread, and destroying the activity must let that thread
    // end within the 2 s join.
    Thread looper = ((Handler) ReflectionHelpers.getField(activity, "handler")).getLooper().getThread();
    controller.pause().stop().destroy();
    looper.join(2000);
    assertFalse(looper.isAlive());

    // The second run saves a PNG with both after-shot actions off.
    screenshotlollipop second = start(dir, 1, false);
    answer(second, true);
    File png = capture(second, new File(dir + "screenshot_000000.png"));
    assertMagic(png, 0x89, 0x50, 0x4E, 0x47);
    assertTrue(second.isFinishing());
    // With those actions off, neither the crop screen nor the records screen is started.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void declinedSavesNothingAndCloses() throws Exception {
    File dir = tmp.newFolder("shots");
    screenshotlollipop activity = start(dir.getPath() + "/", 2, true);
    answer(activity, false);
    // Any background work gets time to run before the test checks that nothing happened.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    // Declining the request leaves no reader created.
    assertNull(ReflectionHelpers.getField(activity, "imageReader"));
    assertEquals(0, dir.list().length);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    assertFalse(FileUtils.capturePending);
    assertTrue(activity.isFinishing());
  }
}
