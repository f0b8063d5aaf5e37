package io.dalvimex.snappy.util.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Reads QR codes from the camera into a SurfaceView: a barcode detector fed by a camera source,
 * whose detections go to the given processor. A missing camera, a denied permission or a detector
 * that is not ready (its native part still downloading) is logged and leaves the preview empty;
 * nothing is thrown.
 */
public class MyQRReader {
    private static final String LOG_TAG = MyQRReader.class.getSimpleName();

    @NonNull private final Activity activity;
    @NonNull private SurfaceView surfaceView;
    @NonNull private final Detector.Processor<Barcode> processor;
    private final int facing;
    private final boolean autofocus;
    private final int width;
    private final int height;

    @Nullable private BarcodeDetector barcodeDetector;
    @Nullable private CameraSource cameraSource;
    /**
     * Starts the camera once the surface exists and stops it when the surface goes.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (cameraSource != null) {
                cameraSource.stop();
            }
        }
    };

    private MyQRReader(@NonNull Builder builder) {
        this.activity = builder.activity;
        this.surfaceView = builder.surfaceView;
        this.processor = builder.processor;
        this.facing = builder.facing;
        this.autofocus = builder.autofocus;
        this.width = builder.width;
        this.height = builder.height;
    }

    /**
     * (Re)creates the detector and the camera source, releasing any earlier ones. The camera is
     * not opened until initAndStart.
     */
    public void doInit() {
        releaseAndCleanup();

        barcodeDetector = new BarcodeDetector.Builder(activity)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        barcodeDetector.setProcessor(processor);
        if (!barcodeDetector.isOperational()) {
            // Frames are simply not decoded until the detector becomes available.
            Log.w(LOG_TAG, "Barcode detector is not operational yet");
        }

        CameraSource.Builder cameraBuilder = new CameraSource.Builder(activity, barcodeDetector)
                .setFacing(facing)
                .setAutoFocusEnabled(autofocus);
        // Sizes read before layout are 0; the camera source then picks its default preview size.
        if (width > 0 && height > 0) {
            cameraBuilder.setRequestedPreviewSize(width, height);
        }
        cameraSource = cameraBuilder.build();
    }

    /**
     * Shows the camera preview in the surface view and starts reading, initialising first if
     * needed. The camera opens now if the surface is ready, or else as soon as it is.
     */
    public void initAndStart(@NonNull SurfaceView surfaceView) {
        if (cameraSource == null) {
            doInit();
        }
        if (this.surfaceView != surfaceView) {
            this.surfaceView.getHolder().removeCallback(surfaceCallback);
            this.surfaceView = surfaceView;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        holder.removeCallback(surfaceCallback);
        holder.addCallback(surfaceCallback);
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            startCamera(holder);
        }
    }

    /**
     * The preview size the camera runs at, in camera orientation; null while the camera is not
     * running.
     */
    @Nullable
    public Size getCameraPreviewSize() {
        return cameraSource == null ? null : cameraSource.getPreviewSize();
    }

    /**
     * Closes the camera and frees the detector. initAndStart sets them up again.
     */
    public void releaseAndCleanup() {
        surfaceView.getHolder().removeCallback(surfaceCallback);
        if (cameraSource != null) {
            // This also releases the detector the camera source feeds.
            cameraSource.release();
        } else if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        cameraSource = null;
        barcodeDetector = null;
    }

    @SuppressLint("MissingPermission")
    private void startCamera(@NonNull SurfaceHolder holder) {
        if (cameraSource == null) {
            return;
        }
        try {
            cameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            // No camera, no permission or the camera is held by another app.
            Log.e(LOG_TAG, "Unable to start the camera", e);
            cameraSource.release();
            cameraSource = null;
            barcodeDetector = null;
        }
    }

    public static class Builder {
        @NonNull private final Activity activity;
        @NonNull private final SurfaceView surfaceView;
        @NonNull private final Detector.Processor<Barcode> processor;
        private int facing = CameraSource.CAMERA_FACING_BACK;
        private boolean autofocus = false;
        private int width = 0;
        private int height = 0;

        public Builder(@NonNull Activity activity, @NonNull SurfaceView surfaceView,
                       @NonNull Detector.Processor<Barcode> processor) {
            this.activity = activity;
            this.surfaceView = surfaceView;
            this.processor = processor;
        }

        /**
         * CameraSource.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder facing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            this.autofocus = autofocus;
            return this;
        }

        /**
         * Requested preview height in pixels; 0 leaves the choice to the camera source.
         */
        public Builder height(int height) {
            this.height = height;
            return this;
        }

        /**
         * Requested preview width in pixels; 0 leaves the choice to the camera source.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        @NonNull
        public MyQRReader build() {
            return new MyQRReader(this);
        }
    }
}
