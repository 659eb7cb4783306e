/*
 * Opens a download's temp file for writing through a buffered stream on its descriptor. A seek on
 * randomAccessFile therefore moves where out writes.
 */
package com.alnenix.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A download's temp file opened for writing: seek with randomAccessFile, write through out
 * (buffered, on the same file descriptor).
 */
public class FileOutput {
    public final RandomAccessFile randomAccessFile;
    public final BufferedOutputStream out;

    public FileOutput(File file) throws IOException {
        randomAccessFile = new RandomAccessFile(file, "rw");
        // "rw" creates a missing file and keeps the bytes already there. Buffered writes reach the
        // file only after out is flushed, so flush before seeking.
        out = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()));
    }
}
