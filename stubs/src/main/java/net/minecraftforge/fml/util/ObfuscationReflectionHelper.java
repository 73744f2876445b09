// Stand-in for Forge's ObfuscationReflectionHelper: reflective access to private members by their SRG names.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    /** Thrown when a named field does not exist. */
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }

    /** Thrown when a named method does not exist. */
    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Exception cause) {
            super(cause);
        }
    }

    /** Thrown when a field can't be read or written. */
    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception cause) {
            super(cause);
        }
    }

    /** The named field of the class, made accessible. */
    public static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    /** The named method of the class with those parameter types, made accessible. */
    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method method = owner.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new UnableToFindMethodException(e);
        }
    }

    /** Reads a private field. */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> owner, E instance, String name) {
        try {
            return (T) findField(owner, name).get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    /** Writes a private field. */
    public static <T, E> void setPrivateValue(Class<? super T> owner, T instance, E value, String name) {
        try {
            findField(owner, name).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }
}
