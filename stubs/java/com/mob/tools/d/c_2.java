// Stand-in for the outside Mob core's per-SDK log: one named instance per module, written to android.util.Log.
package com.mob.tools.d;

import android.util.Log;

import com.mob.f.x.b_2;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private static final Map<String, c_2> LOGS = new HashMap<>();
    private static final Map<String, Integer> VERSIONS = new HashMap<>();
    private String name;

    protected c_2() {
    }

    public static synchronized void a(String name, b_2 module) {
        VERSIONS.put(name, module.version());
    }

    public static synchronized c_2 a(String name, boolean create) {
        c_2 log = LOGS.get(name);
        if (log == null && create) {
            log = new c_2();
            log.name = name;
            LOGS.put(name, log);
        }
        return log;
    }

    public void a(String format, Object... args) {
        Log.i(a(), String.format(format, args));
    }

    protected String a() {
        return name;
    }
}
