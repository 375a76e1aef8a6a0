package com.daldedor.lib;

import android.content.Context;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageFunctions {

    /**
     * Starts fetching and decoding the image at strURL through Fresco, resized to fit the given
     * size. Returns null when there is no URL. Fresco must have been initialised.
     */
    public static DataSource<CloseableReference<CloseableImage>> getFrescoImageDataSource(Context objContext, String strURL, int intBlurRadius, int intWidth, int intHeight) {
        if (strURL == null || strURL.isEmpty()) {
            return null;
        }
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(strURL))
            .setResizeOptions(new ResizeOptions(intWidth, intHeight)).build(), objContext);
    }
}
