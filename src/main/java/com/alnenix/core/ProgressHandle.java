/*
 * Marker interface declaring no members; it adds only a type.
 */
package com.alnenix.core;

public interface ProgressHandle {
}
