/*
 * Stands in for the update service's UpdateResponse (com.umeng.update): the update the feed offers.
 */
package com.umeng.update;

public class UpdateResponse {
    public final String version;
    public final String updateLog;
    public final String path;

    UpdateResponse(String version, String updateLog, String path) {
        this.version = version;
        this.updateLog = updateLog;
        this.path = path;
    }
}
