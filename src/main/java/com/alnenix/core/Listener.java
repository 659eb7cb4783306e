/*
 * Empty interface that declares no methods.
 */
package com.alnenix.core;

public interface Listener {
}
