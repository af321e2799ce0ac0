/*
 * Holds process-wide APM settings: the upload path, a HostCollector over two collector host names,
 * and the feature flag and files directory that are captured once from the device and a Context.
 */
package com.testin.agent.monitor;

import android.content.Context;

import com.testin.agent.core.AgentLogger;
import com.testin.agent.monitor.base.HostCollector;
import com.testin.agent.util.UrlBuilder;
import com.testin.agent.util.DeviceUtils;

public class ApmConfig {
    public static String filesDir = null;

    private static boolean configured = false;
    public static boolean hasFeature = false;

    public static final String apmUploadPath = UrlBuilder.build("/cpi/apm.php");
    private static final String[] collectorHosts = {"apm1-collector.sample.example", "apm-collector.sample.example"};
    public static final HostCollector collector = new HostCollector(collectorHosts);

    /**
     * Only the first call has any effect. The configured flag is set even if reading the files
     * directory failed, which leaves filesDir null for later readers such as CacheStore.
     */
    public static void init(Context context) {
        if (!configured) {
            hasFeature = DeviceUtils.hasFeature();
            try {
                filesDir = context.getFilesDir().getAbsolutePath();
            } catch (Exception ex) {
                AgentLogger.logException(ex);
            }
            configured = true;
        }
    }
}
