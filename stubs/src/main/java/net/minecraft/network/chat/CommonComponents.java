// Stand-in for Minecraft's CommonComponents: shared texts used by many screens.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {
    }

    /** GUI_BACK: the label of a button that leaves the screen. */
    public static final Component f_130660_ = Component.m_237115_("gui.back");

    /** ELLIPSIS: "...", put after clipped text. */
    public static final Component f_238772_ = Component.m_237113_("...");
}
