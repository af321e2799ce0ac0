/* Stand-in for the social-share library's Sina Weibo SSO handler (sign-in not rebuilt). */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {
    public SinaSsoHandler() {
        super(SHARE_MEDIA.SINA, "com.sina.weibo");
    }
}
