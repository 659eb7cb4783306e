/*
 * Callback for SaveImageTask outcomes; saveImage turns each one into a JSON reply to the page.
 */
package com.telsaria.jtrw.impl;

/**
 * Result of saving an image (SaveImageTask): the saved file's path, or why it failed.
 */
public interface OnSaveImageListener {
    void onSaveSuccess(String path);

    void onSaveFailure(String msg);
}
