/*
 * Adds no members of its own, so all behaviour comes from the inherited base activity.
 */
package com.dorrorel.qry.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
