/*
 * Contract for storing ProgressRecord entries by id and listing them by group. DefaultExecutor
 * keeps them in memory.
 */
package com.alnenix.core;

import java.util.List;

/**
 * Store of saved download progress.
 */
public interface DownloadExecutor {

    ProgressRecord find(int id);

    void insert(ProgressRecord record);

    void update(ProgressRecord record);

    void deleteById(int id);

    List<ProgressRecord> findByGroupId(int groupId);
}
