/*
 * In-memory DownloadExecutor keyed by record id. Records last only as long as this object. The
 * concurrent map lets download threads save progress while other threads read it.
 */
package com.alnenix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps saved download progress in memory, by record id.
 */
public class DefaultExecutor implements DownloadExecutor {

    public final Map<Integer, ProgressRecord> records = new ConcurrentHashMap<>();

    @Override
    public ProgressRecord find(int id) {
        return records.get(id);
    }

    @Override
    public void insert(ProgressRecord record) {
        // insert and update both put, so inserting an id that already exists replaces its record.
        records.put(record.id, record);
    }

    @Override
    public void update(ProgressRecord record) {
        records.put(record.id, record);
    }

    @Override
    public void deleteById(int id) {
        records.remove(id);
    }

    @Override
    public List<ProgressRecord> findByGroupId(int groupId) {
        // Scans every record. The list follows the map's order, not insertion order.
        List<ProgressRecord> list = new ArrayList<>();
        for (ProgressRecord record : records.values()) {
            if (record.groupId == groupId) {
                list.add(record);
            }
        }
        return list;
    }
}
