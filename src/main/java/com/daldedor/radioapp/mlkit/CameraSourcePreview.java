/*
 * Puts a full-size SurfaceView among its children and starts the given CameraSource on it. Two
 * flags meet in startIfReady: start() sets startRequested and the surface callback sets
 * surfaceAvailable, so whichever of the two comes second actually opens the camera. stop() clears
 * the request and stops the camera.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.daldedor.lib.Log;

import java.io.IOException;

/**
 * Shows the camera preview on a surface under its other children (the GraphicOverlay). The camera
 * starts once both a start has been asked for and the surface exists.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG_NAME = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        // Added in the constructor, before any children from the layout, so it sits first in
        // drawing order.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(CameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after a successful start, so a later surfaceCreated does not restart
            // the camera by itself. If start throws, the request stays set and the next
            // surfaceCreated tries again.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG_NAME, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is not stopped here, so stop() must still be called. A later start waits
            // until a new surface is created.
            surfaceAvailable = false;
        }
    }
}
