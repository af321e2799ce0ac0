package com.testin.agent.monitor.base;

import java.util.concurrent.ExecutorService;

/**
 * A store whose file work runs on its own executor.
 */
public abstract class AbstractStore {
    protected ExecutorService executor = null;

    public abstract ExecutorService getExecutor();
}
