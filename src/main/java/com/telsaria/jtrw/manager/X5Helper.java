/*
 * Global switch read when a web page is created; it is false by default.
 */
package com.telsaria.jtrw.manager;

/**
 * 是否使用腾讯X5内核（在打开网页前设置）。
 */
public class X5Helper {
    public static boolean enabledX5;
}
