package com.dorrorel.qry.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * Receives WeChat authentication callbacks.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
