// Stand-in for the outside Mob core's client: an SDK that asks for the device id.
package com.mob.core;

public interface Client {
    String getId();
}
