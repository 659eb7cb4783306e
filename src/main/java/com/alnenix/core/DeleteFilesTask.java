/*
 * Removes every download record in one group together with its file. Each record row is deleted by
 * id first. Then the file at savePath plus fileName is deleted if it exists, and the result of
 * that delete is ignored.
 */
package com.alnenix.core;

import java.io.File;
import java.util.List;

public class DeleteFilesTask implements Runnable {
    public final int groupId;

    public DeleteFilesTask(int id) {
        this.groupId = id;
    }

    @Override
    public void run() {
        List<ProgressRecord> records = DownloadComponents.shared.getExecutor().findByGroupId(groupId);
        if (records != null) {
            for (ProgressRecord record : records) {
                String path = AppUtils.getFilePath(record.savePath, record.fileName);
                DownloadComponents.shared.getExecutor().deleteById(record.id);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
