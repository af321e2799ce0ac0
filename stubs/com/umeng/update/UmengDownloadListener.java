/*
 * Stands in for the update service's UmengDownloadListener (com.umeng.update): told of a package download,
 * its progress in percent and its end (1 success with the file's path, 0 failure with null).
 */
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int result, String file);
}
