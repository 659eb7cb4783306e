/*
 * Runs one download task on a worker thread. It resumes from a saved progress record while the
 * temp file still exists, opens an HTTP connection and streams the body into the temp file in 4 KB
 * chunks. At end of stream it renames the file to its final path. The task's status field is
 * polled at several checkpoints, so another thread setting CANCELLED or PAUSED stops the work at
 * the next check. Results are reported once at the end: completion and pause post to the
 * main-thread executor, errors go to task.onError, and a cancel with no error reports nothing.
 */
package com.alnenix.core;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * 执行单个下载任务
 */
public class DownloadRunnable implements Runnable {

	public final TaskHolder task;
	public final int taskId;

	public DownloadRunnable(TaskHolder task) {
		this.task = task;
		// The queue id is read once, when the runnable is built.
		this.taskId = task.getQueueId();
	}

	@Override
	public void run() {
		task.status = TaskState.RUNNING;

		DownloadTransfer transfer = new DownloadTransfer(task);

		boolean completed = false;
		boolean cancelled = false;
		boolean paused = false;
		DownloadError error = null;

		try {
			// The do/while(false) body runs exactly once, and each checkpoint can break straight
			// to the shared cleanup and reporting below.
			do {
				if (task.callback != null) {
					transfer.dispatcher = new CallbackDispatcher(transfer.task.callback);
				}
				transfer.tempPath = AppUtils.getTempFilePath(transfer.task.dir, transfer.task.fileName);
				File file = new File(transfer.tempPath);
				ProgressRecord progress = transfer.loadProgress();
				// A saved record is trusted only while its temp file still exists; otherwise the
				// record is dropped and both counters return to 0, so the download restarts from
				// byte 0.
				if (progress != null) {
					if (file.exists()) {
						transfer.task.totalBytes = progress.totalBytes;
						transfer.task.downloadedBytes = progress.downloadedBytes;
					} else {
						transfer.removeProgress();
						transfer.task.downloadedBytes = 0L;
						transfer.task.totalBytes = 0L;
						progress = null;
					}
				}
				transfer.request = DownloadComponents.shared.getEngine();
				((HttpConnectionImpl) transfer.request).prepare(transfer.task);

				// First cancel/pause check, before connecting; the same pair repeats after each
				// slow step.
				if (transfer.task.status == TaskState.CANCELLED) {
					cancelled = true;
					break;
				}

				if (transfer.task.status == TaskState.PAUSED) {
					paused = true;
					break;
				}

				transfer.request = AppUtils.connect(transfer.request, transfer.task);
				transfer.responseCode = ((HttpConnectionImpl) transfer.request).getResponseCode();
				transfer.etag = ((HttpConnectionImpl) transfer.request).connection.getHeaderField("ETag");
				// The saved record may be discarded here based on the response and ETag; progress
				// == null later leads to a fresh record being saved.
				if (transfer.isProgressInvalid(progress)) {
					progress = null;
				}

				// Any status outside 200–299 is an error: the error body becomes the message and
				// the loop exits without writing the temp file.
				if (transfer.responseCode < 200 || transfer.responseCode >= 300) {
					error = new DownloadError();

					URLConnection conn = ((HttpConnectionImpl) transfer.request).connection;
					if (conn instanceof HttpURLConnection) {
						error.message = transfer.readText(((HttpURLConnection) conn).getErrorStream());
					} else {
						error.message = transfer.readText(null);
					}
					((HttpConnectionImpl) transfer.request).connection.getHeaderFields();
					break;
				}

				// 206 means the server resumes from the saved offset
				transfer.persistProgress = transfer.responseCode == 206;
				// A totalBytes restored from the record is kept; only 0 falls back to the
				// Content-Length header, and a missing or non-numeric header gives -1.
				transfer.contentLength = transfer.task.totalBytes;
				// Without a 206 the body starts at byte 0, so the old partial file is removed and
				// no seek happens below.
				if (!transfer.persistProgress) {
					transfer.deleteTempFile();
				}

				if (transfer.contentLength == 0L) {
					String header = ((HttpConnectionImpl) transfer.request).connection.getHeaderField("Content-Length");
					long length = -1L;
					try {
						length = Long.parseLong(header);
					} catch (NumberFormatException e) {
					}
					transfer.contentLength = length;
					transfer.task.totalBytes = length;
				}

				// A record is written only when resuming is possible and none survived validation,
				// so a later run can resume.
				if (transfer.persistProgress && progress == null) {
					transfer.saveProgress();
				}

				if (transfer.task.status == TaskState.CANCELLED) {
					cancelled = true;
					break;
				}

				if (transfer.task.status == TaskState.PAUSED) {
					paused = true;
					break;
				}

				transfer.task.onStarted();
				transfer.input = ((HttpConnectionImpl) transfer.request).connection.getInputStream();
				byte[] buffer = new byte[4096];
				// Parent folders are created when needed, then the empty temp file; if mkdirs
				// fails, the file is left uncreated.
				if (!file.exists() && (file.getParentFile() == null
						|| file.getParentFile().exists()
						|| file.getParentFile().mkdirs())) {
					file.createNewFile();
				}
				transfer.output = new FileOutput(file);
				// For a 206 the write starts at the saved count, e.g. downloadedBytes 1000 seeks
				// to offset 1000 so that new bytes follow the earlier ones.
				if (transfer.persistProgress) {
					long offset = transfer.task.downloadedBytes;
					if (offset != 0L) {
						transfer.output.randomAccessFile.seek(offset);
					}
				}

				if (transfer.task.status == TaskState.CANCELLED) {
					cancelled = true;
					break;
				}

				if (transfer.task.status == TaskState.PAUSED) {
					paused = true;
					break;
				}

				while (true) {
					int read = transfer.input.read(buffer, 0, 4096);
					// End of stream (-1) means the body is complete; the temp file is renamed
					// before completed is set.
					if (read == -1) {
						String target = AppUtils.getFilePath(transfer.task.dir, transfer.task.fileName);
						AppUtils.renameFile(transfer.tempPath, target);
						completed = true;
						break;
					}
					transfer.output.out.write(buffer, 0, read);
					// The counter grows by the bytes actually read, which can be fewer than 4096.
					transfer.task.downloadedBytes += read;
					transfer.notifyProgress();
					transfer.updateProgress(transfer.output);

					if (transfer.task.status == TaskState.CANCELLED) {
						cancelled = true;
						break;
					}

					if (transfer.task.status == TaskState.PAUSED) {
						// On pause the current position is saved for the next run; a cancel skips
						// this.
						transfer.savePausedProgress(transfer.output);
						paused = true;
						break;
					}
				}
			} while (false);

			// Only a resumable download clears its record on completion.
			if (completed) {
				if (transfer.persistProgress) {
					transfer.removeProgress();
				}
			}
		} catch (IOException e) {
			// On failure a non-resumable temp file is deleted, while a resumable one is kept for
			// the next attempt.
			if (!transfer.persistProgress) {
				transfer.deleteTempFile();
			}

			error = new DownloadError();
			error.cause = e;
		} catch (IllegalAccessException e) {
			if (!transfer.persistProgress) {
				transfer.deleteTempFile();
			}

			error = new DownloadError();
			error.cause = e;
		} finally {
			// Streams are closed on every path, including the early breaks and exceptions.
			transfer.closeStreams(transfer.output);
		}

		if (completed) {
			// A cancel that lands after the last read still wins, and the completion is not
			// reported.
			if (task.status != TaskState.CANCELLED) {
				task.status = TaskState.COMPLETED;
				((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).mainThreadExecutor.execute(new ReleaseTask(task));
			}
		} else if (paused) {
			if (task.status != TaskState.CANCELLED) {
				((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).mainThreadExecutor.execute(new ProgressReportTask(task));
			}
		} else if (error != null) {
			task.onError(error);
		} else if (!cancelled) {
			// Fallback: with no flag set and no error, the run still counts as a failure.
			task.onError(new DownloadError());
		}
	}
}
