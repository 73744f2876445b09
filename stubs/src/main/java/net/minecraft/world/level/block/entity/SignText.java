// Stand-in for Minecraft's SignText: the four lines of one side of a sign, with their colour and glow.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(new Component[] {Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_("")},
                DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.color = color;
        this.glowing = glowing;
    }

    /** getMessage: the line (the stand-in keeps no filtered text, so both forms are the same) */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    /** setMessage: a copy with the line replaced */
    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy, color, glowing);
    }

    /** getColor */
    public DyeColor getColor() {
        return color;
    }

    /** setColor: a copy with the colour */
    public SignText setColor(DyeColor color) {
        return new SignText(messages.clone(), color, glowing);
    }

    /** hasGlowingText */
    public boolean hasGlowingText() {
        return glowing;
    }

    /** setMessage (SRG name of setMessage(line, message)): a copy with the line replaced */
    public SignText m_276913_(int line, Component message) {
        return setMessage(line, message);
    }

    /** getMessage (SRG name of getMessage(line, filtered)) */
    public Component m_277138_(int line, boolean filtered) {
        return getMessage(line, filtered);
    }
}
