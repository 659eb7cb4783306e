package com.alnenix.core;

/**
 * Marker for a request an ImageLoadTask runs (a BitmapRequest).
 */
public interface Request {
}
