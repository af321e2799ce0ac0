package com.testin.agent.monitor.base;

import com.testin.agent.core.AgentLogger;
import com.testin.agent.util.UrlBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The collector's hosts, whose traffic the monitor leaves out so that the agent's own uploads are
 * not recorded. The named hosts match on any port; the configured base address matches on its own
 * host and port only.
 */
public class HostCollector {
    private final Set<String> hosts = new HashSet<String>();

    public HostCollector(String[] names) {
        Collections.addAll(hosts, names);
        try {
            URL base = new URL(UrlBuilder.build("/"));
            hosts.add(base.getHost() + ":" + (base.getPort() == -1 ? base.getDefaultPort() : base.getPort()));
        } catch (MalformedURLException ex) {
            AgentLogger.logException(ex);
        }
    }

    public boolean contains(String host, int port) {
        return hosts.contains(host) || hosts.contains(host + ":" + port);
    }
}
