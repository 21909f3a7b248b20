/*
 * Looks up a public method by name and by the runtime types of the arguments, then invokes it
 * statically or on a target. Both entry points go through findMethod, so overloads are chosen the
 * same way. An exception from the called method arrives wrapped in InvocationTargetException.
 */
package com.ew.commonlogsdk.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a public method found by name and arguments, for classes that the library does not link
 * against.
 */
public final class ReflectInvoker {

    private ReflectInvoker() {
    }

    public static Object invokeStatic(Class<?> clazz, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return findMethod(clazz, name, args).invoke(null, args);
    }

    public static Object invoke(Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return findMethod(target.getClass(), name, args).invoke(target, args);
    }

    /**
     * The first public method of that name whose parameters take the arguments; a primitive
     * parameter takes any argument.
     */
    private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        // getMethods returns methods in no fixed order, so when two overloads both accept the
        // arguments, either may be picked. A null argument matches any parameter type.
        for (Method method : clazz.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < types.length; i++) {
                // isInstance is never true for a primitive type, so a boxed argument such as an
                // Integer for an int parameter could not match without this exemption; invoke then
                // unboxes it.
                if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
