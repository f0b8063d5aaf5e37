/*
 * Tests the referral QR scanner, launched on its own with a back camera registered and camera
 * permission granted. The surface callbacks are fired by hand so the scanner starts. Reflection
 * then reaches the reader and the barcode processor it installed, and detections are fed to that
 * processor directly. Codes outside the view port, or links that are not referrals, must be
 * ignored. A referral link inside the view port finishes the scanner with RESULT_OK and the code
 * in the result.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.AbstractScanQRCodeActivity;
import io.dalvimex.snappy.util.qrcode.MyQRReader;

/**
 * Nothing in the app opens this scanner: it is started as the OS would start it, with a back camera
 * on the device; the test hands codes to the detector's processor, where the scanner reports them.
 */
public class ScanReferQRCodeTest extends AppTest {

    /**
     * Reads a private field declared on the given type, which may be a superclass of the owner's
     * class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A QR code with this text, whose corners span the given box of the camera frame. */
    private static Barcode code(String text, int left, int top, int right, int bottom) {
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        barcode.cornerPoints = new Point[]{new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom)};
        return barcode;
    }

    @Test
    public void scannedReferralCodeComesBack() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing so the scanner finds a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanReferQRCodeActivity scan = launch(ScanReferQRCodeActivity.class, new Intent());
        SurfaceView surface = scan.findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        // Calling surfaceCreated on each registered callback runs what the scanner does once its
        // surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // The reader sits in a private field of the base scanner class, and the processor sits in
        // one of the reader's own fields.
        MyQRReader reader = (MyQRReader) field(scan, AbstractScanQRCodeActivity.class, "qrEader");
        @SuppressWarnings("unchecked")
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) field(reader, MyQRReader.class, "processor");
        Size frame = reader.getCameraPreviewSize();
        // The centre uses the shorter side as x and the longer side as y, which reads the preview
        // in portrait. For a 1280 by 720 preview, this gives (360, 640), and each centred box
        // spans 20 pixels around it.
        int cx = Math.min(frame.getWidth(), frame.getHeight()) / 2;
        int cy = Math.max(frame.getWidth(), frame.getHeight()) / 2;
        SparseArray<Barcode> seen = new SparseArray<>();
        // This box sits in the top-left corner, outside the view port, so the referral in it is
        // ignored.
        seen.append(0, code("https://service-host.example/al/gp/refer/BEN2002", 0, 0, 20, 20));   // off the view port
        // This link is centred but is a share link rather than a refer link, so it is ignored too.
        seen.append(1, code("https://service-host.example/al/gp/share/9026", cx - 10, cy - 10, cx + 10, cy + 10)); // not a referral
        processor.receiveDetections(new Detector.Detections<>(seen, new Frame.Metadata(), true));
        assertFalse(scan.isFinishing());

        // The same array gains a centred referral while the earlier two stay in it, so the scanner
        // must pick this one among them.
        seen.append(2, code("https://service-host.example/al/gp/refer/ALEX1001", cx - 10, cy - 10, cx + 10, cy + 10));
        processor.receiveDetections(new Detector.Detections<>(seen, new Frame.Metadata(), true));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Only the code after the refer path comes back, not the whole link.
        assertEquals("ALEX1001", shadowOf(scan).getResultIntent().getStringExtra(AbstractScanQRCodeActivity.INTENT_QRCODE_URL_KEY));
    }
}
