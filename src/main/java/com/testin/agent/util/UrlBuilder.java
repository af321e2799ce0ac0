package com.testin.agent.util;

public class UrlBuilder {
    /**
     * The collector's base address comes from the agent.collector system property, e.g.
     * "http://127.0.0.1:8080"; without it, the named collector host.
     */
    public static String build(String path) {
        return System.getProperty("agent.collector", "http://apm-collector.sample.example") + path;
    }
}
