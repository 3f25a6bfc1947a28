/*
 * Adds nothing of its own; all behaviour is inherited from WeChatActivity.
 */
package com.solvarex.appygeekchina.wxapi;

import com.solvarex.appygeekchina.social.WeChatActivity;

public class WXEntryActivity extends WeChatActivity {
}
