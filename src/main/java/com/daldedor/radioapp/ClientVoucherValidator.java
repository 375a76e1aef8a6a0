/*
 * Runs a camera barcode scanner and keeps a history of the barcodes it has read. A ViewFlipper
 * switches between the live camera page (child 0) and the history list (child 1). onCreate wires
 * up the views and one scanning listener and asks for the camera permission if needed. setupView
 * runs on every resume and starts the camera once the permission is held. Each barcode found stops
 * the camera, updates the de-duplicated history and flips to the list, and "scan again" flips back
 * and restarts the camera. The flash state, the history and the page shown are kept in saved
 * instance state, so they survive recreation.
 */
package com.daldedor.radioapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.BarcodeAdapter;
import com.daldedor.radioapp.mlkit.CameraSource;
import com.daldedor.radioapp.mlkit.CameraSourcePreview;
import com.daldedor.radioapp.mlkit.GraphicOverlay;
import com.daldedor.radioapp.mlkit.barcodescanning.BarcodeScanningProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClientVoucherValidator extends AppCompatChildActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG_NAME = "ClientVoucherValidator";
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Null until createCameraSource builds it, and set back to null only when starting the preview
     * fails. The flash button, startCameraSource and onDestroy all check for null before using it.
     */
    private CameraSource objCameraSource = null;
    private CameraSourcePreview objPreview;
    private GraphicOverlay objGraphicOverlay;
    private ViewFlipper objViewFlipper;
    private ListView objBarcodeListView;
    private ImageButton objFlash;
    private Button objScanAgain;
    private Button objViewHistory;
    /**
     * Mirrors whether the flashlight was last switched on. setupView reapplies it after a resume
     * or a restore.
     */
    private boolean blnFlashOn = false;
    /**
     * Scan history in scan order, with at most one entry per raw value (compared ignoring case).
     * It is a Parcelable list so it can go into the saved state bundle.
     */
    private ArrayList<Barcode> arrBarcodes;

    /**
     * Created once in onCreate and added to every new BarcodeScanningProcessor that
     * createCameraSource builds, so each camera restart reports to the same handler.
     */
    private BarcodeScanningProcessor.BarcodeScanningListener objBarcodeScanningListener;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    protected static final String KEY_FLASH_ON = "blnFlashOn";
    protected static final String KEY_DISPLAYED_CHILD = "intDisplayedChild";
    protected static final String KEY_BARCODES = "arrBarcodes";

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.client_voucher_validator);

        objViewFlipper = findViewById(R.id.clientVoucherValidatorViewFlipper);
        objPreview = findViewById(R.id.ClientVoucherValidatorCameraPreview);
        objGraphicOverlay = findViewById(R.id.ClientVoucherValidatorOverlay);
        objBarcodeListView = findViewById(R.id.ClientVoucherValidatorHistoryLarge);
        objFlash = findViewById(R.id.cmdFlash);
        objViewHistory = findViewById(R.id.cmdScanHistory);
        objScanAgain = findViewById(R.id.cmdScanAgain);
        arrBarcodes = new ArrayList<>();

        objBarcodeScanningListener = new BarcodeScanningProcessor.BarcodeScanningListener() {
            @Override
            public void onBarcodeFoundInImage(Barcode objBarcode) {
                // The camera is stopped first so that later frames do not report again while the
                // history page is showing.
                stopCameraSource();
                // Removes at most one earlier entry with the same raw value, then appends the new
                // scan at the end. For example, history [A, B] followed by a scan of "b" becomes
                // [A, b]. The break stops the loop right after the removal, so the shifted indices
                // are never visited.
                for(int x = 0; x < arrBarcodes.size(); x++) {
                    if (arrBarcodes.get(x).getFirebaseVisionBarcodeRawValue().equalsIgnoreCase(objBarcode.getFirebaseVisionBarcodeRawValue())) {
                        arrBarcodes.remove(x);
                        break;
                    }
                }

                arrBarcodes.add(objBarcode);
                // A new adapter replaces the old one instead of notifying it. Posting
                // setSelection(0) waits until the ListView has taken the new rows before moving to
                // the top.
                objBarcodeListView.setAdapter(new BarcodeAdapter(getLayoutInflater(), arrBarcodes));
                objBarcodeListView.post(() -> objBarcodeListView.setSelection(0));
                // Child 1 is the history page; "Scan again" returns to child 0.
                objViewFlipper.setDisplayedChild(1);
            }

            @Override
            public void onBarcodeStatusUpdated(Barcode objBarcode) {
                objBarcodeListView.setAdapter(new BarcodeAdapter(getLayoutInflater(), arrBarcodes));
                objBarcodeListView.post(() -> objBarcodeListView.setSelection(0));
            }
        };

        // Check for the camera permission before accessing the camera. If the permission is not granted yet, request permission.
        if (!allPermissionsGranted()) {
            // The answer arrives in onRequestPermissionsResult. setupView also checks the
            // permission, so the camera is never started before it is granted.
            getRuntimePermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which comes after onRestoreInstanceState, so the restored flash
        // state and history are applied here. It also reattaches the click listeners each time.
        setupView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview is stopped on pause; the camera source object is kept for the next
        // resume.
        objPreview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (objCameraSource != null) {
            objCameraSource.release();
        }
    }

    /**
     * Colours the headers and the history list with the station's primary colour, starts the
     * camera if permitted, and binds the flash, history and scan-again buttons.
     */
    private void setupView() {
        View objRootView;

        setupActivity(R.string.client_voucher_validator_title_bar_text);

        objRootView = findViewById(R.id.ClientVoucherValidatorHeader);
        objRootView.setBackgroundColor(objCurrentStation.getColour("primary"));

        objRootView = findViewById(R.id.ClientVoucherValidatorSubHeader);
        objRootView.setBackgroundColor(objCurrentStation.getColour("primary"));

        objRootView = findViewById(R.id.ClientVoucherValidatorHistoryHeader);
        objRootView.setBackgroundColor(objCurrentStation.getColour("primary"));

        objRootView = findViewById(R.id.ClientVoucherValidatorHistorySubHeader);
        objRootView.setBackgroundColor(objCurrentStation.getColour("primary"));

        objBarcodeListView.setBackgroundColor(objCurrentStation.getColour("primary"));

        if (allPermissionsGranted()) {
            startCameraSource();
        }

        // Taps are ignored until a camera source exists. The state and icon change only after the
        // flashlight call has been made.
        objFlash.setOnClickListener(view -> {
            if (objCameraSource != null) {
                if (blnFlashOn) {
                    objCameraSource.turnFlashlightOff();
                    blnFlashOn = false;
                } else {
                    objCameraSource.turnFlashlightOn();
                    blnFlashOn = true;
                }
                updateFlashImage();
            }
        });

        // Reapplies a flash that was on before the pause or recreation to the camera that was just
        // started.
        if (blnFlashOn && objCameraSource != null) {
            objCameraSource.turnFlashlightOn();
        }
        updateFlashImage();

        // Showing the history stops the camera, just as a successful scan does.
        objViewHistory.setOnClickListener(view -> {
            stopCameraSource();
            objViewFlipper.setDisplayedChild(1);
        });

        objScanAgain.setOnClickListener(view -> {
            objViewFlipper.setDisplayedChild(0);
            startCameraSource();
        });

        // Rebinds the history, which may have been replaced by onRestoreInstanceState.
        objBarcodeListView.setAdapter(new BarcodeAdapter(getLayoutInflater(), arrBarcodes));
        objBarcodeListView.post(() -> objBarcodeListView.setSelection(0));
    }

    /**
     * Shows the flash_off drawable while the flash is on and the flash_on drawable while it is
     * off.
     */
    private void updateFlashImage() {
        objFlash.setImageResource(blnFlashOn ? R.drawable.ic_flash_off_white_30dp : R.drawable.ic_flash_on_white_30dp);
    }

    /**
     * Creates or reuses the source with a fresh processor, then starts the preview drawing onto
     * the overlay. On an IOException the source is released and set to null, so the next call
     * builds a new one.
     */
    private void startCameraSource() {
        createCameraSource();
        if (objCameraSource != null) {
            try {
                if (objPreview == null) {
                    Log.d(TAG_NAME, "resume: Preview is null");
                }
                if (objGraphicOverlay == null) {
                    Log.d(TAG_NAME, "resume: graphOverlay is null");
                }
                objPreview.start(objCameraSource, objGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG_NAME, "Unable to start camera source.", e);
                objCameraSource.release();
                objCameraSource = null;
            }
        }
    }

    /**
     * Stops the preview and the camera, then releases the camera. The field keeps its reference,
     * so a later createCameraSource call reuses that same object.
     */
    private void stopCameraSource() {
        if (objPreview != null) {
            objPreview.stop();
        }
        if (objCameraSource != null) {
            objCameraSource.stop();
            objCameraSource.release();
        }
    }

    /**
     * Returns true only when every permission from getRequiredPermissions is granted; the list
     * holds just CAMERA.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only the permissions still missing and requests them together under
     * PERMISSION_REQUESTS. It does nothing when none are missing.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG_NAME, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG_NAME, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Does not read grantResults; it checks the permissions again and, if all are held, prepares
     * the camera source. The activity resumes after the permission dialog closes, so setupView
     * then starts the preview.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG_NAME, "Permission granted!");
        if (allPermissionsGranted()) {
            createCameraSource();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every call attaches a new processor with the shared listener. An exception while building it
     * is logged and leaves the source without the new processor.
     */
    private void createCameraSource() {
        // If there's no existing camera source, create one.
        if (objCameraSource == null) {
            objCameraSource = new CameraSource(this, objGraphicOverlay);
        }

        try {
            Log.i(TAG_NAME, "Using Barcode Detector Processor");
            BarcodeScanningProcessor objProcessor = new BarcodeScanningProcessor(getApplicationContext(), objCurrentStation);
            objProcessor.addListener(objBarcodeScanningListener);
            objCameraSource.setMachineLearningFrameProcessor(objProcessor);
        } catch (Exception e) {
            Log.e(TAG_NAME, "can not create camera source for barcode detection: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG_NAME, "onSaveInstanceState()");
        // Stored as 1 or 0. A missing key reads back as 0, which means off.
        outState.putInt(KEY_FLASH_ON, blnFlashOn ? 1 : 0);
        outState.putParcelableArrayList(KEY_BARCODES, arrBarcodes);
        // Saving the page means a rotation while the history is showing returns to the history.
        outState.putInt(KEY_DISPLAYED_CHILD, objViewFlipper.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        Log.d(TAG_NAME, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        blnFlashOn = savedInstanceState.getInt(KEY_FLASH_ON) == 1;
        // Replaces the list object; setupView binds a new adapter over it on the next resume.
        arrBarcodes = savedInstanceState.getParcelableArrayList(KEY_BARCODES);

        if (objViewFlipper != null) {
            objViewFlipper.setDisplayedChild(savedInstanceState.getInt(KEY_DISPLAYED_CHILD));
        }
    }

    @NonNull
    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

}
