// Stand-in for Minecraft's Holder: a reference to a registry value (direct, or by its key).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** value (readable name) */
    default T value() {
        return m_203334_();
    }

    /** is(tag): whether the value is in the tag. */
    default boolean m_203656_(net.minecraft.tags.TagKey<T> tag) {
        return tag.contains(m_203334_());
    }

    /** is(key): whether this holder is registered under the key (a direct holder has no key). */
    default boolean m_203565_(ResourceKey<T> key) {
        return false;
    }

    /** unwrapKey: the registry key of the value, if the holder has one */
    default java.util.Optional<ResourceKey<T>> m_203543_() {
        return java.util.Optional.empty();
    }

    /** is(id): whether this holder is registered under the id */
    default boolean m_203373_(net.minecraft.resources.ResourceLocation id) {
        return m_203543_().map(key -> key.m_135782_().equals(id)).orElse(false);
    }

    /** is(id) (readable name). */
    default boolean is(net.minecraft.resources.ResourceLocation id) {
        return m_203373_(id);
    }

    /** direct: a holder around a value that has no key. */
    static <T> Holder<T> m_205709_(T value) {
        return () -> value;
    }

    /** A holder that knows the key of its value in a registry. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        /** get: the value (Forge's supplier view of a holder) */
        public T get() {
            return value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public java.util.Optional<ResourceKey<T>> m_203543_() {
            return java.util.Optional.of(key);
        }

        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return this.key.equals(key);
        }

        /** A registry has one reference for each entry: two references to the same key and value are the same holder. */
        @Override
        public boolean equals(Object other) {
            return other instanceof Reference<?> reference && reference.key.equals(key) && reference.value == value;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
