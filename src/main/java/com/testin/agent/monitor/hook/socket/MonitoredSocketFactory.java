package com.testin.agent.monitor.hook.socket;

import com.testin.agent.monitor.hook.HookRegistry;

import java.lang.reflect.Method;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Gives every new client Socket the platform's own implementation wrapped in a
 * MonitoredSocketImpl. Server sockets and NIO channels are not affected.
 */
public class MonitoredSocketFactory implements SocketImplFactory {
    private final HookRegistry state;

    public MonitoredSocketFactory(HookRegistry state) {
        this.state = state;
    }

    @Override
    public SocketImpl createSocketImpl() {
        try {
            return new MonitoredSocketImpl(newPlatformImpl(), state);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The implementation a Socket gets when no factory is set (Java 13 and later). Reaching it
     * needs java.net opened to the agent.
     */
    public static SocketImpl newPlatformImpl() throws ReflectiveOperationException {
        Method create = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
        create.setAccessible(true);
        return (SocketImpl) create.invoke(null, false);
    }
}
