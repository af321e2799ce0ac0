package com.testin.agent.monitor.hook;

/**
 * The state the URL and socket hooks share. A request made through the URL hook is recorded by
 * that hook alone: while one of its connections runs on a thread, the sockets that thread connects
 * belong to the connection, and the socket hook leaves them out.
 */
public class HookRegistry {
    private final ThreadLocal<Integer> urlCalls = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    public void enterUrlCall() {
        urlCalls.set(urlCalls.get() + 1);
    }

    public void exitUrlCall() {
        urlCalls.set(urlCalls.get() - 1);
    }

    public boolean inUrlCall() {
        return urlCalls.get() > 0;
    }
}
