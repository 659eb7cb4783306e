/*
 * Holds one mutable ComponentName reference that callers set and read directly.
 */
package com.alnenix.core;

import android.content.ComponentName;

public class ComponentHolder {

    public ComponentName component;
}
