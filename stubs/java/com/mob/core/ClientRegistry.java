// Stand-in for the outside Mob core's client registry: keeps the clients that asked for the device id.
package com.mob.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientRegistry {
    private static final Map<String, Client> CLIENTS = new LinkedHashMap<>();

    public static synchronized void register(Client client) {
        CLIENTS.put(client.getId(), client);
    }
}
