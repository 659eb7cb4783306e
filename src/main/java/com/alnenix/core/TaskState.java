/*
 * Lifecycle states of a TaskHolder; TaskRunner.start treats QUEUED and RUNNING as active.
 */
package com.alnenix.core;

/**
 * Where a TaskHolder's download stands.
 */
public enum TaskState {
    QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED
}
