/*
 * Holds the platform user id returned when a user is registered.
 */
package com.telsaria.jtrw.bean;

/**
 * 用户注册结果（平台用户 id）。
 */
public class TaskInfo {
    public String id;
}
