/*
 * Holds the runtime permission groups as string arrays; the storage group pairs read and write
 * external storage.
 */
package com.alnenix.core;

import android.Manifest;

/**
 * 权限组。
 */
public class PermissionConstants {
    public static final String[] STORAGE_PERMISSIONS_PHONE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
