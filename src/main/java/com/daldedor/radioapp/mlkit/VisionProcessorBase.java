/*
 * Base for frame detectors. Each of the three process overloads turns its input into a
 * FirebaseVisionImage and passes it to detectInVisionImage; the input is an NV21 byte buffer, a
 * bitmap or a media Image. detectInVisionImage calls the subclass's detectInImage and routes the
 * task result to the subclass's onSuccess or onFailure. A shared atomic flag makes frames that
 * arrive while a detection is pending get dropped rather than queued.
 */
package com.daldedor.radioapp.mlkit;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    /**
     * True from the start of a detection until its success or failure listener runs, and while
     * true every process overload returns at once. If a task never completes, the flag stays set
     * and all later frames are dropped.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

    /**
     * Additional cleanup can be done in subclass implementations.
     */
    @Override
    public void stop() {

    }

    /**
     * Subclasses start detection on the image and return its task. The listeners attached in
     * detectInVisionImage release the throttle when that task completes.
     */
    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    /**
     * Callback that executes with a successful detection result.
     *
     * @param results         The detected results by the detector.
     * @param frameMetadata   The metadata of the frame/image
     * @param graphicOverlay
     */
    protected abstract void onSuccess(
            @NonNull T results, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

    /**
     * Called after the throttle is already released, when the detection task fails.
     */
    protected abstract void onFailure(@NonNull Exception e);

    /**
     * Byte data is always described as NV21 with the frame's width, height and rotation, so the
     * buffer must hold a frame in that layout and of those dimensions.
     */
    @Override
    public void process(ByteBuffer data, final FrameMetadata frameMetadata, final @NonNull GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }
        FirebaseVisionImageMetadata metadata =
                new FirebaseVisionImageMetadata.Builder()
                        .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                        .setWidth(frameMetadata.getWidth())
                        .setHeight(frameMetadata.getHeight())
                        .setRotation(frameMetadata.getRotation())
                        .build();

        FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(data, metadata);
        detectInVisionImage(image, frameMetadata, graphicOverlay);
    }

    @Override
    public void process(@NonNull Bitmap bitmap, final @NonNull GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        // Bitmaps carry no frame metadata, so onSuccess receives a null FrameMetadata for bitmap
        // input.
        detectInVisionImage(image, null, graphicOverlay);
    }

    @Override
    public void process(@NonNull Image data, int rotationDegrees, final @NonNull GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }
        // This metadata holds only the image's width and height; the rotation goes straight to
        // fromMediaImage and is not stored in the FrameMetadata.
        FrameMetadata metadata =
                new FrameMetadata.Builder()
                        .setWidth(data.getWidth())
                        .setHeight(data.getHeight())
                        .build();
        FirebaseVisionImage image = FirebaseVisionImage.fromMediaImage(data, rotationDegrees);
        detectInVisionImage(image, metadata, graphicOverlay);
    }

    private void detectInVisionImage(
            FirebaseVisionImage image, final FrameMetadata metadata, final @NonNull GraphicOverlay graphicOverlay) {
        // Begin throttling until this frame of input has been processed, either in onSuccess or
        // onFailure. It is set first, as a listener may run on another thread before this returns.
        shouldThrottle.set(true);
        // Both listeners clear the throttle before calling the subclass hook, so a slow or
        // throwing hook does not keep later frames blocked.
        detectInImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<T>() {
                            @Override
                            public void onSuccess(T results) {
                                shouldThrottle.set(false);
                                VisionProcessorBase.this.onSuccess(results, metadata, graphicOverlay);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                shouldThrottle.set(false);
                                VisionProcessorBase.this.onFailure(e);
                            }
                        });
    }
}
