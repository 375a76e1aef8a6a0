package com.daldedor.radioapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's legacy BitmapFactory ignores BitmapFactory.Options.inBitmap, which Android
 * honours and Fresco relies on (it rejects a decode into any other bitmap). This one decodes as
 * Robolectric does, then moves the pixels into inBitmap, as Android would.
 */
@Implements(BitmapFactory.class)
public class ShadowReusingBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream objInputStream, Rect objOutPadding, BitmapFactory.Options objOptions) {
        Bitmap objDecoded = ShadowBitmapFactory.decodeStream(objInputStream, objOutPadding, objOptions);
        if (objDecoded == null || objOptions == null || objOptions.inBitmap == null) {
            return objDecoded;
        }
        int intWidth = objDecoded.getWidth();
        int intHeight = objDecoded.getHeight();
        int[] arrPixels = new int[intWidth * intHeight];
        objDecoded.getPixels(arrPixels, 0, intWidth, 0, 0, intWidth, intHeight);
        objOptions.inBitmap.reconfigure(intWidth, intHeight, objDecoded.getConfig());
        objOptions.inBitmap.setPixels(arrPixels, 0, intWidth, 0, 0, intWidth, intHeight);
        return objOptions.inBitmap;
    }
}
