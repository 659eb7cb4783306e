/*
 * Callback through which the host receives each load call's response body or failure.
 */
package com.telsaria.jtrw.mzqjtrw.impl;

/**
 * 数据加载结果回调：宿主 app 通过它收到各个加载接口返回的内容。
 */
public interface IApiDataCallBack {

    void onSuccess(int what, String body);

    void onFailure(Exception e, String msg);
}
