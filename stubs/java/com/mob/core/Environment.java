// Stand-in for the outside Mob core's environment set-up: nothing to prepare here.
package com.mob.core;

public class Environment {
    public static void prepare() {
    }
}
