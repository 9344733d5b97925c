/*
 * Carries a view and the asset path it was asked to show; ImageLoader calls imageLoaded on the
 * main thread once that path is decoded.
 */
package com.lorrador.uut190418;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded image on its view, unless the view has been bound to another image meanwhile.
 */
public class ImageLoadCallback {
    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    public void imageLoaded(BitmapDrawable drawable) {
        // The tag names the path the view waits for; a recycled view names another one.
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so a later call for the same path does
            // nothing, because path.equals(null) is false.
            imageView.setTag(null);
        }
    }
}
