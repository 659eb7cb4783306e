/*
 * Process-wide registry that hands out task ids from an atomic counter and keeps tasks in a
 * concurrent map keyed by id, reached through a lazily created singleton.
 */
package com.alnenix.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskManager {

    public static TaskManager instance;
    public final AtomicInteger taskIds = new AtomicInteger();
    public final Map<Integer, TaskHolder> tasks = new ConcurrentHashMap<>();

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }
}
