/*
 * Drives the voucher validator screen under Robolectric against a StationServer started before
 * each test and stopped after it. Tests grant the camera permission and fire the preview's surface
 * callbacks by hand, so that the screen's CameraSource opens a shadow camera. They then push
 * synthetic NV21 frames holding QR codes into that camera's preview callback. Scans and redemption
 * checks finish on other threads, so every check of their outcome goes through TestUtil.waitFor.
 * theRowsFollowTheCmsAnswers skips the camera and builds Barcode and BarcodeAdapter objects
 * directly, to see how each server answer is shown.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.BarcodeAdapter;
import com.daldedor.radioapp.mlkit.CameraSource;
import com.daldedor.radioapp.mlkit.CameraSourcePreview;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
public class ClientVoucherValidatorTest {

    /**
     * Replaced in theRowsFollowTheCmsAnswers, which stops and restarts the server, so tearDown
     * stops whichever server is current.
     */
    private StationServer objServer;

    @Before
    public void setUp() throws Exception {
        objServer = StationServer.start();
        // Registers camera 0 with the shadow camera, so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() throws Exception {
        objServer.stop();
    }

    /** An NV21 preview frame of the camera's preview size holding a QR code of strCode. */
    static byte[] frameWithCode(Camera objCamera, String strCode) throws Exception {
        // NV21 needs width*height luma bytes plus a half-size interleaved chroma plane; for
        // example, a 640 by 480 preview gives 307200 + 153600 = 460800 bytes.
        Camera.Size objSize = objCamera.getParameters().getPreviewSize();
        byte[] arrFrame = new byte[objSize.width * objSize.height * 3 / 2];
        // 128 is neutral chroma; the loop below rewrites only the first width*height luma bytes,
        // so the chroma plane keeps this value.
        Arrays.fill(arrFrame, (byte) 128);
        // Leaves a 20-pixel white margin around the code as its quiet zone; for 640 by 480 the
        // code is 440 pixels square and spans x and y from 20 to 459.
        int intSide = Math.min(objSize.width, objSize.height) - 40;
        BitMatrix objMatrix = new QRCodeWriter().encode(strCode, BarcodeFormat.QR_CODE, intSide, intSide);
        for (int y = 0; y < objSize.height; y++) {
            for (int x = 0; x < objSize.width; x++) {
                // Pixels outside the square, and light modules inside it, become white (255); dark
                // modules become black (0).
                boolean blnDark = x >= 20 && y >= 20 && x < 20 + intSide && y < 20 + intSide && objMatrix.get(x - 20, y - 20);
                arrFrame[y * objSize.width + x] = (byte) (blnDark ? 0 : 255);
            }
        }
        return arrFrame;
    }

    /** Creates the preview's surface, as the window does, and gives back the camera it started. */
    static Camera startCamera(ClientVoucherValidator objValidator) {
        // getChildAt(0) expects the SurfaceView to be the preview's first child.
        CameraSourcePreview objPreview = objValidator.findViewById(R.id.ClientVoucherValidatorCameraPreview);
        SurfaceView objSurfaceView = (SurfaceView) objPreview.getChildAt(0);
        SurfaceHolder objHolder = objSurfaceView.getHolder();
        // Robolectric never creates a surface on its own, so each registered callback is told
        // surfaceCreated by hand; the first test then expects the camera to be previewing.
        for (SurfaceHolder.Callback objCallback : shadowOf(objSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            objCallback.surfaceCreated(objHolder);
        }
        // Reads private fields by name, so renaming objCameraSource in the screen, or camera in
        // CameraSource, breaks these tests; scan again opens a new camera, so callers fetch it
        // again each time.
        CameraSource objCameraSource = ReflectionHelpers.getField(objValidator, "objCameraSource");
        return ReflectionHelpers.getField(objCameraSource, "camera");
    }

    /** Opens the validator from the launcher with the camera permission granted. */
    static ActivityController<ClientVoucherValidator> startWithTheCamera() {
        // Granting before setup means the screen finds the permission already held when it starts;
        // asksForTheCameraWhenItIsNotGranted covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ClientVoucherValidator.class, TestUtil.intentFromLauncher(R.id.cmdHomeClientVoucherValidator)).setup();
    }

    @Test
    public void aScannedCodeIsRedeemedAndShownInTheHistory() throws Exception {
        ActivityController<ClientVoucherValidator> objController = startWithTheCamera();
        ClientVoucherValidator objValidator = objController.get();
        Camera objCamera = startCamera(objValidator);
        assertTrue(shadowOf(objCamera).isPreviewing());

        // Feeds the QR frame to the camera's preview callback; detection and the server check then
        // run off the main thread.
        shadowOf(objCamera).invokePreviewCallback(frameWithCode(objCamera, "VOUCHER-0001"));

        ListView objHistory = objValidator.findViewById(R.id.ClientVoucherValidatorHistoryLarge);
        // Waits for VALID in the details as well as for a row, because, as
        // theRowsFollowTheCmsAnswers shows, a row can be bound while its check is still running.
        TestUtil.waitFor(() -> objHistory.getAdapter().getCount() == 1
            && ((TextView) objHistory.getAdapter().getView(0, null, objHistory).findViewById(R.id.VoucherCodeInfo)).getText().toString().contains("VALID"));
        View objRow = objHistory.getAdapter().getView(0, null, objHistory);
        assertEquals("VOUCHER-0001 - COFFEE-241", ((TextView) objRow.findViewById(R.id.VoucherRowCode)).getText().toString());
        assertTrue(((TextView) objRow.findViewById(R.id.VoucherCodeInfo)).getText().toString().contains("flagged as redeemed.\nVoucher: Two coffees for one at the Market Cafe\nPurchased: "));
        assertEquals(R.drawable.ic_thumb_up_green_30dp, shadowOf(((ImageView) objRow.findViewById(R.id.VoucherRowStatusImage)).getDrawable()).getCreatedFromResId());
        // After a successful scan the screen is expected to flip to the history page (child 1) and
        // release the camera.
        assertEquals(1, ((ViewFlipper) objValidator.findViewById(R.id.clientVoucherValidatorViewFlipper)).getDisplayedChild());
        assertTrue(shadowOf(objCamera).isReleased());
    }

    /**
     * Creating a Barcode starts its check; this returns once the status has left CHECKING,
     * whatever the answer was.
     */
    private Barcode check(Station objStation, String strCode) throws InterruptedException {
        Barcode objBarcode = new Barcode(RuntimeEnvironment.getApplication(), objStation, new FirebaseVisionBarcode(strCode));
        TestUtil.waitFor(() -> objBarcode.getStatus() != Barcode.Status.CHECKING);
        return objBarcode;
    }

    /**
     * Binds a fresh row with no view to recycle, so its labels reflect the barcode's status at the
     * moment of the call.
     */
    private static View row(Barcode objBarcode) {
        return new BarcodeAdapter(LayoutInflater.from(RuntimeEnvironment.getApplication()), new ArrayList<>(Arrays.asList(objBarcode)))
            .getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theRowsFollowTheCmsAnswers() throws Exception {
        // Takes the station the launcher would pass to the screen, so the Barcode gets the same
        // station as in real use.
        Station objStation = TestUtil.intentFromLauncher(R.id.cmdHomeClientVoucherValidator).getParcelableExtra("com.daldedor.radioapp.currentStation");

        // The check waits behind this task, so that its row is first bound while checking.
        CountDownLatch objHold = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so nothing queued behind this task starts
        // until the latch is released.
        AsyncTask.execute(() -> { try { objHold.await(); } catch (InterruptedException e) { } });
        Barcode objRepeat = new Barcode(RuntimeEnvironment.getApplication(), objStation, new FirebaseVisionBarcode("VOUCHER-0002"));
        BarcodeAdapter objAdapter = new BarcodeAdapter(LayoutInflater.from(RuntimeEnvironment.getApplication()), new ArrayList<>(Arrays.asList(objRepeat)));
        ListView objList = new ListView(RuntimeEnvironment.getApplication());
        View objRow = objAdapter.getView(0, null, objList);
        // While checking, the status image is hidden but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, objRow.findViewById(R.id.VoucherRowStatusImage).getVisibility());
        objHold.countDown();
        TestUtil.waitFor(() -> objRepeat.getStatus() != Barcode.Status.CHECKING);
        // Rebinding with the old row as convertView must update that row in place, so that it
        // shows the status image.
        assertEquals(View.VISIBLE, objAdapter.getView(0, objRow, objList).findViewById(R.id.VoucherRowStatusImage).getVisibility());

        // VOUCHER-0002 is expected back as already redeemed, with a toggle offering Reset;
        // clicking it should flip the status to unredeemed, relabel the toggle Redeem and record
        // an unredeem time above zero.
        assertEquals(Barcode.Status.RECOGNISED_PREVIOUSLY_REDEEMED, objRepeat.getStatus());
        Button objToggle = row(objRepeat).findViewById(R.id.VoucherToggleRedeemedStatus);
        assertEquals("Reset", objToggle.getText().toString());
        objToggle.performClick();
        TestUtil.waitFor(() -> objRepeat.getStatus() == Barcode.Status.RECOGNISED_UNREDEEMED);
        assertEquals("Redeem", ((Button) row(objRepeat).findViewById(R.id.VoucherToggleRedeemedStatus)).getText().toString());
        assertTrue(objRepeat.getUnredeemedTimestamp() > 0);

        Barcode objRefunded = check(objStation, "VOUCHER-0003");
        assertEquals(Barcode.Status.RECOGNISED_PREVIOUSLY_REFUNDED, objRefunded.getStatus());
        // A refunded voucher gets no toggle at all (GONE), and its details name the refund.
        assertEquals(View.GONE, row(objRefunded).findViewById(R.id.VoucherToggleRedeemedStatus).getVisibility());
        assertTrue(((TextView) row(objRefunded).findViewById(R.id.VoucherCodeInfo)).getText().toString().contains("Refunded: "));

        // A code the server does not know is reported as UNRECOGNISED, with an unknown status in
        // its details.
        Barcode objUnknown = check(objStation, "NOT-A-VOUCHER");
        assertEquals(Barcode.Status.UNRECOGNISED, objUnknown.getStatus());
        assertTrue(objUnknown.getDetails().contains("Status: Unknown"));

        // With the server down the check fails; check() waits for the status to settle before the
        // restart, and the restart leaves tearDown a running server to stop.
        objServer.stop();
        Barcode objUnchecked = check(objStation, "VOUCHER-0001");
        objServer = StationServer.start();
        assertEquals(Barcode.Status.UNABLE_TO_CHECK, objUnchecked.getStatus());
        // A failed check shows only this fixed message in place of the details.
        assertEquals("Unable to check barcode status, please try again later.", ((TextView) row(objUnchecked).findViewById(R.id.VoucherCodeInfo)).getText().toString());
    }

    @Test
    public void aRescanMovesTheCodeToTheTopAndHistoryFlashAndPageSurviveRecreation() throws Exception {
        ActivityController<ClientVoucherValidator> objController = startWithTheCamera();
        ClientVoucherValidator objValidator = objController.get();
        ListView objHistory = objValidator.findViewById(R.id.ClientVoucherValidatorHistoryLarge);
        Camera objCamera = startCamera(objValidator);
        // Turning the torch on before any scan lets each later camera be checked for keeping it.
        objValidator.findViewById(R.id.cmdFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, objCamera.getParameters().getFlashMode());

        // Scans VOUCHER-0001, VOUCHER-0002 and VOUCHER-0001 again; each pass waits until the
        // adapter's last item holds the code just scanned, taps scan again and fetches the new
        // camera, which must still be in torch mode.
        for (String strCode : new String[]{"VOUCHER-0001", "VOUCHER-0002", "VOUCHER-0001"}) {
            shadowOf(objCamera).invokePreviewCallback(frameWithCode(objCamera, strCode));
            TestUtil.waitFor(() -> objHistory.getAdapter().getCount() > 0
                && ((Barcode) objHistory.getAdapter().getItem(objHistory.getAdapter().getCount() - 1)).getFirebaseVisionBarcodeRawValue().equals(strCode));
            objValidator.findViewById(R.id.cmdScanAgain).performClick();
            objCamera = startCamera(objValidator);
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, objCamera.getParameters().getFlashMode());
        }
        // The repeat adds no entry, so three scans of two codes leave two rows; substring(0, 12)
        // cuts the 12-character "VOUCHER-0001" from the front of the row label.
        assertEquals(2, objHistory.getAdapter().getCount());
        assertEquals("VOUCHER-0001", ((TextView) objHistory.getAdapter().getView(0, null, objHistory).findViewById(R.id.VoucherRowCode)).getText().toString().substring(0, 12));
        // Leaves the screen on the history page, so recreation can be checked for keeping it.
        objValidator.findViewById(R.id.cmdScanHistory).performClick();

        // recreate destroys the activity and builds a new one, so views are looked up again; the
        // page, both entries and the flash button's ic_flash_off icon are all expected to survive.
        objController.recreate();
        objValidator = objController.get();
        assertEquals(1, ((ViewFlipper) objValidator.findViewById(R.id.clientVoucherValidatorViewFlipper)).getDisplayedChild());
        assertEquals(2, ((ListView) objValidator.findViewById(R.id.ClientVoucherValidatorHistoryLarge)).getAdapter().getCount());
        assertEquals(R.drawable.ic_flash_off_white_30dp, shadowOf(((ImageButton) objValidator.findViewById(R.id.cmdFlash)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void asksForTheCameraWhenItIsNotGranted() {
        // No permission is granted in this test, so starting the screen is expected to request
        // CAMERA.
        ClientVoucherValidator objValidator = Robolectric.buildActivity(ClientVoucherValidator.class,
            TestUtil.intentFromLauncher(R.id.cmdHomeClientVoucherValidator)).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(objValidator).getLastRequestedPermission().requestedPermissions[0]);
    }
}
