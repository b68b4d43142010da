/*
 * Runs a lock screen that unlocks when the user holds a fingerprint-styled button for a stored
 * number of seconds, while the front camera preview feeds a face detection loop whose boxes are
 * drawn on an overlay. onCreateView wires the views, reads settings and registers the surface
 * callbacks; surfaceCreated opens the camera, surfaceChanged sizes the preview and the detection
 * buffers and starts the preview, and surfaceDestroyed releases the camera. Each preview frame
 * that arrives while no detection is pending is handed to a FaceDetectThread, which finds faces,
 * assigns tracking ids and posts the result back to the main thread. That posted task clears the
 * detecting flag so the next frame can start another pass. The countdown timer and the touch
 * listener share scanSeconds: the timer updates it on every tick and the release handler compares
 * it with the stored PIN value.
 */
package soltetec.unlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import audio.SoundCompletionListener;
import bcool.lockscreen.soltetec.faceunlockscreen.R;
import bcool.lockscreen.soltetec.faceunlockscreen.appdata.serviecs.LockerService;

import camera.CameraErrorCallback;
import camera.FaceOverlayView;
import dialog.DialogHelper;
import face.FaceData;
import settings.AppSettings;
import settings.SettingsManager;
import util.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Fragment that also serves as the preview surface callback and the camera frame callback, so all
 * camera state lives in its fields.
 */
public class FaceUnlockFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "MYTAG";
    /**
     * Size of both face arrays and the most faces the detector may report per frame.
     */
    private static final int MAX_FACES = 10;
    /**
     * frameCount is reset to zero when it reaches this value, which keeps the counter from
     * overflowing on long runs.
     */
    private static final int FRAME_INTERVAL = Integer.MAX_VALUE - 1000;
    /**
     * Smallest face box area, in preview pixels, that is kept as a face; smaller detections fill
     * their slot with an empty entry.
     */
    private static final int SIZE_LIMIT = 10000;
    /**
     * These four are static, so every instance of the fragment shares them and the latest
     * onCreateView overwrites them; the inner timer class reads them through these fields.
     */
    public static TextView statusText;
    public static LinearLayout scanBar;
    public static CountDownTimer scanTimer;
    public static TranslateAnimation scanAnimation;
    public SettingsManager settingsHelper = SettingsManager.getInstance();
    public FaceDetector faceDetector;
    public String cameraKey = "camera";
    /**
     * Next tracking id to hand out; it grows by one each time a detected face matches no recently
     * tracked face.
     */
    public int nextFaceId = 0;
    public int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public Camera camera;
    public int previewWidth, previewHeight;
    public int rotation;
    public int detectWidth;
    public int pixelCount;
    public int displayOrientation;
    public int frameCount = 0;
    public long startTime;
    public long lastFrameTime;
    public double fps;
    public Handler handler;
    /**
     * faces holds this frame's result per detector slot; trackedFaces keeps the previous entries
     * used to carry ids from frame to frame.
     */
    public FaceData[] faces;
    public FaceData[] trackedFaces;
    public FaceDetectThread detectThread = null;
    public int[] pixels;
    public byte[] grayBuffer;
    /**
     * True from the moment a frame is handed to a detection thread until its result has been
     * applied on the main thread.
     */
    public boolean detecting = false;
    public DialogHelper dialogHelper;
    public ImageView photoView;
    public SurfaceView surfaceView;
    public FaceOverlayView overlayView;
    public Button fingerButton;
    public SharedPreferences dataPrefs, settingsPrefs;
    public final CameraErrorCallback cameraErrorCallback = new CameraErrorCallback();
    public String pinCode;
    public int pinValue;
    public int soundOn, vibrationOn;
    public Vibrator vibrator;
    public MediaPlayer player;
    /**
     * Seconds elapsed in the current hold, written by ScanCountdown.onTick and compared with
     * pinValue when the finger is lifted.
     */
    public long scanSeconds;
    public LinearLayout resultLayout;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The locker service is stopped while this screen is shown and started again only on a
        // successful unlock, just before the activity finishes.
        getActivity().stopService(new Intent(getActivity(), LockerService.class));

        View rootView = inflater.inflate(R.layout.firstfragment_new, container, false);

        photoView = rootView.findViewById(R.id.Image_Photo);
        resultLayout = rootView.findViewById(R.id.result);

        // Moves the result layout above its siblings so it draws on top of them.
        resultLayout.bringToFront();


        settingsHelper.apply(AppSettings.load(getActivity()));

        dataPrefs = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;


        //for decide position is view
        if(dataPrefs.getInt("position",0)==0) {
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg1);
        }
        else if(dataPrefs.getInt("position",1)==1){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg2);}
        else if(dataPrefs.getInt("position",2)==2){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg3);}
        else if(dataPrefs.getInt("position",3)==3){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg4);}
        else if(dataPrefs.getInt("position",4)==4){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg5);}
        else if(dataPrefs.getInt("position",5)==5){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg6);}
        else if(dataPrefs.getInt("position",6)==6){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg7);}
        else if(dataPrefs.getInt("position",7)==7){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg8);}
        else if(dataPrefs.getInt("position",8)==8){
            Log.e("b","ddd");
            photoView.setImageResource(R.drawable.ibg9);}
        else photoView.setImageResource(R.drawable.ibg1);

        settingsPrefs.getInt("PASSWORD_ON", 0);
        pinCode = settingsPrefs.getString("LOCK_PIN_CODE", "3");
        // The PIN is a whole number of seconds, default 3; parseInt throws NumberFormatException
        // if the stored code is not a plain integer.
        pinValue = Integer.parseInt(pinCode);
        settingsPrefs.getString("DEFAULT_PIN_CODE", "5599");
        soundOn = settingsPrefs.getInt("SOUND_ON", 1);
        vibrationOn = settingsPrefs.getInt("VIBRATION_ON", 1);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        fingerButton = rootView.findViewById(R.id.fingerButton1);
        // The button takes a third of the screen height, e.g. 640 px on a 1920 px screen.
        fingerButton.setHeight(height / 3);

        scanBar = rootView.findViewById(R.id.scanningbar);
        statusText = rootView.findViewById(R.id.textView1);

        // to move the scanbar up and down we use a TranslationAnimation
        scanAnimation = new TranslateAnimation(0f, 0f, 0f, height / 3 - height / 20);
        scanAnimation.setDuration(1000L);
        scanAnimation.setFillAfter(true);
        // set the  scanning animation's Repeat count and patterns
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(Animation.REVERSE);
        // at last set the animation to be displayed
        scanBar.setAnimation(scanAnimation);

        fingerButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("WrongConstant")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressing starts a 30 second countdown that ticks each second; lifting decides
                // the outcome from how many seconds had passed.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scanTimer = new ScanCountdown(30000, 1000);
                        scanTimer.start();

                        scanBar.setVisibility(View.VISIBLE);
                        scanBar.startAnimation(scanAnimation);

                        statusText.setText("Scanning....");
                        fingerButton.setBackgroundResource(R.drawable.finger_new);

                        break;

                    case MotionEvent.ACTION_UP:
                        // The timer is cancelled first so scanSeconds no longer changes while it
                        // is compared.
                        scanTimer.cancel();

                        // Unlock happens only when the hold length in whole seconds equals the
                        // PIN; with the default of 3 the finger must be lifted while the bar shows
                        // green.
                        if (scanSeconds != pinValue) {
                            scanBar.setVisibility(View.GONE);
                            scanBar.clearAnimation();
                            fingerButton.setBackgroundResource(R.drawable.finger_new);
                            if (soundOn == 1) {
                                player = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.denied);
                                player.start();
                                player.setOnCompletionListener(new SoundCompletionListener());
                            }
                            statusText.setText("Access isDenied");
                            statusText.setTextColor(Color.RED);

                            // After one second the red denial message is replaced by the white
                            // prompt.
                            Handler myHandler = new Handler();
                            myHandler.postDelayed(new Runnable() {
                                public void run() {
                                    statusText.setTextColor(Color.WHITE);
                                    statusText.setText("Place your finger to unlock");
                                }
                            }, 1000);
                        } else {

                            if (soundOn == 1) {
                                MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.unlock_sound); // assign source
                                player.start();
                                // start playing sound
                                player.setOnCompletionListener(new SoundCompletionListener()); // callback method on completion of the sound
                            }
                            if (vibrationOn == 1) {
                                vibrator.vibrate(100); //on 100 ms
                            }
                            Intent callerintentdata = getActivity().getIntent();
                            String callerintentkeycode = callerintentdata
                                    .getStringExtra("sv");
                            // Restarts the locker service stopped in onCreateView, then closes the
                            // activity to reveal the device.
                            getActivity().startService(new Intent(getActivity(), LockerService.class));
                            getActivity().finish();
                        }
                        break;
                }
                // Returning false leaves the Button's own touch handling running as well.
                return false;
            }

        });

        dialogHelper = new DialogHelper();

        // A dialog is created only when the helper has none yet; onPause dismisses it and sets it
        // back to null.
        if (dialogHelper.dialog == null) {
            dialogHelper.dialog = new DialogHelper.AppDialog(getActivity());
        }
        surfaceView = rootView.findViewById(R.id.surfaceview);
        // Registers this fragment for surfaceCreated, surfaceChanged and surfaceDestroyed, which
        // drive the camera's whole lifecycle.
        surfaceView.getHolder().addCallback(this);

        overlayView = new FaceOverlayView(getActivity());
        // The overlay is added over the activity content with full width and half the screen
        // height.
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
        getActivity().addContentView(overlayView, param);

        // Created on the main thread, so tasks posted to it by the detection thread run on the
        // main thread.
        handler = new Handler();

        // Track faces
        faces = new FaceData[MAX_FACES];
        // Every slot is filled up front so the detection thread can call setFace on any index
        // without a null check.
        trackedFaces = new FaceData[MAX_FACES];
        for (int i = 0; i < MAX_FACES; i++) {
            faces[i] = new FaceData();
            trackedFaces[i] = new FaceData();
        }

        // A camera id kept in the saved state replaces the front-facing default before
        // surfaceCreated picks a camera.
        if (savedInstanceState != null) {
            cameraId = savedInstanceState.getInt(cameraKey,
                    Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // Only the animation is cancelled here; the camera is released in surfaceDestroyed.
            scanAnimation.cancel();
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void onPause() {
        if (dialogHelper.dialog != null) {
            dialogHelper.dialog.dismiss();
            dialogHelper.dialog = null;
        }

        try {
            scanAnimation.cancel();
        } catch (Exception e) {
            e.toString();
        }

        // The camera stays open while paused; only its preview stops, and onResume restarts it.
        if (camera != null)
            camera.stopPreview();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // camera is null once surfaceDestroyed has run, in which case surfaceChanged starts
            // the preview instead.
            if (camera != null) {
                // Clearing the flag lets the first new frame start detection, and resetting
                // frameCount restarts the FPS measurement.
                detecting = false;
                camera.startPreview();
                camera.setPreviewCallback(this);
                frameCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while a detection is running are dropped, so at most one new
        // detection thread is started per completed pass.
        if (detecting == false) {
            // startTime marks the first frame after each frameCount reset and is the base of the
            // FPS figure.
            if (frameCount == 0)
                startTime = System.currentTimeMillis();
            detecting = true;

            // The previous thread may still be finishing after posting its result, so it is joined
            // before a new thread reuses the shared buffers.
            if (detectThread != null && detectThread.isAlive()) {
                try {
                    detectThread.join();
                    detectThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            detectThread = new FaceDetectThread(handler, getActivity());
            detectThread.frameData = data;
            detectThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (holder.getSurface() == null) {
            return;
        }

        // The preview may not be running yet, so a failure to stop it is ignored.
        try {
            camera.stopPreview();
        } catch (Exception e) {

        }

        Camera.Parameters parameters = camera.getParameters();
        Activity activity = getActivity();

        List<Camera.Size> supportedSizes = parameters
                .getSupportedPreviewSizes();
        Camera.Size optimalSize = null;

        if (supportedSizes != null) {
            // Sizes count as matching when their width/height ratio is within 0.001 of the surface
            // ratio.
            double aspectTolerance = 0.001;
            // For a portrait surface of 1080 by 1920 the target is 0.5625, so a 1920 by 1080 size
            // (ratio 1.78) does not match and the fallback loop below chooses.
            double targetRatio = (float) width / height;
            double minDiff = Double.MAX_VALUE;

            // Try to find a preview size that matches the surface ratio and
            // whose height is closest to the shorter screen dimension
            for (Camera.Size supportedSize : supportedSizes) {
                double ratio = (double) supportedSize.width
                        / supportedSize.height;
                if (Math.abs(ratio - targetRatio) <= aspectTolerance) {
                    // Among matching sizes, the one whose height is nearest the shorter screen
                    // side wins; equal distances keep the earlier size.
                    if (Math.abs(supportedSize.height - getMinScreenDim(activity)) < minDiff) {
                        optimalSize = supportedSize;
                        minDiff = Math.abs(supportedSize.height - getMinScreenDim(activity));
                    }
                }
            }

            // With no ratio match, the size is picked by height alone.
            if (optimalSize == null) {
                Log.w("Util", "No preview size match the aspect ratio");
                minDiff = Double.MAX_VALUE;
                for (Camera.Size supportedSize : supportedSizes) {
                    if (Math.abs(supportedSize.height - getMinScreenDim(activity)) < minDiff) {
                        optimalSize = supportedSize;
                        minDiff = Math.abs(supportedSize.height - getMinScreenDim(activity));
                    }
                }
            }
        }

        previewWidth = optimalSize.width;
        previewHeight = optimalSize.height;


        // The detection width is about a quarter of the preview width, capped at 360: 1920 gives
        // 480 and so 360, 1280 gives exactly 320 and so 240, and 640 gives 160.
        if (previewWidth/4 > 360){
            detectWidth = 360;
        } else if (previewWidth/4 > 320){
            detectWidth = 320;
        } else if (previewWidth/4 > 240){
            detectWidth = 240;
        } else {
            detectWidth = 160;
        }

        parameters.setPreviewSize(previewWidth, previewHeight);

        //pass preview dimensions to overlay
        overlayView.setPreviewWidth(previewWidth);
        overlayView.setPreviewHeight(previewHeight);

        // Continuous picture focus is set only when the camera lists it.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // Parameters are applied before the orientation and preview steps that follow.
        camera.setParameters(parameters);

        // Set display orientation
        int displayRotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        // Converts the display rotation constant into degrees; ROTATION_0 keeps 0.
        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        rotation = degrees;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        // For a front camera mounted at 270 with the display at 0 degrees, (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // For a back camera mounted at 90 with the display at 0 degrees, (90 - 0 + 360) % 360
            // = 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        // Stored so each detection thread can rotate its bitmap to match the displayed preview.
        displayOrientation = result;
        camera.setDisplayOrientation(result);

        //pass displayOrientation to overlay
        if (overlayView != null)
            overlayView.setDisplayOrientation(displayOrientation);

        camera.setErrorCallback(cameraErrorCallback);

        // Detection height keeps the preview's aspect ratio: 240 wide for a 1280 by 720 preview
        // gives (int)(240 * 0.5625) = 135.
        int h = (int)(detectWidth * ((float)previewHeight/previewWidth));
        faceDetector = new FaceDetector(detectWidth, h, MAX_FACES);

        // The buffers hold one entry per preview pixel; they are sized here because the detection
        // thread reads previewWidth * previewHeight values.
        pixelCount = previewWidth * previewHeight;
        grayBuffer = new byte[pixelCount];
        pixels = new int[pixelCount];

        // The preview callback is set after the buffers exist, so no frame is handled before they
        // are allocated.
        if (camera != null) {
            detecting = false;
            camera.startPreview();
            camera.setPreviewCallback(this);
            frameCount = 0;
        }
    }

    // find the shorter screen dimension to select the best preview size
    private int getMinScreenDim(Activity activity) {
        // Returns the smaller of the display's width and height in pixels.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return Math.min(size.x, size.y);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With one camera its index is taken; otherwise a front-facing index is taken while
        // cameraId still equals the front-facing constant, e.g. cameras 0 back and 1 front give
        // cameraId 1.
        int cameraCount = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraCount == 1 || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = camIdx;
            }
        }

        camera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Tells the overlay the preview comes from a front camera.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            overlayView.setFront(true);

        // Binds the preview to this surface; surfaceChanged then configures and starts it.
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the frame callback and error callback before release, then nulls the field so
        // onPause and onResume skip the camera.
        camera.setPreviewCallbackWithBuffer(null);
        camera.setErrorCallback(null);
        camera.release();
        camera = null;
    }

    // use a custom Countdown timer
    public class ScanCountdown extends CountDownTimer {
        public ScanCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // scanSeconds is 30 minus the whole seconds left: 27400 ms left gives 30 - 27 = 3, and
            // the bar turns green on the tick where that equals pinValue.
            if ((scanSeconds = 30 - millisUntilFinished / 1000) == pinValue) {
                scanBar.setBackgroundResource(R.drawable.scan_green_new);
            } else {
                scanBar.setBackgroundResource(R.drawable.scan_new);
            }
        }

        /**
         * Nothing happens when 30 seconds pass; the outcome is decided only when the finger is
         * lifted.
         */
        @Override
        public void onFinish() {
        }
    }

    // Handle face detection in a different thread
    public class FaceDetectThread extends Thread {
        /**
         * The frame bytes set by onPreviewFrame before start; run reads the first previewWidth *
         * previewHeight of them.
         */
        public byte[] frameData = null;
        public Handler handler;

        public FaceDetectThread(Handler handler, Context context) {
            this.handler = handler;
        }

        /**
         * Reads the shared fields sized in surfaceChanged, writes faces and trackedFaces, and
         * posts the result to the main thread.
         */
        @Override
        public void run() {
            Bitmap bitmap;

            // Downsample for performance, since we can evaluate at a lower resolution
            float scale = (float)previewHeight/previewWidth;
            int h = (int)(detectWidth * scale);
            ByteBuffer buffer = ByteBuffer.wrap(frameData);
            // Copies the first previewWidth * previewHeight bytes, which in the default NV21
            // preview format form the luminance plane.
            buffer.get(grayBuffer, 0, pixelCount);

            // Expand the luminance bytes into opaque gray pixels
            for (int pix = 0; pix != pixelCount; pix++) {
                int pixVal = grayBuffer[pix] & 0xff;

                // Repeats each luminance byte in red, green and blue with full alpha, e.g. 0x80
                // becomes 0xff808080.
                pixels[pix] = 0xff000000 | (pixVal << 16) | (pixVal << 8) | pixVal;
            }

            bitmap = Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.RGB_565);
            // Scaling to the detection size cuts detection work; e.g. 1280 by 720 becomes 240 by
            // 135.
            bitmap = Bitmap.createScaledBitmap(bitmap, detectWidth, h, false);


            // These factors map detector coordinates back to preview pixels, e.g. 1280/240 and
            // 720/135, both about 5.33.
            float eyeDistanceScaleX = (float)previewWidth/detectWidth;
            float eyeDistanceScaleY = (float)previewHeight/h;

            //scale things according to orientation of screen
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int orientation = displayOrientation;

            // For a front camera with the display at 0 or 180 degrees the rotation is shifted by
            // 180, e.g. 90 becomes 270 and 270 becomes 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (rotation % 180 == 0) {
                    if (orientation + 180 > 360) {
                        orientation -= 180;
                    } else {
                        orientation += 180;
                    }
                }
            }

            // For 90 and 270 the bitmap's axes swap, so x is scaled by previewHeight and y by
            // previewWidth; 180 keeps the original factors.
            if (orientation == 90){
                bitmap = BitmapUtils.rotate(bitmap, 90);
                eyeDistanceScaleX = (float)previewHeight/bitmap.getWidth();
                eyeDistanceScaleY = (float)previewWidth/bitmap.getHeight();
            } else if (orientation == 180){
                bitmap = BitmapUtils.rotate(bitmap, 180);
            } else if (orientation == 270){
                bitmap = BitmapUtils.rotate(bitmap, 270);
                eyeDistanceScaleX = (float)previewHeight/h;
                eyeDistanceScaleY = (float)previewWidth/detectWidth;
            }

            // A detector is built per frame from the final bitmap size, since rotation can swap
            // width and height and findFaces needs the bitmap size to match the detector.
            faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES);
            FaceDetector.Face[] detectedFaces = new FaceDetector.Face[MAX_FACES];
            faceDetector.findFaces(bitmap, detectedFaces);

            // Slots with no detection get an empty entry with id 0, so results from an earlier
            // frame do not stay in faces.
            for (int i = 0; i < MAX_FACES; i++) {
                FaceDetector.Face face = detectedFaces[i];

                if (face == null) {
                    faces[i].setFace(0, new PointF(0.0f, 0.0f), 0.0f, 0.4f, 0.0f, System.currentTimeMillis());
                } else {
                    PointF eyesMP = new PointF();
                    face.getMidPoint(eyesMP);
                    eyesMP.x *= eyeDistanceScaleX;
                    eyesMP.y *= eyeDistanceScaleY;

                    float confidence = face.confidence();
                    // Eye distance is scaled by the x factor only, so the box below is in preview
                    // pixels.
                    float eyesDistance = face.eyesDistance() * eyeDistanceScaleX;
                    float pose = face.pose(FaceDetector.Face.EULER_Y);

                    int id = nextFaceId;

                    // The box spans 1.2 eye distances each side, 0.55 above and 1.85 below the eye
                    // midpoint, so 2.4 by 2.4 eye distances.
                    int top = (int) (eyesMP.y-eyesDistance*0.55f);
                    int right = (int) (eyesMP.x+eyesDistance*1.2f);
                    int bottom = (int) (eyesMP.y+eyesDistance*1.85f);
                    int left = (int) (eyesMP.x-eyesDistance*1.2f);
                    Rect r = new Rect(left, top, right, bottom);
                    Log.d(TAG, "run: width : " + r.width() + "  height : " + r.height());
                    // With an eye distance of 50 px the box is 120 by 120 = 14400 and is kept; at
                    // 40 px it is 96 by 96 = 9216 and treated as no face.
                    if (r.height() * r.width() > SIZE_LIMIT) {
                        // A face keeps the id of the first tracked entry seen within the last
                        // second whose region around the old midpoint contains the new midpoint.
                        for (int j = 0; j < MAX_FACES; j++) {
                            float dist = trackedFaces[j].eyesDistance;
                            PointF pMP = new PointF();
                            pMP.set(trackedFaces[j].midPoint);

                            // Region around the old midpoint: 1.5 eye distances each side, 1.15
                            // above and 1.85 below.
                            RectF rect = new RectF(pMP.x - dist * 1.5f, pMP.y - dist * 1.15f, pMP.x + dist * 1.5f, pMP.y + dist * 1.85f);
                            if (rect.contains(eyesMP.x, eyesMP.y) && System.currentTimeMillis() - trackedFaces[j].time < 1000){
                                id = trackedFaces[j].id;
                                break;
                            }
                        }

                        // An unmatched face used nextFaceId as its new id, so the counter moves
                        // past it.
                        if (id == nextFaceId){
                            nextFaceId++;
                        }

                        faces[i].setFace(id, eyesMP, eyesDistance, confidence, pose, System.currentTimeMillis());
                        // The tracked copy is stored under the detection slot index, and the next
                        // frame matches against it.
                        trackedFaces[i].setFace(faces[i].id, faces[i].midPoint, faces[i].eyesDistance, faces[i].confidence, faces[i].pose, faces[i].time);

                    } else {
                        faces[i].setFace(0, new PointF(0.0f, 0.0f), 0.0f, 0.4f, 0.0f, System.currentTimeMillis());
                    }
                }
            }

            // Overlay and counter updates happen on the main thread through the fragment's
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    overlayView.setFaces(faces);

                    lastFrameTime = System.currentTimeMillis();
                    frameCount++;

                    // FPS is frames counted since startTime divided by elapsed seconds, e.g. 20
                    // frames over 4000 ms gives 5.0.
                    double difference = lastFrameTime - startTime;
                    // Skips the division when no time has passed, which would give zero elapsed
                    // seconds.
                    if (difference/1000 != 0){
                        fps = frameCount/(difference/1000);
                    }

                    overlayView.setFPS(fps);
                    //reset frameCount every so often
                    if (frameCount == FRAME_INTERVAL){
                        // Resetting makes onPreviewFrame record a new startTime on the next frame.
                        frameCount = 0;
                    }

                    // Cleared last so the next preview frame can start a detection only after this
                    // result has been applied.
                    detecting = false;
                }
            });
        }
    }
}
