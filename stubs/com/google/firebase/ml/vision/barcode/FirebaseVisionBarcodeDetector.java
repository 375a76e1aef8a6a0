/*
 * Stand-in for ML Kit for Firebase's barcode detector: ZXing decodes the image off the main
 * thread, and the answer comes back as a play-services Task holding the codes found (none when
 * the image holds no code).
 */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseVisionBarcodeDetector implements Closeable {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseVisionBarcodeDetector");
        thread.setDaemon(true);
        return thread;
    });

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> {
            List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            try {
                barcodes.add(new FirebaseVisionBarcode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()))).getText()));
            } catch (NotFoundException e) {
                // No code in this image
            }
            return barcodes;
        });
    }

    @Override
    public void close() throws IOException {
    }
}
