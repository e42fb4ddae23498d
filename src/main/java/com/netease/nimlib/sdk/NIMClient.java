package com.netease.nimlib.sdk;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the one implementation of a service interface. Implementations are found through
 * java.util.ServiceLoader (META-INF/services/&lt;interface name&gt;) and kept, so every call for an
 * interface returns the same instance.
 */
public final class NIMClient {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private NIMClient() {
    }

    public static <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            synchronized (services) {
                service = services.get(clazz);
                if (service == null) {
                    Iterator<T> it = ServiceLoader.load(clazz, clazz.getClassLoader()).iterator();
                    if (!it.hasNext()) {
                        throw new IllegalStateException("no implementation of " + clazz.getName());
                    }
                    service = it.next();
                    services.put(clazz, service);
                }
            }
        }
        return clazz.cast(service);
    }
}
