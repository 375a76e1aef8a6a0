package com.daldedor.radioapp.mlkit;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the back camera and hands each NV21 preview frame, with its FrameMetadata, to the frame
 * processor. After stop or release it can be started again.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private VisionImageProcessor frameProcessor;
    /** Null until the flash is first turned on or off. */
    private String flashMode;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /**
     * Replaces the frame processor; the one it replaces is stopped.
     */
    public synchronized void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        if (frameProcessor != null && frameProcessor != processor) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    /**
     * Opens the camera and starts the preview on the surface. Does nothing when already started.
     */
    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }

        // Frames come in the sensor's orientation; the preview and the frame rotation follow the
        // screen's.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
        int screenDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int rotationDegrees = (cameraInfo.orientation - screenDegrees + 360) % 360;
        camera.setDisplayOrientation(rotationDegrees);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        Camera.Size previewSize = parameters.getPreviewSize();
        final FrameMetadata frameMetadata = new FrameMetadata.Builder()
                .setWidth(previewSize.width)
                .setHeight(previewSize.height)
                .setRotation(rotationDegrees / 90)
                .build();

        camera.setPreviewDisplay(surfaceHolder);
        camera.setPreviewCallback((data, previewCamera) -> {
            synchronized (CameraSource.this) {
                if (frameProcessor != null) {
                    frameProcessor.process(ByteBuffer.wrap(data), frameMetadata, graphicOverlay);
                }
            }
        });
        camera.startPreview();
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and the frame processor.
     */
    public synchronized void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
    }

    public void turnFlashlightOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnFlashlightOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Also kept for the next start, so that the flash survives a restart of the camera.
     */
    private synchronized void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }
}
