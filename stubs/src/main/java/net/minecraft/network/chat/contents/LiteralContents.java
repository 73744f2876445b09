// Stand-in for Minecraft's LiteralContents: plain text held as is.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** @param f_237368_ text */
public record LiteralContents(String f_237368_) implements ComponentContents {
    @Override
    public String text() {
        return f_237368_;
    }
}
