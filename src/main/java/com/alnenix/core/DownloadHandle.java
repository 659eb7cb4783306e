/*
 * Marker interface with no members; it types a holder's stateCallback.
 */
package com.alnenix.core;

public interface DownloadHandle {
}
