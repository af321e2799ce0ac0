/* Small working replacement for the social-share library: the platforms a share can go to. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    GENERIC, WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
