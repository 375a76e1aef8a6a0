package com.daldedor.radioapp.mlkit;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Processes camera frames or images, given as NV21 bytes, a bitmap or a media image.
 */
public interface VisionImageProcessor {

    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

    void process(Bitmap bitmap, GraphicOverlay graphicOverlay);

    void process(Image data, int rotationDegrees, GraphicOverlay graphicOverlay);

    void stop();
}
