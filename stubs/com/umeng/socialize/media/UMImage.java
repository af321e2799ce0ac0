/*
 * Small working replacement for the social-share library's image: an app resource
 * (an android.resource:// uri) or a file (a file:// uri).
 */
package com.umeng.socialize.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UMImage {
    private final Uri uri;

    public UMImage(Context context, int resourceId) {
        uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId);
    }

    public UMImage(Context context, File file) {
        uri = Uri.fromFile(file);
    }

    public Uri toUri() {
        return uri;
    }
}
