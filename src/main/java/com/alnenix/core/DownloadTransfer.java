/*
 * Holds the per-run state of one download and the steps taken on its temp file and saved progress.
 * After connecting, isProgressInvalid compares request, responseCode and etag with the loaded
 * ProgressRecord, and may reset the task and reconnect from byte 0. While bytes are written,
 * updateProgress saves every SAVE_STEP bytes through savePausedProgress, which syncs the file
 * before recording it. notifyProgress reports to the main thread. Records go through the
 * DownloadComponents executor, keyed by task id.
 */
package com.alnenix.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * The state of one DownloadRunnable run (connection, answer, streams) and the steps it takes on
 * the temp file and the saved progress.
 */
public class DownloadTransfer {
    /**
     * Progress is saved (flushed to disk and recorded) after at least this many new bytes.
     */
    public static final long SAVE_STEP = 64 * 1024;

    public final TaskHolder task;
    public CallbackDispatcher dispatcher;
    public String tempPath;
    /**
     * The engine that actually answered. isProgressInvalid may replace it with a new one.
     */
    public DownloadEngine request;
    public int responseCode;
    public String etag;
    /**
     * The server answered 206: the temp file is continued and its progress saved as it grows.
     */
    public boolean persistProgress;
    public long contentLength;
    public InputStream input;
    public FileOutput output;
    /**
     * downloadedBytes at the last save; updateProgress measures the step from here. It starts at
     * 0.
     */
    private long savedBytes;

    public DownloadTransfer(TaskHolder task) {
        this.task = task;
    }

    public ProgressRecord loadProgress() {
        return DownloadComponents.shared.getExecutor().find(task.id);
    }

    public void removeProgress() {
        DownloadComponents.shared.getExecutor().deleteById(task.id);
    }

    /**
     * Saved progress is dropped when the ETag differs or the answer is not 206: the record and
     * temp file go and the download starts again from byte 0, asking again unless the answer
     * already is the whole file (200).
     */
    public boolean isProgressInvalid(ProgressRecord progress) throws IOException, IllegalAccessException {
        // With no record there is nothing to check. A 206 with an equal ETag keeps the temp file
        // for continuing; two null ETags also count as equal.
        if (progress == null || (responseCode == 206 && Objects.equals(etag, progress.etag))) {
            return false;
        }
        removeProgress();
        deleteTempFile();
        // downloadedBytes is zeroed before prepare, so the new request asks for "bytes=0-".
        task.downloadedBytes = 0L;
        task.totalBytes = 0L;
        // A 200 already carries the whole file from byte 0, so it is kept. A 206 with a new ETag
        // is dropped and asked for again.
        if (responseCode != 200) {
            request = DownloadComponents.shared.getEngine();
            ((HttpConnectionImpl) request).prepare(task);
            request = AppUtils.connect(request, task);
            responseCode = ((HttpConnectionImpl) request).getResponseCode();
            etag = ((HttpConnectionImpl) request).connection.getHeaderField("ETag");
        }
        return true;
    }

    /**
     * Reads a stream (the error body) as UTF-8 text; "" for none.
     */
    public String readText(InputStream in) throws IOException {
        return AppUtils.readText(in);
    }

    public void deleteTempFile() {
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Records a new resumable download (its temp file, ETag and byte counts) under the task's
     * id and group.
     */
    public void saveProgress() {
        ProgressRecord record = new ProgressRecord();
        record.id = task.id;
        record.groupId = task.groupId;
        record.url = task.url;
        record.etag = etag;
        record.savePath = task.dir;
        // Only the temp file's name is stored; its folder goes in savePath.
        record.fileName = new File(tempPath).getName();
        record.totalBytes = task.totalBytes;
        record.downloadedBytes = task.downloadedBytes;
        DownloadComponents.shared.getExecutor().insert(record);
    }

    public void notifyProgress() {
        if (dispatcher != null) {
            // Without a dispatcher, progress is still saved but not reported.
            dispatcher.post(task.downloadedBytes, task.totalBytes);
        }
    }

    /**
     * Saves progress of a resumable download once SAVE_STEP bytes have come since the last save.
     */
    public void updateProgress(FileOutput output) throws IOException {
        // Example: with savedBytes at 0, the first save comes once downloadedBytes reaches 65536,
        // and the next at 131072 or later. Downloads that are not 206 never save here.
        if (persistProgress && task.downloadedBytes - savedBytes >= SAVE_STEP) {
            savePausedProgress(output);
        }
    }

    /**
     * Flushes the temp file to disk and records how many bytes it holds, so a later run can
     * resume (also after a 200 answer: the next run asks for the rest).
     */
    public void savePausedProgress(FileOutput output) throws IOException {
        // Flushes, then syncs, so the recorded count never exceeds what is on disk.
        output.out.flush();
        output.randomAccessFile.getFD().sync();
        savedBytes = task.downloadedBytes;
        // The first save inserts a record. Later saves change only its byte count; url, ETag and
        // totals keep their first values.
        ProgressRecord record = loadProgress();
        if (record == null) {
            saveProgress();
        } else {
            record.downloadedBytes = task.downloadedBytes;
            DownloadComponents.shared.getExecutor().update(record);
        }
    }

    public void closeStreams(FileOutput output) {
        // Each close is tried on its own, so a failure closing input still lets the file close.
        // Errors are ignored.
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (output != null) {
                // out is closed first so its buffer is written before the shared descriptor is
                // closed.
                output.out.close();
                output.randomAccessFile.close();
            }
        } catch (IOException e) {
        }
    }
}
