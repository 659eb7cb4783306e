/*
 * Global mutable environment selector, read directly as a static field.
 */
package com.telsaria.jtrw.global;

/**
 * 环境配置：1 正式（https），2 测试（http），3/4 预览。
 */
public class Config {
    public static int ENV = 1;
}
