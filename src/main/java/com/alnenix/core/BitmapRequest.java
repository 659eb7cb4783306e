/*
 * Describes one image load: the url and listener are fixed at construction, and decode turns the
 * fetched bytes into the Bitmap handed to the listener.
 */
package com.alnenix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One image to load: its url, the listener told of the bitmap, and how its bytes become a Bitmap.
 */
public class BitmapRequest implements Request {
    public final String url;
    public final ImageListener listener;

    public BitmapRequest(String url, ImageListener listener) {
        this.url = url;
        this.listener = listener;
    }

    // 空数据或无法解码时返回 null
    public Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // BitmapFactory also returns null for bytes it cannot decode, so listeners must accept
        // null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public interface ImageListener {
        void onImageLoaded(Bitmap bitmap);
    }
}
