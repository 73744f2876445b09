// Stand-in for Minecraft's EntityTypeTest: a typed filter that casts a base object to T when it is one.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** forClass: matches instances of the class */
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T m_141992_(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

            @Override
            public Class<? extends B> m_142225_() {
                return type;
            }
        };
    }

    /** tryCast: the value as T, or null when it is not one */
    T m_141992_(B value);

    /** getBaseClass */
    Class<? extends B> m_142225_();
}
