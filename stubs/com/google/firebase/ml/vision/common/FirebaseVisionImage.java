/*
 * Stand-in for ML Kit for Firebase's image: it keeps the image's brightness, which ZXing reads.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private final LuminanceSource luminanceSource;

    private FirebaseVisionImage(LuminanceSource luminanceSource) {
        this.luminanceSource = luminanceSource;
    }

    /** NV21 bytes: the first width x height bytes are the brightness plane. */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer data, FirebaseVisionImageMetadata metadata) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return new FirebaseVisionImage(new PlanarYUVLuminanceSource(bytes, metadata.getWidth(), metadata.getHeight(),
                0, 0, metadata.getWidth(), metadata.getHeight(), false));
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new FirebaseVisionImage(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    /** A YUV media image: its first plane is the brightness. */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        // The rotation argument is ignored in this stub, whereas ML Kit uses it to turn the frame
        // upright. Only the first plane is read here.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new FirebaseVisionImage(new PlanarYUVLuminanceSource(bytes, plane.getRowStride(), bytes.length / plane.getRowStride(),
                0, 0, image.getWidth(), image.getHeight(), false));
    }

    public LuminanceSource getLuminanceSource() {
        return luminanceSource;
    }
}
