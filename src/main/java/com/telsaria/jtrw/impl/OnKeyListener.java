package com.telsaria.jtrw.impl;

/**
 * Key listener of a web view (marker).
 */
public interface OnKeyListener {
}
