/*
 * Test helpers that reach private members by reflection. call invokes the first declared method
 * with the given name and argument count, field reads a declared field, and waitFor polls a
 * condition until it holds or times out. Passing a Class as the target means a static member of
 * that class.
 */
package com.beldanix.onsight;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Calls methods whatever their access, as the native core does through JNI.
 */
public final class Jni {
    private Jni() {
    }

    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only methods declared on that exact class are searched, not inherited ones. Overloads
        // are told apart by argument count alone, so the first match found wins.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    // An exception thrown inside the called method comes back as an AssertionError
                    // wrapping the InvocationTargetException.
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(name, e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    /** Waits up to timeoutMs for the condition; returns whether it came true. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Polls every 5 ms. A condition that already holds returns true even with a zero timeout,
        // and an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
