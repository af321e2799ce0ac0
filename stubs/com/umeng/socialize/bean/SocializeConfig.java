/*
 * Small working replacement for the social-share library's configuration: one for the whole SDK,
 * where the SSO handlers register themselves (one per platform) and are found again by request code.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

public class SocializeConfig {
    private static final SocializeConfig SDK_CONFIG = new SocializeConfig();

    private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);
    private boolean showToast = true;

    public static SocializeConfig getSocializeConfig() {
        return SDK_CONFIG;
    }

    public void closeToast() {
        showToast = false;
    }

    public boolean isShowToast() {
        return showToast;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        handlers.put(handler.getPlatform(), handler);
    }

    public synchronized UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
        return handlers.get(platform);
    }

    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : handlers.values()) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }
}
