// Stand-in for Minecraft's EntityDataSerializer: how one kind of synced entity value is written (the stand-in only names the kind).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** copy: values are kept as given (stand-in values are plain) */
    default T m_7020_(T value) {
        return value;
    }
}
