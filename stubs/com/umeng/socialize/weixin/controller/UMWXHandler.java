/*
 * Stand-in for the social-share library's WeChat handler (sign-in not rebuilt; the app id and
 * secret go unused): the WeChat session handler, or the timeline one after setToCircle(true).
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
        super(SHARE_MEDIA.WEIXIN, "com.tencent.mm");
    }

    public void setToCircle(boolean circle) {
        setPlatform(circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
    }
}
