/*
 * Small working replacement for the social-share library's service: keeps one share content per
 * platform and hands it to that platform's app through an ACTION_SEND intent. Codes: 200 handed
 * on, 404 no handler added for the platform or its app not installed, 400 nothing set to share.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {
    private static final int STATUS_OK = 200;
    private static final int STATUS_NO_CONTENT = 400;
    private static final int STATUS_NO_PLATFORM = 404;

    private final SocializeEntity entity;
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        int code = share(context, platform);
        if (getConfig().isShowToast()) {
            Toast.makeText(context, code == STATUS_OK ? "Shared" : "Not shared", Toast.LENGTH_SHORT).show();
        }
        listener.onComplete(platform, code, entity);
    }

    private int share(Context context, SHARE_MEDIA platform) {
        UMSsoHandler handler = getConfig().getSsoHandler(platform);
        if (handler == null) {
            return STATUS_NO_PLATFORM;
        }
        try {
            context.getPackageManager().getPackageInfo(handler.getTargetPackage(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return STATUS_NO_PLATFORM;
        }
        BaseShareContent content = contents.get(platform);
        if (content == null) {
            return STATUS_NO_CONTENT;
        }
        String text = content.getShareContent();
        String url = content.getTargetUrl();
        if (url != null && !url.isEmpty() && (text == null || !text.contains(url))) {
            text = (text == null || text.isEmpty()) ? url : text + " " + url;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(handler.getTargetPackage()).setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (content.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
            intent.putExtra(Intent.EXTRA_TITLE, content.getTitle());
        }
        if (content.getShareImage() != null) {
            Uri image = content.getShareImage().toUri();
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, image);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(intent);
        return STATUS_OK;
    }
}
