/*
 * Holds one mutable static string shared process-wide; it starts as null.
 */
package com.alnenix.core;

public class SdkConstants {
	public static String sharedValue;
}
