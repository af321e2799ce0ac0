/* Stand-in for the social-share library's QZone SSO handler (sign-in not rebuilt; the app id and key go unused). */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QZONE, "com.tencent.mobileqq");
    }
}
