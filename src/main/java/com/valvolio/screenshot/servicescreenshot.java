/*
 * Takes screenshots on request from a bound client, a shake, the camera button, a delayed post or
 * a floating overlay button, and every one of these paths ends in takeScreenshot. On API 21 and
 * above that method starts the screenshotlollipop activity and a worker thread waits for
 * FileUtils.capturePending to clear; below API 21 it runs screencap or screenshot through su, or
 * calls the native library, then rotates, channel-swaps and re-encodes the capture into the static
 * directory. Preferences are reloaded from the default SharedPreferences before each shot. The
 * flags shotInProgress and overlayHidden tie shot completion to shake suppression and to restoring
 * the overlay. ServiceBinder forwards the client interface to these methods.
 */
package com.valvolio.screenshot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class servicescreenshot extends Service implements ShakeListener {
    static {
        // Runs once when the class is initialised, before any native method below can be called;
        // if the library cannot be loaded, class initialisation fails and the service cannot be
        // created.
        System.loadLibrary("rawscreenshot");
    }

    /**
     * Used to probe for the screencap and screenshot binaries before choosing a capture route.
     */
    private boolean fileExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * These are implemented in the rawscreenshot library; the Java side only calls them, and for
     * myMethod it compares the returned string with "1", "2" and "Failed to Open Bitmap".
     */
    public native String flipImage();

    public native String forceInvertColor();

    public native String colorNormal();

    public native String getLastShotName();

    public native String noFlipImage();

    public native String getLastTitle();

    /**
     * takeScreenshot passes a directory plus a "screenshot_" file prefix, not a bare directory;
     * the returned int is never read.
     */
    public native int setOutputDirectory(String path);

    public native String StandardMethod();

    public native String myMethod();

    /**
     * Created once per service instance and returned from every onBind call.
     */
    private final IBinder binder = new servicescreenshot.ServiceBinder(this);
    boolean invertColor = false;
    boolean notifEnabled = true;
    boolean autoCrop = false;
    boolean flipEnabled = false;
    boolean soundEnabled = true;
    int interval = 3;
    /**
     * 0 and 1 both produce PNG files and 2 produces JPEG; any other value makes processFile and
     * the native branch skip conversion entirely.
     */
    int saveFormat = 1;
    private RemoteViews remoteViews;
    private Notification notification;
    private NotificationManager notificationManager;
    boolean shakeEnabled = false;
    boolean openAfter = false;
    boolean forceFrameBuffer = false;
    Handler delayHandler = new Handler();
    boolean initialized = false;
    boolean recording = false;
    /**
     * Set at the start of takeScreenshot and cleared either in its finally block below API 21 or
     * by the waiting thread on API 21 and above; onShake ignores shakes while it is true.
     */
    boolean shotInProgress = false;
    LinearLayout overlayView = null;
    /**
     * Set only by the overlay's shot button; whichever code ends the shot clears it and shows the
     * overlay again.
     */
    boolean overlayHidden = false;
    private long lastShotTime = 0L;
    private Handler shotHandler;
    float lastAccelX = 0.0F;
    float lastAccelY = 0.0F;
    /**
     * These three describe the last saved capture; lastShotPath appears in the success toast and
     * is handed to the crop screen.
     */
    String lastTitle = "";
    String lastShotPath = "";
    String lastMimeType = "";
    Object lock = new Object();

    @Override
    public void onMotion(float x, float y, float z) {
    }

    @Override
    public void onShake(float force) {
        // A shake that arrives while a capture is still running is dropped rather than queued.
        if (!this.shotInProgress) {
            this.lastShotTime = System.currentTimeMillis();
            this.takeScreenshot();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("TAG", "onBind-> servicescreenshot");
        return this.binder;
    }

    /**
     * Fetches the manager lazily and posts under id 1515 only once buildNotification has created a
     * notification; stopRecording cancels the same id.
     */
    public void updateNotification() {
        try {
            if (this.notificationManager == null) {
                this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            if (this.notification != null) {
                this.notificationManager.notify(1515, this.notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The RemoteViews is built once and its two texts are reset on every call, while the
     * Notification itself is created only when none exists. It auto-cancels and a tap opens the
     * stoprecorder activity.
     */
    public void buildNotification() {
        try {
            if (this.remoteViews == null) {
                this.remoteViews = new RemoteViews(this.getPackageName(), R.layout.statusbar);
                this.remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_service);
            }

            this.remoteViews.setTextViewText(R.id.trackname, this.getString(R.string.notiftitle));
            this.remoteViews.setTextViewText(R.id.artistalbum, this.getString(R.string.notifdescription));
            if (this.notification == null) {
                this.notification = new Notification();
                this.notification.contentView = this.remoteViews;
                this.notification.flags = Notification.FLAG_AUTO_CANCEL;
                this.notification.icon = R.drawable.icon_service;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, stoprecorder.class), 0);
                this.notification.contentIntent = pendingIntent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    SharedPreferences prefs;
    public static String directory = Environment.getExternalStorageDirectory().getPath() + "/screenshots/";

    /**
     * Also overwrites the static directory, so every user of servicescreenshot.directory sees the
     * stored value. Names are built by plain concatenation, so a stored directory must end with a
     * separator, as the default does.
     */
    private void loadPreferences() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        directory = this.prefs.getString("directoryApp", Environment.getExternalStorageDirectory().getPath() + "/screenshots/");
        this.invertColor = this.prefs.getBoolean("mbInvertColor", false);
        this.shakeEnabled = this.prefs.getBoolean("mbShake", false);
        this.notifEnabled = this.prefs.getBoolean("mbNotifs", true);
        this.autoCrop = this.prefs.getBoolean("mbAutoCrop", false);
        this.flipEnabled = this.prefs.getBoolean("mbFlip", false);
        this.interval = this.prefs.getInt("mIinterval", 5);
        this.saveFormat = this.prefs.getInt("mSaveas", 1);
        this.soundEnabled = this.prefs.getBoolean("mbSound", true);
        this.openAfter = this.prefs.getBoolean("mbAfter", false);
        this.forceFrameBuffer = this.prefs.getBoolean("mbForceFrameBuffer", false);
    }

    /**
     * Does nothing if ShakeController reports no shake support; recording then stays false and no
     * notification is posted.
     */
    private void startRecording() {
        if (ShakeController.isAvailable(this)) {
            this.recording = true;
            this.lastShotTime = System.currentTimeMillis();
            ShakeController.start(this);
            this.buildNotification();
            this.updateNotification();
        }

    }

    /**
     * Both branches stop the controller and clear shakeEnabled, but only an active controller's
     * branch removes the status-bar notification. The cleared flag is not written to preferences
     * here; disableShake saves it afterwards.
     */
    private void stopRecording() {
        if (ShakeController.isActive()) {
            this.recording = false;
            ShakeController.stop();
            this.shakeEnabled = false;
            if (this.notification != null) {
                try {
                    NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(1515);
                    this.notificationManager.cancel(1515);
                    this.notificationManager.cancelAll();
                    this.notification = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.recording = false;
            ShakeController.stop();
            this.shakeEnabled = false;
        }

    }

    /**
     * The preference is saved before starting or stopping. If prefs has not been loaded yet by
     * initSensor or takeScreenshot, the save throws inside saveShakePref, is printed, and nothing
     * is stored.
     */
    public void setShakeEnabled(boolean enabled) {
        this.shakeEnabled = enabled;
        this.saveShakePref();
        if (this.shakeEnabled) {
            this.startRecording();
        } else {
            this.stopRecording();
        }

    }

    public void setForceFrameBuffer(boolean enabled) {
        this.forceFrameBuffer = enabled;
        this.saveForceFrameBufferPref();
    }

    public void setNormalColor() {
        this.colorNormal();
    }

    public void setInvertColor() {
        this.forceInvertColor();
    }

    public void setFlip() {
        this.flipImage();
    }

    public void setNoFlip() {
        this.noFlipImage();
    }

    /**
     * The delay is in milliseconds and is handed unchanged to Handler.postDelayed.
     */
    public void takeShotAfter(long delay) {
        Log.v("serviceTakeScreenShot", "Shot asked in: " + String.valueOf(delay));
        this.takeShotDelayed(delay);
    }

    BroadcastReceiver receiver;

    /**
     * The initialized guard means repeated calls from clients load preferences, start shake
     * detection and register the camera-button receiver only once. Later preference changes reach
     * shakes only through setShakeEnabled or the reload inside takeScreenshot.
     */
    public void initSensor() {
        if (!this.initialized) {
            this.loadPreferences();
            if (this.shakeEnabled) {
                this.startRecording();
            }

            this.initialized = true;
            Log.v("SCREENSHOT_SERVICE", "serviceInitSensor");

            try {
                IntentFilter filter = new IntentFilter("android.intent.action.CAMERA_BUTTON");
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // Any exception from the shot is swallowed here so a failed capture
                            // cannot escape from the broadcast callback.
                            servicescreenshot.this.requestShot();
                        } catch (Exception e) {
                        }

                    }
                };
                this.registerReceiver(receiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        // The camera-button receiver that initSensor registered goes with the service.
        if (this.receiver != null) {
            // The receiver is null unless initSensor ran, so a service that was never initialised
            // skips the unregister.
            this.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    public boolean isShakeEnabled() {
        return this.shakeEnabled;
    }

    public void saveShakePref() {
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("mbShake", this.shakeEnabled);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveForceFrameBufferPref() {
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("mbForceFrameBuffer", this.forceFrameBuffer);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * stopRecording clears shakeEnabled first, so the value saved afterwards is false.
     */
    public void disableShake() {
        this.stopRecording();
        this.saveShakePref();
    }

    private boolean hasOverlay() {
        return this.overlayView != null;
    }

    WindowManager windowManager;
    WindowManager.LayoutParams overlayParams;
    Button settingsButton;
    Button shotButton;

    /**
     * With true it builds and adds the overlay only if none exists, so a second call is a no-op.
     * With false it removes the view and sets overlayView to null, which is also what hasOverlay
     * reports.
     */
    private void showOverlay(boolean flag)
    {
        if (flag) {
            if (overlayView == null)
            {
                // The overlay wraps its content, sits at the top-left, is translucent and never
                // takes focus, so input still reaches the app underneath.
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
                overlayView = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_shot, null);
                windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(overlayView, overlayParams);
                settingsButton = (Button)overlayView.findViewById(R.id.btnSettings);
                // 170 of 255 leaves the button background partly see-through.
                settingsButton.getBackground().setAlpha(170);
                settingsButton.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40L);
                        Intent intent = new Intent(getBaseContext(), main.class);
                        // A service has no task of its own to start an activity in.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    });
                settingsButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view)
                    {
                        // A long press on either button only hides the overlay; the service and
                        // the shake setting are untouched.
                        showOverlay(false);
                        return true;
                    }

                    });
                shotButton = (Button)overlayView.findViewById(R.id.btnShot);
                shotButton.getBackground().setAlpha(170);
                shotButton.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40L);
                        // The backgrounds are made fully transparent before the view is removed. A
                        // later showOverlay(true) inflates a fresh layout, so the next overlay
                        // starts again at alpha 170.
                        shotButton.getBackground().setAlpha(0);
                        settingsButton.getBackground().setAlpha(0);
                        if (overlayView != null)
                            showOverlay(false);
                        Runnable shot = new Runnable() {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    // wait until the overlay is gone so it is not captured
                                    while (overlayView != null) Thread.sleep(50L);
                                }
                                catch (InterruptedException exc)
                                {
                                    exc.printStackTrace();
                                }
                                // The capture runs on the handler's thread, the same one that
                                // handled the click.
                                takeScreenshot();
                            }

                            }
;
                        // Setting overlayHidden makes takeScreenshot show the overlay again after
                        // the shot.
                        overlayHidden = true;
                        // The handler is bound to the thread running this click, so the runnable
                        // runs on that thread, 1.5 s later, without holding it meanwhile.
                        shotHandler = new Handler();
                        shotHandler.postDelayed(shot, 1500L);
                    }

                    });
                shotButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view)
                    {
                        showOverlay(false);
                        return true;
                    }

                    });
            }
        } else
        if (overlayView != null)
        {
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
            overlayView = null;
        }
    }

    private void playShutterSound() {
        try {
            if (this.soundEnabled) {
                MediaPlayer player = MediaPlayer.create(this, R.raw.camera);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        finished.release();
                    }
                });
                player.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Counts up from 1 until the name is free, with no upper bound. The pattern "#######000000"
     * pads to at least six digits, so the first try is basedir + "shot_000001.png"; if that
     * exists, the next try is "shot_000002.png", and so on.
     */
    private String uniqueFileName(String basedir, String prefix, String extension) {
        int counter = 1;
        String base = basedir + prefix;
        String number = (new DecimalFormat("#######000000")).format(counter);
        String path = base + "_" + number + extension;
        boolean exists = (new File(path)).exists();

        while (exists) {
            ++counter;
            base = basedir + prefix;
            number = (new DecimalFormat("#######000000")).format(counter);
            path = base + "_" + number + extension;
            exists = (new File(path)).exists();
        }

        return path;
    }

    /**
     * delayHandler was created when the service object was constructed, so the delayed shot runs
     * on that thread's looper.
     */
    void takeShotDelayed(long delay) {
        this.delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                servicescreenshot.this.takeScreenshot();
            }
        }, delay);
    }

    void requestShot() {
        this.takeScreenshot();
    }

    /**
     * Parses the legacy string form of the SDK level; a parse failure is treated as below 14.
     */
    public static boolean supportsApi14() {
        try {
            int sdk = Integer.parseInt(Build.VERSION.SDK);
            if (sdk < 14) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always false below API 14. Otherwise it is true when the manufacturer or device string
     * contains "amsung"; the only use is choosing which button hint the failure toast shows.
     */
    public static boolean isSamsungDevice() {
        boolean isSamsung = false;

        try {
            int sdk = Integer.parseInt(Build.VERSION.SDK);
            String manufacturer = Build.MANUFACTURER;
            String device = Build.DEVICE;
            if (sdk < 14) {
                return isSamsung;
            }

            isSamsung = manufacturer.contains("amsung") || device.contains("amsung");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSamsung;
    }

    // swaps the red and blue channels of every pixel
    public static Bitmap invertColors(Bitmap source) {
        // The result is a new bitmap with the source's size and config; the source is neither
        // changed nor recycled, and the pixels are copied one getPixel/setPixel call at a time.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        int height = source.getHeight();
        int width = source.getWidth();

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int pixel = source.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Alpha and green stay where they are while red and blue trade places; for example
                // ARGB (255, 10, 20, 30) becomes (255, 30, 20, 10).
                int swapped = Color.argb(alpha, blue, green, red);
                result.setPixel(x, y, swapped);
            }
        }

        return result;
    }

    /**
     * Turns a capture file at sourcePath into the final file in directory and records its path,
     * title and MIME type. Formats 0 and 1 only rename the file when neither flip nor colour swap
     * is on, and otherwise decode, transform and rewrite it as PNG; format 2 always decodes and
     * writes JPEG at quality 95. After any conversion the source file is deleted, and any
     * exception is printed, leaving the last* fields as far as they got.
     */
    private void processFile(String sourcePath) {
        try {
            switch (this.saveFormat) {
                case 0: {
                    // The new name comes from this class's uniqueFileName, so it is "shot_" plus a
                    // padded counter inside directory.
                    this.lastShotPath = this.uniqueFileName(directory, "shot", ".png");
                    this.lastTitle = (new File(sourcePath)).getName();
                    this.lastMimeType = "image/png";
                    if (!this.flipEnabled && !this.invertColor) {
                        (new File(sourcePath)).renameTo(new File(this.lastShotPath));
                        this.lastTitle = "screenshot";
                        this.lastMimeType = "image/png";
                    } else {
                        FileInputStream input = new FileInputStream(sourcePath);
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        if (this.flipEnabled) {
                            Matrix matrix = new Matrix();
                            // A 180-degree turn, applied through createBitmap, turns the image
                            // upside down, mirroring it on both axes; for example pixel (0,0) of a
                            // 100x50 image ends up at (99,49).
                            matrix.postRotate(-180.0F);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        }

                        if (this.invertColor) {
                            bitmap = invertColors(bitmap);
                        }

                        FileOutputStream output = new FileOutputStream(this.lastShotPath);
                        // Quality 100 is passed, but PNG is lossless and Android ignores the
                        // quality hint for it.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.close();
                        this.lastTitle = "screenshot";
                        this.lastMimeType = "image/png";
                        (new File(sourcePath)).delete();
                        bitmap.recycle();
                    }
                    break;
                }
                case 1: {
                    this.lastShotPath = this.uniqueFileName(directory, "shot", ".png");
                    this.lastTitle = (new File(sourcePath)).getName();
                    this.lastMimeType = "image/bmp";
                    if (!this.flipEnabled && !this.invertColor) {
                        (new File(sourcePath)).renameTo(new File(this.lastShotPath));
                        this.lastTitle = "screenshot";
                        this.lastMimeType = "image/png";
                    } else {
                        FileInputStream input = new FileInputStream(sourcePath);
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        if (this.flipEnabled) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(-180.0F);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        }

                        if (this.invertColor) {
                            bitmap = invertColors(bitmap);
                        }

                        FileOutputStream output = new FileOutputStream(this.lastShotPath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.close();
                        this.lastTitle = "screenshot";
                        this.lastMimeType = "image/png";
                        (new File(sourcePath)).delete();
                        bitmap.recycle();
                    }
                    break;
                }
                case 2: {
                    // JPEG always needs a re-encode, so this case has no rename shortcut.
                    this.lastShotPath = this.uniqueFileName(directory, "shot", ".jpg");
                    this.lastTitle = (new File(this.lastShotPath)).getName();
                    this.lastMimeType = "image/jpg";
                    FileInputStream input = new FileInputStream(sourcePath);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    if (this.flipEnabled) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-180.0F);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }

                    if (this.invertColor) {
                        bitmap = invertColors(bitmap);
                    }

                    FileOutputStream output = new FileOutputStream(this.lastShotPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
                    output.close();
                    this.lastTitle = "screenshot";
                    this.lastMimeType = "image/jpg";
                    (new File(sourcePath)).delete();
                    bitmap.recycle();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks a shot in progress, reloads preferences and chooses a capture route: the
     * screenshotlollipop activity on API 21 and above, otherwise screencap, then screenshot, both
     * through su, and finally the native library. Results "1" and "2" count as success and lead to
     * the toast, Records and crop steps; any other result leads to the failure toasts.
     */
    public void takeScreenshot() {
        try {
            this.shotInProgress = true;
            Log.v("takeScreenshotNow", "Now shot!");
            // Reloading here lets every shot use settings changed since the service started,
            // including a new directory.
            this.loadPreferences();
            // The native library gets its output prefix before a route is picked, although the two
            // shell routes replace it with a fixed path.
            this.setOutputDirectory(directory + "screenshot_");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Intent intent = new Intent(this.getBaseContext(), screenshotlollipop.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // screenshotlollipop clears the flag once it has saved a frame.
                FileUtils.capturePending = true;
                // The activity is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added just above.
                this.getApplication().startActivity(intent);
                // Polls FileUtils.capturePending every 200 ms until it turns false, then ends the shot as
                // the finally block below does under API 21.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run()
                    {
                        while (FileUtils.capturePending)
                            try
                            {
                                Thread.sleep(200L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        // The reset is posted to delayHandler so that showOverlay runs on the
                        // handler's thread and not on this worker thread.
                        delayHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                shotInProgress = false;
                                if (overlayHidden) {
                                    overlayHidden = false;
                                    showOverlay(true);
                                }
                            }
                        });
                    }

                });
                thread.start();
                // Returning still runs the finally block, but its SDK check leaves the reset to
                // the waiting thread.
                return;
            }
            String result;
            // screencap is preferred whenever it exists, unless the user has forced the native
            // frame-buffer route.
            if (fileExists("/system/bin/screencap") && !forceFrameBuffer)
            {
                playShutterSound();
                setOutputDirectory("/sdcard/screenshots/screenshot_");
                // This name comes from FileUtils, not from this class's uniqueFileName, and it
                // uses the "screenshot_" prefix; processFile later moves the file to a "shot_"
                // name.
                String shotPath = FileUtils.uniqueFileName(directory, "screenshot_", ".png");
                // quote the path so the root shell treats it as a single argument
                String quotedPath = "'" + shotPath.replace("'", "'\\''") + "'";
                // Commands go to the root shell through its stdin; the trailing exit lets waitFor
                // return once the capture command has finished.
                Process process = Runtime.getRuntime().exec("su", null, null);
                DataOutputStream outputSu = new DataOutputStream(process.getOutputStream());
                outputSu.writeBytes("/system/bin/screencap -p " + quotedPath + "\n");
                outputSu.writeBytes("exit\n");
                outputSu.flush();
                outputSu.close();
                process.waitFor();
                // Success is judged only by whether the output file exists, since the shell's exit
                // status is not read.
                if ((new File(shotPath)).exists())
                {
                    result = "1";
                    processFile(shotPath);
                } else
                {
                    result = "3";
                }
            } else
            if (fileExists("/system/bin/screenshot") && !forceFrameBuffer)
            {
                playShutterSound();
                setOutputDirectory("/sdcard/screenshots/screenshot_");
                // Same flow as the screencap route, but with the older screenshot binary and a
                // "shot_" prefix for the raw file.
                String shotPath = FileUtils.uniqueFileName(directory, "shot_", ".png");
                // quote the path so the root shell treats it as a single argument
                String quotedPath = "'" + shotPath.replace("'", "'\\''") + "'";
                Process process = Runtime.getRuntime().exec("su", null, null);
                OutputStream outputSu = new DataOutputStream(process.getOutputStream());
                outputSu.write(("/system/bin/screenshot -p " + quotedPath).getBytes("ASCII"));
                outputSu.flush();
                outputSu.close();
                process.waitFor();
                if ((new File(shotPath)).exists())
                {
                    result = "1";
                    processFile(shotPath);
                } else
                {
                    result = "3";
                }
            } else
            {
                // StandardMethod's return value is ignored; only myMethod's string decides
                // success. "1" or "2" counts as a capture, and only "2" allows the red-blue swap.
                StandardMethod();
                result = myMethod();
                if (result.compareTo("1") == 0 || result.compareTo("2") == 0)
                {
                    try
                    {
                        switch (saveFormat)
                        {
                            // Format 0 keeps the native library's own file and title unchanged,
                            // labelled as BMP.
                            case 0:
                                lastTitle = getLastTitle();
                                lastShotPath = getLastShotName();
                                lastMimeType = "image/bmp";
                                break;

                            case 1:
                                lastShotPath = uniqueFileName(directory, "shot", ".png");
                                FileInputStream pngInput = new FileInputStream(getLastShotName());
                                Bitmap bitmap = BitmapFactory.decodeStream(pngInput);
                                pngInput.close();
                                if (flipEnabled)
                                {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(-180F);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                                }
                                if (result.compareTo("2") == 0 && invertColor)
                                    bitmap = invertColors(bitmap);
                                FileOutputStream pngOutput = new FileOutputStream(lastShotPath);
                                // Unlike processFile, this route writes PNG at a 95 hint and JPEG
                                // at 85.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 95, pngOutput);
                                pngOutput.flush();
                                pngOutput.close();
                                lastTitle = "screenshot";
                                lastMimeType = "image/png";
                                (new File(getLastShotName())).delete();
                                bitmap.recycle();
                                break;

                            case 2:
                                lastShotPath = uniqueFileName(directory, "shot", ".jpg");
                                FileInputStream jpgInput = new FileInputStream(getLastShotName());
                                Bitmap jpgBitmap = BitmapFactory.decodeStream(jpgInput);
                                jpgInput.close();
                                if (flipEnabled)
                                {
                                    Matrix jpgMatrix = new Matrix();
                                    jpgMatrix.postRotate(-180F);
                                    jpgBitmap = Bitmap.createBitmap(jpgBitmap, 0, 0, jpgBitmap.getWidth(), jpgBitmap.getHeight(), jpgMatrix, false);
                                }
                                if (result.compareTo("2") == 0 && invertColor)
                                    jpgBitmap = invertColors(jpgBitmap);
                                FileOutputStream jpgOutput = new FileOutputStream(lastShotPath);
                                jpgBitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpgOutput);
                                jpgOutput.flush();
                                jpgOutput.close();
                                lastTitle = "screenshot";
                                lastMimeType = "image/jpg";
                                (new File(getLastShotName())).delete();
                                jpgBitmap.recycle();
                                break;

                            default:
                                break;
                        }
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
            // Every route that did not report "1" or "2" ends here, including a missing file from
            // the shell routes, which sets "3".
            if (result.compareTo("1") != 0 && result.compareTo("2") != 0)
            {
                if (result.compareTo("Failed to Open Bitmap") == 0)
                    Toast.makeText(getApplication(), "Can't access data... Are you USB plugged?", Toast.LENGTH_LONG).show();
                else
                {
                    // Before showing the root hint, it tries to start a platform capture service
                    // by action; startService returns null when no such service exists, and only
                    // then does the toast appear.
                    Intent intent1 = new Intent("com.sec.android.app.screencapture.capture");
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (startService(intent1) == null)
                    {
                        // The hint names a key combination chosen by isSamsungDevice, then
                        // supportsApi14, and it is left out below API 14.
                        String message = "Error\nIt seems your device is not rooted\nScreenshot only works on rooted devices." + (isSamsungDevice() ? "\n\nTry to hold down the Home button and Power button for about 2 seconds to take a screenshot" : supportsApi14() ? "\n\nTry to hold down the Volume Down button and Power button for about 1 second to take a screenshot" : "");
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            {
                // The path toast is shown only when notifications are enabled and shake mode is
                // off.
                if (notifEnabled && !shakeEnabled)
                    Toast.makeText(getApplication(), getResources().getString(R.string.successcap) + "\n" + lastShotPath, Toast.LENGTH_LONG).show();
                // Opening Records and auto-crop are independent, so both activities can be
                // launched after the same shot.
                if (openAfter)
                {
                    Intent intent2 = new Intent(getBaseContext(), Records.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent2);
                }
                if (autoCrop)
                {
                    Intent intent3 = new Intent(getBaseContext(), CropImage.class);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The crop screen gets the saved file's path, no scaling and a 0:0 aspect,
                    // which leaves the aspect free.
                    intent3.putExtra("image-path", lastShotPath);
                    intent3.putExtra("scale", false);
                    intent3.putExtra("aspectX", 0);
                    intent3.putExtra("aspectY", 0);
                    getApplication().startActivity(intent3);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // On API 21 and above the waiting thread started above does this once the frame is
            // saved.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                shotInProgress = false;
                if (overlayHidden)
                {
                    overlayHidden = false;
                    showOverlay(true);
                }
            }
        }
    }

    /**
     * Each binder method forwards to the service method of the same name.
     */
    static class ServiceBinder extends IServiceScreenshot.Stub {
        /**
         * Held weakly so a binder that a client still references does not keep the service object
         * alive on its own.
         */
        WeakReference<servicescreenshot> serviceRef;

        ServiceBinder(servicescreenshot service) {
            this.serviceRef = new WeakReference<>(service);
        }

        /**
         * Declared by the interface but has no body; capture is started through requestShot or
         * takeShotAfter.
         */
        @Override
        public void startCapture() throws RemoteException {
        }

        @Override
        public void setShakeEnabled(boolean enabled) throws RemoteException {
            this.serviceRef.get().setShakeEnabled(enabled);
        }

        @Override
        public void setNormalColor() throws RemoteException {
            this.serviceRef.get().setNormalColor();
        }

        @Override
        public void setInvertColor() throws RemoteException {
            this.serviceRef.get().setInvertColor();
        }

        @Override
        public void setFlip() throws RemoteException {
            this.serviceRef.get().setFlip();
        }

        @Override
        public void setNoFlip() throws RemoteException {
            this.serviceRef.get().setNoFlip();
        }

        @Override
        public void takeShotAfter(long delay) throws RemoteException {
            this.serviceRef.get().takeShotAfter(delay);
        }

        @Override
        public void requestShot() throws RemoteException {
            this.serviceRef.get().requestShot();
        }

        @Override
        public void initSensor() throws RemoteException {
            this.serviceRef.get().initSensor();
        }

        @Override
        public void disableShake() throws RemoteException {
            this.serviceRef.get().disableShake();
        }

        @Override
        public boolean isShakeEnabled() throws RemoteException {
            return this.serviceRef.get().isShakeEnabled();
        }

        @Override
        public void showOverlay(boolean show) throws RemoteException {
            // Forwards straight to the private overlay method; the outer class's private members
            // are reachable because this is a nested class.
            this.serviceRef.get().showOverlay(show);
        }

        @Override
        public boolean hasOverlay() throws RemoteException {
            return this.serviceRef.get().hasOverlay();
        }

        @Override
        public void setForceFrameBuffer(boolean enabled) throws RemoteException {
            this.serviceRef.get().setForceFrameBuffer(enabled);
        }
    }
}
