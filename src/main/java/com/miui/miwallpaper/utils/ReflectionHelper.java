package com.miui.miwallpaper.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectionHelper {

    /** Calls the method, hidden or not, declared by cls on target (null for a static method). */
    public static Object invoke(Class<?> cls, Object target, String method, Class<?>[] paramTypes,
            Object... args) throws ReflectiveOperationException {
        Method m = cls.getDeclaredMethod(method, paramTypes);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    public static Object newInstance(Class<?> cls, Class<?>[] paramTypes, Object... args)
            throws ReflectiveOperationException {
        Constructor<?> constructor = cls.getDeclaredConstructor(paramTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }
}
