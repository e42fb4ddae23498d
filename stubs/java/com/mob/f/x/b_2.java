// Stand-in for the outside Mob core's SDK descriptor: name and version of a module.
package com.mob.f.x;

public abstract class b_2 {
    protected abstract String a();

    protected abstract int b();

    public final String name() {
        return a();
    }

    public final int version() {
        return b();
    }
}
