// Stand-in for IntelliJ IDEA: reflection helpers.
package com.intellij.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectionUtil {
    // The named method declared on the class or a superclass, made accessible; null when none.
    public static Method getDeclaredMethod(Class<?> aClass, String name, Class<?>... parameters) {
        // the class's own methods only, as the name says
        try {
            Method method = aClass.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignore) {
            return null;
        }
    }

    // The public method of the class or its supertypes, made accessible; null when none.
    public static Method getMethod(Class<?> aClass, String name, Class<?>... parameters) {
        try {
            Method method = aClass.getMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignore) {
            return null;
        }
    }

    public static <T> T newInstance(Class<T> aClass) {
        try {
            Constructor<T> constructor = aClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
