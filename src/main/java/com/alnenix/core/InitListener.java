/*
 * Three outcomes of initialisation: success with a type, an error with codes, or a failure with an
 * exception.
 */
package com.alnenix.core;

/**
 * 初始化（用户注册）结果的回调。
 */
public interface InitListener {

    void onInitSuccess(String type);

    void onInitError(int what, String errCode, String msg);

    void onInitFail(Exception e, String errCode);
}
