/*
 * Runs the Firebase barcode detector on frames fed through the base class and wraps the first
 * barcode of each successful result in a Barcode bound to the current context and station. It then
 * reports that Barcode to the registered listeners. Each wrapped Barcode gets the one shared
 * status listener, so its later status changes reach the same listeners. Found barcodes are kept
 * in a map keyed by raw value, and the newest replaces an older entry with the same value.
 */
package com.daldedor.radioapp.mlkit.barcodescanning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.FrameMetadata;
import com.daldedor.radioapp.mlkit.GraphicOverlay;
import com.daldedor.radioapp.mlkit.VisionProcessorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Detects barcodes in images and notifies registered listeners.
 */
public class BarcodeScanningProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {

    private static final String TAG_NAME = "BarcodeScanningProcessor";

    private final FirebaseVisionBarcodeDetector objDetector;
    /**
     * Holds one Barcode per raw value. Entries are only replaced, never removed for good, so the
     * map grows with each distinct value scanned.
     */
    private final HashMap<String, Barcode> arrBarcodes;
    /**
     * Duplicates are not filtered, so a listener added twice is called twice for each event.
     */
    private ArrayList<BarcodeScanningListener> arrListeners = new ArrayList<BarcodeScanningListener>();
    private Barcode.BarcodeListener objBarcodeStatusListener;
    private Context objContext;
    private Station objCurrentStation;

    public BarcodeScanningProcessor(Context context, Station currentStation) {
        objContext = context;
        objCurrentStation = currentStation;
        arrBarcodes = new HashMap<String, Barcode>();

        // One listener instance is shared by every Barcode created in onSuccess. It only logs the
        // update and fans it out to arrListeners.
        objBarcodeStatusListener = new Barcode.BarcodeListener() {
            @Override
            public void onBarcodeStatusUpdated(Barcode objBarcode) {
                Log.d(TAG_NAME, "Barcode updated: " + objBarcode.getFirebaseVisionBarcodeRawValue());
                for (BarcodeScanningListener objListener: arrListeners) {
                    objListener.onBarcodeStatusUpdated(objBarcode);
                }
            }
        };

        objDetector = FirebaseVision.getInstance().getVisionBarcodeDetector();
    }

    @Override
    public void stop() {
        // A failed close is only logged. The final detector field is never replaced, so frames
        // processed after stop still go to the closed detector.
        try {
            objDetector.close();
        } catch (IOException e) {
            Log.e(TAG_NAME, "Exception thrown while trying to close Barcode Detector: " + e);
        }
    }

    @Override
    protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return objDetector.detectInImage(image);
    }

    @Override
    protected void onSuccess(
            @NonNull List<FirebaseVisionBarcode> barcodes,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay) {
        // The overlay is cleared on every result, including an empty one, and nothing is drawn
        // back onto it here.
        graphicOverlay.clear();
        Log.d(TAG_NAME, barcodes.size() + " barcode(s) found, will process the first...");
        // Only the first barcode is used: with three barcodes in the frame, indexes 1 and 2 are
        // ignored. An empty list ends here, after the clear.
        if (barcodes.size() > 0) {
            FirebaseVisionBarcode objFirebaseVisionBarcode = barcodes.get(0);
            Barcode objBarcodeFound = new Barcode(objContext, objCurrentStation, objFirebaseVisionBarcode);
            objBarcodeFound.addBarcodeListener(objBarcodeStatusListener);
            // A rescan of the same raw value drops the older Barcode from the map, but that older
            // Barcode is not detached from objBarcodeStatusListener.
            arrBarcodes.remove(objBarcodeFound.getFirebaseVisionBarcodeRawValue());
            arrBarcodes.put(objBarcodeFound.getFirebaseVisionBarcodeRawValue(), objBarcodeFound);
            Log.d(TAG_NAME, "Barcode found: " + objBarcodeFound.getFirebaseVisionBarcodeRawValue());
            // Listeners hear about every detection, even a repeat of a value already in the map.
            for (BarcodeScanningListener objListener: arrListeners) {
                objListener.onBarcodeFoundInImage(objBarcodeFound);
            }
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        Log.e(TAG_NAME, "Barcode detection failed " + e);
    }

    public void addListener(BarcodeScanningListener objListener) {
        arrListeners.add(objListener);
    }

    public interface BarcodeScanningListener {
        void onBarcodeFoundInImage(Barcode objBarcodeFound);
        void onBarcodeStatusUpdated(Barcode objBarcodeUpdated);
    }
}
