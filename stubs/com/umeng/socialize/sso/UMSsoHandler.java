/*
 * Stand-in for the social-share library's SSO handlers (the platforms' sign-in is not rebuilt):
 * a handler names its platform, that platform's app and a request code of its own, registers with
 * the SDK's config, and its authorizeCallBack keeps what it received.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
    private static final int REQUEST_CODE_BASE = 7100;

    private SHARE_MEDIA platform;
    private final String targetPackage;
    public int receivedRequestCode;
    public int receivedResultCode;
    public Intent receivedData;

    protected UMSsoHandler(SHARE_MEDIA platform, String targetPackage) {
        this.platform = platform;
        this.targetPackage = targetPackage;
    }

    protected void setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public int getRequestCode() {
        return REQUEST_CODE_BASE + platform.ordinal();
    }

    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().setSsoHandler(this);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        receivedRequestCode = requestCode;
        receivedResultCode = resultCode;
        receivedData = data;
    }
}
