package com.alnenix.core;

/**
 * 初始化器的标记接口（MzqTaskManager 以它保存 SdkInitializer）。
 */
public interface UserPresenter {
}
