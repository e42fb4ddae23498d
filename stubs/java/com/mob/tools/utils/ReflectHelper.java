// Stand-in for the outside Mob core's reflection helper: calls a public method found by name and arguments.
package com.mob.tools.utils;

import java.lang.reflect.Method;

public class ReflectHelper {
    public static Object invokeMethod(Object receiver, String name, Object... args) throws Throwable {
        for (Method m : receiver.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : types[i].isPrimitive() || types[i].isInstance(args[i]);
            }
            if (fits) return m.invoke(receiver, args);
        }
        throw new NoSuchMethodException(receiver.getClass().getName() + "." + name);
    }
}
