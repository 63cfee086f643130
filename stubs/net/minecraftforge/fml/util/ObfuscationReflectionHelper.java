// Stand-in for Forge's ObfuscationReflectionHelper: the stand-in keeps SRG names, so the name is looked up as written.
package net.minecraftforge.fml.util;
import java.lang.reflect.*;
public class ObfuscationReflectionHelper {
    /**
     * An empty name ends in UnableToFindFieldException here; Forge rejects it first with an
     * IllegalArgumentException.
     */
    public static Field findField(Class<?> clazz, String fieldName) {
        try { Field f = clazz.getDeclaredField(fieldName); f.setAccessible(true); return f; }
        catch (NoSuchFieldException e) { throw new UnableToFindFieldException(e); }
    }
    @SuppressWarnings("unchecked")
    public static <T, E> E getPrivateValue(Class<? super T> classToAccess, T instance, String fieldName) {
        try { return (E) findField(classToAccess, fieldName).get(instance); }
        catch (IllegalAccessException e) { throw new UnableToAccessFieldException(e); }
    }
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try { Method m = clazz.getDeclaredMethod(methodName, parameterTypes); m.setAccessible(true); return m; }
        catch (NoSuchMethodException e) { throw new UnableToFindMethodException(e); }
    }
    public static class UnableToFindFieldException extends RuntimeException { public UnableToFindFieldException(Exception e) { super(e); } }
    public static class UnableToAccessFieldException extends RuntimeException { public UnableToAccessFieldException(Exception e) { super(e); } }
    public static class UnableToFindMethodException extends RuntimeException { public UnableToFindMethodException(Throwable e) { super(e); } }
}
