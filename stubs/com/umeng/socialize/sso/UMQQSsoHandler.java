/* Stand-in for the social-share library's QQ SSO handler (sign-in not rebuilt; the app id and key go unused). */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QQ, "com.tencent.mobileqq");
    }
}
