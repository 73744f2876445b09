// Stand-in for Minecraft's StringRepresentable: a value with a lower-case name for saving (enum block-state values).
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
