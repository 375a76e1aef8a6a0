/*
 * Stand-in for ML Kit for Firebase's image metadata: the size of an NV21 frame.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

public class FirebaseVisionImageMetadata {

    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final int width;
    private final int height;

    private FirebaseVisionImageMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {

        private int width;
        private int height;

        /** Only NV21 is taken. */
        public Builder setFormat(int format) {
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /** ZXing reads the codes the stand-in looks for in any rotation. */
        public Builder setRotation(int rotation) {
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height);
        }
    }
}
