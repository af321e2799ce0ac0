/*
 * Stands in for the update service's UmengUpdateListener (com.umeng.update): told the result of a check,
 * status 0 update (with its UpdateResponse), 1 none, 3 feed not read in time.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
