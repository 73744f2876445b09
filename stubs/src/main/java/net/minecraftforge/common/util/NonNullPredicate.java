// Stand-in for Forge's NonNullPredicate: a test of a non-null value.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullPredicate<T> {
    boolean test(T t);
}
