/*
 * Marker interface with no members; it types a holder's resultCallback, which ReleaseTask casts to
 * TaskRunner.DownloadListener2.
 */
package com.alnenix.core;

public interface TaskHandle {
}
